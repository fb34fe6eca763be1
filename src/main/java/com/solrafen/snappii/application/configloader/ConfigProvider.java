/*
 * Base for a config source that reports its version, its data, and whether it is remote.
 */
package com.solrafen.snappii.application.configloader;

public abstract class ConfigProvider {

    public abstract ConfigVersion getVersion();

    public abstract String getConfig() throws Exception;

    public abstract boolean isRemote();
}
