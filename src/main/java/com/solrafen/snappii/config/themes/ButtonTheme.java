/*
 * Reads a button theme from the buttonTheme JSON object and turns it into a background drawable
 * with a pressed state. parseFromJson creates the instance, whose constructor computes
 * scale-dependent defaults and lets ControlTheme read the colors and font. It then fills in
 * rounded-corner, shadow, gradient and border settings. getBackgroundDrawable builds a
 * StateListDrawable from these on first use and caches it, so every setting must be parsed before
 * that first call.
 */
package com.solrafen.snappii.config.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.ui.drawable.SGradientDrawable;

public class ButtonTheme extends ControlTheme {
	private boolean hasBackgroundGradient = false;
	private GradientDrawable.Orientation gradientOrientation = null;
	/**
	 * -1 means no usable gradient type; otherwise it is GradientDrawable.LINEAR_GRADIENT or
	 * RADIAL_GRADIENT.
	 */
	private int gradientType = -1;
	private int[] gradientColors = null;

	private boolean hasRoundedCorners = false;
	private boolean hasShadow = false;

	private boolean hasBoarder = false;
	private int borderColor = 0x0;
	private int boarderWidth = 0;

	/**
	 * Transient so serialization skips the cached drawable.
	 */
	private transient Drawable backgroundDrawable = null;

	private int defaultCornerRadius;
	private int defaultShadow;
	private int defaultPadding;

	public ButtonTheme() {
	}

	/**
	 * Defaults are pixel values from the config scale, truncated by the int cast: at scale 1.5 the
	 * corner radius is 15, the shadow 4 (from 4.5) and the padding 7 (from 7.5).
	 */
	public ButtonTheme(JsonObject btnTheme, Config config) {
		double scale = config.getScale();
		defaultCornerRadius = (int) (10 * scale);
		defaultShadow = (int) (3 * scale);
		defaultPadding = (int) (5 * scale);

		super.parseFromJsonConfig(btnTheme, config);
	}

	public static ButtonTheme parseFromJson(JsonObject appThemeJsonObject, Config config) {
		if (appThemeJsonObject.has("buttonTheme") && appThemeJsonObject.get("buttonTheme").isJsonObject()) {
			final JsonObject btnTheme = appThemeJsonObject.get("buttonTheme").getAsJsonObject();
			ButtonTheme theme = new ButtonTheme(btnTheme, config);

			if (btnTheme.has("roundedCorners")) {
				// Only the integer 1 turns this on; any other number leaves it off.
				theme.hasRoundedCorners = (btnTheme.get("roundedCorners").getAsInt() == 1);
			}
			if (btnTheme.has("shadow")) {
				theme.hasShadow = (btnTheme.get("shadow").getAsInt() == 1);
			}

			theme.parseGradientFromJson(btnTheme);
			theme.parseBoarderFromJson(btnTheme, config);

			return theme;
		} else {
			return null;
		}
	}

	/**
	 * Returns early, leaving hasBackgroundGradient false, when the type is missing or unknown, or
	 * when a linear gradient lacks a known direction; radial gradients need no direction.
	 */
	private void parseGradientFromJson(JsonObject btnTheme) {
		if (btnTheme.has("backgroundGradient") && btnTheme.get("backgroundGradient").isJsonObject()) {
			final JsonObject backgroundGradient = btnTheme.get("backgroundGradient").getAsJsonObject();
			if (backgroundGradient.has("type")) {
				gradientType = getType(backgroundGradient.get("type").getAsString());
			}

			if (gradientType == -1) {
				return;
			}

			if (gradientType == GradientDrawable.LINEAR_GRADIENT) {
				if (backgroundGradient.has("direction")) {
					gradientOrientation = getOrientation(backgroundGradient.get("direction").getAsString());
				}
				if (gradientOrientation == null) {
					return;
				}
			}

			if (backgroundGradient.has("colors") && backgroundGradient.get("colors").isJsonArray()) {
				final JsonArray colors = backgroundGradient.get("colors").getAsJsonArray();
				gradientColors = new int[colors.size()];
				for (int i = 0; i < colors.size(); i++) {
					final JsonObject gsco = colors.get(i).getAsJsonObject();
					gradientColors[i] = Config.jsonToColor(gsco);
				}
				// A gradient needs at least two colors; with fewer, the colors are still stored
				// but the normal state falls back to the solid background color.
				hasBackgroundGradient = (colors.size() >= 2);
			}
		}
	}

	/**
	 * Both color and width are required; with only a color, borderColor is set but hasBoarder
	 * stays false. Width is scaled and truncated, so 1.5 at scale 2 gives 3.
	 */
	private void parseBoarderFromJson(JsonObject btnTheme, Config config) {
		if (btnTheme.has("border") && btnTheme.get("border").isJsonObject()) {
			final JsonObject border = btnTheme.get("border").getAsJsonObject();

			if (border.has("color")) {
				borderColor = Config.jsonToColor(border.get("color").getAsJsonObject());
			} else {
				return;
			}

			if (border.has("width")) {
				boarderWidth = (int) (border.get("width").getAsDouble() * config.getScale());
			} else {
				return;
			}

			hasBoarder = true;
		}
	}

