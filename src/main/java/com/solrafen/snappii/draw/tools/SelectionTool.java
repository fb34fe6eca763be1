/*
 * Lets the user pick one visible selectable drawing, then drag it, recolor it, change its stroke
 * width or text size, or scale it, keeping enough state to undo and redo those edits together. The
 * constructor captures the visible SelectableTools topmost-first, so in start the topmost hit wins
 * and every other item is deselected. Selecting copies the item's color, text size and stroke
 * width into both the current and old fields. progress converts drag deltas into move calls and
 * sums them in offset, while the setters forward to the item and record the new value. undo
 * applies the negated offset, the old values and the reciprocal scale, and redo reapplies the
 * recorded ones.
 */
package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Point;

import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.HasColor;
import com.solrafen.snappii.draw.tools.interfaces.HasText;
import com.solrafen.snappii.draw.tools.interfaces.Movable;
import com.solrafen.snappii.draw.tools.interfaces.Revertable;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;
import com.solrafen.snappii.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;
import java.util.List;

public class SelectionTool extends BaseTool implements DrawTool, HasColor, HasText, Revertable, StrokeWidth {
    /**
     * Fixed at construction, so tools added or unhidden later cannot be selected by this instance.
     */
    private final ArrayList<Movable> items;
    private Point firstPoint, lastPoint, offset;
    private SelectableTool selectedItem;
    /**
     * maxMove caps a single drag step in pixels. Each old* field holds the value from when the
     * item was selected, for undo.
     */
    private int fontSize, oldFontSize, color, oldColor, maxMove;
    /**
     * scale is the running product of every setScale factor, starting at 1.
     */
    private float strokeWidth, oldStrokeWidth, scale;
    private boolean reverted = false;

    public SelectionTool(List<DrawTool> items) {
        this.offset = new Point();
        this.maxMove = 100;
        this.scale = 1;
        this.items = new ArrayList<>();

        // Topmost (last added) tools are checked first
        for (int i = items.size() - 1; i >= 0; i--) {
            DrawTool tool = items.get(i);
            // Non-selectable tools and tools hidden at construction are left out.
            if (tool instanceof SelectableTool && !((SelectableTool)tool).isHidden()) {
                this.items.add((Movable) tool);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean shouldDraw() {
        return true;
    }

    /**
     * Each property is applied only when the selected item implements the matching interface. Undo
     * and redo supply the offset and scale as deltas relative to the current state.
     */
    private void applyState(Point newOffset, int newFontSize, float newStrokeWidth, int newColor, float newScale) {
        if (selectedItem instanceof Movable) {
            Movable movable = (Movable) selectedItem;
            movable.move(newOffset);
            movable.scale(newScale);
        }
        if (selectedItem instanceof HasText)
            ((HasText) selectedItem).setTextSize(newFontSize);
        if (selectedItem instanceof StrokeWidth)
            ((StrokeWidth) selectedItem).setStrokeWidth(newStrokeWidth);
        if (selectedItem instanceof HasColor)
            ((HasColor) selectedItem).setColor(newColor);
    }

    @Override
    public void start(Point point) {
        // Cleared first so that a tap on empty space leaves nothing selected.
        selectedItem = null;
        firstPoint = point;
        boolean found = false;
        // Example with three items where the second is hit: the first gets setSelected(false), the
        // second true, and the third false, even if it also contains the point.
        for (SelectableTool item : items) {
            if (!found) {
                found = item.contains(point.x, point.y);
                item.setSelected(found);
                if (found)
                    selectItem(item);
            } else
                item.setSelected(false);
        }
    }

    private void selectItem(SelectableTool item) {
        selectedItem = item;
        // Old and current values start equal, so undoing without any edits reapplies the same
        // values.
        if (selectedItem instanceof HasColor)
            oldColor = color = ((HasColor) selectedItem).getColor();
        if (selectedItem instanceof HasText)
            oldFontSize = fontSize = ((HasText) selectedItem).getTextSize();
        if (selectedItem instanceof StrokeWidth)
            oldStrokeWidth = strokeWidth = ((StrokeWidth) selectedItem).getStrokeWidth();
    }

    @Override
    public void progress(List<Point> points) {
        // Dragging needs a Movable selection and an earlier start.
        if (!(selectedItem instanceof Movable) || firstPoint == null)
            return;

        // For a batch of several points, the delta runs from the batch's first point. For a single
        // point, it runs from the previous end. Example: from (10,10) to a single point (25,40)
        // gives dx=15 and dy=30.
        if (points.size() > 1)
            firstPoint = points.get(0);

        lastPoint = points.get(points.size() - 1);

        int dx = lastPoint.x - firstPoint.x;
        int dy = lastPoint.y - firstPoint.y;

        // A step of 100 px or more on either axis is ignored and not added to offset, but
        // firstPoint still advances to the new position.
        if (Math.abs(dx) < maxMove && Math.abs(dy) < maxMove) {
            Movable movable = (Movable)selectedItem;
            movable.move(new Point(dx, dy));
            offset.x += dx;
            offset.y += dy;
        }
        firstPoint = lastPoint;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean saveInHistory() {
        // Only a nonzero total drag makes this selection worth saving. Edits made only through the
        // setters return false here.
        boolean moved = offset.x != 0 || offset.y != 0;
        return selectedItem != null && moved;
    }

    public SelectableTool getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void undo() {
        // The reciprocal cancels the accumulated product. Example: setScale(1.5) then setScale(2)
        // give scale 3, so undo passes 1/3.
        applyState(new Point(-offset.x, -offset.y), oldFontSize, oldStrokeWidth, oldColor, 1 / scale);
        reverted = true;
    }

    @Override
    public void redo() {
        // Reapplies the whole drag and the whole scale product in one step.
        applyState(offset, fontSize, strokeWidth, color,  scale);
        reverted = false;

    }

    @Override
    public boolean reverted() {
        return reverted;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        if (selectedItem instanceof HasColor)
            ((HasColor)selectedItem).setColor(color);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (selectedItem instanceof StrokeWidth)
            ((StrokeWidth)selectedItem).setStrokeWidth(strokeWidth);
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setTextSize(int size) {
        this.fontSize = size;
        if (selectedItem instanceof HasText)
            ((HasText)selectedItem).setTextSize(size);
    }

    public void setScale(float scale) {
        // The running product is kept for undo and redo, but only this call's factor is forwarded
        // to the item.
        this.scale *= scale;
        if (selectedItem instanceof Movable)
            ((Movable)selectedItem).scale(scale);
    }

    @Override
    public int getTextSize() {
        return fontSize;
    }
}
