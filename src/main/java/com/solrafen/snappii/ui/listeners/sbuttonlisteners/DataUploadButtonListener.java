/*
 * Starts a system file picker limited to xlsx spreadsheets and routes its result through
 * ActivityResultBus to the control. The request code is generated from a bundle that carries the
 * control id and a document-type marker. The context must be an Activity for the cast before
 * startActivityForResult.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

/**
 * Lets the user pick a spreadsheet from another app; the input uploads it into its data source when it comes back.
 */
public class DataUploadButtonListener implements Executor {
    private static final String XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private final Context context;
    private final Control control;

    public DataUploadButtonListener(Context context, SView view, Control control, SFormValue formValue) {
        this.context = context;
        this.control = control;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(XLSX_MIME_TYPE);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Starting an intent that no app resolves would throw. The check also comes before the
        // request code is generated, so nothing is registered with the bus when the user only gets
        // the toast.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "No applications to pick a file found on device", Toast.LENGTH_LONG).show();
            return;
        }
        SBundle bundle = new SBundle(control.getControlId());
        bundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