	/**
	 * Maps a direction to where the gradient ends: "to_bottom_right" starts at top-left, giving
	 * TL_BR. Unknown strings give null.
	 */
	private GradientDrawable.Orientation getOrientation(String direction) {
		GradientDrawable.Orientation orientation;
		switch (direction) {
			case "to_bottom":
				orientation = GradientDrawable.Orientation.TOP_BOTTOM;
				break;
			case "to_bottom_left":
				orientation = GradientDrawable.Orientation.TR_BL;
				break;
			case "to_left":
				orientation = GradientDrawable.Orientation.RIGHT_LEFT;
				break;
			case "to_top_left":
				orientation = GradientDrawable.Orientation.BR_TL;
				break;
			case "to_top":
				orientation = GradientDrawable.Orientation.BOTTOM_TOP;
				break;
			case "to_top_right":
				orientation = GradientDrawable.Orientation.BL_TR;
				break;
			case "to_right":
				orientation = GradientDrawable.Orientation.LEFT_RIGHT;
				break;
			case "to_bottom_right":
				orientation = GradientDrawable.Orientation.TL_BR;
				break;
			default:
				orientation = null;
		}

		return orientation;
	}

	/**
	 * Unknown names give -1, which parseGradientFromJson treats as no gradient.
	 */
	private int getType(String type) {
		final int gradientTypeInt;
		switch (type) {
			case "linear":
				gradientTypeInt = GradientDrawable.LINEAR_GRADIENT;
				break;
			case "radial":
				gradientTypeInt = GradientDrawable.RADIAL_GRADIENT;
				break;
			default:
				gradientTypeInt = -1;
		}

		return gradientTypeInt;
	}

	/**
	 * StateListDrawable matches states in insertion order, so the pressed entry must come before
	 * the wildcard or it would never be picked.
	 */
	private Drawable makeStateListDrawable() {
		final StateListDrawable bkg = new StateListDrawable();

		bkg.addState(
				new int[] { android.R.attr.state_pressed },
				makeBackgroundDrawablePressed()
		);
		bkg.addState(StateSet.WILD_CARD, makeBackgroundDrawableNormal());

		return bkg;
	}

	private Drawable makeBackgroundDrawableNormal() {
		if (hasBackgroundGradient) {
			return makeGradientDrawable();
		} else {
			return makeSolidDrawable(getBackgroundColor());
		}
	}

	/**
	 * The pressed state is always a solid press color, even when the normal state is a gradient.
	 */
	private Drawable makeBackgroundDrawablePressed() {
		return makeSolidDrawable(getPressColor());
	}

	/**
	 * Corners, stroke and shadow are applied as in makeSolidDrawable, so the pressed and normal
	 * states keep the same outline.
	 */
	private Drawable makeGradientDrawable() {
		final SGradientDrawable gDrawable = new SGradientDrawable(gradientOrientation, gradientColors);

		if (gradientType == GradientDrawable.RADIAL_GRADIENT) {
			gDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			gDrawable.setGradientRadius(.5f);
		}

		if (hasRoundedCorners) {
			gDrawable.setCornerRadius(defaultCornerRadius);
		}
		if (hasBoarder) {
			gDrawable.setStroke(boarderWidth, borderColor);
		}
		if (hasShadow) {
			gDrawable.setShadow(defaultShadow);
		}

		return gDrawable;
	}

	private Drawable makeSolidDrawable(int color) {
		final SGradientDrawable bkg = new SGradientDrawable();

		bkg.setColor(color);

		if (hasRoundedCorners) {
			bkg.setCornerRadius(defaultCornerRadius);
		}
		if (hasBoarder) {
			bkg.setStroke(boarderWidth, borderColor);
		}
		if (hasShadow) {
			bkg.setShadow(defaultShadow);
		}

		return bkg;
	}

	/**
	 * Each call returns a fresh Drawable from the cached state list's constant state, so several
	 * buttons can use it without holding the same Drawable instance.
	 */
	public Drawable getBackgroundDrawable() {
		if (backgroundDrawable == null) {
			backgroundDrawable = makeStateListDrawable();
		}
		return backgroundDrawable.getConstantState().newDrawable();
	}

	/**
	 * Padding grows with the border so text clears the stroke: at scale 2 with a border of 3,
	 * horizontal padding is 10 + 3 = 13 and vertical padding is 3; with no border, the width is 0.
	 */
	public int getTextPaddingHorizontal() {
		return defaultPadding + boarderWidth;
	}

	public int getTextPaddingVertical() {
		return boarderWidth;
	}

}
