/*
 * Chooses between two login paths on click. A button counts as a custom operation when its mode is
 * not General and it has both a non-blank operation name and a consumer id. Such a button, or any
 * button in an app without a default login form, shows a LoginFragment dialog; otherwise the
 * default login form is pushed. Only the dialog path posts a sticky RefreshApplication event after
 * a successful login.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Opens the app's login form, or the login dialog when the app has none (a login button bound to a custom
 * operation always logs in through the dialog with that operation); a successful login refreshes the app.
 */
public class LoginClickListener implements Executor {
    private static final String GENERAL_MODE = "General";

    private final Activity activity;
    private final LoginButton button;

    public LoginClickListener(Activity activity, LoginButton button, View parentView) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void execute() {
        // Example: mode "Custom", operation "auth" and consumer id 7 give true. Mode "General"
        // gives false whatever the other fields hold, as does a blank operation or a null consumer
        // id.
        boolean customOperation = !GENERAL_MODE.equals(button.getMode())
                && StringUtils.isNotBlank(button.getOperationName()) && button.getConsumerId() != null;
        String loginFormId = SnappiiApplication.getConfig().getDefaultLoginFormId();
        if (!customOperation && StringUtils.isNotBlank(loginFormId)) {
            SnappiiApplication.getFormManager().pushForm(new SFormValue(loginFormId));
            return;
        }
        LoginFragment fragment = customOperation
                ? LoginFragment.newInstance(button.getOperationName(), String.valueOf(button.getConsumerId()))
                : new LoginFragment();
        fragment.setLoginListener(new LoginListener() {
            @Override
            public void onLogin(UserLoginInfo userInfo) {
                // Posted sticky, so a subscriber that registers after the dialog closes still
                // receives it.
                EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
            }
        });
        fragment.show(activity.getFragmentManager(), "login_dialog");
    }
}
