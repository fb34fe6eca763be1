/*
 * Chooses on each click between LoginUtils.logoutConfirmation and a direct logout, following the
 * button's confirmation setting.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.utils.LoginUtils;

/**
 * Logs the user out: after the user confirms it when the button asks for confirmation, else at once.
 */
public class LogoutClickListener implements Executor {
    private final LogoutButton button;
    private final Context context;

    public LogoutClickListener(LogoutButton button, Context context) {
        this.button = button;
        this.context = context;
    }

    @Override
    public void execute() {
        if (button.isNeedConfirmation()) {
            LoginUtils.logoutConfirmation(context);
        } else {
            logout();
        }
    }

    private void logout() {
        // Compared by reference with the EMPTY_USER sentinel. When no one is logged in, the direct
        // path does nothing and LoginUtils.logout is never called.
        if (SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER) {
            LoginUtils.logout();
        }
    }
}
