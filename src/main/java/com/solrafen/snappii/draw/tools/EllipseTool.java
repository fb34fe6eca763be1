/*
 * Draws one stroked ellipse inscribed in the rectangle spanned by a start point and the latest
 * drag point. start records the first corner and progress the opposite one. draw rebuilds the path
 * from those two corners on every call, then scales it about its centre and shifts it by the
 * MoveHelper state. Move, scale, selection and hidden state all live in that MoveHelper, so
 * EraseTool can hide the ellipse and shouldDraw then skips it.
 */
package com.solrafen.snappii.draw.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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

public class EllipseTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {

    private Paint paint;
    private Point firstPoint;
    private Point lastPoint;
    private Path currentPath;
    private SelectionDrawer selectionDrawer;
    private MoveHelper moveHelper;

    public EllipseTool() {
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until both corners exist, that is, after start and at least one
        // progress call.
        if (firstPoint == null || lastPoint == null) {
            return;
        }
        // The selection frame is drawn before currentPath is rebuilt, so it uses the path left by
        // the previous draw.
        if (isSelected()) {
            drawSelected(canvas);
        }
        currentPath.reset();

        RectF oval = new RectF(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y);
        currentPath.addOval(oval, Path.Direction.CCW);

        Matrix m = new Matrix();
        RectF bounds = new RectF();
        currentPath.computeBounds(bounds, true);
        // Scaling about the bounds centre keeps the ellipse in place as it grows or shrinks; the
        // translation comes after the scaling, so the offset itself is not scaled.
        m.setScale(moveHelper.getScale(), moveHelper.getScale(), bounds.centerX(), bounds.centerY());
        m.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        currentPath.transform(m);

        canvas.drawPath(currentPath, paint);
    }

    @Override
    public boolean shouldDraw() {
        // Hiding through the MoveHelper removes the ellipse from drawing while keeping it in the
        // tool list.
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    @Override
    public boolean saveInHistory() {
        return true;
    }

    @Override
    public void start(Point startPoint) {
        this.firstPoint = startPoint;
    }

    @Override
    public void stop() {

    }

    private void init() {
        moveHelper = new MoveHelper();
        selectionDrawer = new SelectionDrawer();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10F);
        paint.setColor(Color.BLACK);
        currentPath = new Path();
    }

    @Override
    public void progress(List<Point> points) {
        if (points.size() > 0) {
            lastPoint = points.get(points.size() - 1);
        } else if (lastPoint == null) {
            lastPoint = firstPoint;
        }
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
    public void setStrokeWidth(float newStrokeWidth) {
        paint.setStrokeWidth(newStrokeWidth);
    }

    @Override
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public Point move(Point p) {
        moveHelper.move(p);
        return moveHelper.getOffset();
    }

    @Override
    public float scale(float newScale) {
        moveHelper.scale(newScale);
        return moveHelper.getScale();
    }

    @Override
    public boolean isSelected() {
        return moveHelper.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        moveHelper.setSelected(selected);
    }

    @Override
    public boolean contains(float x, float y) {
        return getSelectionRect().contains(x, y);
    }

    public void drawSelected(Canvas canvas) {
        selectionDrawer.setRect(getSelectionRect());
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        // Inflated by the stroke width on each side, so a path rect from 100 to 200 with width 10
        // becomes 90 to 210.
        RectF rect = ViewUtils.getPathRect(currentPath);
        rect.inset(-getStrokeWidth(), -getStrokeWidth());
        return rect;
    }

    @Override
    public void setHidden(boolean hidden) {
        moveHelper.setHidden(hidden);
    }

    @Override
    public boolean isHidden() {
        return moveHelper.isHidden();
    }

}
