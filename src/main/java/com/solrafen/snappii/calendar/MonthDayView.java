/*
 * One day cell: its number, event count, checked state and current-day state.
 */
package com.solrafen.snappii.calendar;

public interface MonthDayView {

    int getDayNumber();

    void setDayNumber(int dayNumber);

    void setEventCount(int count);

    void setDayChecked(boolean checked);

    void setDayAsCurrent(boolean isCurrent);
}
