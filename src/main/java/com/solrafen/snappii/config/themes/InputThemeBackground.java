/*
 * Base for input field backgrounds whose outline color follows the view's required, focused and
 * enabled states. The constructor takes the outline and background color from an InputTheme and
 * scales the outline width. getDrawable assembles a StateListDrawable from the make*Drawable
 * methods, each passing a background and outline color to the subclass's makeDrawable.
 */
package com.solrafen.snappii.config.themes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.themes.common.Outline;

public abstract class InputThemeBackground {
    private Outline outline;
    private double scale;
    private int backgroundColor;
    private int outlineWidth;

    private final int defaultDisabledOutlineColor;

    public InputThemeBackground(double scale, InputTheme inputTheme, int defaultDisabledOutlineColor) {
        this.scale = scale;
        this.outline = inputTheme.getOutline();
        this.backgroundColor = inputTheme.getBackgroundColor().getValue();
        // Width in pixels, truncated by the cast: width 1.5 at scale 3 gives 4.
        this.outlineWidth = (int) (outline.getWidth() * scale);
        this.defaultDisabledOutlineColor = defaultDisabledOutlineColor;
    }

    public GradientDrawable makeShapeDrawable(int backgroundColor, int outlineWidth, int outlineColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(backgroundColor);
        drawable.setStroke(outlineWidth, outlineColor);
        return drawable;
    }

    public Drawable getDrawable() {
        final StateListDrawable bkg = new StateListDrawable();

        final int requiredState = R.attr.state_required;
        final int enabledState = R.attr.state_view_enabled;

        // Entries are matched in order, so the required outline wins over focus and focus wins
        // over normal. The wildcard catches every state without the enabled state, giving the
        // disabled look.
        bkg.addState(new int[]{requiredState, android.R.attr.state_focused, enabledState }, makeRequiredDrawable());
        bkg.addState(new int[]{requiredState, enabledState }, makeRequiredDrawable());
        bkg.addState(new int[]{android.R.attr.state_focused, enabledState }, makeFocusedDrawable());
        bkg.addState(new int[]{enabledState }, makeNormalDrawable());
        bkg.addState(StateSet.WILD_CARD, makeDisabledDrawable());

        return bkg;
    }

    /**
     * Subclasses decide the shape; the colors come from the make*Drawable methods below.
     */
    public abstract Drawable makeDrawable(int backgroundColor, int outlineColor);

    /**
     * The disabled look uses the subclass's disabled background and the default disabled outline
     * color passed to the constructor, not a color from the Outline.
     */
    public Drawable makeDisabledDrawable() {
        return makeDrawable(getDisabledBackgroundColor(), getDefaultDisabledOutlineColor());
    }

    public Drawable makeRequiredDrawable() {
        return makeDrawable(getBackgroundColor(), getOutline().getRequiredColor().getValue());
    }

    public Drawable makeFocusedDrawable() {
        return makeDrawable(getBackgroundColor(), getOutline().getFocusedColor().getValue());
    }

    public Drawable makeNormalDrawable() {
        return makeDrawable(getBackgroundColor(), getOutline().getColor().getValue());
    }

    public abstract int getDisabledBackgroundColor();

    public double getScale() {
        return scale;
    }

    public int getOutlineWidth() {
        return outlineWidth;
    }

    Outline getOutline() {
        return outline;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDefaultDisabledOutlineColor() {
        return defaultDisabledOutlineColor;
    }
}
