/*
 * Creates MonthDayView instances from a Context.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;

public interface MonthDayViewFactory {

    MonthDayView create(Context context);
}
