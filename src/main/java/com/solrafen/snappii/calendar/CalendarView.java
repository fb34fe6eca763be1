/*
 * A ViewGroup that hands measuring, layout and default layout parameters to a LayoutManager when
 * one is set. Without one, it measures like a plain ViewGroup and places no children. Setting a
 * manager removes all children, lets the manager set this view up, and requests a new layout.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A view group whose children are created, measured and placed by a {@link LayoutManager}.
 */
public class CalendarView extends ViewGroup {

    private LayoutManager layoutManager;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        removeAllViews();
        this.layoutManager = layoutManager;
        layoutManager.setup(this);
        requestLayout();
    }

    /**
     * Gives the manager access to ViewGroup's own measuring, which onMeasure here would otherwise
     * replace.
     */
    void defaultOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutManager == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            layoutManager.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutManager != null) {
            layoutManager.onLayout(this, changed, l, t, r, b);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without layout parameters get the manager's default type, so the
        // manager's onLayout can read them.
        return layoutManager != null ? layoutManager.generateDefaultLayoutParams() : super.generateDefaultLayoutParams();
    }
}
