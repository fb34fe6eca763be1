/*
 * Draws one stroked straight segment from a start point to the latest drag point, rebuilding the
 * path on every draw call. start sets the first end and progress the second. draw then lets
 * drawToCurrentPath add to the path, scales the whole path about its centre and shifts it by the
 * MoveHelper offset before stroking it. Selection, move, scale and hidden state live in the
 * MoveHelper, and the selection rectangle used for hit-testing comes from the last path drawn.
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

public class LineTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {

    private Paint paint;
    public Point firstPoint;
    public Point lastPoint;
    public Path currentPath;
    private SelectionDrawer selectionDrawer;
    /**
     * Package-visible, so code in this package can read the move and scale state directly.
     */
    MoveHelper moveHelper;

    public LineTool() {
        init();
    }


    @Override
    public void draw(Canvas canvas) {
        // The frame uses currentPath from the previous draw, before it is reset and rebuilt below.
        if (isSelected()) {
            drawSelected(canvas);
        }
        currentPath.reset();
        // With either end missing the path stays empty and nothing visible is stroked.
        if (firstPoint != null && lastPoint != null) {
            currentPath.moveTo(firstPoint.x, firstPoint.y);
            currentPath.lineTo(lastPoint.x, lastPoint.y);
        }

        // Runs after the segment is added and before the transform, so anything an override adds
        // to currentPath is scaled and moved together with the line.
        drawToCurrentPath(currentPath, canvas);

        Matrix m = new Matrix();
        RectF bounds = new RectF();
        currentPath.computeBounds(bounds, true);
        m.setScale(moveHelper.getScale(), moveHelper.getScale(), bounds.centerX(), bounds.centerY());
        // Translation is added only for a nonzero offset; a zero offset would leave the path where
        // it is either way.
        if (moveHelper.hasOffset()) {
            m.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        }
        currentPath.transform(m);
        canvas.drawPath(currentPath, paint);
    }

    @Override
    public boolean shouldDraw() {
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    /**
     * Does nothing in this class; it is the extension point called from draw.
     */
    void drawToCurrentPath(Path currentPath, Canvas canvas) {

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

    public void init() {
        selectionDrawer = new SelectionDrawer();
        moveHelper = new MoveHelper();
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
        // An empty point list before any drag sets the second end to the first, giving a
        // zero-length line; later empty lists keep the last end.
        if (points.size() > 0) {
            lastPoint = points.get(points.size() - 1);
        } else if (lastPoint == null) {
            lastPoint = firstPoint;
        }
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
    public boolean isSelected() {
        return moveHelper.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        moveHelper.setSelected(selected);
    }

    @Override
    public boolean contains(float x, float y) {
        RectF rect = getSelectionRect();
        return rect != null && rect.contains(x, y);
    }

    @Override
    public RectF getSelectionRect() {
        // Padded by the stroke width on every side, so a thin horizontal line at y=50 still gets a
        // hit area from 40 to 60 at width 10.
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

    public void drawSelected(Canvas canvas) {
        RectF rect = getSelectionRect();
        selectionDrawer.setRect(rect);
        selectionDrawer.draw(canvas);
    }

}
