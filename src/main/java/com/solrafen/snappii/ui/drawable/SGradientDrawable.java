/*
 * Draws a custom Drawable that fills its bounds with a solid color or a linear or radial gradient,
 * with optional rounded or pill-shaped corners, a stroke border and a faked drop shadow on the
 * left, right and bottom edges. Every configurable value lives in the nested ConstantState, and
 * drawables built by newDrawable share that state object. Each draw call first recomputes the
 * inset rectangles, the fill shader and the shadow shaders from the current bounds and state. It
 * then paints shadow, stroke and fill, scaling paint alpha by the state alpha only for the length
 * of that call. Setters write the state and call invalidateSelf so the next draw sees the change.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class SGradientDrawable extends Drawable {

    /**
     * Holds every configurable value; drawables created through newDrawable share this object, so
     * a setter on one changes what the others draw.
     */
    private SGradientDrawableState state;

    /**
     * Gets the state color when there are no gradient colors, otherwise a gradient shader rebuilt
     * on every draw.
     */
    private Paint fillPaint = new Paint();
    /**
     * Stays null until a stroke is configured; draw and recalculateGradientPoints use that null
     * check to decide whether a border exists at all.
     */
    private Paint strokePaint;
    /**
     * These shadow paints are created by initShadow, and resizeShadow gives them new shaders on
     * every draw.
     */
    private Paint leftShadowPaint;
    private Paint rightShadowPaint;
    private Paint leftCornerShadowPaint;
    private Paint rightCornerShadowPaint;
    private Paint bottomShadowPaint;

    /**
     * The area that is filled: bounds minus the shadow inset minus the full stroke width.
     */
    private RectF drawingRect = new RectF();
    /**
     * Used only as four coordinates, start x and y then end x and y, of the linear gradient line,
     * not as a real rectangle.
     */
    private RectF gradientRect = new RectF();
    /**
     * Inset by half the stroke width because a stroke is centered on its path, so its outer edge
     * lands on the inset bounds.
     */
    private RectF strokeRect = new RectF();
    private RectF bottomShadow;
    private RectF leftShadow;
    private RectF rightShadow;
    private RectF leftCornerShadowRect;
    private RectF rightCornerShadowRect;

    private boolean hasShadow;

    /**
     * Shadow fades from opaque black to transparent when the corner radius is positive; the
     * fainter second start color is used for square corners.
     */
    private int[] SNADOW_GRADIENT = new int[]{0xff000000, 0x00000000};
    private int[] SNADOW_GRADIENT_2 = new int[]{0x56000000, 0x00000000};

    /**
     * Builds a fresh state but does not run initializeWithState, so stroke and shadow come only
     * from later setter calls.
     */
    public SGradientDrawable(GradientDrawable.Orientation orientation, int[] colors) {
        super();
        bottomShadow = new RectF();
        leftShadow = new RectF();
        rightShadow = new RectF();
        leftCornerShadowRect = new RectF();
        rightCornerShadowRect = new RectF();

        state = new SGradientDrawableState();
        state.setOrientation(orientation);
        state.setGradientColors(colors);
    }

    /**
     * Used by newDrawable; rebuilds fill, stroke and shadow paints from the shared state values.
     */
    public SGradientDrawable(SGradientDrawableState state) {
        bottomShadow = new RectF();
        leftShadow = new RectF();
        rightShadow = new RectF();
        leftCornerShadowRect = new RectF();
        rightCornerShadowRect = new RectF();

        this.state = state;
        initializeWithState(state);
    }

    public SGradientDrawable() {
        this(GradientDrawable.Orientation.TOP_BOTTOM, null);
    }

    /**
     * A null gradient array means a solid fill. A stroke width of -1, the default, means no
     * stroke, while 0 still creates a paint, which Android draws as a hairline.
     */
    private void initializeWithState(SGradientDrawableState state) {
        if (state.getGradientColors() == null) {
            fillPaint.setColor(state.getColor());
        }

        if (state.getStrokeWidth() >= 0) {
            strokePaint = new Paint();
            strokePaint.setStyle(Style.STROKE);
            strokePaint.setDither(true);

            strokePaint.setStrokeWidth(state.getStrokeWidth());

            strokePaint.setColor(state.getStrokeColor());
        }

        if (state.getShadow() > 0) {
            initShadow();
        }

    }

    /**
     * Example: bounds 0,0,100,50 with shadow 4 and stroke 2 give canvasBounds 4,0,96,46,
     * strokeRect 5,1,95,45 and drawingRect 6,2,94,44.
     */
    private void recalculateGradientPoints(Canvas canvas) {
        Rect canvasBounds = new Rect(getBounds());

        // The top edge is not inset, because shadow is only drawn beside and below the shape.
        if (hasShadow) {
            canvasBounds.set(canvasBounds.left + state.getShadow(), canvasBounds.top, canvasBounds.right - state.getShadow(), canvasBounds.bottom - state.getShadow());
        }

        float shift = 0;
        if (strokePaint != null) {
            shift = strokePaint.getStrokeWidth();
            float halfp = shift / 2;
            strokeRect.set(canvasBounds.left + halfp, canvasBounds.top + halfp, canvasBounds.right - halfp, canvasBounds.bottom - halfp);
        }

        drawingRect.set(canvasBounds.left + shift, canvasBounds.top + shift, canvasBounds.right - shift, canvasBounds.bottom - shift);

        // Must come after drawingRect is set, because getCornerRadius reads drawingRect's height
        // when round sides are on.
        if (hasShadow) {
            resizeShadow(new RectF(canvasBounds), getCornerRadius(), state.getShadow());
        }

        if (state.getGradientColors() != null) {
            if (state.getGradientType() == GradientDrawable.LINEAR_GRADIENT) {
                final GradientDrawable.Orientation orientation = state.getOrientation();

                switch (orientation) {
                    case TOP_BOTTOM:
                        // Start and end share the same x, so colors vary only with y.
                        gradientRect.set(drawingRect.left, drawingRect.top, drawingRect.left, drawingRect.bottom);
                        break;
                    case TR_BL:
                    case BL_TR:
                    case BR_TL:
                    case TL_BR:
                        calculateDiagonalOffsets(drawingRect, gradientRect, orientation);
                        break;
                    case RIGHT_LEFT:
                        gradientRect.set(drawingRect.right, drawingRect.top, drawingRect.left, drawingRect.top);
                        break;
                    case BOTTOM_TOP:
                        gradientRect.set(drawingRect.left, drawingRect.bottom, drawingRect.left, drawingRect.top);
                        break;
                    case LEFT_RIGHT:
                        gradientRect.set(drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.top);
                        break;
                    default:
                        break;
                }

                // Null positions spread the colors evenly along the line, and CLAMP repeats the
                // end colors past both end points.
                fillPaint.setShader(new LinearGradient(gradientRect.left, gradientRect.top, gradientRect.right, gradientRect.bottom, state.getGradientColors(), null, Shader.TileMode.CLAMP));
            } else if (state.getGradientType() == GradientDrawable.RADIAL_GRADIENT) {
                // Centered on the shadow-inset bounds, not on the stroke-inset drawing area.
                float centerX = canvasBounds.left + (canvasBounds.right - canvasBounds.left) * 0.5f;
                float centerY = canvasBounds.top + (canvasBounds.bottom - canvasBounds.top) * 0.5f;
                float gradientRadius = state.getGradientRadius();
                // drawingRect is already inset by shift, so this subtracts the stroke twice more.
                // Example: 88x42 with stroke 2 gives 84 and 38, and a gradientRadius of 0.5 then
                // yields 42.
                float drawWidth = drawingRect.width() - 2 * shift;
                float drawHeight = drawingRect.height() - 2 * shift;
                float radius = gradientRadius * Math.max(drawWidth, drawHeight);
                // RadialGradient rejects a radius of zero or less, and gradientRadius defaults to
                // 0, so this fallback applies until setGradientRadius is called.
                if (radius <= 0) {
                    radius = 0.001f;
                }

                fillPaint.setShader(new RadialGradient(centerX, centerY, radius, state.getGradientColors(), null, Shader.TileMode.CLAMP));
            }
        }

        fillPaint.setDither(true);
    }

    /**
     * Offsets are x = w(w²−h²)/(2(w²+h²)) and y = h(w²−h²)/(2(w²+h²)). For 100x50 that gives x =
     * 30 and y = 15, so BL_TR runs from (left+30, bottom+15) to (right−30, top−15). That line is
     * perpendicular to the other diagonal, so its end colors fall exactly on the two corners. A
     * square gives zero offsets, so the line goes corner to corner.
     */
    private void calculateDiagonalOffsets(RectF drawingRect, RectF gradientRect, GradientDrawable.Orientation orientation) {
        float height = drawingRect.height();
        float width = drawingRect.width();
        float f2 = width * width;
        float diaglonalLengthSquared = f2 + height * height;
        float x = 0;
        float y = 0;
        float sizeSumm = diaglonalLengthSquared * 2.0f;

        // Skipping this when both sides are zero avoids dividing by a zero sizeSumm, which would
        // make x and y NaN.
        if (width != 0 || height != 0) {
            x = width * (f2 - (height * height));
            y = height * (f2 - (height * height));
            x /= sizeSumm;
            y /= sizeSumm;
        }

        switch (orientation) {
            case BL_TR:
                gradientRect.set(drawingRect.left + x, drawingRect.bottom + y, drawingRect.right - x, drawingRect.top - y); // BL_TR
                break;
            case BR_TL:
                gradientRect.set(drawingRect.right - x, drawingRect.bottom + y, drawingRect.left + x, drawingRect.top - y); // BR_TL
                break;
            case TL_BR:
                gradientRect.set(drawingRect.left + x, drawingRect.top - y, drawingRect.right - x, drawingRect.bottom + y); // TL_BR
                break;
            case TR_BL:
                gradientRect.set(drawingRect.right - x, drawingRect.top - y, drawingRect.left + x, drawingRect.bottom + y); // TR_BL
                break;
            default:
                break;
        }
    }

    /**
     * Maps state alpha 255 to 256 so full alpha leaves the value unchanged: 200 at state 255 gives
     * 200*256>>8 = 200, while at state 128 it gives 200*129>>8 = 100.
     */
    private int modulateAlpha(int alpha) {
        return alpha * (state.getAlpha() + (state.getAlpha() >> 7)) >> 8;
    }

    /**
     * Shadow is painted first so the fill covers where they overlap. Paint alphas are restored at
     * the end so repeated draws do not compound the scaling.
     */
    public void draw(Canvas canvas) {
        recalculateGradientPoints(canvas);

        if (hasShadow) {
            drawShadow(canvas);
        }

        boolean withStroke = strokePaint != null;
        boolean useCornerPath = state.getCornerRadius() != 0 || state.isRoundSides();
        int fillAlpha = fillPaint.getAlpha();
        int strokeAlpha = strokePaint != null ? strokePaint.getAlpha() : 0;
        int resultFillAlpha = modulateAlpha(fillAlpha);
        int resultStrokeAlpha = modulateAlpha(strokeAlpha);

        fillPaint.setAlpha(resultFillAlpha);
        if (withStroke) {
            strokePaint.setAlpha(resultStrokeAlpha);
        }

        // With rounded corners the stroke is drawn under the fill; in the rectangle branch it is
        // drawn over it.
        if (useCornerPath) { // draw with corners
            float strokeShift = getCornerRadius();
            if (withStroke) {
                // Example: radius 10 and stroke 2 give a stroke radius of 9 (center of the stroke)
                // and a fill radius of 8 (inner stroke edge). A radius not above the stroke width
                // gives square corners for both.
                boolean useStrokeAltWay = getCornerRadius() > strokePaint.getStrokeWidth();
                strokeShift = useStrokeAltWay ? getCornerRadius() - strokePaint.getStrokeWidth() : 0;
                float strokeCornerRadius = Math.min(useStrokeAltWay ? getCornerRadius() - (strokePaint.getStrokeWidth() / 2) : 0,
                        Math.min(strokeRect.width(), strokeRect.height()) * 0.5f);

                canvas.drawRoundRect(strokeRect, strokeCornerRadius, strokeCornerRadius, strokePaint);
            }

            // Without a stroke this is the full corner radius. Clamping to half the shorter side
            // keeps the shape at most a pill.
            float strokeCornerRadius = Math.min(strokeShift, Math.min(drawingRect.width(), drawingRect.height()) * 0.5f);
            canvas.drawRoundRect(drawingRect, strokeCornerRadius, strokeCornerRadius, fillPaint);
        } else {
            canvas.drawRect(drawingRect, fillPaint);

            if (withStroke) {
                canvas.drawRect(strokeRect, strokePaint);
            }
        }

        fillPaint.setAlpha(fillAlpha);
        if (withStroke) {
            strokePaint.setAlpha(strokeAlpha);
        }
    }

    /**
     * Round sides override the stored radius with half of drawingRect's height, truncated, so
     * drawingRect must be current.
     */
    private int getCornerRadius() {
        int radius = state.getCornerRadius();
        if (state.isRoundSides()) {
            radius = (int) (drawingRect.height() * 0.5f);
        }

        return radius;
    }

    /**
     * Only the stored value changes; the paints pick it up through modulateAlpha at draw time.
     */
    public void setAlpha(int alpha) {
        if (state.getAlpha() != alpha) {
            state.setAlpha(alpha);
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        state.setColor(color);
        fillPaint.setColor(color);
        invalidateSelf();
    }

    public void setGradientRadius(float gradientRadius) {
        state.setGradientRadius(gradientRadius);
        invalidateSelf();
    }

    public void setGradientType(int gradientType) {
        state.setGradientType(gradientType);
        invalidateSelf();
    }

    /**
     * Affects only the fill paint, not the stroke or shadow, and requests no redraw.
     */
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
    }

    /**
     * Based only on the state alpha, not on the alpha inside the colors.
     */
    public int getOpacity() {
        return state.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    public void setCornerRadius(int cornerRadius) {
        state.setCornerRadius(cornerRadius);
        invalidateSelf();
    }

    public void setRoundSides(boolean isRoundSides) {
        state.setRoundSides(isRoundSides);
        invalidateSelf();
    }

    /**
     * Creates the stroke paint lazily with anti-aliasing and also records width and color in the
     * shared state.
     */
    public void setStroke(float width, int color) {
        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Style.STROKE);
        }
        strokePaint.setStrokeWidth(width);
        strokePaint.setColor(color);
        state.setStrokeWidth(width);
        state.setStrokeColor(color);
        invalidateSelf();
    }

    public static class SGradientDrawableState extends ConstantState {
        private int alpha = 255;
        private int cornerRadius = 0;
        /**
         * -1 marks "no stroke"; initializeWithState only creates a stroke paint for values of 0 or
         * more.
         */
        public float strokeWidth = -1;
        public int strokeColor;
        private int color = Color.BLACK;
        private float gradientRadius;
        private int gradientType = GradientDrawable.LINEAR_GRADIENT;
        private int[] gradientColors;
        private GradientDrawable.Orientation orientation;
        /**
         * Filled in by the drawable's getConstantState just before the state is handed out.
         */
        public int mChangingConfigurations;
        /**
         * Shadow size in pixels, used both as the inset of the shape and as the reach of the
         * shadow.
         */
        private int shadow;
        private boolean isRoundSides;

        public int getChangingConfigurations() {
            return 0;
        }

        /**
         * The new drawable keeps this same state instance rather than a copy.
         */
        public Drawable newDrawable() {
            return new SGradientDrawable(this);
        }

        public int[] getGradientColors() {
            return gradientColors;
        }

        public void setGradientColors(int[] gradientColors) {
            this.gradientColors = gradientColors;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public GradientDrawable.Orientation getOrientation() {
            return orientation;
        }

        public void setOrientation(GradientDrawable.Orientation orientation) {
            this.orientation = orientation;
        }

        public int getCornerRadius() {
            return cornerRadius;
        }

        public void setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public int getStrokeColor() {
            return strokeColor;
        }

        public void setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public float getGradientRadius() {
            return gradientRadius;
        }

        public void setGradientRadius(float gradientRadius) {
            this.gradientRadius = gradientRadius;
        }

        public int getGradientType() {
            return gradientType;
        }

        public void setGradientType(int gradientType) {
            this.gradientType = gradientType;
        }

        public void setShadow(int shadow) {
            this.shadow = shadow;
        }

        public int getShadow() {
            return shadow;
        }

        public boolean isRoundSides() {
            return isRoundSides;
        }

        public void setRoundSides(boolean isRoundSides) {
            this.isRoundSides = isRoundSides;
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.mChangingConfigurations;
    }

    @Override
    public ConstantState getConstantState() {
        state.mChangingConfigurations = getChangingConfigurations();
        return state;
    }

    /**
     * Each positive value recreates all five shadow paints; their shaders are set on the next
     * draw.
     */
    public void setShadow(int shadow) {
        if (shadow > 0) {
            initShadow();
        } else {
            hasShadow = false;
        }
        state.setShadow(shadow);
        invalidateSelf();
    }

    private void initShadow() {
        hasShadow = true;
        leftShadowPaint = new Paint();
        leftShadowPaint.setStyle(Style.FILL);
        rightShadowPaint = new Paint();
        rightShadowPaint.setStyle(Style.FILL);
        leftCornerShadowPaint = new Paint();
        leftCornerShadowPaint.setStyle(Style.FILL);
        rightCornerShadowPaint = new Paint();
        rightCornerShadowPaint.setStyle(Style.FILL);
        bottomShadowPaint = new Paint();
        bottomShadowPaint.setStyle(Style.FILL);
    }

    private void drawShadow(Canvas canvas) {
        canvas.drawRect(bottomShadow, bottomShadowPaint);
        canvas.drawRect(leftShadow, leftShadowPaint);
        canvas.drawRect(rightShadow, rightShadowPaint);
        canvas.drawRect(leftCornerShadowRect, leftCornerShadowPaint);
        canvas.drawRect(rightCornerShadowRect, rightCornerShadowPaint);
    }

    /**
     * Example: mainRect 4,0,96,46 with radius 10 and shadow 4 gives bottom 14,36,86,50, left
     * 0,10,14,36, right 86,10,100,36, left corner 0,36,14,60 and right corner 86,36,110,60.
     */
    private void resizeShadow(RectF mainRect, int radius, int shadow) {
        int shadowRadius = radius + shadow;

        bottomShadow.set(mainRect.left + radius, mainRect.bottom - radius,
                mainRect.right - radius, mainRect.bottom + shadow);
        leftShadow.set(mainRect.left - shadow, mainRect.top + radius,
                mainRect.left + radius, mainRect.bottom - radius);
        rightShadow.set(mainRect.right - radius, mainRect.top + radius,
                mainRect.right + shadow, mainRect.bottom - radius);
        leftCornerShadowRect.set(mainRect.left - shadow, mainRect.bottom - radius,
                mainRect.left + radius, mainRect.bottom + shadowRadius);
        rightCornerShadowRect.set(mainRect.right - radius, mainRect.bottom - radius,
                mainRect.right + shadowRadius, mainRect.bottom + shadowRadius);

        // A negative height means twice the radius exceeds the shape's height. In that case the
        // bottom strip narrows by the shadow size on each side and both corner rectangles move
        // inward by it.
        if (leftShadow.height() < 0) {
            bottomShadow.set(bottomShadow.left + shadow, bottomShadow.top, bottomShadow.right - shadow, bottomShadow.bottom);
            leftCornerShadowRect.offsetTo(leftCornerShadowRect.left + shadow, leftCornerShadowRect.top);
            rightCornerShadowRect.offsetTo(rightCornerShadowRect.left - shadow, rightCornerShadowRect.top);
        }

        float bShWidth = leftShadow.width();
        float bShHeight = leftShadow.height();
        // Angle of the right triangle whose legs are the side strip's height and the shadow size;
        // it tilts the side gradients.
        double lenLeftShadow = Math.sqrt(bShHeight * bShHeight + shadow * shadow);
        double sinA = bShHeight / lenLeftShadow;
        double cosA = shadow / lenLeftShadow;

        int[] gradient = radius > 0
                ? SNADOW_GRADIENT
                : SNADOW_GRADIENT_2;

        // The center works out to mainRect.left+radius and bottom−radius, the center of the corner
        // arc, so the fade spans the arc plus the shadow size.
        leftCornerShadowPaint.setShader(new RadialGradient(
                leftCornerShadowRect.left + shadowRadius, leftCornerShadowRect.top,
                shadowRadius, gradient,
                /* stops */null, Shader.TileMode.CLAMP));

        // Runs from a point offset by the strip's width along the computed angle back to the
        // strip's bottom-left corner, so the shadow fades away from the shape.
        leftShadowPaint.setShader(new LinearGradient(
                Math.round(leftShadow.left + bShWidth * sinA), Math.round(leftShadow.bottom + bShWidth * cosA),
                leftShadow.left, leftShadow.bottom, gradient,
                /* stops */null, Shader.TileMode.CLAMP));

        rightShadowPaint.setShader(new LinearGradient(
                rightShadow.left, rightShadow.bottom,
                Math.round(rightShadow.left + bShWidth * sinA), Math.round(rightShadow.bottom + bShWidth * -cosA), gradient,
                /* stops */null, Shader.TileMode.CLAMP));

        // Centered on the right corner rectangle's top-left point, the arc center for the right
        // corner.
        rightCornerShadowPaint.setShader(new RadialGradient(
                rightCornerShadowRect.left, rightCornerShadowRect.top,
                shadowRadius, gradient,
                /* stops */null, Shader.TileMode.CLAMP));

        // Vertical fade from the strip's top, radius above the bottom edge, to shadow pixels below
        // it.
        bottomShadowPaint.setShader(new LinearGradient(
                bottomShadow.left, bottomShadow.top,
                bottomShadow.left, bottomShadow.bottom, gradient,
                /* stops */null, Shader.TileMode.CLAMP));
    }
}
