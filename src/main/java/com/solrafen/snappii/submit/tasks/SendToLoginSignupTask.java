/*
 * Base class for tasks that send credentials to the server and turn the reply into a
 * LoginSignupActionResult. sendAction calls the subclass's makeParams first and stores the result
 * in a field. It then calls sentToServer, which reads that field through getParams, and finally
 * parseLoginResponse, which copies email and password from the field. BasicLoginResponseHandler
 * reports the outcome through a listener that sets success and the message on the result.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.SubmitInfoRecord;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.actionResult.LoginSignupActionResult;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import timber.log.Timber;

abstract class SendToLoginSignupTask extends FormSubmitTask {
    private UniversalForm formControl;
    private SubmitInfoRecord submitInfo;
    /**
     * Null until sendAction runs makeParams, and replaced on every sendAction call.
     */
    private LoginParams params;

    public SendToLoginSignupTask(FormAction action, SFormValue formValue, UniversalForm formControl, SubmitInfoRecord submitInfo) {
        super(action, formValue);
        this.formControl = formControl;
        this.submitInfo = submitInfo;
    }

    @Override
    public void run() {
        ActionResult r;
        // When offline, neither the success flag nor the action result is set.
        if (Utils.isConnected()) {
            r = sendAction(getAction(), getFormValue());
            setSuccessfullyFinished(r.isSuccess());
            setActionResult(r);
        }
    }

    /**
     * A plain holder filled by makeParams. Any field may stay null if the form has no matching
     * input.
     */
    protected static class LoginParams {
        private String email;
        private String password;
        private String successMessage;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSuccessMessage() {
            return successMessage;
        }

        public void setSuccessMessage(String successMessage) {
            this.successMessage = successMessage;
        }
    }

    private ActionResult sendAction(FormAction action, SFormValue formValue) {
        ActionResult actionResult;
        try {
            // This must run before sentToServer, because subclasses read the credentials through
            // getParams.
            params = makeParams(formValue);
            SyncCallResult res = sentToServer(action);
            actionResult = parseLoginResponse(res);
        } catch (Exception e) {
            Timber.e(e, "sendToLoginSignup Exception");
            actionResult = new ActionResult();
            actionResult.setSuccess(false);
            actionResult.setResult("Internal error");
        }
        return actionResult;
    }

    public abstract LoginParams makeParams(SFormValue formValue);

    public LoginParams getParams() {
        return params;
    }

    public abstract SyncCallResult sentToServer(FormAction action) throws Exception;

    /**
     * Email and password are copied onto the result whatever the outcome. If neither listener
     * method runs before handleSyncLogin returns, success keeps the default of
     * LoginSignupActionResult.
     */
    private ActionResult parseLoginResponse(final SyncCallResult res) {
        final LoginSignupActionResult actionResult = new LoginSignupActionResult(res);
        actionResult.setEmail(params.getEmail());
        actionResult.setPassword(params.getPassword());

        new BasicLoginResponseHandler(new BasicLoginResponseHandler.LoginResponseListener() {

            @Override
            public void onLogin(UserLoginInfo info) {
                // User info is stored only for activated accounts, but a login that is not
                // activated still counts as a success with the success message.
                if (info.isActivated()) {
                    SnappiiApplication.getInstance().setUserInfo(info);
                }
                actionResult.setResult(params.getSuccessMessage());
                actionResult.setSuccess(true);
            }

            @Override
            public void onError() {
                actionResult.setSuccess(false);
            }
        }).handleSyncLogin(res);

        return actionResult;
    }

    /**
     * Returns null when the form value holds nothing for the control's id.
     */
    protected String getTextValue(Control control, SFormValue formValue) {
        String result = null;
        SValue value = formValue.getValueByControlId(control.getControlId());
        if (value != null) {
            result = value.getTextValue();
        }
        return result;
    }

    UniversalForm getFormControl() {
        return formControl;
    }

    SubmitInfoRecord getSubmitInfo() {
        return submitInfo;
    }

}
