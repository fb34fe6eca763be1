/*
 * Paints a filled speech-bubble shape: a rounded rectangle with a triangular arrow centered on one
 * edge, with padding that leaves room for the arrow. draw rebuilds the path on every call from the
 * canvas size, the corner radius and the arrow size. orientation decides whether the canvas is
 * mirrored, so the arrow sits at the top instead of the bottom, and getPadding follows the same
 * orientation.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class MapAnnotationDrawable extends Drawable {

    private final Paint paint;
    private final Path path;
    public int arrowHeight = 50;
    public int arrowWidth = 100;
    // 1 means the arrow points up (the drawing is flipped vertically)
    public int orientation = 1;
    private int cornerRadius = 20;

    public MapAnnotationDrawable(int color, int arrowHeight, int cornerRadius) {
        this();
        setColor(color);
        setCornerRadius(cornerRadius);
        serArrowSize(arrowHeight);
    }

    public MapAnnotationDrawable() {
        path = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        RectF bounds = new RectF(0f, 0f, (float) width, (float) height);
        // The body leaves the bottom arrowHeight pixels free for the arrow; for example, a 300x200
        // canvas with arrowHeight 50 gives a body from y 0 to 150.
        bounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom - arrowHeight);
        path.reset();
        path.addRoundRect(bounds, radius(cornerRadius), Path.Direction.CW);

        float centerX = bounds.centerX();

        // Uses integer halving: with arrowWidth 100 on that canvas, the triangle runs from
        // (100,150) down to (150,200) and back up to (200,150).
        float startX = centerX - arrowWidth / 2;
        path.moveTo(startX, bounds.bottom);

        path.rLineTo(arrowWidth / 2, arrowHeight);
        path.rLineTo(arrowWidth / 2, -arrowHeight);

        path.close();

        if (orientation == 1) {
            flipCanvasVersical(canvas);
        }
        canvas.drawPath(path, paint);
        // Scaling by -1 a second time restores the canvas, so later drawing on it is not mirrored.
        if (orientation == 1) {
            flipCanvasVersical(canvas);
        }

    }

    private void flipCanvasVersical(Canvas canvas) {
        canvas.scale(1f, -1f, canvas.getWidth() / 2, canvas.getHeight() / 2);
    }

    private float[] radius(float rad) {
        final float[] r = new float[8];
        for (int i = 0; i < 8; i++) {
            r[i] = rad;
        }
        return r;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public Rect getPadding() {
        // Extra padding goes on the edge where the arrow is drawn, which is the bottom unless
        // orientation is 1.
        if (orientation != 1) {
            return new Rect(cornerRadius, cornerRadius, cornerRadius, cornerRadius + arrowHeight);
        } else {
            return new Rect(cornerRadius, cornerRadius + arrowHeight, cornerRadius, cornerRadius);
        }
    }


    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void serArrowSize(int arrowSize) {
        this.arrowHeight = arrowSize;
        this.arrowWidth = arrowSize * 2;
    }
}
