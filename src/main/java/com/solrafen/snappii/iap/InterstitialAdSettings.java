/*
 * Reads the interstitial ad settings from one json object and then holds them read-only. parse
 * fills every field in one pass, and a key that is missing or set to json null leaves its default:
 * null for the unit id, 0 for the bound and false for each flag. The two flags accept several
 * spellings through isSet, so the server may send either numbers or booleans for them.
 */
package com.solrafen.snappii.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * When full screen (interstitial) ads show: after randomBound counted views of custom button or detail views.
 */
public class InterstitialAdSettings {

    private String adUnitId;
    private int randomBound;
    private boolean showAdsOnCustomButtonViews;
    private boolean showAdsOnDetailViews;

    /**
     * Each key is read independently, so a partial object still gives usable settings; for example
     * {"randomBound": 5} yields a null unit id, a bound of 5 and both flags false.
     */
    public static InterstitialAdSettings parse(JsonObject json) {
        InterstitialAdSettings settings = new InterstitialAdSettings();
        JsonElement adUnitId = json.get("adUnitId");
        settings.adUnitId = adUnitId != null && !adUnitId.isJsonNull() ? adUnitId.getAsString() : null;
        JsonElement randomBound = json.get("randomBound");
        settings.randomBound = randomBound != null && !randomBound.isJsonNull() ? randomBound.getAsInt() : 0;
        settings.showAdsOnCustomButtonViews = isSet(json.get("showAdsOnCustomButtonViews"));
        settings.showAdsOnDetailViews = isSet(json.get("showAdsOnDetailViews"));
        return settings;
    }

    /**
     * A number or a boolean is read as its text, so 1, "1", true and "TRUE" all give true, while
     * 0, "0", "yes" and "false" give false.
     */
    private static boolean isSet(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return false;
        }
        String value = element.getAsString();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getRandomBound() {
        return randomBound;
    }

    public boolean isShowAdsOnCustomButtonViews() {
        return showAdsOnCustomButtonViews;
    }

    public boolean isShowAdsOnDetailViews() {
        return showAdsOnDetailViews;
    }
}
