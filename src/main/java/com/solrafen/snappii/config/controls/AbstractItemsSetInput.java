/*
 * Reads a nested form-view object from a control's JSON config into the label, title and child
 * controls of a form input, with subclasses choosing the key through getFormViewKey. parseFromJson
 * looks up that key, copies "title" into the label and "initNavigationBarTitle" into the title,
 * and turns each entry of "controls" into a Control via Config.getButtonFromObj. getJsonArray lets
 * "controls" be either an array of objects or a single object.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItemsSetInput extends FormInput {

    public AbstractItemsSetInput() {}

    public AbstractItemsSetInput(Control control) {
        super(control);
    }

    protected abstract String getFormViewKey();

    public void parseFromJson(JsonObject jsonButton, Config config, Gson gson) {
        String formViewTag = getFormViewKey();
        // When the key is absent nothing is changed, so any label, title or controls set earlier
        // are kept.
        if (jsonButton.has(formViewTag)) {
            JsonObject formViewConfig = jsonButton.get(formViewTag).getAsJsonObject();

            if (formViewConfig.has("title")) {
                setLabel(formViewConfig.get("title").getAsString());
            }

            if (formViewConfig.has("initNavigationBarTitle")) {
                setTitle(formViewConfig.get("initNavigationBarTitle").getAsString());
            }

            List<Control> controls = new ArrayList<Control>();
            JsonElement jsonControls = formViewConfig.get("controls");

            if (jsonControls != null) {
                for (JsonObject jsonControl : getJsonArray(jsonControls)) {
                    Control btn = config.getButtonFromObj(jsonControl, gson);

                    controls.add(btn);
                }
            }
            // Runs whenever the key exists, so a missing "controls" entry replaces earlier
            // children with an empty list.
            setControls(controls);
        }
    }

    /**
     * Returns an empty list for null or for a primitive value; an array entry that is not an
     * object makes getAsJsonObject throw IllegalStateException.
     */
    protected List<JsonObject> getJsonArray(JsonElement jlist) {
        List<JsonObject> collection = new ArrayList<JsonObject>();
        if (jlist == null) {
            return collection;
        }
        if (jlist.isJsonArray()) {
            JsonArray json = jlist.getAsJsonArray();
            for (int i = 0; i < json.size(); i++) {
                collection.add(json.get(i).getAsJsonObject());
            }
        } else if (jlist.isJsonObject()) {
            collection.add(jlist.getAsJsonObject());
        }
        return collection;
    }
}
