/*
 * Records a freehand stroke as a Path built from touch points and draws it with a round-capped
 * outline paint, after applying the scale and offset kept in a MoveHelper. start opens the stroke
 * with a one-pixel segment, progress appends straight segments, and each draw rebuilds drawPath
 * from the untouched currentPath, so moving or scaling never alters the recorded points.
 * Selection, hiding, moving and scaling all go through the MoveHelper. The hit test and selection
 * frame are taken from drawPath, so they reflect the most recent draw.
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

public class PencilTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {

    /**
     * Transformed copy of currentPath, rebuilt on every draw; getSelectionRect reads it, so it is
     * empty until the first draw.
     */
    private Path drawPath;
    private Paint paint;
    private SelectionDrawer selectionDrawer;
    /**
     * Raw stroke in touch coordinates; only start and progress add to it.
     */
    private Path currentPath;
    private MoveHelper moveHelper = new MoveHelper();

    public PencilTool() {
        selectionDrawer = new SelectionDrawer();
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        // The frame is drawn before drawPath is reset, so it uses the bounds from the previous
        // draw, and the stroke is painted over it.
        if (isSelected())
            drawSelected(canvas);

        drawPath.reset();
        RectF rect = new RectF();
        currentPath.computeBounds(rect, true);
        Matrix matrix = new Matrix();
        float scale = moveHelper.getScale();
        // Scaling pivots on the centre of the raw path's bounds. The translate is applied
        // afterwards, so the offset is not multiplied by the scale. Example: centre (100,100),
        // scale 2, offset (10,0): point (110,100) scales to (120,100), then moves to (130,100).
        matrix.setScale(scale, scale, rect.centerX(), rect.centerY());
        matrix.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        currentPath.transform(matrix, drawPath);
        canvas.drawPath(drawPath, paint);
    }

    @Override
    public boolean shouldDraw() {
        // A hidden stroke stays in the drawing but is skipped even when the base class would draw
        // it.
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    @Override
    public void start(Point point) {
        float pointX = point.x;
        float pointY = point.y;
        // moveTo starts a new contour without clearing the path, so a later start adds a separate
        // contour to the same stroke.
        currentPath.moveTo(pointX, pointY);
        // Small dy value for draw dot
        currentPath.lineTo(pointX + 1.f, pointY + 1.f);
    }

    private void init() {
        drawPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        // Default width of 10 px. The same value pads the selection rect.
        paint.setStrokeWidth(10.f);
        paint.setColor(Color.BLACK);
        currentPath = new Path();
    }

    @Override
    public void progress(List<Point> points) {
        // Points are joined in order with straight lines. An empty list leaves the path unchanged.
        for (Point point : points) {
            float pointX = point.x;
            float pointY = point.y;
            currentPath.lineTo(pointX, pointY);
        }
    }

    @Override
    public void stop() {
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
        // Returns the total offset held by the helper, not the step just passed in.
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
        // Because the rect is padded, a touch up to one stroke width outside the path's bounds
        // still counts as a hit.
        return getSelectionRect().contains(actionPositionX, actionPositionY);
    }


    public void drawSelected(Canvas canvas) {
        selectionDrawer.setRect(getSelectionRect());
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        RectF rect = ViewUtils.getPathRect(drawPath);
        // A negative inset grows the rect on every side. Example: bounds of 100x50 with width 10
        // become 120x70.
        rect.inset(-getStrokeWidth(), -getStrokeWidth());
        return rect;
    }

    public void setHidden(boolean newVal) {
        moveHelper.setHidden(newVal);
    }
    public boolean isHidden() {
        return moveHelper.isHidden();
    }

    @Override
    public void cancel() {
        super.cancel();
    }
}
