/*
 * Reads a multi tab control's own keys after ControlJsonReader has read the common ones. The tab
 * mode always ends up non-null, and TEXT is the fallback. The four colours are passed to Gson
 * whether or not their keys exist, so a missing colour is set to null rather than left untouched.
 */
package com.solrafen.snappii.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.themes.common.Color;

/**
 * Reads a multi tab control; its pages are read by the config itself.
 */
public class MultiTabTypeAdapter extends ControlJsonReader<MultiTabControl> {

    public MultiTabTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected MultiTabControl create() {
        return new MultiTabControl();
    }

    @Override
    protected void readFields(JsonObject json, MultiTabControl control) {
        if (json.has("tabMode")) {
            // Gson's enum adapter returns null for a name it does not know, so "tabMode": "icons"
            // with no such constant gives null here.
            control.setTabMode(gson.fromJson(json.get("tabMode"), MultiTabControl.TabMode.class));
        }
        // Covers a missing key, json null and an unknown name alike.
        if (control.getTabMode() == null) {
            control.setTabMode(MultiTabControl.TabMode.TEXT);
        }
        if (json.has("tabHeight")) {
            control.setTabHeight(json.get("tabHeight").getAsInt());
        }
        if (json.has("contentHeight")) {
            control.setContentHeight(json.get("contentHeight").getAsInt());
        }
        if (json.has("tabFontName")) {
            control.setTabFontName(json.get("tabFontName").getAsString());
        }
        if (json.has("tabFontSize")) {
            control.setTabFontSize(json.get("tabFontSize").getAsInt());
        }
        // json.get gives null for a missing key, and fromJson then returns null.
        control.setTabContentSelectedColor(gson.fromJson(json.get("tabContentSelectedColor"), Color.class));
        control.setTabContentDefaultColor(gson.fromJson(json.get("tabContentDefaultColor"), Color.class));
        control.setTabBackgroundSelectedColor(gson.fromJson(json.get("tabBackgroundSelectedColor"), Color.class));
        control.setTabBackgroundDefaultColor(gson.fromJson(json.get("tabBackgroundDefaultColor"), Color.class));
        // Visible by default: a missing key gives true, false gives false, and an explicit null
        // reads as false through getBoolean.
        control.setTabsVisible(!json.has("tabsVisible") || getBoolean(json, "tabsVisible"));
        // Both flags are false when missing.
        control.setTintedIcon(getBoolean(json, "isTintedIcon"));
        control.setTextBold(getBoolean(json, "isTextBold"));
    }
}
