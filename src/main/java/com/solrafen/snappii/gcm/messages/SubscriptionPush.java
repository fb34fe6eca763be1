/*
 * Applies a subscription-change push to the in-memory customized app. It reads the active, trial
 * and expirationDate strings from the bundle and parses the date. It then sets the values on the
 * CustomizedApp, but only when the app module is a CustomAppInfoLoader with loaded info. Because
 * parsing happens before any setter, a bad or missing field changes nothing, and the error is only
 * logged.
 */
package com.solrafen.snappii.gcm.messages;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.live.CustomAppInfoLoader;
import com.solrafen.snappii.application.live.CustomizedApp;
import com.solrafen.snappii.application.live.CustomizedAppInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class SubscriptionPush implements PushMessage {

    @Override
    public void process(Context context, Bundle data) {
        try {
            // Boolean.valueOf yields true only for "true" in any case; a missing value or any
            // other text gives false.
            boolean active = Boolean.valueOf(data.getString("active"));
            boolean trial = Boolean.valueOf(data.getString("trial"));
            String expirationDate = data.getString("expirationDate");
            // The trailing Z is matched as literal text and no time zone is set on the formatter,
            // so the time is read in the device's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            Date expiration = sdf.parse(expirationDate);
            SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            if (appModule instanceof CustomAppInfoLoader) {
                CustomizedAppInfo appInfo = ((CustomAppInfoLoader) appModule).getAppInfo();
                if (appInfo != null && appInfo.getCustomizedApp() != null) {
                    CustomizedApp app = appInfo.getCustomizedApp();
                    app.setActive(active);
                    app.setTrial(trial);
                    app.setExpirationDate(expiration);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

}
