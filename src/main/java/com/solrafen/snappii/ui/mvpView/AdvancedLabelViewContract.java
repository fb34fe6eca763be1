/*
 * Extends the simple label contract with the richer text styling a presenter can apply: line
 * limits, auto-shrink, link detection, selection, shadow, alpha, background and padding.
 */
package com.solrafen.snappii.ui.mvpView;

import android.graphics.drawable.Drawable;

public interface AdvancedLabelViewContract extends SimpleLabelViewContract {
    void setMaxLines(int maxLines);

    void setAutoShrink(boolean autoShrink);

    void setAutoLink(int mask);

    void setAlpha(float alpha);

    void setTextIsSelectable(boolean selectable);

    void setShadowLayer(float radius, float dx, float dy, int color);

    void setBackground(Drawable background);

    void setPadding(int left, int top, int right, int bottom);
}
