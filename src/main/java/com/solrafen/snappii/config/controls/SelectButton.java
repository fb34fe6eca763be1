/*
 * Button settings holding a list of control ids taken from the "selectControls" JSON array, in
 * array order.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SelectButton extends SnappiiButton {

    private List<String> selectControls = new ArrayList<>();

    public SelectButton() {
    }

    /**
     * The key is optional; without it the list stays empty, and each array element must be a
     * string value.
     */
    public SelectButton(SnappiiButton other, JsonObject jsonObject) {
        super(other);

        if (jsonObject.has("selectControls")) {
            JsonArray selectControlsJson = jsonObject.get("selectControls").getAsJsonArray();
            for (int i = 0; i < selectControlsJson.size(); i++) {
                selectControls.add(selectControlsJson.get(i).getAsString());
            }
        }
    }

    public List<String> getSelectControls() {
        return selectControls;
    }
}
