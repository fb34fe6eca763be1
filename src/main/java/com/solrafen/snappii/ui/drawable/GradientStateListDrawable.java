/*
 * Draws a top-to-bottom gradient whose border stroke colour follows the view state. The disabled
 * colour applies when state_enabled is absent. The required colour applies when the app's
 * state_required attribute is present. Otherwise the base stroke colour applies. Drawing, bounds,
 * alpha, colour filter and opacity are all passed to the inner GradientDrawable.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.snappii_corp.task_manager.R;

/**
 * A gradient with a border whose colour follows the state: disabled, required or normal.
 */
public class GradientStateListDrawable extends Drawable {
    private final GradientDrawable gradient;
    private final int strokeWidth;
    private final int strokeColor;
    private int borderDisableColor;
    private int borderRequiredColor;

    public GradientStateListDrawable(int[] colors, int strokeWidth, int strokeColor) {
        this.gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        // The disabled and required colours start as the base stroke colour, so the border looks
        // the same in every state until a setter gives them their own colour.
        this.borderDisableColor = strokeColor;
        this.borderRequiredColor = strokeColor;
        gradient.setStroke(strokeWidth, strokeColor);
    }

    public GradientStateListDrawable setCornerRadius(float radius) {
        gradient.setCornerRadius(radius);
        return this;
    }

    public GradientStateListDrawable setBorderDisableColor(int color) {
        borderDisableColor = color;
        // The colour is applied to the current state at once instead of waiting for the next state
        // change. Returning this lets the setters be chained.
        onStateChange(getState());
        return this;
    }

    public GradientStateListDrawable setBorderRequiredColor(int color) {
        borderRequiredColor = color;
        onStateChange(getState());
        return this;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean required = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == R.attr.state_required) {
                required = true;
            }
        }
        // Disabled wins over required. For example, states holding state_required but not
        // state_enabled give the disabled colour, and so does an empty state set.
        int color = !enabled ? borderDisableColor : required ? borderRequiredColor : strokeColor;
        gradient.setStroke(strokeWidth, color);
        invalidateSelf();
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Only this wrapper receives bounds from its host, so they are passed on, and the gradient
        // then draws in the same rectangle.
        gradient.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        gradient.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        gradient.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        gradient.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return gradient.getOpacity();
    }
}
