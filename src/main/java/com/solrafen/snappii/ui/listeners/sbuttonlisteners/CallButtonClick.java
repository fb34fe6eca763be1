/*
 * Validates the button's phone number, then opens the dialer with it prefilled. ACTION_DIAL leaves
 * placing the call to the user, so no call permission is needed.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Opens the dialer with the button's phone number.
 */
public class CallButtonClick implements Executor {
    private final Context context;
    private final String phoneNumber;

    public CallButtonClick(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void execute() {
        // A blank number or the literal text "Error" shows a not-available message instead of
        // opening the dialer.
        if (StringUtils.isBlank(phoneNumber) || "Error".equals(phoneNumber)) {
            Toast.makeText(context, Utils.getLocalString("phoneNumberIsNotAvailable", "Phone number is not available"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The number is trimmed and URI-encoded so spaces and characters such as # survive in the
        // tel: URI; for example, " 555 12#3 " becomes tel:555%2012%233.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber.trim())));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Timber.e("No dialer found on device");
            Toast.makeText(context, Utils.getLocalString("unsupportedFeatureMessage",
                    "Your device does not support this feature"), Toast.LENGTH_LONG).show();
        }
    }
}
