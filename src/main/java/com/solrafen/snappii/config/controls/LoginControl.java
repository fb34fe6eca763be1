/*
 * Configures a login form control with a login mode, a flag marking the default form, user login
 * info, an operation name and a consumer id. Public constants name the mode strings and two field
 * keys.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.UserLoginInfo;

public class LoginControl extends UniversalFormControl {

    public static final String PASSWORD = "password";
    public static final String EMAIL = "email";

    public static final String MODE_OAUTH = "OAuth";
    public static final String MODE_CUSTOM = "Custom";
    public static final String MODE_GENERAL = "General";

    /**
     * Starts equal to MODE_GENERAL; compare it with the MODE_ constants using equals, since these
     * are plain strings.
     */
    private String loginMode = "General";
    protected boolean isDefaultForm;
    protected UserLoginInfo loginInfo;

    private String operationName;

    /**
     * Held as a String here, unlike the Integer and int consumer ids of the button classes.
     */
    private String consumerId;

    public LoginControl() {

    }

    public LoginControl(SnappiiButton parent) {
        super(parent);
    }

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public boolean isDefaultForm() {
        return isDefaultForm;
    }

    public void setDefaultForm(boolean isDefaultForm) {
        this.isDefaultForm = isDefaultForm;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }
}
