/*
 * Contract for keeping one config string with its version and force-update flag.
 */
package com.solrafen.snappii.application.configloader;

public interface ConfigCache {
    void store(String config, ConfigVersion appConfigVersion, boolean isForceUpdate);

    String restore();

    ConfigVersion getVersion();

    boolean isEmpty();

    void clear();
}
