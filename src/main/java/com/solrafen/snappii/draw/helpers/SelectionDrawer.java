package com.solrafen.snappii.draw.helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

public class SelectionDrawer {

    private final Paint paint;
    private RectF rect;

    public SelectionDrawer() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.GRAY);
        paint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public void draw(Canvas canvas) {
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
    }
}
