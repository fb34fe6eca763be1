/*
 * Contract for reading, storing and clearing the logged-in user's login info.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.config.UserLoginInfo;

public interface UserCredentialsProvider {
    UserLoginInfo getUserInfo();

    void storeUserInfo(UserLoginInfo userLoginInfo);

    void clear();
}
