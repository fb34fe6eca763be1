/*
 * Builds an ExpandedSnappiiPage from page JSON, copying id, title, icon and background colour only
 * when their keys exist and deserializing the colour through Gson.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.themes.common.Color;

public class SnappiiPageExtendedParser implements SnappiiPageParser {

    @Override
    public SnappiiPage parse(JsonObject jsonObject, Gson gson) {

        ExpandedSnappiiPage snappiiPage = new ExpandedSnappiiPage();
        if (jsonObject.has("controlId")) {
            snappiiPage.setPageId(jsonObject.get("controlId").getAsString());
        }
        if (jsonObject.has("formTitle")) {
            snappiiPage.setTitle(jsonObject.get("formTitle").getAsString());
        }
        if (jsonObject.has("backgroundColor")) {
            snappiiPage.setBackgroundColor(gson.fromJson(jsonObject.get("backgroundColor"), Color.class));
        }
        if (jsonObject.has("icon")) {
            snappiiPage.setIcon(jsonObject.get("icon").getAsString());
        }
        // Runs whether or not any of the keys above were present.
        snappiiPage.setShowingFormula(Config.parseShowHideFormula(jsonObject));
        return snappiiPage;
    }
}
