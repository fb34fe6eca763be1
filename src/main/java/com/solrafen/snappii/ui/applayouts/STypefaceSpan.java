/*
 * Swaps the paint's typeface for the one StylingUtils resolves from a font name, and imitates any
 * bold or italic the previous typeface asked for but the new one lacks. Measuring and drawing run
 * the same logic, so text widths match what is painted.
 */
package com.solrafen.snappii.ui.applayouts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.solrafen.snappii.utils.StylingUtils;

/**
 * Maintains correct "style" for typeface even if this typeface doesn't support one we've selected
 */

public class STypefaceSpan extends MetricAffectingSpan {
    private final String fontName;

    public STypefaceSpan(String fontName) {
        this.fontName = fontName;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp, fontName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint, fontName);
    }

    private static void apply(Paint paint, String fontName) {
        // A null typeface counts as style 0, so no fake styling is added.
        int oldStyle;

        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        Typeface tf = StylingUtils.getTypeFaceOneOf(fontName);
        // Keeps only the style bits the new face cannot supply: old BOLD_ITALIC (3) with a BOLD
        // (1) face gives 3 & ~1 = 2, so only the italic skew is faked.
        int fake = oldStyle & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
