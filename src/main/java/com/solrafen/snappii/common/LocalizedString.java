/*
 * Immutable pair of a localization id and a default text. Instances can only be created through
 * the deprecated factory, because the constructor is private. toString returns the default text.
 */
package com.solrafen.snappii.common;

public class LocalizedString {
    private String localizationId = "";
    private String defaultString = "";

    private LocalizedString(String localizationId, String defaultString) {
        this.localizationId = localizationId;
        this.defaultString = defaultString;
    }

    @Deprecated
    public static LocalizedString from(String localizationId, String defaultString) {
        return new LocalizedString(localizationId, defaultString);
    }

    public String getLocalizationId() {
        return localizationId;
    }

    public String getDefaultString() {
        return defaultString;
    }

    @Override
    public String toString() {
        return getDefaultString();
    }
}
