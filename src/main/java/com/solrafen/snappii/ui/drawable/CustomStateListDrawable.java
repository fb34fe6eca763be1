/*
 * Tints itself with a colour filter on each state change. It uses the press colour while the
 * pressed state is present and the normal colour otherwise, and clears the filter when the chosen
 * colour was never set.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

/**
 * A state list whose pressed state is tinted with the press colour (and other states with the normal colour,
 * when one is set).
 */
public class CustomStateListDrawable extends StateListDrawable {
    private final PorterDuff.Mode mode;
    private Integer pressColor;
    private Integer normalColor;

    public CustomStateListDrawable(PorterDuff.Mode mode) {
        this.mode = mode;
    }

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }
        // The colours are boxed so that null means not set. For example, with only a press colour
        // set, releasing the press clears the filter.
        Integer color = pressed ? pressColor : normalColor;
        if (color != null) {
            setColorFilter(color, mode);
        } else {
            clearColorFilter();
        }
        // The superclass still picks the child drawable that matches the states. Returning true
        // reports a change, so the host redraws with the new filter.
        super.onStateChange(states);
        return true;
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so views pass state changes here even when no child is state-specific.
        return true;
    }
}
