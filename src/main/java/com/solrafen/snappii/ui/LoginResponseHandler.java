/*
 * Extends the basic handler for logins, sign-ups or profile updates started from an activity.
 * Responses arrive either through the AsyncHandler it creates or through handleSyncLogin, and then
 * go through the same parsing and routing. A successful, activated login is stored as the
 * application's user before the listener hears onLogin. An unactivated account gets a dialog,
 * while errors parsed from the response or reported by the async call get a toast, and each of
 * these cases ends in listener.onError. Feedback to the user is skipped once the activity is null
 * or finishing, but the listener is still called.
 */
package com.solrafen.snappii.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Handles the server's answer to a login, sign-up or profile update made from a dialog: stores the user on success,
 * tells the user what went wrong otherwise.
 */
public class LoginResponseHandler extends BasicLoginResponseHandler {
    private final Activity activity;
    private final String login;
    private final String password;

    public LoginResponseHandler(Activity activity, String login, String password, LoginResponseListener listener) {
        super(listener);
        this.activity = activity;
        this.login = login;
        this.password = password;
    }

    /**
     * Each call returns a new handler bound to this instance; its onSuccess passes the raw
     * response to handleResponse, so routing is the same as for handleSyncLogin.
     */
    public AsyncHandler<String> getAsyncHandler() {
        return new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e, "Login of %s failed", login);
                // Prefers the exception's own text; a null exception or a blank message falls back
                // to the localised login error string.
                String message = e != null && StringUtils.isNotBlank(e.getMessage())
                        ? e.getMessage() : Utils.getLocalString("loginErrorMessage", "Login failed");
                showToast(message);
                listener.onError();
            }
        };
    }

    @Override
    protected void onLoginSuccess(UserLoginInfo info) {
        // An account that is not activated counts as a failure: the user is not stored and the
        // listener gets onError.
        if (!info.isActivated()) {
            showNotActivatedDialog();
            listener.onError();
            return;
        }
        // The user info is stored on the application before the listener is told about the login.
        SnappiiApplication.getInstance().setUserInfo(info);
        listener.onLogin(info);
    }

    @Override
    protected void onLoginError(UserLoginInfo info) {
        // info is null when the response could not be parsed; in that case, as with a blank error
        // message, the localised default is shown.
        String message = info != null && StringUtils.isNotBlank(info.getErrorMessage())
                ? info.getErrorMessage() : Utils.getLocalString("loginErrorMessage", "Login failed");
        showToast(message);
        listener.onError();
    }

    private void showToast(String message) {
        // No toast is made for a missing or finishing activity.
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showNotActivatedDialog() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString("accountNotActivatedMessage",
                        "Your account is not activated yet. Please confirm your e-mail address."))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                .show();
    }
}
