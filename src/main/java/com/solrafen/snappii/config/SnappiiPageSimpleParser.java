/*
 * Builds a plain SnappiiPage holding a title and, when given, PDF canvas dimensions.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.SnappiiPage;

public class SnappiiPageSimpleParser implements SnappiiPageParser {

    @Override
    public SnappiiPage parse(JsonObject jsonObject, Gson gson) {

        SnappiiPage snappiiPage = new SnappiiPage();

        // formTitle is required: when it is missing, get returns null and this line throws.
        snappiiPage.setTitle(jsonObject.get("formTitle").getAsString());

        JsonElement canvas = jsonObject.get("pdfCanvas");
        if (canvas != null) {
            CanvasSettings canvasSettings = new CanvasSettings();
            // Once pdfCanvas is present, it must be an object with both width and height, or these
            // reads throw.
            canvasSettings.setWidth(canvas.getAsJsonObject().get("width").getAsDouble());
            canvasSettings.setHeight(canvas.getAsJsonObject().get("height").getAsDouble());

            snappiiPage.setCanvas(canvasSettings);
        }

        return snappiiPage;
    }
}
