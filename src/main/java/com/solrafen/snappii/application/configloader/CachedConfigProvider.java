/*
 * Wraps a ConfigCache as a local config provider that reports the cache's version and returns the
 * stored config text. When the cache is empty, getConfig returns null.
 */
package com.solrafen.snappii.application.configloader;

public class CachedConfigProvider extends ConfigProvider {

    private ConfigCache configCache;

    public CachedConfigProvider(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public ConfigVersion getVersion() {
        return configCache.getVersion();
    }

    @Override
    public String getConfig() throws Exception {
        if (isAvailable()) {
            return configCache.restore();
        } else {
            return null;
        }
    }

    /**
     * Available exactly when the cache holds something.
     */
    public boolean isAvailable() {
        return !configCache.isEmpty();
    }

    @Override
    public boolean isRemote() {
        return false;
    }


}
