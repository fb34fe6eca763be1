/*
 * Draws text along a line from the first touch point to the latest progress point, shifted by the
 * MoveHelper offset, with each newline-separated segment on its own line stacked downward by the
 * font's line height. The size is stored in points, converted to pixels with the system display
 * metrics and multiplied by the MoveHelper scale. scale() reapplies the size so the paint follows
 * the new scale. The hit box is built from font measurements anchored at firstPoint plus the
 * offset, not from the path.
 */
package com.solrafen.snappii.draw.tools;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;

import com.solrafen.snappii.draw.helpers.MoveHelper;
import com.solrafen.snappii.draw.helpers.SelectionDrawer;
import com.solrafen.snappii.draw.tools.interfaces.DrawTool;
import com.solrafen.snappii.draw.tools.interfaces.HasColor;
import com.solrafen.snappii.draw.tools.interfaces.HasText;
import com.solrafen.snappii.draw.tools.interfaces.Movable;

import java.util.List;

public class TextTool extends BaseTool implements DrawTool, HasColor, HasText, Movable {
    private Paint paint;
    private Path currentPath;
    private SelectionDrawer selectionDrawer;
    private Point firstPoint, lastPoint;
    /**
     * This default is drawn until setText replaces it.
     */
    private String text = "Test";
    private MoveHelper moveHelper;
    /**
     * Stored in points and left unscaled. The paint holds the scaled pixel size.
     */
    private int textSize = 13;
    public TextTool() {
        init();
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
        // Both ends of the baseline must be known before anything is drawn.
        if (firstPoint == null || lastPoint == null)
            return;

        if (isSelected())
            drawSelected(canvas);

        currentPath.reset();
        currentPath.moveTo(firstPoint.x, firstPoint.y);
        currentPath.lineTo(lastPoint.x, lastPoint.y);
        // Only the offset moves the path. Scale reaches the text through the paint's size.
        currentPath.offset(moveHelper.getOffsetX(), moveHelper.getOffsetY());

        // String.split drops trailing empty strings, so trailing newlines add no lines.
        String[] strings = text.split("\n");
        for (String string : strings) {
            canvas.drawTextOnPath(string, currentPath, 0, 0, paint);
            // ascent is negative, so this adds the full line height. Example: ascent -30 and
            // descent 8 move the next line down 38 px.
            currentPath.offset(0, paint.descent() - paint.ascent());
        }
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
        moveHelper = new MoveHelper();
        selectionDrawer = new SelectionDrawer();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setStrokeJoin(Join.MITER);
        paint.setStrokeCap(Cap.ROUND);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getPixelTextSize(textSize));
        currentPath = new Path();
    }

    @Override
    public void progress(List<Point> points) {
        // Same corner logic as the rectangle: an empty first batch makes the baseline start and
        // end at firstPoint.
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
        // Empty text is not kept in history.
        return !TextUtils.isEmpty(text);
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
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // Example: 13 pt at scale 2 gives twice the pixel size of 13 pt on this display.
        float pixelTextSize = getPixelTextSize(textSize) * moveHelper.getScale();
        paint.setTextSize(pixelTextSize);
    }

    public static float getPixelTextSize(int textSize) {
        // Uses the whole device's display metrics rather than any particular view's.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, textSize, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public int getTextSize() {
        return textSize;
    }

    @Override
    public Point move(Point offset) {
        moveHelper.move(offset);
        return moveHelper.getOffset();
    }

    @Override
    public float scale(float scaleFactor) {
        moveHelper.scale(scaleFactor);
        // The scale is updated first so that setTextSize picks it up. textSize itself stays
        // unchanged.
        setTextSize(textSize);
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
        RectF selectionRect = getSelectionRect();
        selectionDrawer.setRect(selectionRect);
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        String[] strings = text.split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float maxWidth = 0;
        float maxHeight = 0;
        for (String string : strings) {
            // The box width is the widest line, and its height is the sum of the line heights.
            float width = paint.measureText(string);
            maxWidth = Math.max(width, maxWidth);
            maxHeight += paint.descent() - paint.ascent();
        }
        // The top sits metrics.top above the first baseline, which reaches above it because top is
        // negative. The box starts at firstPoint whatever the direction to lastPoint.
        RectF rect = new RectF(firstPoint.x, firstPoint.y + metrics.top, firstPoint.x + maxWidth, firstPoint.y + maxHeight);
        rect.offset(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        return rect;
    }

    public void setHidden(boolean newVal) {
        moveHelper.setHidden(newVal);
    }
    public boolean isHidden() {
        return moveHelper.isHidden();
    }
}
