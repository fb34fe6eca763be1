/*
 * Opens an SMS compose screen for a given number and optional message, after first checking that
 * the device has a telephony radio. When the phone type is PHONE_TYPE_NONE it shows an error
 * dialog whose OK button only closes it. Otherwise it builds an sms: view intent and opens a
 * chooser only if some installed activity can handle it; if none can, it logs the problem and
 * shows a toast.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

public class SendSMSListener implements Executor {

    private String phoneNumber = "";
    private String messageText = "";

    private Context context;

    public SendSMSListener(Context context, String number, String message){
        this.context = context;
        this.phoneNumber = number;
        this.messageText = message;
    }

    @Override
    public void execute() {
        final TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = mgr.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE){
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            dialog.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));
            // The click handler is empty; the positive button just closes the dialog.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The number is appended unchanged, so "555" becomes "sms:555" and an empty number
            // gives just "sms:".
            sendIntent.setData(Uri.parse("sms:" + phoneNumber));
            if (!messageText.equals("")) {
                // The prefilled text goes under the sms_body extra key and is omitted when the
                // message is empty.
                sendIntent.putExtra("sms_body", messageText);
            }
            // resolveActivity returns null when no installed app handles the intent; checking it
            // first avoids the ActivityNotFoundException that startActivity would throw.
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(sendIntent, "Send sms..."));
            } else {
                Timber.e("No applications to send a message found on device");
                Toast.makeText(context, "No applications to send a message found on device", Toast.LENGTH_LONG).show();
            }
        }
    }
}
