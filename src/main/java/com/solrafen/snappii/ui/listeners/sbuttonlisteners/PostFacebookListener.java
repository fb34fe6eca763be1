/*
 * Builds a plain-text ACTION_SEND intent aimed first at the Facebook app package. If no activity
 * in that package handles it, the package restriction is cleared and the intent is wrapped in a
 * system chooser. A log entry and a toast cover the case where even that does not resolve.
 * getPostText is shared with PostTwitterListener, which is why it accepts any PostToSocialButton.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostToSocialButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Shares the button's text to Facebook: through the Facebook app when it is installed, else through any app the
 * user picks.
 */
public class PostFacebookListener implements Executor {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Context context;
    private final PostFacebookButton button;
    private final SFormValue formValue;

    public PostFacebookListener(Context context, PostFacebookButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getPostText(button, formValue));
        intent.setPackage(FACEBOOK_PACKAGE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // The package must be cleared before wrapping; otherwise the chooser would be limited
            // to a package that was just found not to resolve.
            intent.setPackage(null);
            intent = Intent.createChooser(intent, Utils.getLocalString("shareButton", "Share"));
        }
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Timber.e("No application to share with found on device");
            Toast.makeText(context, "No application to share with found on device", Toast.LENGTH_LONG).show();
        }
    }

    /** The text of the current record's text field when the button names one, else the button's own text. */
    static String getPostText(PostToSocialButton button, SFormValue formValue) {
        // Example: with a record and a text field id of "title", the record's value for that field
        // is returned as text. If the lookup returns null, or the form value, record or field id
        // is missing, the button's post text is used instead, with null becoming "".
        String fieldId = button.getTextFieldId();
        if (formValue != null && formValue.getDatasourceItem() != null && StringUtils.isNotBlank(fieldId)) {
            SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), fieldId);
            if (value != null) {
                return value.getTextValue();
            }
        }
        return StringUtils.defaultString(button.getPostText());
    }
}
