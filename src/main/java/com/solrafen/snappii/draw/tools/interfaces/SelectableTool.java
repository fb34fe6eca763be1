/*
 * Contract of a tool that can be selected or hidden, hit-tested at a point, and give the rectangle
 * of its selection.
 */
package com.solrafen.snappii.draw.tools.interfaces;

import android.graphics.RectF;

public interface SelectableTool {

    boolean isSelected();

    void setSelected(boolean selected);

    boolean contains(float x, float y);

    RectF getSelectionRect();

    void setHidden(boolean hidden);

    boolean isHidden();
}
