/*
 * Draws a one-dp light gray outline rectangle over the canvas it is drawn on, using a paint set up
 * once in the constructor and reused on every draw.
 */
package com.solrafen.snappii.draw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.solrafen.snappii.draw.ViewUtils;

public class SelectedDrawable extends Drawable {
    private final Context context;
    private final float borderWidth;
    private Paint borderPaint;

    public SelectedDrawable(Context context) {
        this.context = context;

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#cccccc"));
        borderPaint.setStyle(Paint.Style.STROKE);

        // The stroke width is 1 dp converted by ViewUtils.dpToPix, and the same value sets how far
        // the rectangle's right and bottom edges are pulled in.
        borderWidth = ViewUtils.dpToPix(context, 1);

        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        borderPaint.setStyle(Paint.Style.STROKE);

        // The rectangle spans the canvas size rather than getBounds(), and its far edges are
        // pulled in by the stroke width so the stroke on those sides stays on the canvas.
        canvas.drawRect(0, 0, canvas.getWidth() - borderWidth, canvas.getHeight() - borderWidth, borderPaint);
        borderPaint.setStyle(Paint.Style.FILL);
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
}
