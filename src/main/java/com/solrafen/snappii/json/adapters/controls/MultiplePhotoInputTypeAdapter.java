/*
 * Reads a multiple photo input's own keys after the common control properties. The allowed sources
 * are cut down to their two known bits, and the default photos are taken only from a json array;
 * any other form of "default" is ignored.
 */
package com.solrafen.snappii.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.values.SPhotoSetValue;

import java.util.List;

/**
 * Reads a multiple photo input; its field id, formulas and form input settings are read by the config itself.
 */
public class MultiplePhotoInputTypeAdapter extends ControlJsonReader<MultiplePhotoInput> {

    public MultiplePhotoInputTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected MultiplePhotoInput create() {
        return new MultiplePhotoInput();
    }

    @Override
    protected void readFields(JsonObject json, MultiplePhotoInput input) {
        if (json.has("inputTheme")) {
            input.setInputThemeName(json.get("inputTheme").getAsString());
        }
        // Masking with 3 drops higher bits: 7 becomes 3 (both sources), and 4 becomes 0 (neither).
        if (json.has("allowedImageSource")) {
            // bit 1: take a photo, bit 2: choose from the library
            input.setAllowedActions(json.get("allowedImageSource").getAsInt() & 3);
        }
        if (json.has("permissions")) {
            input.setPermissions(json.get("permissions").getAsInt());
        }
        if (json.has("resolution")) {
            input.setResolution(json.get("resolution").getAsInt());
        }
        // False when the key is missing or null.
        input.setAllowMemos(getBoolean(json, "allowMemos"));
        // The anonymous TypeToken keeps the generic element type, so Gson builds PhotoItem objects
        // rather than plain maps.
        if (json.has("default") && json.get("default").isJsonArray()) {
            List<SPhotoSetValue.PhotoItem> defaults = gson.fromJson(json.get("default"),
                    new TypeToken<List<SPhotoSetValue.PhotoItem>>() {
                    }.getType());
            input.setDefaultValues(defaults);
        }
    }
}
