/*
 * Configures a multi-line entry table input, reading its placeholder text, optional instructions
 * and remove-all-button flag from JSON on top of what AbstractTableInput parses.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class MultilineEntryInput extends AbstractTableInput {
    private String placeholderMessage = "";
    private Instructions instructions = null;
    private boolean showRemoveAllButton = false;

    public MultilineEntryInput() {
    }

    public MultilineEntryInput(SnappiiButton parent) {
        super(parent);
    }

    /**
     * Runs the parent parse first, then reads each optional key; absent keys keep the defaults of
     * an empty placeholder, null instructions and no remove-all button.
     */
    @Override
    public void parseFromJson(JsonObject json, final Config config, Gson parser) {
        super.parseFromJson(json, config, parser);

        if (json.has("placeholderMessage")) {
            placeholderMessage = json.get("placeholderMessage").getAsString();
        }

        if (json.has("instructions")) {
            instructions = Instructions.fromJson(json.get("instructions").getAsJsonObject());
        }

        // The value must be an integer; only 1 turns the button on, so 0 or 2 both leave it off.
        if (json.has("showRemoveAllButton")) {
            showRemoveAllButton = json.get("showRemoveAllButton").getAsInt() == 1;
        }
    }

    public String getPlaceholderMessage() {
        return placeholderMessage;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    public boolean isShowRemoveAllButton() {
        return showRemoveAllButton;
    }
}
