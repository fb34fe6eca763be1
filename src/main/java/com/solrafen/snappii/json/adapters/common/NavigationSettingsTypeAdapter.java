/*
 * Gson adapter for NavigationSettings that reads leniently. read starts from bottom tabs and takes
 * only the three known keys; it skips any other key and any json null value, so a null keeps its
 * default. write emits a numeric navigationType and a boolean showUserInfo, both forms that read
 * accepts.
 */
package com.solrafen.snappii.json.adapters.common;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.NavigationSettings;

import java.io.IOException;

/**
 * Reads how the app navigates between its tabs: "navigationType" is a number (0 bottom tabs, 1 side navigation)
 * or a name ("bottomTab", "sideNavigation"); "showUserInfo" a boolean or 0/1.
 */
public class NavigationSettingsTypeAdapter extends TypeAdapter<NavigationSettings> {

    @Override
    public void write(JsonWriter out, NavigationSettings value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("navigationType").value(value.getNavigationType());
        out.name("showUserInfo").value(value.isShowSideNavigationUserInfo());
        out.name("headerImageUrl").value(value.getHeaderImageUrl());
        out.endObject();
    }

    @Override
    public NavigationSettings read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        NavigationSettings settings = new NavigationSettings();
        // Set before reading, so a missing or null navigationType means bottom tabs.
        settings.setNavigationType(NavigationSettings.BOTTOM_TAB);
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                // A null value of any known key leaves the current value untouched.
                continue;
            }
            switch (name) {
                case "navigationType":
                    settings.setNavigationType(readNavigationType(in));
                    break;
                case "showUserInfo":
                    settings.setShowUserInfo(readBoolean(in));
                    break;
                case "headerImageUrl":
                    settings.setHeaderImageUrl(in.nextString());
                    break;
                default:
                    // Skipping the value keeps the reader positioned at the next name; without it
                    // nextName would fail.
                    in.skipValue();
            }
        }
        in.endObject();
        return settings;
    }

    private int readNavigationType(JsonReader in) throws IOException {
        // nextString also returns a number token as text, so 1 and "1" are read alike, while a
        // boolean token throws.
        String value = in.nextString().trim();
        if ("sideNavigation".equalsIgnoreCase(value) || "side".equalsIgnoreCase(value)) {
            return NavigationSettings.SIDE_NAVIGATION;
        }
        try {
            // Only a number equal to SIDE_NAVIGATION selects side navigation; 2, "1.0" (which
            // fails parseInt) and unknown names such as "tabs" all fall back to bottom tabs.
            return Integer.parseInt(value) == NavigationSettings.SIDE_NAVIGATION
                    ? NavigationSettings.SIDE_NAVIGATION : NavigationSettings.BOTTOM_TAB;
        } catch (NumberFormatException e) {
            return NavigationSettings.BOTTOM_TAB;
        }
    }

    private boolean readBoolean(JsonReader in) throws IOException {
        // A boolean token is taken as is; anything else is read as text, so 1 and "TRUE" give true
        // and 0 or "yes" give false.
        if (in.peek() == JsonToken.BOOLEAN) {
            return in.nextBoolean();
        }
        String value = in.nextString().trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
