package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.LogoutCommand;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import timber.log.Timber;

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
        SnappiiApplication app = SnappiiApplication.getInstance();
        UserLoginInfo userInfo = app.getUserInfo();
        if (userInfo == UserLoginInfo.EMPTY_USER) {
            return;
        }
        LogoutCommand command = new LogoutCommand.Builder()
                .setUserId(String.valueOf(userInfo.getID()))
                .setAppId(SnappiiApplication.getConfig().getAppId())
                .setDeviceId(Utils.getDeviceId())
                .setPlatform(2)
                .build();
        try {
            NewSnappiiRequestor.getSharedInstance().doLogout(command, new BaseAsyncHandler<String>());
        } catch (IOException e) {
            Timber.e(e, "On logout");
        }
        app.setUserInfo(null);
        EventBus.getDefault().post(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        EventBus.getDefault().postSticky(new BusMessages.LogoutUser());
    }
}
