/*
 * Gives a per-install device id along with the Android version, model and language. The id is a
 * random UUID created on first use and kept in private shared preferences, so it stays the same
 * until the app's data is cleared.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {
    private static DeviceInfo instance;

    private final String deviceId;

    private DeviceInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        String id = preferences.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background; the id held in memory is used at once.
            preferences.edit().putString("deviceId", id).apply();
        }
        deviceId = id;
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
