/*
 * Holds a config's numeric app version and a forceUpdate flag. Comparison, equality and hashing
 * use only the number; forceUpdate plays no part in them.
 */
package com.solrafen.snappii.application.configloader;

public class ConfigVersion {

    /**
     * -1 means "unset", though both constructors overwrite it.
     */
    private long appVersion = -1;
    private boolean forceUpdate;

    public ConfigVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    public ConfigVersion(long appVersion, boolean forceUpdate) {
        this(appVersion);
        this.forceUpdate = forceUpdate;
    }

    /**
     * Strictly greater wins, so equal versions are not newer in either direction; any version is
     * newer than null.
     */
    public boolean isNewer(ConfigVersion otherVersion) {
        if (otherVersion == null) {
            return true;
        }

        return appVersion > otherVersion.appVersion;
    }

    @Override
    public String toString() {
        return "[ appVersion = " + appVersion + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfigVersion that = (ConfigVersion) o;

        if (appVersion != that.appVersion) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit version into an int the same way Long.hashCode does.
        return (int) (appVersion ^ (appVersion >>> 32));
    }
}
