/*
 * Holds the accumulated move offset, the multiplicative scale, and the selected and hidden flags
 * that a drawing tool applies to its shape when it draws.
 */
package com.solrafen.snappii.draw.helpers;

import android.graphics.Point;

public class MoveHelper {

    Point offset = new Point();
    float scale = 1f;
    boolean selected;
    private boolean hidden;

    public MoveHelper() {
    }

    public boolean hasOffset() {
        return offset != null && (getOffsetX() != 0 || getOffsetY() != 0);
    }

    public float getOffsetY() {
        return offset.y;
    }

    public float getOffsetX() {
        return offset.x;
    }

    /**
     * Offset is an integer Point, so each float delta is truncated toward zero on addition; for
     * example, 0 plus 2.7 gives 2.
     */
    public void move(float x, float y) {
        offset.x += x;
        offset.y += y;
    }

    public void move(Point point) {
        move(point.x, point.y);
    }

    public Point getOffset() {
        return offset;
    }

    /**
     * Scales compound: starting at 1, scale(2) then scale(0.5) returns to 1.
     */
    public void scale(float newScale) {
        scale = scale * newScale;
    }

    public float getScale() {
        return scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

}
