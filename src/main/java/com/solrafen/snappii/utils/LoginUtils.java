/*
 * Logs users in and out and checks login and sign-up form fields. Login and logout both update the
 * user held by the application and announce the change on the default EventBus. Login can also
 * post a sticky refresh request, and logout posts a sticky logout event after sending a logout
 * request to the server. User info is saved to and read from SharedPreferences as Gson JSON. The
 * validators return a localized message for the first problem found and an empty string when the
 * fields pass.
 */
package com.solrafen.snappii.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.google.gson.Gson;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.LogoutCommand;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class LoginUtils {
    private static final String USER_INFO_KEY = "userInfo";

    public static UserLoginInfo loginInfoFromPreferences(SharedPreferences preferences) {
        // No saved entry yields the shared EMPTY_USER instead of null.
        String json = preferences.getString(USER_INFO_KEY, null);
        return json == null ? UserLoginInfo.EMPTY_USER : new Gson().fromJson(json, UserLoginInfo.class);
    }

    public static void storeUserInfoToPreferences(SharedPreferences preferences, UserLoginInfo userInfo, String keyPrefix) {
        // The entry key is keyPrefix followed by userInfo; apply writes in the background without
        // reporting failure.
        preferences.edit().putString(keyPrefix + USER_INFO_KEY, new Gson().toJson(userInfo)).apply();
    }

    public static void loginUser(UserLoginInfo userInfo, LoginListener listener) {
        // The application's user is set before the event goes out, so subscribers reading it see
        // the new user.
        SnappiiApplication.getInstance().setUserInfo(userInfo);
        EventBus.getDefault().post(new BusMessages.UserInfoChanged(userInfo));
        if (listener != null) {
            listener.onLogin(userInfo);
        }
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule != null && appModule.shouldReloadAfterLoginChange(userInfo)) {
            // Posted sticky so that subscribers registering afterwards still receive the refresh
            // request.
            EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
        }
    }

    public static void logoutConfirmation(Context context) {
        // Only the positive button logs out; the negative one has no listener and just closes the
        // dialog.
        new AlertDialog.Builder(context)
                .setMessage(Utils.getLocalString("logoutConfirmationMessage", "Are you sure you want to log out?"))
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton", "No"), null)
                .show();
    }

    public static void logout() {
        SnappiiApplication app = SnappiiApplication.getInstance();
        UserLoginInfo userInfo = app.getUserInfo();
        Config config = SnappiiApplication.getConfig();
        // The user id is the text form of the current user's ID; the platform is sent as 2.
        LogoutCommand command = new LogoutCommand.Builder()
                .setUserId(String.valueOf(userInfo.getID()))
                .setAppId(config.getAppId())
                .setDeviceId(Utils.getDeviceId())
                .setPlatform(2)
                .build();
        try {
            // A request that fails with IOException is only logged; the local logout below goes
            // ahead either way.
            NewSnappiiRequestor.getSharedInstance().doLogout(command, new BaseAsyncHandler<String>());
        } catch (IOException e) {
            Timber.e(e, "On logout");
        }
        // The local session is cleared and the events posted whatever the server answers:
        // UserInfoChanged carries EMPTY_USER, and LogoutUser is sticky for late subscribers.
        app.setUserInfo(null);
        EventBus.getDefault().post(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        EventBus.getDefault().postSticky(new BusMessages.LogoutUser());
    }

    public static String validateUserCredentials(String login, String password) {
        // The login must hold non-whitespace text, while any non-empty password, even spaces only,
        // passes.
        if (StringUtils.isBlank(login)) {
            return Utils.getLocalString("emptyEmailErrorMessage", "Please enter your email");
        }
        if (StringUtils.isEmpty(password)) {
            return Utils.getLocalString("emptyPasswordErrorMessage", "Please enter your password");
        }
        return "";
    }

    public static String validateUserCredentials(String email, String userName, String password) {
        // Email and name are checked first; only when they pass does the email and password check
        // run.
        String error = validateEmailAndName(email, userName);
        return error.isEmpty() ? validateUserCredentials(email, password) : error;
    }

    public static String validateUserCredentials(String email, String userName, String password, String verifyPassword) {
        String error = validateEmailAndName(email, userName);
        // Passwords are compared only after email and name pass; StringUtils.equals counts two
        // nulls as equal.
        if (error.isEmpty() && !StringUtils.equals(password, verifyPassword)) {
            error = Utils.getLocalString("passwordsDoNotMatchErrorMessage", "Passwords do not match");
        }
        return error;
    }

    private static String validateEmailAndName(String email, String userName) {
        // The email is trimmed before being matched against Android's email pattern, so
        // surrounding spaces are accepted.
        if (StringUtils.isBlank(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return Utils.getLocalString("invalidEmailErrorMessage", "Please enter a valid email");
        }
        if (StringUtils.isBlank(userName)) {
            return Utils.getLocalString("emptyNameErrorMessage", "Please enter your name");
        }
        return "";
    }

    public static boolean isSignUpEnabled() {
        Config config = SnappiiApplication.getConfig();
        // Sign-up is on only when the config exists and lists at least one registration type.
        return config != null && config.getRegistrationTypes() != null && config.getRegistrationTypes().length > 0;
    }
}
