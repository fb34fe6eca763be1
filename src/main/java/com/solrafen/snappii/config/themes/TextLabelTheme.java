/*
 * Describes how a text label is drawn (font name, size, colour and shadow), filled by Gson from
 * the keys named in each @SerializedName; a key missing from the JSON leaves null or 0.
 */
package com.solrafen.snappii.config.themes;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.config.themes.common.Shadow;

public class TextLabelTheme {
	@SerializedName("fontName")
	private String fontName;
	@SerializedName("fontSize")
	private float fontSize;
	@SerializedName("color")
	private Color color;
	@SerializedName("shadow")
	private Shadow shadow;

	public String getFontName() {
		return fontName;
	}

	public float getFontSize() {
		return fontSize;
	}

	public Color getColor() {
		return color;
	}

	public Shadow getShadow() {
		return shadow;
	}
}
