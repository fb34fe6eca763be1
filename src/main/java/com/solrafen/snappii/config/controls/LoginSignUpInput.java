/*
 * Base for form inputs tied to a login or sign-up field; the JSON constructor reads which kind it
 * is right after the parent is set.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class LoginSignUpInput extends FormInput {
    private String loginField;
    private boolean isLoginField = false;
    private boolean isSugnupField = false;

    protected LoginSignUpInput() {
    }

    protected LoginSignUpInput(SnappiiButton parent, JsonObject json) {
        super(parent);
        parseFromJson(json);
    }

    /**
     * loginField wins over signUpField when both are present, so at most one flag ends true; for
     * example {"signUpField":"email"} sets the name to email and marks a sign-up field. With
     * neither key, the name keeps its current value.
     */
    private void parseFromJson(JsonObject json) {
        JsonElement loginFieldValue = null;
        isLoginField = false;
        isSugnupField = false;
        if (json.has("loginField")) {
            loginFieldValue = json.get("loginField");
            isLoginField = true;
        } else if (json.has("signUpField")) {
            loginFieldValue = json.get("signUpField");
            isSugnupField = true;
        }

        if (loginFieldValue != null) {
            setLoginField(loginFieldValue.getAsString());
        }
    }

    public String getLoginField() {
        return loginField;
    }

    public void setLoginField(String loginField) {
        this.loginField = loginField;
    }

    public boolean isSignupField() {
        return isSugnupField;
    }

}
