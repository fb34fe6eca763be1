/*
 * Holds app navigation settings: layout type, whether user info is shown, and a header image URL,
 * read from configuration JSON with a default when absent.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class NavigationSettings implements Serializable {

    /**
     * Values for navigationType.
     */
    public static final int BOTTOM_TAB = 0;
    public static final int SIDE_NAVIGATION = 1;

    private static final long serialVersionUID = -6725358004157405847L;
    private int navigationType;
    private boolean showUserInfo;
    private String headerImageUrl;

    /**
     * Gson fills the fields by name from the nested object, so its keys must match the field
     * names; keys absent there leave 0 (BOTTOM_TAB), false or null. A "navigationSettings" value
     * that is not an object makes getAsJsonObject throw.
     */
    public static NavigationSettings fromJson(JsonObject value, Gson gson) {
        if (value.has("navigationSettings")) {
            NavigationSettings settings
                    = gson.fromJson(value.get("navigationSettings").getAsJsonObject(), NavigationSettings.class);
            return settings;
        } else {
            return makeDefaultNavigationSettings();
        }
    }

    /**
     * Gives the same values that an empty nested object would give.
     */
    private static NavigationSettings makeDefaultNavigationSettings() {
        NavigationSettings settings = new NavigationSettings();
        settings.setNavigationType(BOTTOM_TAB);
        settings.setShowUserInfo(false);
        settings.setHeaderImageUrl(null);
        return settings;
    }

    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType;
    }

    public void setShowUserInfo(boolean showUserInfo) {
        this.showUserInfo = showUserInfo;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    public int getNavigationType() {
        return navigationType;
    }

    /**
     * Returns showUserInfo.
     */
    public boolean isShowSideNavigationUserInfo() {
        return showUserInfo;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }
}
