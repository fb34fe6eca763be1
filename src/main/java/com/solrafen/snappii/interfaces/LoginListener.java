package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.config.UserLoginInfo;

public interface LoginListener {
    void onLogin(UserLoginInfo userInfo);
}
