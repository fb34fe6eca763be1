/*
 * Strategy through which a CalendarView hands setup, measuring, layout and layout parameter
 * creation to a subclass.
 */
package com.solrafen.snappii.calendar;

import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class LayoutManager {
    abstract void setup(CalendarView calendarView);
    protected abstract ViewGroup.LayoutParams generateDefaultLayoutParams();

    public abstract ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs);

    protected abstract ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p);

    /**
     * Defers to the CalendarView; subclasses can compute their own size and call this with
     * adjusted specs.
     */
    void onMeasure(CalendarView calendarView, int widthMeasureSpec, int heightMeasureSpec) {
        calendarView.defaultOnMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    abstract void onLayout(CalendarView calendarView, boolean changed, int left, int top, int right, int bottom);
}
