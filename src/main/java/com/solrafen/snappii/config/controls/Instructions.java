/*
 * Holds the layout, validation and helper-text settings for a form input, built through fromJson
 * from a JSON object. fromJson reads two required numbers, then optional validation and
 * description sub-objects. Anything absent keeps its default, so the colors fall back to red and
 * gray and the strings stay null. Getters expose the parsed values read-only.
 */
package com.solrafen.snappii.config.controls;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class Instructions {
    private int margin;
    private int fontSize;

    private String validationRegex;
    private int errorMessageFontColor = Color.RED; // set the default color, which can be changed by parse method
    private String errorMessage;

    private String instructionsMessage;
    private int instructionsFontColor = Color.GRAY; // set the default color, which can be changed by parse method

    /**
     * Requires margin and fontSize: JsonObject.get returns null for a missing key, so getAsInt
     * then throws, and a non-numeric value throws too. Colors pass through Config.jsonToIntColor,
     * so each fontColor must be a JSON object.
     */
    public static Instructions fromJson(JsonObject json) {
        Instructions result = new Instructions();

        result.margin = json.get("margin").getAsInt();
        result.fontSize = json.get("fontSize").getAsInt();

        // validation
        if (json.has("validation")) {
            JsonObject validationJson = json.get("validation").getAsJsonObject();
            if (validationJson.has("regex")) {
                result.validationRegex = validationJson.get("regex").getAsString();
            }

            if (validationJson.has("fontColor")) {
                result.errorMessageFontColor = Config.jsonToIntColor(validationJson.get("fontColor").getAsJsonObject());
            }

            if (validationJson.has("errorMessage")) {
                result.errorMessage = validationJson.get("errorMessage").getAsString();
            }
        }

        // The description sub-object supplies the helper text and its color; for example
        // {"text":"Optional"} sets only the message and leaves the color gray.
        if (json.has("description")) {
            JsonObject validationJson = json.get("description").getAsJsonObject();
            if (validationJson.has("text")) {
                result.instructionsMessage = validationJson.get("text").getAsString();
            }

            if (validationJson.has("fontColor")) {
                result.instructionsFontColor = Config.jsonToIntColor(validationJson.get("fontColor").getAsJsonObject());
            }
        }

        return result;
    }


    public String getValidationRegex() {
        return validationRegex;
    }

    public int getErrorMessageFontColor() {
        return errorMessageFontColor;
    }

    public String getInstructionsMessage() {
        return instructionsMessage;
    }

    public int getInstructionsFontColor() {
        return instructionsFontColor;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getMargin() {
        return margin;
    }

    public int getFontSize() {
        return fontSize;
    }
}
