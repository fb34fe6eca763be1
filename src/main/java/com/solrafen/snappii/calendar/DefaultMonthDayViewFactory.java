/*
 * Creates each month day cell as a MonthDayViewImpl with no attributes and default style.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;

public class DefaultMonthDayViewFactory implements MonthDayViewFactory {
    @Override
    public MonthDayView create(Context context) {
        return new MonthDayViewImpl(context, null, 0);
    }

}
