/*
 * Handles the result of a file picker for this control and uploads the chosen spreadsheet as data
 * into a data source. onActivityResult matches the result to this control by id and resolves the
 * returned Uri in a ResolveFileContentTask. When that task finishes, the resolved path is stored
 * on the current value and uploadFile runs. uploadFile checks the document type and extension,
 * sends the value through the shared requestor, and on success resyncs the data source. Server
 * errors are turned into localized toasts by showError.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiErrorCode;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDataUploadValue;

import timber.log.Timber;

/**
 * Для загрузки данных в источник данных.
 * Выбираем excel файл.
 * - Отправляем на сервер
 */
public class SDataUploadInputView extends SCustomButtonView<SDataUploadValue, FileUploadInput> implements WaitActivityResult {

    public SDataUploadInputView(Context context, FileUploadInput control) {
        super(context, control);
    }


    @Override
    public SDataUploadValue getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(SDataUploadValue value) {
        super.setValue(value);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Results meant for other controls are ignored. Every path returns false, so this view
        // never reports the result as consumed.
        if (getControlId().equals(sBundle.getControlId())) {
            try {
                switch (sBundle.getResultCode()) {
                    case Activity.RESULT_OK: {
                        // Only the "SelectFromAnotherApp" document type is handled here; any other
                        // type under RESULT_OK just reaches the break with no action.
                        String documentType = sBundle.getBundle().getString("activityResultDocumentType");
                        if ("SelectFromAnotherApp".equals(documentType)) {
                            Uri docUri = sBundle.getData().getData();
                            // A null Uri stops the flow with a generic localized error toast, and
                            // nothing is uploaded.
                            if (docUri == null) {
                                Timber.e("onActivityResult returned Uri is null");
                                Toast.makeText(getContext(), Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            // The Uri is resolved in the task, and setLoadedPath and uploadFile
                            // run only in onPostExecute, so the path is stored before the upload
                            // reads it.
                            new ResolveFileContentTask(getContext()) {
                                @Override
                                protected void onPostExecute(String path) {
                                    super.onPostExecute(path);

                                    getValue().setLoadedPath(path);
                                    uploadFile();

                                }
                            }.execute(docUri);
                        }
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        Timber.e("Activity result canceled");
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception in handling is only logged, so the user sees no message for it.
                Timber.e(e);
            }
        }
        return false;
    }

    public void uploadFile() {
        // The upload goes ahead only when the document type is XLS and the path contains ".xlsx"
        // anywhere. For example, "/x/data.xlsx" passes, while "/x/data.xls" gets the
        // invalid-format toast.
        if (FileUploadInput.DocumentType.XLS.equals(getValue().getDocumentType()) && getValue().getLoadedPath().contains(".xlsx")) {
            // Captured as final so the success callback resyncs the same data source id that was
            // sent with the upload.
            final int datasourceId = getControl().getDatasourceId();
            NewSnappiiRequestor.getSharedInstance().uploadDataToDatasource(getValue(), datasourceId, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String object) {
                    Toast.makeText(getContext(), Utils.getLocalString("fileUploadingSuccessMessage", "Your file was uploaded successfully"), Toast.LENGTH_SHORT).show();
                    // Resyncing after success lets the listeners of this data source pick up the
                    // new data.
                    DataSourceManager.getInstance().syncDatasourceWithListeners(datasourceId);
                }

                @Override
                public void onError(Exception exception) {
                    // A SnappiiApiException carries an error code that showError maps to a
                    // message. Any other exception shows its own localized message directly.
                    if (exception instanceof SnappiiApiException) {
                        SnappiiApiErrorCode snappiiApiErrorCode = ((SnappiiApiException) exception).getSnappiiApiErrorCode();
                        showError(snappiiApiErrorCode, exception.getMessage());
                    } else {
                        Toast.makeText(getContext(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet"), Toast.LENGTH_LONG).show();
        }
    }

    private void showError(SnappiiApiErrorCode errorCode, String comment) {
        String message;
        // The duplicate, missing and invalid column cases append the server's comment, which is
        // the exception message, after a space. The file-format case and unknown codes show a
        // fixed message.
        switch (errorCode) {
            case UPLOAD_DATA_DUPLICATE_COLUMN:
                message = Utils.getLocalString("errorDublicatedColumns", "The file contains duplicated columns: ") + " " + comment;
                break;
            case UPLOAD_DATA_NO_COLUMN:
                message = Utils.getLocalString("errorNotFoundColumns", "The file doesn't contain columns: ") + " " + comment;
                break;
            case UPLOAD_DATA_INCORRECT_FILE_FORMAT:
                message = Utils.getLocalString("errorInvalidFileFormat", "The file format is invalid. Please use excel spreadsheet");
                break;
            case UPLOAD_DATA_INCORRECT_COLUMN_FORMAT:
                message = Utils.getLocalString("errorInvalidColumnFormat", "The file contains columns with invalid type of data: ") + " " + comment;
                break;
            default:
                message = Utils.getLocalString("error", "Unknown error");
                break;
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
