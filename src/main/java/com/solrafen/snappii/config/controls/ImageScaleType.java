package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The ways the app definition lets an image fill its frame ("imageScaleType").
 */
public enum ImageScaleType {
    STRETCH("stretch", ImageView.ScaleType.FIT_XY),
    FIT("fit", ImageView.ScaleType.FIT_CENTER),
    FILL("fill", ImageView.ScaleType.CENTER_CROP),
    CENTER("center", ImageView.ScaleType.CENTER);

    private final String name;
    private final ImageView.ScaleType scaleType;

    ImageScaleType(String name, ImageView.ScaleType scaleType) {
        this.name = name;
        this.scaleType = scaleType;
    }

    /**
     * @return the scale type the control's json asks for, stretching when it names none
     */
    public static ImageView.ScaleType parseFromJson(JsonObject json) {
        JsonElement element = json.get("imageScaleType");
        if (element != null && element.isJsonPrimitive()) {
            String value = element.getAsString();
            for (ImageScaleType type : values()) {
                if (type.name.equalsIgnoreCase(value)) {
                    return type.scaleType;
                }
            }
        }
        return STRETCH.scaleType;
    }
}
