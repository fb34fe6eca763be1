/*
 * Attaches the app id and the current user's id, email and name to crash reports, reading them
 * from the live module each time make is called.
 */
package com.solrafen.snappii.application.live;

import com.crashlytics.android.Crashlytics;
import com.solrafen.snappii.application.CrashReportDataMaker;
import com.solrafen.snappii.config.UserLoginInfo;

public class LiveCrashReportDataMaker implements CrashReportDataMaker {
    private final LiveAppModule appModule;

    public LiveCrashReportDataMaker(LiveAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public void make() {
        long appId = appModule.getAppId();
        UserLoginInfo userLoginInfo = appModule.getUserCredentialsProvider().getUserInfo();
        String userEmail = userLoginInfo.getEmail();
        String userName = userLoginInfo.getName();
        // The numeric user id is turned into a string because the user identifier key takes text.
        String userId = String.valueOf(userLoginInfo.getID());
        Crashlytics.setLong("AppId", appId);
        Crashlytics.setUserIdentifier(userId);
        Crashlytics.setUserEmail(userEmail);
        Crashlytics.setUserName(userName);
    }
}
