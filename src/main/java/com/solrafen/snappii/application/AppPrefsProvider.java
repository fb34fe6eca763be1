/*
 * Contract for handing out an AppPrefs instance to callers.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.preferences.AppPrefs;

public interface AppPrefsProvider {
    AppPrefs getAppPrefs();
}
