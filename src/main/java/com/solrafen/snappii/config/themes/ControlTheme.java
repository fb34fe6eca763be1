/*
 * Holds the colors, font and translucency shared by themed controls, read from a JSON object by
 * parseFromJsonConfig or set directly; ButtonTheme builds on it.
 */
package com.solrafen.snappii.config.themes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

public class ControlTheme {

	private int backgroundColor;
	private int textColor;
	private int tintColor = 0xffffffff;
	private int pressColor = 0xffffffff;
	private boolean translucent = false;
	private String font = "Verdana";

	public ControlTheme() {
	}

	/**
	 * Colors absent from the JSON keep their current values, but font and pressColor are always
	 * reassigned. A missing font falls back to the global font from
	 * SnappiiApplication.getAppTheme(), and a missing pressColor resets to opaque white. The
	 * chosen font is registered with config.
	 */
	public ControlTheme parseFromJsonConfig(JsonObject json, Config config) {

		if (json.has("backgroundColor")) {
			backgroundColor = Config.jsonToColor(json.get("backgroundColor").getAsJsonObject());
		}

		if (json.has("titleColor")) {
			JsonObject json2 = json.get("titleColor").getAsJsonObject();
			// Only the Normal entry of titleColor is read.
			textColor = Config.jsonToColor(json2.get("Normal").getAsJsonObject());
		}

        JsonElement fontJsonElement = json.get("font");
        if (fontJsonElement == null) {
            font = SnappiiApplication.getAppTheme().getGlobalFont();
        } else {
            font = fontJsonElement.getAsString();
        }
        config.addFont(font);

		JsonElement pressJsonElement = json.get("pressColor");
		pressColor = pressJsonElement != null ? Config.jsonToColor(pressJsonElement.getAsJsonObject()) : 0xffffffff;

		return this;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTranslucent(boolean translucent) {
		this.translucent = translucent;
	}

	public boolean getTranslucent() {
		return translucent;
	}

	public int getPressColor() {
		return pressColor;
	}

}
