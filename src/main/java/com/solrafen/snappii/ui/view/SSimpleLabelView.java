/*
 * Label whose minimum height is given unscaled through setCustomMinHeight and multiplied by the
 * resources scale at each measure. Its text is laid out at the content width to find how many
 * lines fit before ellipsizeText trims it.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.solrafen.snappii.ui.SnappiiContext;

public class SSimpleLabelView extends SBaseLabelView {

    private int minHeight;
    public SSimpleLabelView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Apply the resources scale to the custom min height
        int newMinimumHeight = (int) (minHeight * ((SnappiiContext) getContext()).getSnappiiResources().getScale());
        // setMinHeight requests a new layout, so it is called only when the scaled value differs;
        // for example 40 at scale 1.5 gives 60.
        if (newMinimumHeight != getMinHeight()) {
            setMinHeight(newMinimumHeight);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void applyTransformation(final int contentWidth, int contentHeight) {
        CharSequence text = getText();
        float textSize = getTextSize();
        if (text == null || text.length() == 0 || contentHeight <= 0 || contentWidth <= 0 || textSize == 0) {
            return;
        }

        // Measuring the transformed text keeps the line breaks matching what is drawn.
        final CharSequence transformed = getTransformationMethod() != null ?
                getTransformationMethod().getTransformation(text, this) : text;

        final TextPaint textPaint = new TextPaint(getPaint());
        StaticLayout staticLayout = createStaticLayout(transformed, textPaint, contentWidth, textSize);
        final int measuredContainerHeight = staticLayout.getHeight();
        // Stays 0 when the text fits; otherwise getLineForVertical gives the index of the line at
        // the content bottom, so 20px lines in a 50px box give 2.
        int lines = 0;
        if (measuredContainerHeight > 0 && measuredContainerHeight > contentHeight) {
            lines = staticLayout.getLineForVertical(contentHeight);
        }

        ellipsizeText(lines, transformed, staticLayout, contentWidth, textPaint);
    }


    @Override
    public void setCustomMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
}
