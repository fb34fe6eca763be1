/*
 * Sizes and centers a single child so it keeps the aspect ratio given by srcWidth and srcHeight in
 * its layout params. onMeasure fits the largest box of that ratio into the space left after
 * padding. It stores the leftover space as equal margins on opposite sides, and
 * measureChildWithMargins then subtracts those margins from what the child may take. onLayout
 * places the child at the padding corner plus the same margins. addView rejects a second child, so
 * measuring and layout only ever read child 0.
 */
package com.solrafen.snappii.draw.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class ProportionalScaleLayout extends ViewGroup {
    private static final String TAG = ProportionalScaleLayout.class.getSimpleName();

    public ProportionalScaleLayout(Context context) {
        super(context);
    }

    public ProportionalScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalScaleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProportionalScaleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A second child fails here, including one inflated from XML, because measuring and layout
        // only handle the child at index 0.
        if (getChildCount() > 0) {
            throw new IllegalStateException("Can not add more than one view");
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() < 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View child = getChildAt(0);
        // The cast needs this class's LayoutParams, and the margins written below are stored on
        // this object and overwritten on each measure pass with a nonzero srcHeight.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        final int srcWidth = lp.srcWidth;
        final int srcHeight = lp.srcHeight;
        Log.v(TAG, "Src size: [ " + srcWidth + ", " + srcHeight + " ]");
        int pH = getPaddingLeft() + getPaddingRight();
        int pV = getPaddingTop() + getPaddingBottom();
        // A zero srcHeight, as with params from XML or the defaults, skips the fit and measures
        // the child with whatever margins it already has.
        if (srcHeight != 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            widthSize -= pH;
            heightSize -= pV;
            // Example: 1000x800 available after padding and a 400x200 source give aR 2 and h 500.
            // Since 500 fits in 800, w stays 1000, so the margins are 0 horizontally and 150
            // vertically.
            double aR = srcWidth / (double) srcHeight;
            double h = widthSize / aR;
            double w;
            // When the width-driven height overflows, the height becomes the limit and the width
            // is derived from it instead.
            if (h > heightSize) {
                h = heightSize;
                w = h * aR;
            } else {
                w = widthSize;
            }
            // With an odd leftover, integer division makes the two margins sum to one less, so the
            // child is offered one pixel more than the fitted size.
            lp.leftMargin = lp.rightMargin = (widthSize - (int) w) / 2;
            lp.topMargin = lp.bottomMargin = (heightSize - (int) h) / 2;
            Log.v(TAG, "Measured size: [ " + w + ", " + h + " ]");
        } else {
            Log.v(TAG, "SrcHeight = 0. Measure size skipped.");
        }
        // The margins just set are subtracted here, so a MATCH_PARENT child is measured to the
        // fitted box.
        measureChildWithMargins(child, widthMeasureSpec, pH, heightMeasureSpec, pV);
        // The super call sizes this layout itself from the incoming specs, not from the child's
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() < 1) {
            return;
        }
        // The l and t arguments are replaced because child coordinates are relative to this view,
        // so the origin becomes the top-left padding corner.
        l = getPaddingLeft();
        t = getPaddingTop();
        View child = getChildAt(0);
        layoutView(child, l, t, child.getMeasuredWidth(), child.getMeasuredHeight());

    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params carry a zero source size, so the aspect fit is skipped until srcWidth and
        // srcHeight are set.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
    }

    /**
     * Offsets the given origin by the child's left and top margins and uses its measured size, so
     * the margins from onMeasure center it.
     */
    private void layoutView(View child, int l, int t, int width, int height) {
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childLeft = l + lp.leftMargin;
        int childTop = t + lp.topMargin;
        child.layout(childLeft, childTop, childLeft + width, childTop + height);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int srcWidth = 0;
        public int srcHeight = 0;

        public LayoutParams(int width, int height, int srcWidth, int srcHeight) {
            super(width, height);
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
