/*
 * Submits a form value to the API as JSON in one synchronous command and turns the reply into a
 * report result. run only works when the device is connected. It then calls sendToEmail, which
 * builds a SubmitFormCommand from the submit info record, the user's chosen report type and the
 * serialized value, executes it, and adds any shared reports from the reply to the result. The
 * form control given to the constructor drives the JSON serialization through a Gson type adapter
 * factory.
 */
package com.solrafen.snappii.submit.tasks;

import com.google.gson.GsonBuilder;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.orm.SubmitInfoRecord;
import com.solrafen.snappii.json.factories.SValueToJsonFactory;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.SubmitFormCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.responses.SubmitFormResponse;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.actionResult.ReportActionResult;
import com.solrafen.snappii.submit.actionResult.ServerErrorActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

import timber.log.Timber;

class SendToEmailTask extends FormSubmitTask {
    private UniversalForm formControl;
    /**
     * Passed unchanged to the command builder as the user report type.
     */
    private FormSubmitTaskRecord.UserChosenReportType userChosenReportType;
    /**
     * Supplies the account URL, app ids, user id, subscriber flag, version, state and branch that
     * go into the command.
     */
    private SubmitInfoRecord submitInfo;

    public SendToEmailTask(UniversalForm formControl, FormAction action, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType, SubmitInfoRecord submitInfo) {
        super(action, formValue);
        this.userChosenReportType = userChosenReportType;
        this.submitInfo = submitInfo;
        this.formControl = formControl;
    }

    @Override
    public void run() {
        // When offline, neither the success flag nor the action result is set.
        if (Utils.isConnected()) {
            ActionResult actionResult = sendToEmail(getFormValue());
            setSuccessfullyFinished(actionResult.isSuccess());
            setActionResult(actionResult);
        }
    }

    private ActionResult sendToEmail(SFormValue formValue) {
        Timber.d("Send to email: " + formValue.toString());

        ActionResult actionResult;
        try {
            // The report result is created before the request so the success path can fill it in;
            // if anything throws, actionResult is replaced by a failure result.
            ReportActionResult reportActionResult = new ReportActionResult();
            actionResult = reportActionResult;

            SubmitFormCommand command = createSubmitFormCommand(formValue);
            SubmitFormResponse commandResponse = SnappiiApiClient.getInstance().executeSync(command);

            String responseMessage = commandResponse.getMessage();
            // Success needs the message to be exactly "Success", case included, so "success" or a
            // null message both give false.
            boolean success = responseMessage != null && "Success".equals(responseMessage);

            List<SharedReport> respReports = commandResponse.getData();
            // A null report list adds no reports, and success still depends only on the message.
            if (respReports != null) {
                for (SharedReport rep : respReports) {
                    // Each returned report gets the control id of the submitted form value.
                    rep.formId = formValue.getControlId();
                }
                reportActionResult.addSharedReports(respReports);
            }
            reportActionResult.setSuccess(success);

        } catch (SnappiiApiException exc) {
            Timber.e(exc);
            actionResult = new ServerErrorActionResult(exc);
            actionResult.setSuccess(false);
        } catch (Exception exc) {
            Timber.e(exc);
            actionResult = new ActionResult();
            actionResult.setSuccess(false);
            actionResult.setResult(exc.getMessage());
        }
        return actionResult;
    }

    /**
     * The factory built from formControl is registered on a new Gson instance, so the adapters it
     * produces decide how the value and its parts are written.
     */
    private String formValueToString(SFormValue formValue) throws Exception {
        SValueToJsonFactory factory = new SValueToJsonFactory(formControl);
        return new GsonBuilder().registerTypeAdapterFactory(factory).create().toJson(formValue);
    }

    /**
     * Reads every command field from submitInfo except the form id, which comes from the value
     * itself. A serialization error is thrown to sendToEmail, where it is caught.
     */
    private SubmitFormCommand createSubmitFormCommand(SFormValue formValue) throws Exception {

        String formDataJsonString = formValueToString(formValue);
        String accountUrl = submitInfo.getProcessorUrl();
        Integer appDBId = submitInfo.getAppDbId();
        String appId = submitInfo.getAppId();
        int userId = submitInfo.getUserId();
        boolean isSubscriber = submitInfo.isSubscriber();
        long version = submitInfo.getAppVersion();
        String formControlId = formValue.getControlId();
        String appState = submitInfo.getAppState();
        // branch 2 marks a production build
        boolean isProduction = (2 == submitInfo.getBranch());

        return new SubmitFormCommand.Builder(accountUrl)
                .setAppDbId(appDBId)
                .setAppId(appId)
                .setFormId(formControlId)
                .setSubscriber(isSubscriber)
                .setUserReportType(userChosenReportType)
                .setUserId(userId)
                .setData(formDataJsonString)
                .setAppVersion(version)
                .setAppState(appState)
                .setProduction(isProduction)
                .build();
    }
}
