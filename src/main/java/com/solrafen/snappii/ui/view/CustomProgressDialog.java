/*
 * show builds the dialog with a message and indeterminate mode, displays it and returns it for the
 * caller to dismiss.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A modal progress dialog with a message.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Activity activity) {
        super(activity);
    }

    public static CustomProgressDialog show(Activity activity, String message, boolean indeterminate) {
        CustomProgressDialog dialog = new CustomProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        // Back press or an outside touch cannot close it; only the caller's dismiss does.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
