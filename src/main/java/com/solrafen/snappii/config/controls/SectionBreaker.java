/*
 * Section divider settings, made of one colour stored as an int.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class SectionBreaker extends SnappiiButton {

    private int color = 0;

    public SectionBreaker() {
    }

    public SectionBreaker(SnappiiButton other) {
        super(other);
    }

    /**
     * Must be called separately after construction, and the JSON must hold a "color" object; until
     * then the colour is 0.
     */
    public void parseFromJson(JsonObject jsonObject) {
        color = Config.jsonToIntColor(jsonObject.getAsJsonObject("color"));
    }

    public int getColor() {
        return color;
    }

}
