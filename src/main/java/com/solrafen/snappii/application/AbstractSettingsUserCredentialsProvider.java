/*
 * Keeps the current user's login info in a SharedPreferences file named by the subclass key, with
 * an in-memory copy in front of it. The first read fills the copy from preferences, and storing
 * writes both. Storing null, or calling clear, empties both.
 */
package com.solrafen.snappii.application;

import android.content.SharedPreferences;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.LoginUtils;

public abstract class AbstractSettingsUserCredentialsProvider implements UserCredentialsProvider {

    private final Object userInfoCacheLocker = new Object();
    private UserLoginInfo cachedUserInfo = null;


    protected abstract String getUserInfoKey();

    @Override
    public UserLoginInfo getUserInfo() {
        synchronized (userInfoCacheLocker) {
            // The preferences are read only while the copy is null, so after clear the next call
            // reads them again.
            if (cachedUserInfo == null) {
                cachedUserInfo = LoginUtils.loginInfoFromPreferences(getUserInfoPreferences());
            }
        }
        return cachedUserInfo;
    }

    private SharedPreferences getUserInfoPreferences() {
        return PreferenceManager.getSharedPreferences(getUserInfoKey());
    }

    @Override
    public void storeUserInfo(UserLoginInfo userLoginInfo) {
        synchronized (userInfoCacheLocker) {
            cachedUserInfo = userLoginInfo;
        }
        // Null is not written; it goes to clear, which wipes the whole preferences file.
        if (userLoginInfo != null) {
            LoginUtils.storeUserInfoToPreferences(getUserInfoPreferences(), userLoginInfo, "");
        } else {
            clear();
        }
    }

    @Override
    public void clear() {
        synchronized (userInfoCacheLocker) {
            cachedUserInfo = null;
        }
        // apply updates the in-memory SharedPreferences at once and writes to disk later, so a
        // following getUserInfo already sees the empty file.
        getUserInfoPreferences().edit().clear().apply();
    }
}
