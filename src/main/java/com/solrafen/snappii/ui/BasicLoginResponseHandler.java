/*
 * Turns a login call result into a listener callback. A missing or failed result goes straight to
 * listener.onError. Otherwise the response text is parsed into UserLoginInfo and routed to
 * onLoginSuccess or onLoginError. Subclasses override those two hooks, and the base versions only
 * forward to the listener.
 */
package com.solrafen.snappii.ui;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.SyncCallResult;

import timber.log.Timber;

public class BasicLoginResponseHandler {

    public interface LoginResponseListener {
        void onLogin(UserLoginInfo userLoginInfo);

        void onError();
    }

    protected final LoginResponseListener listener;

    public BasicLoginResponseHandler(LoginResponseListener listener) {
        this.listener = listener;
    }

    public void handleSyncLogin(SyncCallResult result) {
        if (result == null || result.hasError()) {
            listener.onError();
            return;
        }
        handleResponse(result.validResponse);
    }

    protected void handleResponse(String response) {
        UserLoginInfo info = parse(response);
        // A parse failure (null) and a response carrying an error message are both treated as a
        // login error, so onLoginError may receive null.
        if (info == null || info.getErrorMessage() != null) {
            onLoginError(info);
        } else {
            onLoginSuccess(info);
        }
    }

    protected void onLoginSuccess(UserLoginInfo info) {
        listener.onLogin(info);
    }

    protected void onLoginError(UserLoginInfo info) {
        listener.onError();
    }

    /**
     * Runtime exceptions from parsing are logged and turned into null, so a malformed response
     * ends in onLoginError instead of throwing to the caller.
     */
    private static UserLoginInfo parse(String response) {
        try {
            return UserLoginInfo.parseFromString(response);
        } catch (RuntimeException e) {
            Timber.e(e, "Can't parse login response");
            return null;
        }
    }
}
