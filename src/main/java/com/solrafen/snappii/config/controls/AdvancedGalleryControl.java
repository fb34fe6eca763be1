/*
 * Gallery version of the advanced control: after the base fromJson, it reads the gallery mode, an
 * optional column count, an optional cell width from "listCellView" and a show-detail-on-scroll
 * flag.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class AdvancedGalleryControl extends AdvancedControlBase {

    private int galleryMode = 0;
    /**
     * Stays 0 when "columnsCount" is absent.
     */
    private int columnsCount = 0;

    public AdvancedGalleryControl() {
    }

    public AdvancedGalleryControl(Control control) {
        super(control);
    }

    @Override
    public void fromJson(JsonObject jsonObject, Config config, Gson gson) {
        super.fromJson(jsonObject, config, gson);

        // "galleryMode" is required: if it is absent, get returns null and getAsInt throws
        // NullPointerException.
        this.galleryMode = jsonObject.get("galleryMode").getAsInt();

        if (jsonObject.get("columnsCount") != null) {
            this.columnsCount = jsonObject.get("columnsCount").getAsInt();
        }

        // Skips both a missing key and an explicit JSON null, so the base cell width is kept.
        if (jsonObject.get("listCellView") != null && ! jsonObject.get("listCellView").isJsonNull()) {
            JsonObject jsonListCellView = jsonObject.get("listCellView").getAsJsonObject();
            if (jsonListCellView.get("cellWidth") != null) {
                int cellWidth = jsonListCellView.get("cellWidth").getAsInt();
                setCellViewWidth(cellWidth);
            }
        }

        JsonElement showDetailOnScroll = jsonObject.get("showDetailOnScroll");
        if (showDetailOnScroll != null) {
            // True only when the value's string form is "1"; the flag is left untouched when the
            // key is absent.
            setShowDetailOnScroll("1".equals(showDetailOnScroll.getAsString()));
        }
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    public int getColumnsCount() {
        return columnsCount;
    }
}
