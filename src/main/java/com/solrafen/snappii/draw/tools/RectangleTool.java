/*
 * Draws an outlined rectangle whose opposite corners are the first touch point and the latest
 * progress point, with the MoveHelper's scale and offset applied. Nothing is drawn until both
 * corners exist. Each draw rebuilds currentPath from the two stored corners and then transforms it
 * in place, so moves and scales never change the corners. The hit test and selection frame read
 * currentPath as it was left by the most recent draw.
 */
package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.solrafen.snappii.draw.ViewUtils;
import com.solrafen.snappii.draw.helpers.MoveHelper;
import com.solrafen.snappii.draw.helpers.SelectionDrawer;
import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.HasColor;
import com.solrafen.snappii.draw.tools.interfaces.Movable;
import com.solrafen.snappii.draw.tools.interfaces.StrokeWidth;

import java.util.List;

public class RectangleTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {
    private Paint paint;
    private SelectionDrawer selectionDrawer;
    private Path currentPath;
    private MoveHelper moveHelper;
    /**
     * firstPoint comes from start and lastPoint from the latest progress batch. Both keep the
     * caller's Point objects rather than copies made here.
     */
    private Point firstPoint, lastPoint;

    public RectangleTool() {
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        // Before any progress call, lastPoint is null and nothing is drawn.
        if (firstPoint == null || lastPoint == null)
            return;

        // The frame uses currentPath as the previous draw left it, because the reset comes after.
        if (isSelected())
            drawSelected(canvas);

        currentPath.reset();
        currentPath.addRect(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y, android.graphics.Path.Direction.CCW);

        Matrix matrix = new Matrix();
        RectF rect = new RectF();
        currentPath.computeBounds(rect, true);
        // The scale pivots on the rectangle's own centre, and then the offset is added. Example:
        // corners (0,0)-(100,50) with scale 2 give (-50,-25)-(150,75) before the offset.
        matrix.setScale(moveHelper.getScale(), moveHelper.getScale(), rect.centerX(), rect.centerY());
        matrix.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        // The transform is done in place, so currentPath holds the drawn shape until the next
        // draw. getSelectionRect depends on this.
        currentPath.transform(matrix);
        canvas.drawPath(currentPath, paint);
    }

    @Override
    public boolean shouldDraw() {
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    @Override
    public void start(Point point) {
        firstPoint = point;
    }

    private void init() {
        selectionDrawer = new SelectionDrawer();
        moveHelper = new MoveHelper();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(10.f);
        paint.setColor(Color.BLACK);
        currentPath = new Path();
    }

    @Override
    public void progress(List<Point> points) {
        // Only the last point of a batch matters. An empty first batch sets lastPoint to
        // firstPoint, giving a zero-size rectangle that still draws and is still saved.
        if (points.size() > 0)
            lastPoint = points.get(points.size() - 1);
        else if (lastPoint == null)
            lastPoint = firstPoint;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean saveInHistory() {
        // Every rectangle is recorded in history, including zero-size ones.
        return true;
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public Point move(Point offset) {
        moveHelper.move(offset);
        return moveHelper.getOffset();
    }

    @Override
    public float scale(float scaleFactor) {
        moveHelper.scale(scaleFactor);
        return moveHelper.getScale();
    }

    @Override
    public boolean isSelected() {
        return moveHelper.isSelected();
    }

    @Override
    public void setSelected(boolean newValue) {
        moveHelper.setSelected(newValue);
    }

    @Override
    public boolean contains(float actionPositionX, float actionPositionY) {
        return getSelectionRect().contains(actionPositionX, actionPositionY);
    }


    public void drawSelected(Canvas canvas) {
        selectionDrawer.setRect(getSelectionRect());
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        RectF rect = ViewUtils.getPathRect(currentPath);
        // Padded by the stroke width on each side, in the same way as the pencil.
        rect.inset(-getStrokeWidth(), -getStrokeWidth());
        return rect;
    }

    public void setHidden(boolean newVal) {
        moveHelper.setHidden(newVal);
    }
    public boolean isHidden() {
        return moveHelper.isHidden();
    }
}
