/*
 * Chooses how an input field background is drawn from the input theme's outline style and returns
 * the resulting state-aware drawable. The style "underline" yields an UnderlineBackground that
 * shows only the bottom stroke. Every other style, named "border" or not, yields a
 * BorderBackground with per-corner radii. Disabled colors come from app color resources.
 */
package com.solrafen.snappii.config.themes;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.themes.common.CornerRadius;

public class InputThemeBackgroundFactory {

    /**
     * Builds a new set of drawables on every call; nothing is cached here.
     */
    public static Drawable getDrawable(double scale, InputTheme inputTheme, Resources resources) {
        final String outlineStyle = inputTheme.getOutline().getStyle();
        final int defaultDisabledOutlineColor = resources.getColor(R.color.disabled_input_border_color);

        final InputThemeBackground inputThemeBackground;
        switch (outlineStyle) {
            case "underline":
                inputThemeBackground = new UnderlineBackground(scale, inputTheme, defaultDisabledOutlineColor);
                break;
            case "border":
            // Unknown styles fall through to the border look, so it acts as the default.
            default: {
                final int defaultDisabledBackgroundColor = resources.getColor(R.color.disabled_input_background_color);
                inputThemeBackground = new BorderBackground(scale, inputTheme, defaultDisabledOutlineColor, defaultDisabledBackgroundColor);
            }
        }

        return inputThemeBackground.getDrawable();
    }

    private static class UnderlineBackground extends InputThemeBackground {

        UnderlineBackground(double scale, InputTheme inputTheme, int defaultDisabledOutlineColor) {
            super(scale, inputTheme, defaultDisabledOutlineColor);
        }

        @Override
        public Drawable makeDrawable(int backgroundColor, int outlineColor) {
            int outlineWidth = getOutlineWidth();
            GradientDrawable layer = makeShapeDrawable(backgroundColor, outlineWidth, outlineColor);


            // The shape is wrapped in a single-layer LayerDrawable so it can take insets. Insets
            // of twice the stroke width push the side and top strokes fully out of bounds: with a
            // 3 px width, the shape extends 6 px past the left, top and right edges.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{layer});
            // Negative left, top and right insets push those strokes out of bounds, leaving only the bottom line
            layerDrawable.setLayerInset(0, -outlineWidth * 2, -outlineWidth * 2, -outlineWidth * 2, 0);
            return layerDrawable;
        }

        @Override
        public int getDisabledBackgroundColor() {
            return getBackgroundColor();
        }
    }

    private static class BorderBackground extends InputThemeBackground {

        private final int defaultDisabledBackgroundColor;
        private CornerRadius cornerRadius;

        BorderBackground(double scale, InputTheme inputTheme, int defaultDisabledOutlineColor, int defaultDisabledBackgroundColor) {
            super(scale, inputTheme, defaultDisabledOutlineColor);
            cornerRadius = inputTheme.getCornerRadius();
            this.defaultDisabledBackgroundColor = defaultDisabledBackgroundColor;
        }

        @Override
        public Drawable makeDrawable(int backgroundColor, int outlineColor) {
            GradientDrawable drawable = makeShapeDrawable(backgroundColor, getOutlineWidth(), outlineColor);
            // GradientDrawable takes eight values, an x and a y radius per corner, in the order
            // top-left, top-right, bottom-right, bottom-left. Both radii of a corner are equal
            // here, so topLeft 4 at scale 2 gives 8 and 8.
            drawable.setCornerRadii(new float[]{(float) (this.cornerRadius.getTopLeft() * getScale()),
                    (float) (this.cornerRadius.getTopLeft() * getScale()),
                    (float) (this.cornerRadius.getTopRight() * getScale()),
                    (float) (this.cornerRadius.getTopRight() * getScale()),
                    (float) (this.cornerRadius.getBottomRight() * getScale()),
                    (float) (this.cornerRadius.getBottomRight() * getScale()),
                    (float) (this.cornerRadius.getBottomLeft() * getScale()),
                    (float) (this.cornerRadius.getBottomLeft() * getScale())});
            return drawable;
        }

        @Override
        public int getDisabledBackgroundColor() {
            return defaultDisabledBackgroundColor;
        }
    }

}
