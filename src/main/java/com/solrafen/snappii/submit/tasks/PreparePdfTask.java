/*
 * Prepares the PDF-form values of a submitted form. For each non-empty PDF value with a path, it
 * uploads local images named in field values and uploads the PDF itself when it is local. It then
 * submits the field data through the requestor and replaces the path with the URL the server
 * returns. run wraps this, turning the collected shared reports into a ReportActionResult or any
 * exception into a failed result. needPrepare lets a caller skip the task when no PDF value
 * exists.
 */
package com.solrafen.snappii.submit.tasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.actionResult.ReportActionResult;
import com.solrafen.snappii.submit.actionResult.ServerErrorActionResult;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class PreparePdfTask extends FormPrepareTask {
    private Config config;


    /**
     * Only the form's top-level values are checked; PDF values nested in table rows are not seen.
     */
    static boolean needPrepare(SFormValue formValue) {
        List<SValue> val = formValue.getValues();
        for (SValue cVal : val) {
            if (cVal instanceof SPdfFormValue) {
                return true;
            }
        }
        return false;
    }

    public PreparePdfTask(Config config, SFormValue value, Integer appDbId, int userId) {
        super(value, appDbId, userId);
        this.config = config;
    }

    @Override
    public void run() {
        try {
            // Any exception stops processing, and values handled before it keep their rewritten
            // paths and field values.
            List<SharedReport> sharedReport = preparePdfFormValue();

            setSuccessfullyFinished(true);
            ReportActionResult result = new ReportActionResult();
            result.setSuccess(true);
            result.addSharedReports(sharedReport);
            setActionResult(result);
        } catch (SnappiiApiException e) {
            Timber.e(e);
            setSuccessfullyFinished(false);
            ServerErrorActionResult result = new ServerErrorActionResult(e);
            result.setSuccess(false);
            setActionResult(result);
        } catch (Exception e) {
            Timber.e(e);
            setSuccessfullyFinished(false);
            ActionResult result = new ActionResult();
            result.setSuccess(false);
            setActionResult(result);
        }
    }


    private List<SharedReport> preparePdfFormValue() throws Exception {
        SFormValue sFormValue = getFormValue();

        List<SValue> values = getFormValue().getValues();
        List<SharedReport> allReports = new ArrayList<>();
        for (SValue value : values) {
            if (value instanceof SPdfFormValue && !value.isEmpty()) {
                SPdfFormValue sValue = (SPdfFormValue) value;

                if (!StringUtils.isBlank(sValue.getPath())) {
                    // A reluctant match takes the text between double-percent markers, so "Logo
                    // %%/sdcard/a.png%% end" becomes "Logo <uploaded url> end". When the upload
                    // returns null, nothing is appended for that match, and the next append
                    // carries the marker text over unchanged.
                    Pattern pattern = Pattern.compile("%%(.*?)%%");
                    JsonArray fData = new JsonArray();
                    // Each field is serialized to JSON first, then its "value" property is
                    // overwritten with the prepared value. Field types outside the text and image
                    // groups are sent exactly as serialized.
                    for (PdfField cField : sValue.getPdfFormFields()) {
                        JsonElement fieldData = cField.toJson();
                        if (cField.itemType == FieldType.STATIC_TEXT || cField.itemType == FieldType.TEXT || cField.itemType == FieldType.TEXT_IMAGE) {
                            String textValue = cField.value;
                            if (textValue != null) {
                                Matcher m = pattern.matcher(textValue);
                                StringBuffer sb = new StringBuffer();
                                while (m.find()) {
                                    String url = m.group(1);
                                    String uploaded = uploadIfNeeded(url, sValue.getControlId(), ContentType.IMAGE);
                                    if (uploaded != null) {
                                        m.appendReplacement(sb, uploaded);
                                    }
                                }
                                m.appendTail(sb);

                                // cField.value is updated as well, so the form value itself keeps
                                // the uploaded URLs.
                                cField.value = sb.toString();
                            }
                            fieldData.getAsJsonObject().addProperty("value", cField.value);
                        } else if (cField.itemType == FieldType.SIGNATURE || cField.itemType == FieldType.IMAGE || cField.itemType == FieldType.MAP_IMAGE) {
                            fieldData.getAsJsonObject().addProperty("predefined", false);
                            String value_ = cField.value;
                            if (value_ != null) {
                                if (value_.startsWith("file://") || value_.startsWith("/")) {
                                    value_ = uploadIfNeeded(value_, sValue.getControlId(), ContentType.IMAGE);
                                    cField.value = value_;
                                }
                            }
                            fieldData.getAsJsonObject().addProperty("value", value_);
                        }
                        fData.add(fieldData);
                    }

                    if (needToUploadFile(sValue.getPath())) {
                        sValue.setPath(uploadIfNeeded(sValue.getPath(), sValue.getControlId(), ContentType.PDF_REPORT));
                    }
                    SyncCallResult syncCallResult = null;
                    String formId = sValue.getControlId();
                    // The control id is sent as the form id only when it resolves to a
                    // PdfFormControl; otherwise an empty form id is sent.
                    if (!(config.getControlById(sValue.getControlId()) instanceof PdfFormControl)) {
                        formId = "";
                    }
                    syncCallResult = getRequestor().submitPdfForm(formId, sValue.getPath(), fData, sFormValue.getDatasourceItem(), null);
                    // The call's own exception is rethrown, which ends the whole preparation.
                    if (syncCallResult.hasError()) {
                        throw syncCallResult.exception;
                    }
                    sValue.setPath(JsonResponseParser.parseUrlFromPdfSubmitResult(syncCallResult.validResponse));

                    // Shared reports are collected only for PdfFormControl values, and each one is
                    // tagged with the control id as its formId.
                    if (config.getControlById(sValue.getControlId()) instanceof PdfFormControl) {
                        List<SharedReport> sharedReport = JsonResponseParser.parseShareReportResponse(syncCallResult.validResponse);
                        for (SharedReport sharedReport1 : sharedReport) {
                            sharedReport1.formId = sValue.getControlId();
                        }
                        allReports.addAll(sharedReport);
                    }
                }
            }
        }
        return allReports;
    }

    /**
     * Returns true for a non-empty path that does not start with "http". So "/storage/r.pdf" is
     * uploaded, while an "https" address is not, because it also starts with "http".
     */
    private boolean needToUploadFile(String filePath) {
        return StringUtils.isNotEmpty(filePath) && !filePath.startsWith("http");
    }
}
