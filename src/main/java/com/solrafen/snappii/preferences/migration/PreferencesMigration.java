/*
 * Upgrade step for versioned preferences, given the prefs, a context, the old version and the
 * implementation's version.
 */
package com.solrafen.snappii.preferences.migration;

import android.content.Context;

import com.solrafen.snappii.preferences.VersionedPrefs;

public interface PreferencesMigration<T extends VersionedPrefs> {
    void onUpgrade(T prefs, Context context, int oldVersion, int implementationVersion);
}
