/*
 * Parses an add-to-favorites button config in its constructor: the favorites data source, how the
 * remove action looks, naming options, the favorites mode, which detail view to show, and a list
 * of mappings between parent and favorites fields. Keys that are absent leave Java defaults (0,
 * null, false), except mode, which falls back to COPY, and detail view, which falls back to
 * PARENT. All values are fixed at construction and exposed only through getters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

public class AddToFavoritesButton extends SnappiiButton {

    private List<FavoritesMappingItem> favoritesMapping;
    /**
     * 0 when "favoritesDataSourceId" is missing.
     */
    private int dataSourceId;
    private String removeImageUrl;
    private String removeTitle;
    private String nameDefaultValue;
    private boolean allowEnterName;
    private FavoritesUtils.FavoritesMode favoritesMode;
    private FavoritesUtils.DetailViewType detailViewType;

    public AddToFavoritesButton() {
    }

    public AddToFavoritesButton(SnappiiButton button, JsonObject jsonObject, Config config) {
        super (button);

        if (jsonObject.has("favoritesDataSourceId")) {
            this.dataSourceId = jsonObject.get("favoritesDataSourceId").getAsInt();
        }
        if (jsonObject.has("removeImageUrl")) {
            this.removeImageUrl = jsonObject.get("removeImageUrl").getAsString();
        }
        if (jsonObject.has("removeTitle")) {
            this.removeTitle = jsonObject.get("removeTitle").getAsString();
        }
        if (jsonObject.has("nameDefaultValue")) {
            this.nameDefaultValue = jsonObject.get("nameDefaultValue").getAsString();
        }
        if (jsonObject.has("allowEnterName")) {
            // True only for the integer 1; any other number leaves it false.
            this.allowEnterName = jsonObject.get("allowEnterName").getAsInt() == 1;
        }
        if (jsonObject.has("favoritesMode")) {
            // The string is converted by FavoritesMode.fromString; the COPY default applies only
            // when the key is absent.
            this.favoritesMode = FavoritesUtils.FavoritesMode.fromString(jsonObject.get("favoritesMode").getAsString());
        } else {
            this.favoritesMode = FavoritesUtils.FavoritesMode.COPY;
        }

        if (jsonObject.has("detailViewToShow")) {
            this.detailViewType = FavoritesUtils.DetailViewType.fromString(jsonObject.get("detailViewToShow").getAsString());
        } else {
            this.detailViewType = FavoritesUtils.DetailViewType.PARENT;
        }

        // The list is created only when the key holds an array; otherwise getFavoritesMapping
        // returns null, not an empty list.
        if (jsonObject.has("favoritesMapping") && jsonObject.get("favoritesMapping").isJsonArray()) {
            JsonArray array = jsonObject.get("favoritesMapping").getAsJsonArray();
            this.favoritesMapping = new ArrayList<>();
            for (JsonElement jsonElement : array) {
                FavoritesMappingItem mappingItem = new FavoritesMappingItem();

                // Each entry must be an object with both keys: a missing key makes get return null
                // and getAsString then throws NullPointerException.
                mappingItem.favoritesFieldId = jsonElement.getAsJsonObject().get("favoritesFieldId").getAsString();
                mappingItem.parentFieldId = jsonElement.getAsJsonObject().get("parentFieldId").getAsString();
                favoritesMapping.add(mappingItem);
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getRemoveImageUrl() {
        return removeImageUrl;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return favoritesMode;
    }

    public FavoritesUtils.DetailViewType getDetailViewType() {
        return detailViewType;
    }

    public String getNameDefaultValue() {
        return nameDefaultValue;
    }

    public boolean isAllowEnterName() {
        return allowEnterName;
    }

    public List<FavoritesMappingItem> getFavoritesMapping() {
        return favoritesMapping;
    }

    /**
     * One mapping pair, filled field by field in the constructor.
     */
    public static class FavoritesMappingItem {
        public String favoritesFieldId;
        public String parentFieldId;
    }
}
