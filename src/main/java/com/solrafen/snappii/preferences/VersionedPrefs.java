/*
 * Base for preference stores that record their schema version under "prefVersion" so a migration
 * can compare it with getImplementationVersion.
 */
package com.solrafen.snappii.preferences;

import android.content.SharedPreferences;

import java.util.Locale;

public abstract class VersionedPrefs {
    public int getCurrentVersion() {
        // -1 means no version has been written yet.
        return getSharedPreferences().getInt("prefVersion", -1);
    }

    public abstract int getImplementationVersion();

    public void setCurrentVersion(int value) {
        // commit writes synchronously, so the new version is on disk when this returns.
        getSharedPreferences().edit().putInt("prefVersion", value).commit();
    }

    protected abstract SharedPreferences getSharedPreferences();

    @Override
    public String toString() {
        return String.format(Locale.US, "Old version: %d, newVersion: %d", getCurrentVersion(), getImplementationVersion());
    }
}
