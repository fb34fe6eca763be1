/*
 * Keeps a config string in SharedPreferences together with its version, stored as Gson JSON, and a
 * force-update flag. Storing an empty config clears these keys instead. Reading the version falls
 * back to a legacy integer key when no JSON version is stored.
 */
package com.solrafen.snappii.application.configloader;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

public class SettingsConfigCache implements ConfigCache {
    
    private SharedPreferences preferences;

    public SettingsConfigCache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void store(String config, ConfigVersion appConfigVersion, boolean isForceUpdate) {
        String versionString = serializeConfigVersion(appConfigVersion);
        // A null or empty config is not stored; it clears the cache, so isEmpty then returns true.
        if (StringUtils.isNotEmpty(config)) {
            // All three keys are written in one edit; apply commits them asynchronously.
            preferences.edit().putString("config", config).
                    putString("versionObject", versionString).
                    putBoolean("forceUpdate", isForceUpdate).
                    apply();
        } else {
            clear();
        }
    }

    @Override
    public String restore() {
        return preferences.getString("config", null);
    }

    @Override
    public ConfigVersion getVersion() {
        ConfigVersion configVersion = null;
        String versionString = preferences.getString("versionObject", null);
        if (StringUtils.isNotEmpty(versionString)) {
            configVersion = deserializeConfigVersion(versionString);
        }

        // With neither key present, the version is built from -1.
        if (configVersion == null) { //try to look if old version is exists
            int oldIntVersion = preferences.getInt("configVersion", -1);
            configVersion = new ConfigVersion(oldIntVersion);
        }

        return configVersion;
    }

    @Override
    public boolean isEmpty() {
        // Only the config key counts, so a stored version alone still reads as empty.
        return !preferences.contains("config");
    }

    @Override
    public void clear() {
        preferences.edit().remove("versionObject").
                remove("config").
                remove("forceUpdate").apply();
    }

    private String serializeConfigVersion(ConfigVersion version) {
        return createGson().toJson(version);
    }

    private ConfigVersion deserializeConfigVersion(String versionString) {
        return createGson().fromJson(versionString, ConfigVersion.class);
    }

    private Gson createGson() {
        return new Gson();
    }
    
}
