package com.solrafen.snappii.application;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The app's strings from the server, kept in its preferences with the version (the definition's language and
 * stringsVersion) they were loaded for.
 */
public class SettingsLocalizationsCache implements LocalizationsCache {

    private final SharedPreferences preferences;
    private final String version;

    public SettingsLocalizationsCache(SharedPreferences preferences, String version) {
        this.preferences = preferences;
        this.version = version;
    }

    /** Whether the kept strings were loaded for this version. */
    public boolean isCurrent() {
        return version.equals(preferences.getString("localizationsVersion", null));
    }

    @Override
    public boolean isEmpty() {
        return !preferences.contains("localizations");
    }

    @Override
    public Map<String, String> load() {
        return new Gson().fromJson(preferences.getString("localizations", null),
                new TypeToken<Map<String, String>>() {
                }.getType());
    }

    @Override
    public void save(Map<String, String> localizations) {
        preferences.edit().putString("localizations", new Gson().toJson(localizations))
                .putString("localizationsVersion", version)
                .apply();
    }
}
