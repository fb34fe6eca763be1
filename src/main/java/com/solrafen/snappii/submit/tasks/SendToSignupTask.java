/*
 * Builds a sign-up request from a form and sends it to the server through the shared requestor.
 * makeParams walks every page and control of the form, copies the text of each login/sign-up input
 * into a SignUpParams according to its login field, and then attaches a localized success message.
 * sentToServer reads those params back through getParams and passes them to signupUser, together
 * with the submission's app id and the app's current location. sentToServer therefore relies on
 * getParams returning the object that makeParams built.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.SubmitInfoRecord;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import timber.log.Timber;

/**
 * Sign-up form of the login/sign-up task; it differs from the base only in the fields it collects
 * and the server call it makes.
 */
public class SendToSignupTask extends SendToLoginSignupTask {

    public SendToSignupTask(FormAction action, SFormValue formValue, UniversalForm formControl, SubmitInfoRecord submitInfo) {
        super(action, formValue, formControl, submitInfo);
    }

    @Override
    public SyncCallResult sentToServer(FormAction action) throws Exception {
        // getParams casts the stored params to SignUpParams, so this only works when they were
        // produced by makeParams below.
        SignUpParams params = getParams();
        Timber.d("Send to sign up: " + params.toString());

        // The app id from the submission record is what the server receives as the app key.
        String appKey = getSubmitInfo().getAppId();

        // Fields with no matching control on the form reach the server as null, the
        // confirm-password value is not passed at all, and the last argument is always null.
        return getRequestor().signupUser(
                params.getEmail(),
                params.getPassword(),
                params.getUserName(),
                appKey,
                params.getCompanyId(),
                params.getCompany(),
                params.getCompanySize(),
                params.getPhoneNumber(),
                params.getJobTitle(),
                params.getMemberId(),
                params.getCustom(),
                SnappiiApplication.getInstance().getLocation(),
                null
        );
    }

    @Override
    public LoginParams makeParams(SFormValue v) {
        // A fresh params object is built on every call, so nothing carries over from an earlier
        // submission.
        SignUpParams params = new SignUpParams();
        UniversalForm formControl = getFormControl();
        // A form without pages yields empty params, and in that case no success message is set
        // either.
        if (formControl.getPages() == null) {
            return params;
        }
        for (SnappiiPage page : formControl.getPages()) {
            for (Control control : page.getControls()) {
                // Only login/sign-up inputs carry a login field; every other control is ignored,
                // as is an input whose login field is null or matches none of the cases below.
                if (control instanceof LoginSignUpInput) {
                    final LoginSignUpInput loginSignupInput = (LoginSignUpInput) control;
                    if (loginSignupInput.getLoginField() != null) {
                        // When two inputs share a login field, the one reached later in page and
                        // control order wins, because each match overwrites the value set before.
                        switch (loginSignupInput.getLoginField()) {
                            case "name":
                                params.setUserName(getTextValue(control, v));
                                break;
                            case "email":
                                params.setEmail(getTextValue(control, v));
                                break;
                            case "password":
                                params.setPassword(getTextValue(control, v));
                                break;
                            case "confirmPassword":
                                params.setConfirmPassword(getTextValue(control, v));
                                break;
                            case "company":
                                params.setCompany(getTextValue(control, v));
                                break;
                            case "companySize":
                                params.setCompanySize(getTextValue(control, v));
                                break;
                            case "phoneNumber":
                                params.setPhoneNumber(getTextValue(control, v));
                                break;
                            case "jobTitle":
                                params.setJobTitle(getTextValue(control, v));
                                break;
                            case "memberId":
                                params.setMemberId(getTextValue(control, v));
                                break;
                            case "custom":
                                params.setCustom(getTextValue(control, v));
                                break;
                            case "companyId":
                                params.setCompanyId(getTextValue(control, v));
                                break;
                        }
                    }
                }
            }
        }
        // Set after the scan, so a form with pages gets this message even when no input matched
        // any field.
        params.setSuccessMessage(Utils.getLocalString(
                "signupSuccessMessage",
                "You have successfully registered"
        ));
        return params;
    }

    /**
     * The cast holds only when the stored params were built by makeParams above, which always
     * creates a SignUpParams.
     */
    @Override
    public SignUpParams getParams() {
        return (SignUpParams) super.getParams();
    }

    /**
     * Adds the sign-up-only fields to the inherited login params, which already provide email,
     * password and the success message used here.
     */
    private static class SignUpParams extends LoginParams {
        private String userName;
        private String company;
        private String companySize;
        private String phoneNumber;
        private String jobTitle;
        private String memberId;
        private String custom;
        private String companyId;
        /**
         * Filled by makeParams but never read in this class, and sentToServer does not send it.
         */
        @SuppressWarnings("unused")
        private String confirmPassword;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getCompanySize() {
            return companySize;
        }

        public void setCompanySize(String companySize) {
            this.companySize = companySize;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public String getMemberId() {
            return memberId;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public String getCustom() {
            return custom;
        }

        public void setCustom(String custom) {
            this.custom = custom;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        public void setConfirmPassword(String confirmPassword) {
            this.confirmPassword = confirmPassword;
        }
    }

}
