/*
 * Reads an advanced label: ControlJsonReader.read fills the properties every control has, then
 * readFields reads the label's own keys from the same tree. Optional keys are set only when
 * present, so a missing one leaves the value the new AdvancedLabel holds. The four flags are
 * always set, and false when missing or null. Both themes go through the shared Gson, so any
 * adapters registered there apply.
 */
package com.solrafen.snappii.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.themes.BackgroundLabelTheme;
import com.solrafen.snappii.config.themes.TextLabelTheme;

public class AdvancedLabelTypeAdapter extends ControlJsonReader<AdvancedLabel> {

    public AdvancedLabelTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected AdvancedLabel create() {
        return new AdvancedLabel();
    }

    @Override
    protected void readFields(JsonObject json, AdvancedLabel label) {
        // has is also true for a key set to json null, and getAsString throws on that, so these
        // keys must be absent rather than null.
        if (json.has("text")) {
            label.setText(json.get("text").getAsString());
        }
        if (json.has("fieldId")) {
            label.setFieldId(FieldId.parseFromJson(json.get("fieldId")));
        }
        if (json.has("alignment")) {
            label.setAlignment(json.get("alignment").getAsInt());
        }
        if (json.has("lines")) {
            label.setLines(json.get("lines").getAsInt());
        }
        // Read as a double, so either 0.5 or "0.5" is accepted.
        if (json.has("alpha")) {
            label.setAlpha(json.get("alpha").getAsDouble());
        }
        // Set even when the key is absent, which gives false.
        label.setAutoHeight(getBoolean(json, "autoHeight"));
        label.setHtml(getBoolean(json, "isHtml"));
        label.setAutoShrink(getBoolean(json, "autoShrink"));
        label.setAutoLink(getBoolean(json, "autoLink"));
        if (json.has("textLabelTheme")) {
            // Uses the shared Gson, so its registered adapters decide how the theme is read.
            label.setTextLabelTheme(gson.fromJson(json.get("textLabelTheme"), TextLabelTheme.class));
        }
        if (json.has("backgroundLabelTheme")) {
            label.setBackgroundLabelTheme(gson.fromJson(json.get("backgroundLabelTheme"), BackgroundLabelTheme.class));
        }
    }
}
