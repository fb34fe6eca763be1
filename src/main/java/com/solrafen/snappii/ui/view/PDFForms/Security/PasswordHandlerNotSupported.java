/*
 * Shows a one-button alert saying the protected PDF is not supported, instead of asking for a
 * password; pressing OK reports cancellation to the caller and closes the dialog.
 */
package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.utils.Utils;

class PasswordHandlerNotSupported implements PasswordHandler {
    @Override
    public void execute(Context context, final Callback callback) {
        AlertDialog.Builder passwordAlert = new AlertDialog.Builder(context);
        passwordAlert.setMessage("This PDF document is protected from changes and not supported");
        passwordAlert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The callback is optional: with null the dialog just closes, and with one the
                // only outcome reported is cancelled.
                if (callback != null) {
                    callback.cancelled();
                }
                dialog.dismiss();
            }
        });
        passwordAlert.show();
    }
}
