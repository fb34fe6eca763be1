// Stand-in for Crashlytics: keys, user and log lines go to android.util.Log only (not Timber: the app's
// CrashlyticsReportingTree calls this from Timber). Nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile boolean disabled;

    private Crashlytics(CrashlyticsCore core) {
        disabled = core != null && core.isDisabled();
    }

    public static void log(int priority, String tag, String message) {
        if (!disabled) {
            Log.println(priority, tag == null ? TAG : tag, message);
        }
    }

    public static void logException(Throwable throwable) {
        if (!disabled) {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, String.valueOf(value));
    }

    public static void setLong(String key, long value) {
        setKey(key, String.valueOf(value));
    }

    public static void setUserIdentifier(String identifier) {
        setKey("user id", identifier);
    }

    public static void setUserEmail(String email) {
        setKey("user email", email);
    }

    public static void setUserName(String name) {
        setKey("user name", name);
    }

    private static void setKey(String key, String value) {
        if (!disabled) {
            Log.i(TAG, key + " = " + value);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
