/*
 * Runs a login from a form. makeParams walks every page and control to take the email and password
 * from LoginSignUpInput controls whose login field is "email" or "password", and adds a localized
 * success message. sentToServer then sends a custom-login command when the form is a LoginControl
 * in "Custom" mode. Otherwise it sends the standard user-login command keyed by app id. Both
 * commands carry the device id.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.SubmitInfoRecord;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import timber.log.Timber;

public class SendToLoginTask extends SendToLoginSignupTask {

    public SendToLoginTask(FormAction action, SFormValue formValue, UniversalForm formControl, SubmitInfoRecord submitInfo) {
        super(action, formValue, formControl, submitInfo);
    }


    @Override
    public SyncCallResult sentToServer(FormAction action) throws Exception {
        SendToLoginSignupTask.LoginParams params = getParams();
        // LoginParams does not override toString, so this logs the default object text and not the
        // credentials.
        Timber.d("Send to login: " + params.toString());
        SyncCallResult res;
        String deviceId = Utils.getDeviceId();
        UniversalForm formControl = getFormControl();
        if (formControl instanceof LoginControl) {
            LoginControl loginControl = (LoginControl) formControl;
            // The comparison is exact and case-sensitive. Any other mode, or a form that is not a
            // LoginControl, falls through to the standard login below.
            if ("Custom".equals(loginControl.getLoginMode())) {
                String consumerId = loginControl.getConsumerId();
                String operationName = loginControl.getOperationName();

                Integer appDbId = getSubmitInfo().getAppDbId();
                CustomUserLoginCommand command = new CustomUserLoginCommand.Builder(params.getEmail(), params.getPassword())
                        .setAppDbId(appDbId.toString())
                        .setDeviceId(deviceId)
                        .setOperation(operationName)
                        .setConsumerId(consumerId)
                        .build();
                res = getRequestor().doCustomUserLogin(command, null);
                return res;
            }
        }
        String appId = getSubmitInfo().getAppId();
        UserLoginCommand command = new UserLoginCommand.Builder(appId)
                .setDeviceId(deviceId)
                .setEmail(params.getEmail())
                .setPassword(params.getPassword())
                .build();
        res = getRequestor().doUserLogin(command, null);
        return res;
    }

    @Override
    public SendToLoginSignupTask.LoginParams makeParams(SFormValue formValue) {
        SendToLoginSignupTask.LoginParams params = new SendToLoginSignupTask.LoginParams();
        UniversalForm pageControl = getFormControl();
        // With no pages, params come back with every field null, the success message included.
        if (pageControl.getPages() == null) {
            return params; // no pages
        }
        // If several inputs share the same login field, the last one in page order wins.
        for (SnappiiPage page : pageControl.getPages()) {
            for (Control control : page.getControls()) {
                if (control instanceof LoginSignUpInput) {
                    LoginSignUpInput input = (LoginSignUpInput) control;
                    String loginField = input.getLoginField();
                    if ("email".equals(loginField)) {
                        String email = getTextValue(control, formValue);
                        params.setEmail(email);
                    } else if ("password".equals(loginField)) {
                        String password = getTextValue(control, formValue);
                        params.setPassword(password);
                    }
                }
            }
        }

        // Uses the localized "loginSuccessMessage" string, or the given English text as a
        // fallback.
        String message = Utils.getLocalString("loginSuccessMessage", "Your login is successful.");
        params.setSuccessMessage(message);
        return params;
    }

}
