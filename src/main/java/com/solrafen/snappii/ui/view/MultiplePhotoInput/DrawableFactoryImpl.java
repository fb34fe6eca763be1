/*
 * Builds the backgrounds of an input from its theme: a state list with one outlined rectangle for
 * required-and-enabled, one for enabled and one for every other state, plus an action tile that
 * lays a tinted plus icon over that same background. Every size taken from the theme is multiplied
 * by the scale given at construction before it reaches a drawable. Each call creates new
 * drawables, so two views never share one shape.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.config.themes.common.CornerRadius;
import com.solrafen.snappii.config.themes.common.Outline;

class DrawableFactoryImpl implements DrawableFactory {

    /**
     * Factor applied to every size handed to a drawable here: the stroke width, the four corner
     * radii and the icon inset.
     */
    private final double scale;
    private final InputTheme inputTheme;

    DrawableFactoryImpl(double scale, InputTheme inputTheme) {
        this.scale = scale;
        this.inputTheme = inputTheme;
    }

    @Override
    public Drawable getBackgroundDrawable(Context context) {
        Outline outline = inputTheme.getOutline();
        int backgroundColor = inputTheme.getBackgroundColor().getValue();
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match, so the
        // required-and-enabled entry must come before the plain enabled one, or required inputs
        // would get the ordinary outline colour.
        drawable.addState(new int[]{R.attr.state_required, android.R.attr.state_enabled},
                makeShape(backgroundColor, outline.getRequiredColor().getValue()));
        drawable.addState(new int[]{android.R.attr.state_enabled},
                makeShape(backgroundColor, outline.getColor().getValue()));
        // The wild card matches any state set, so it catches whatever the two entries above leave,
        // which is the not-enabled case; its colours come from resources, not from the theme.
        drawable.addState(StateSet.WILD_CARD,
                makeShape(ContextCompat.getColor(context, R.color.disabled_input_background_color),
                        ContextCompat.getColor(context, R.color.disabled_input_border_color)));
        return drawable;
    }

    @Override
    public Drawable getActionDrawable(Context context) {
        // mutate() gives this icon its own state, so the colour filter below does not tint other
        // drawables loaded from the same resource.
        Drawable plus = ContextCompat.getDrawable(context, R.drawable.ic_plus).mutate();
        plus.setColorFilter(inputTheme.getOutline().getColor().getValue(), PorterDuff.Mode.SRC_IN);
        // Example: scale 2.0 insets the icon 32 pixels on each side; the cast truncates, so scale
        // 1.33 gives 21.28 and then 21.
        int inset = (int) (16 * scale);
        // The background is the first layer, so it is drawn under the icon.
        return new LayerDrawable(new Drawable[]{getBackgroundDrawable(context), new InsetDrawable(plus, inset)});
    }

    private GradientDrawable makeShape(int backgroundColor, int outlineColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(backgroundColor);
        // The stroke width is scaled and then truncated, so a width of 1 at scale 1.5 becomes 1
        // pixel.
        shape.setStroke((int) (inputTheme.getOutline().getWidth() * scale), outlineColor);
        CornerRadius radius = inputTheme.getCornerRadius();
        // A theme without a corner radius leaves the rectangle with square corners.
        if (radius != null) {
            float topLeft = (float) (radius.getTopLeft() * scale);
            float topRight = (float) (radius.getTopRight() * scale);
            float bottomRight = (float) (radius.getBottomRight() * scale);
            float bottomLeft = (float) (radius.getBottomLeft() * scale);
            // setCornerRadii takes an x and a y radius for each corner, in the order top-left,
            // top-right, bottom-right, bottom-left, so every value appears twice.
            shape.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
        }
        return shape;
    }
}
