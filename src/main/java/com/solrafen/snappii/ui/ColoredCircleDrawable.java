/*
 * Draws a filled, anti-aliased circle of one colour centred in the drawable's bounds, with an
 * optional icon on top that is inset by innerPadding on every side. The icon's bounds follow the
 * drawable's bounds through onBoundsChange and are worked out again when the padding changes.
 * Alpha applies to both the circle and the icon.
 */
package com.solrafen.snappii.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one colour with an icon drawn inside it.
 */
public class ColoredCircleDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable icon;
    private int innerPadding;

    public ColoredCircleDrawable(int color, Drawable icon) {
        this.icon = icon;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setInnerPadding(int innerPadding) {
        this.innerPadding = innerPadding;
        // Recomputes the icon bounds at once, because onBoundsChange only fires when the
        // drawable's own bounds change.
        updateIconBounds(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateIconBounds(bounds);
    }

    private void updateIconBounds(Rect bounds) {
        if (icon != null) {
            // For example, bounds 0,0,100,100 with padding 12 give the icon the bounds
            // 12,12,88,88.
            icon.setBounds(bounds.left + innerPadding, bounds.top + innerPadding,
                    bounds.right - innerPadding, bounds.bottom - innerPadding);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side: bounds 0,0,100,60 give radius 30, centred at 50,30.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        if (icon != null) {
            icon.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (icon != null) {
            icon.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The colour filter is set only on the circle's paint; the icon is drawn without it.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circle is left undrawn and alpha
        // may be below 255.
        return PixelFormat.TRANSLUCENT;
    }
}
