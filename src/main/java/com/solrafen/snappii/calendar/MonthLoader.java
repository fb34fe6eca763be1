package com.solrafen.snappii.calendar;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

import java.util.List;

public class MonthLoader {

    public interface MonthChangeListener {
        /**
         * @param year  the year of the month shown
         * @param month the month shown, as {@link java.util.Calendar#MONTH} counts it
         */
        List<? extends EventItem> onMonthChange(int year, int month);
    }
}
