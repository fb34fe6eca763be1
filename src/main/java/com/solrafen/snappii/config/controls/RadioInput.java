/*
 * Settings for a single radio option: its value, group id, starting checked state, and the images
 * for the selected and unselected states, all read from the control's JSON.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class RadioInput extends SnappiiButton {
    private String noImage = "";
    private String yesImage = "";
    private String value = "";
    private String groupId = "";
    private boolean hasChecked = false;

    public RadioInput() {
    }

    public RadioInput(SnappiiButton other, JsonObject jsonObject, Config config) {
        super(other);
        parseFromJson(jsonObject, config);
    }

    /**
     * Every key is optional, and an absent key keeps its default (empty strings, unchecked).
     */
    private void parseFromJson(JsonObject jsonObject, Config config) {
        JsonElement element = jsonObject.get("checked");
        if (element != null) {
            // Only 1 means checked, so 0 or 2 give false; a non-numeric value makes getAsInt
            // throw.
            hasChecked = 1 == element.getAsInt();
        }

        element = jsonObject.get("value");
        if (element != null) {
            value = element.getAsString();
        }

        element = jsonObject.get("groupId");
        if (element != null) {
            groupId = element.getAsString();
        }

        element = jsonObject.get("yesImage");
        if (element != null) {
            yesImage = element.getAsString();
        }

        element = jsonObject.get("noImage");
        if (element != null) {
            noImage = element.getAsString();
        }
    }

    public boolean isChecked() {
        return hasChecked;
    }

    public String getValue() {
        return value;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getNoImage() {
        return noImage;
    }

    public String getYesImage() {
        return yesImage;
    }
}
