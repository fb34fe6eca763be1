package com.solrafen.snappii.imageloader;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;

/**
 * Draws the wrapped drawable at a fixed size, centred in its bounds; state, alpha and tint go to the wrapped one.
 */
public class FixedSizeDrawable extends DrawableWrapper {

    private final int width;
    private final int height;

    public FixedSizeDrawable(Drawable drawable, int width, int height) {
        super(drawable);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int left = bounds.centerX() - width / 2;
        int top = bounds.centerY() - height / 2;
        getWrappedDrawable().setBounds(left, top, left + width, top + height);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
