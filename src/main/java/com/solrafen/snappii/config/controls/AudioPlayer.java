/*
 * Holds the display options of an audio player control: which controls it shows, where the media
 * comes from, and its colours. The wrapping constructor copies the base button state and then
 * reads the show flags and a colour theme from the control's JSON. The no-argument constructor
 * keeps the defaults, with all three widgets shown and no theme. The media URL and media field id
 * are set only through their setters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.ControlTheme;

public class AudioPlayer extends SnappiiButton {
    private String mediaUrl;
    private String mediaFieldId;
    private boolean showStopButton = true;
    private boolean showSeekBar = true;
    private boolean showElapsedTime = true;
    private ControlTheme colorTheme;

    public AudioPlayer() {
    }

    /**
     * Parsing runs after super, so the values from JSON override anything taken from the wrapped
     * control.
     */
    public AudioPlayer(SnappiiButton wrappedControl, JsonObject jsonEl) {
        super(wrappedControl);
        parse(jsonEl);
    }

    private void parse(JsonObject controlJSON) {
        if (controlJSON.has("showStopButton")) {
            // Flags arrive as integers, and only 1 means true, so 0 or 2 both hide the widget; an
            // absent key keeps the default true.
            this.setShowStopButton(1 == controlJSON.get("showStopButton").getAsInt());
        }

        if (controlJSON.has("showSeekBar")) {
            this.setShowSeekBar(1 == controlJSON.get("showSeekBar").getAsInt());
        }

        if (controlJSON.has("showElapsedTime")) {
            this.setShowElapsedTime(1 == controlJSON.get("showElapsedTime").getAsInt());
        }

        parseColorTheme(controlJSON);
    }

    private void parseColorTheme(JsonObject controlJSON) {
        // Each parse builds a fresh theme, replacing any earlier one.
        colorTheme = new ControlTheme();
        colorTheme.setBackgroundColor(Config.jsonToColor(controlJSON.getAsJsonObject("backgroundColor")));
        colorTheme.setTextColor(Config.jsonToColor(controlJSON.getAsJsonObject("foregroundColor")));
        // transparentBackground has no presence check and must be in the JSON; the value 1 makes
        // the theme translucent.
        colorTheme.setTranslucent(controlJSON.get("transparentBackground").getAsInt() == 1);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaFieldId() {
        return mediaFieldId;
    }

    public void setMediaFieldId(String mediaFieldId) {
        this.mediaFieldId = mediaFieldId;
    }

    public boolean isShowStopButton() {
        return showStopButton;
    }

    public void setShowStopButton(boolean showStopButton) {
        this.showStopButton = showStopButton;
    }

    public boolean isShowSeekBar() {
        return showSeekBar;
    }

    public void setShowSeekBar(boolean showSeekBar) {
        this.showSeekBar = showSeekBar;
    }

    public boolean isShowElapsedTime() {
        return showElapsedTime;
    }

    public void setShowElapsedTime(boolean showElapsedTime) {
        this.showElapsedTime = showElapsedTime;
    }

    public ControlTheme getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(ControlTheme colorTheme) {
        this.colorTheme = colorTheme;
    }


}
