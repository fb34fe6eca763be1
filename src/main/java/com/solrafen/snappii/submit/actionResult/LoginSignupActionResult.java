/*
 * Carries the network result of a login or sign-up submit action alongside the ActionResult
 * fields, plus the email and password set on it; the call result is fixed at construction, while
 * the credentials are set afterwards.
 */
package com.solrafen.snappii.submit.actionResult;

import com.solrafen.snappii.network.SyncCallResult;

public class LoginSignupActionResult extends ActionResult {
    private final SyncCallResult callResult;
    private String email;
    private String password;

    public LoginSignupActionResult(SyncCallResult callResult) {
        this.callResult = callResult;
    }

    public SyncCallResult getCallResult() {
        return callResult;
    }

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
}
