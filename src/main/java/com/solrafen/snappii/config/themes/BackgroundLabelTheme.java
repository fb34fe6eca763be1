/*
 * Holds a label background theme that Gson maps from the color, border and padding keys, and turns
 * it into a Drawable scaled by the caller's factor.
 */
package com.solrafen.snappii.config.themes;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.config.themes.common.Border;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.config.themes.common.Padding;
import com.solrafen.snappii.ui.drawable.SGradientDrawable;

public class BackgroundLabelTheme {
	@SerializedName("color")
	private Color color;
	@SerializedName("border")
	private Border border;
	@SerializedName("padding")
	private Padding padding;

	/**
	 * Transient so Gson skips it; getDrawable fills it lazily.
	 */
	private transient Drawable drawable = null;

	public Border getBorder() {
		return border;
	}

	public Padding getPadding() {
		return padding;
	}

	/**
	 * The drawable is built once, with the scale of the first call, and then cached; each call
	 * returns a new instance from its constant state.
	 */
	public Drawable getDrawable(double scale) {
		if (drawable == null) {
			drawable = makeDrawable(scale);
		}
		return drawable.getConstantState().newDrawable();
	}

	/**
	 * With a border this builds a stroked SGradientDrawable, so radius 4 at scale 2 gives a corner
	 * radius of 8; without one it builds a plain ColorDrawable.
	 */
	private Drawable makeDrawable(double scale) {
		if (border != null) {
			SGradientDrawable bkg = new SGradientDrawable();
			bkg.setColor(color.getValue());

			bkg.setCornerRadius((int) (border.getRadius() * scale));
			bkg.setStroke((float) (border.getWidth() * scale), border.getColor().getValue());
			return bkg;
		} else {
			return new ColorDrawable(color.getValue());
		}
	}

}
