/*
 * Erases one drawn shape per gesture by hiding it instead of removing it, and records that hide so
 * undo and redo can flip it back.
 */
package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Point;

import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.Movable;
import com.solrafen.snappii.draw.tools.interfaces.Revertable;
import com.solrafen.snappii.draw.tools.interfaces.SelectableTool;

import java.util.ArrayList;
import java.util.List;

public class EraseTool extends BaseTool implements DrawTool, Revertable {
    private final ArrayList<Movable> items;
    private SelectableTool selectedItem;
    boolean reverted = false;

    public EraseTool(List<DrawTool> tools) {
        items = new ArrayList<>();
        // Walks the list from the end, so later tools are hit-tested first; tools that are already
        // hidden or not selectable are left out.
        for (int i = tools.size() - 1; i >= 0; i--) {
            DrawTool tool = tools.get(i);
            if (tool instanceof SelectableTool) {
                if (!((SelectableTool) tool).isHidden()) {
                    items.add((Movable) tool);
                }
            }
        }
    }

    @Override
    public void start(Point startPoint) {
        selectedItem = null;
        for (SelectableTool item : items) {
            // Only the first item containing the touch point is hidden, then the loop stops.
            if (item.contains(startPoint.x, startPoint.y)) {
                hideItem(item);
                break;
            }
        }
    }

    public void hideItem(SelectableTool item) {
        item.setHidden(true);
        selectedItem = item;
    }

    @Override
    public void progress(List<Point> points) {
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean shouldDraw() {
        return false;
    }

    @Override
    public boolean saveInHistory() {
        // A tap that hits nothing leaves selectedItem null and is not kept in history.
        return selectedItem != null;
    }

    @Override
    public void stop() {

    }

    @Override
    public void undo() {
        // Undo shows the shape again and redo hides it, with reverted recording which of the two
        // was applied last.
        selectedItem.setHidden(false);
        reverted = true;
    }

    @Override
    public void redo() {
        selectedItem.setHidden(true);
        reverted = false;
    }

    @Override
    public boolean reverted() {
        return reverted;
    }
}
