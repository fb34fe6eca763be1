/*
 * Keeps one JSON string of app info per app key in the private "appInfoCache" preferences; load
 * returns null for a key never stored, and store overwrites it asynchronously through apply.
 */
package com.solrafen.snappii.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;

public class AppInfoCache {

    public String load(String appKey) {
        return getPreferences().getString(appKey, null);
    }

    public void store(String json, String appKey) {
        getPreferences().edit().putString(appKey, json).apply();
    }

    private SharedPreferences getPreferences() {
        return SnappiiApplication.getContext().getSharedPreferences("appInfoCache", Context.MODE_PRIVATE);
    }
}
