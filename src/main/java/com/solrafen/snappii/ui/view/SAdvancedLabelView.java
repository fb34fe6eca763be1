/*
 * Text label that fits its text into the view's box. When auto-shrink is on, applyTransformation()
 * binary-searches whole-number text sizes between the minimum and the maximum (or the view
 * height). The text is then ellipsized at maxLine lines or, with no line limit, at the last line
 * that fits the height. The size setters re-run this fitting only when a value actually changes.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.solrafen.snappii.ui.mvpView.AdvancedLabelViewContract;

public class SAdvancedLabelView extends SBaseLabelView implements AdvancedLabelViewContract {
    /**
     * Lower bound for auto-shrink; init() sets it to 10sp converted to pixels.
     */
    private float minTextSize;
    /**
     * 0 means the view height in pixels serves as the search's upper bound.
     */
    private float maxTextSize = 0;
    /**
     * 0 means no line limit, so ellipsizing is decided by the height instead.
     */
    private int maxLine = 0;
    private boolean isAutoShrink = false;
    @Override
    public void setCustomMinHeight(int h) {
        // intentionally does nothing
    }

    @Override
    public void setAutoShrink(boolean autoShrink) {
        isAutoShrink = autoShrink;
    }

    @Override
    public void setAutoLink(int mask) {
        setAutoLinkMask(mask);
    }

    public SAdvancedLabelView(Context context) {
        super(context);
        init();
    }

    private void init() {
        Context context = getContext();
        // Falls back to the system resources when no context is available for the sp-to-pixel
        // conversion.
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, r.getDisplayMetrics());
    }

    public void setMaxTextSize(int pixel) {
        if (pixel != maxTextSize) {
            maxTextSize = pixel;
            applyTransformation();
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMinTextSize(float minTextSize) {
        if (minTextSize != this.minTextSize) {
            this.minTextSize = minTextSize;
            applyTransformation();
        }
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Sets the maximum number of lines to display in the text view, if the
     * text should be wrapped.
     *
     * @param maxLines
     * Maximum number of lines.
     */
    @Override
    public void setMaxLines(int maxLines) {
        // Kept in a field because applyTransformation() uses it to decide on ellipsizing.
        this.maxLine = maxLines;
        super.setMaxLines(maxLines);
    }


    @Override
    protected void applyTransformation(final int width, final int height) {
        CharSequence text = getText();
        float targetTextSize = getTextSize();
        // Nothing is done for empty text, a zero text size or a view that has not been measured
        // yet.
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || targetTextSize == 0) {
            return;
        }
        if (getTransformationMethod() != null) {
            // Measures the transformed text so the fit matches what is actually drawn.
            text = getTransformationMethod().getTransformation(text, this);
        }
        int linesCount;
        // Measuring is done on a copy of the view's paint.
        TextPaint paintCopy = new TextPaint(getPaint());
        if (isAutoShrink) {
            float hi = (maxTextSize != 0) ? maxTextSize : height;
            targetTextSize = binarySearchTextSize(paintCopy, text, minTextSize, hi, width, height);
        }
        StaticLayout layout = createStaticLayout(text, paintCopy, width, targetTextSize);


        boolean needEllipsize;
        // Example: with maxLine 3 and a 5-line layout, the text is cut to 3 lines; with no limit
        // and 20 px lines in a 50 px view, getLineForVertical(50) gives 2. A count of 0 skips
        // ellipsizing.
        if (maxLine > 0) {
            needEllipsize = layout.getLineCount() > maxLine;
            linesCount = needEllipsize ? maxLine : 0;
        } else {
            int textHeight = layout.getHeight();
            needEllipsize = (textHeight > 0 && textHeight > height);
            linesCount = needEllipsize ? layout.getLineForVertical(height) : 0;
        }

        if (needEllipsize && linesCount > 0) {
            ellipsizeText(linesCount, text, layout, width, paintCopy);
        }
        // The searched size is applied only in auto-shrink mode; otherwise the current size is
        // kept.
        if (isAutoShrink) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        }
    }

    /**
     * Searches integer pixel sizes; an exact height match returns at once. Otherwise lastBest
     * becomes the new upper bound after a size that is too tall, or the old lower bound after one
     * too short. Example: lo 10, hi 20, height 100; mid 15 measures 120, so hi and lastBest become
     * 14; mid 12 measures 90, so lastBest becomes 10 and lo 13; mid 13 measures 100 and is
     * returned.
     */
    private float binarySearchTextSize(TextPaint paintCopy, CharSequence text, float lo, float hi, int width, int height) {
        int target = height;

        int tempHi = (int) hi;
        int tempLo = (int) lo;
        int textHeight;
        float lastBest = lo;

        while (tempLo <= tempHi) {
            // The unsigned shift halves the sum without sign trouble on overflow.
            int mid = (tempHi + tempLo) >>> 1;
            textHeight = measureTextLayoutHeight(text, paintCopy, width, mid);

            if (textHeight > target) {
                tempHi = mid - 1;
                lastBest = tempHi;
            } else if (textHeight < target) {
                lastBest = tempLo;
                tempLo = mid + 1;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    /**
     * @return the height of the static layout
     */
    private int measureTextLayoutHeight(CharSequence text, TextPaint paintCopy, int width, float textSize) {
        StaticLayout ss = createStaticLayout(text, paintCopy, width, textSize);
        return ss.getHeight();
    }
}
