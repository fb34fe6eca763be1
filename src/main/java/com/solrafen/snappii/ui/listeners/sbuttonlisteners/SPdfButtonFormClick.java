/*
 * Opens a PDF form control and can let the user pick the PDF from another app or from local
 * storage. For a normal PDF control, execute simply opens the form through SFormButtonClick. For
 * an import control, it clears the template and uses chained dialogs to ask whether to reopen the
 * saved filled form or load a new file, using the saved-form store to look up and delete the
 * stored value. The saved-form and local-file paths end in the superclass execute. The other-app
 * path only starts a chooser whose result is routed through ActivityResultBus by request code.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FileDialog;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.sql.SQLException;

public class SPdfButtonFormClick extends SFormButtonClick {

    private Context context;

    public SPdfButtonFormClick(Context context, Control control, SFormValue parentFormValue) {
        super(control, parentFormValue);
        this.context = context;
    }

    /**
     * Looks up the saved record under the PDF control's id, with an empty second argument, and
     * returns the first SPdfFormValue in it whose control id matches. It returns null when there
     * is no record, no match, or an SQLException. The helper is closed in finally on every path.
     */
    private SPdfFormValue getSavedValueForControl(Control control) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        SPdfFormValue currentPdfFormValue = null;
        try {
            PdfFormControl pdfControl = PdfFormControl.getPdfControl(control);
            SaveFormValueRecord savedFormValue = helper.selectOne(pdfControl.getControlId(), "");
            if (savedFormValue != null) {
                for (SValue sValue : savedFormValue.getFormValue().getValues()) {
                    if (sValue instanceof SPdfFormValue
                            && sValue.getControlId().equals(pdfControl.getControlId())) {
                        currentPdfFormValue = (SPdfFormValue) sValue;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            currentPdfFormValue = null;
        } finally {
            helper.close();
        }
        return currentPdfFormValue;
    }

    /**
     * Deletes the saved record so that a newly chosen file does not reopen old field values. SQL
     * errors are ignored and the helper is still closed.
     */
    private void resetSavedPdfFormValue(Control control) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        try {
            PdfFormControl pdfControl = PdfFormControl.getPdfControl(control);
            SaveFormValueRecord savedFormValue = helper.selectOne(pdfControl.getControlId(), "");
            if (savedFormValue != null) {
                helper.delete(savedFormValue);
            }
        } catch (SQLException e) {
        } finally {
            helper.close();
        }
    }

    @Override
    public void execute() {
        PdfFormControl pdfControl = PdfFormControl.getPdfControl(getControl());
        // Both checks read the same flag. An import control has its template cleared before any
        // dialog, while a normal control opens at once and skips the second block.
        if (pdfControl.isImportFormAnotherApp()) {
            pdfControl.setPdfFormTemplate("");
        } else {
            super.execute();
        }
        if (pdfControl.isImportFormAnotherApp()) {
            SPdfFormValue currentValue = getSavedValueForControl(getControl());
            // With no saved value, or a saved value with no fields, the user goes straight to
            // choosing a source. Otherwise they are offered the saved form or a new one.
            if (currentValue == null
                    || currentValue.getPdfFormFields() == null
                    || currentValue.getPdfFormFields().isEmpty()) {
                showChooseSourceDialog(pdfControl);
            } else {
                showChooseSavedOrNewDialog(pdfControl);
            }
        }
    }

    private void showChooseSavedOrNewDialog(PdfFormControl control) {
        CharSequence items[] = new CharSequence[]{"Open saved form", "Select new form"};
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The item index follows the items array: 0 opens the form through the superclass,
                // 1 moves on to the source choice.
                switch (item) {
                    case 0:
                        SPdfButtonFormClick.super.execute();
                        break;
                    case 1:
                        showChooseSourceDialog(control);
                        break;
                }
            }
        };
        DialogInterface.OnClickListener onCancelButtonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setItems(items, dialogClickListener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), onCancelButtonClickListener)
                .create();
        alertDialog.show();
    }

    private void showChooseSourceDialog(PdfFormControl control) {
        CharSequence items[] = new CharSequence[]{"From cloud storage", "From local storage"};
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The saved record is deleted as soon as either source is picked, before the
                // permission check or file choice. Backing out afterwards therefore still loses
                // the saved form.
                resetSavedPdfFormValue(getControl());
                switch (item) {
                    case 0:
                        showIntent();
                        break;
                    case 1:
                        showFileDialog(control);
                        break;
                }
            }
        };
        DialogInterface.OnClickListener onCancelButtonClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setItems(items, dialogClickListener)
                .setCancelable(true)
                .setTitle("Select where to load PDF from")
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), onCancelButtonClickListener)
                .create();
        alertDialog.show();
    }

    private void showFileDialog(PdfFormControl control) {
        // The file dialog starts only through the Runnable handed to the permission helper.
        WriteExternalStoragePermissionHelper.checkPermission(context,
                new Runnable() {
                    @Override
                    public void run() {
                        startFileDialog(control);
                    }
                });
    }

    private void startFileDialog(PdfFormControl control) {
        // Browsing starts at the external storage root followed by "//DIR//", and only entries
        // matching "*.pdf" are offered.
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.setFileEndsWith("*.pdf");
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                String templatePath = file.getAbsolutePath();
                if (!templatePath.startsWith("file://")) {
                    templatePath = "file://" + templatePath;
                }
                control.setPdfFormTemplate(templatePath);
                SPdfButtonFormClick.super.execute();
            }
        });
        fileDialog.setSelectDirectoryOption(false);

        fileDialog.showDialog();
    }

    private void showIntent() {
        WriteExternalStoragePermissionHelper.checkPermission(context,
                new Runnable() {
                    @Override
                    public void run() {
                        startIntent();
                    }
                });
    }

    private void startIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        // CATEGORY_OPENABLE is added only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        // The bundle carries the control id and the result type "chooseFromAnotherApp". The bus
        // ties the generated request code to it, so the picked file can be routed back to this
        // control. The context must be a TabBottomAppActivity.
        SBundle sBundle = new SBundle(getControl().getControlId());
        sBundle.getBundle().putString("activityResultType", "chooseFromAnotherApp");

        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        ((TabBottomAppActivity) context).startActivityForResult(Intent.createChooser(intent, ""), requestCode);
    }

}
