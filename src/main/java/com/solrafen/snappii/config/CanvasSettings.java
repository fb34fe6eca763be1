/*
 * Holds canvas drawing settings. Height and width are read from the JSON keys HeightReal and
 * WidthReal when Gson parses them.
 */
package com.solrafen.snappii.config;

import com.google.gson.annotations.SerializedName;

/**
 * Settings class for drawing Canvas Control
 */
public class CanvasSettings {
    @SerializedName("HeightReal")
    private Double height;
    @SerializedName("WidthReal")
    private Double width;

    private Double scaling;

    private  Integer id;
    private String name;
    private Integer tabCount;

    /**
     * Copies every field from the other settings; copying onto itself returns at once.
     */
    public void setTo(CanvasSettings o) {
        if(this == o) {
            return;
        }

        id = o.id;
        height= o.height;
        width= o.width;
        scaling = o.scaling;
        name = o.name;
        tabCount = o.tabCount;
    }

    public void setHeight(double sH) {
        height = sH;
    }

    /**
     * Height is stored boxed, so it must be set before this is called; getWidth has the same rule.
     */
    public double getHeight() {
        return height;
    }

    public void setWidth(double sW) {
        width = sW;
    }

    public double getWidth() {
        return width;
    }
}
