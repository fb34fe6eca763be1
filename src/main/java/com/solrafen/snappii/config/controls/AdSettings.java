/*
 * Builds banner-ad settings from a JSON object, or returns null when no usable ad unit id results.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class AdSettings {

    private boolean showFixedBannerAd;
    private String fixedPosition;
    private String adUnitId;

    public static AdSettings parse(JsonObject jsonObject) {
        AdSettings adSettings = new AdSettings();

        JsonElement jsonShowFixedBannerAd = jsonObject.get("showFixedBannerAd");
        JsonElement jsonFixedPosition = jsonObject.get("fixedPosition");
        JsonElement jsonAdUnitId = jsonObject.get("adUnitId");

        // All three keys are required together; if any one is missing no field is set, adUnitId
        // stays null and parse returns null.
        if (jsonShowFixedBannerAd != null &&
                jsonFixedPosition != null &&
                jsonAdUnitId != null) {
            // Only a value whose string form is "1" turns the banner on.
            adSettings.showFixedBannerAd = "1".equals(jsonShowFixedBannerAd.getAsString());
            adSettings.fixedPosition = jsonFixedPosition.getAsString();
            adSettings.adUnitId = jsonAdUnitId.getAsString();
        }

        // isBlank treats null, "" and whitespace such as "  " alike, so each gives null.
        if (StringUtils.isBlank(adSettings.adUnitId)) {
            return null;
        }

        return adSettings;
    }

    public boolean isShowFixedBannerAd() {
        return showFixedBannerAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getFixedPosition() {
        return fixedPosition;
    }
}
