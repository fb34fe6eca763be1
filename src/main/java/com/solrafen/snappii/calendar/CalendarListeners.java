/*
 * Callback interfaces for date selection, month changes, event taps and long presses, event
 * editing, and choosing an action. The edit callbacks receive the title, the description, and
 * start and end times in milliseconds.
 */
package com.solrafen.snappii.calendar;

import android.view.View;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;

public class CalendarListeners {

    public interface OnDateSelectListener {
        void onEvent(View view, Calendar calendar);
    }

    public interface OnMonthChangeListener {
        void onEvent(int number);
    }

    public interface OnItemClickListener {
        void onEvent(View view, EventItem event);
    }

    public interface OnItemChangeListener {
        void onEvent(View view, EventItem event);
    }

    public interface OnEditEventListener {
        void onSave(String title, String description, long startTimeInMillis, long endTimeInMillis);

        void onCancel(String title, String description, long startTimeInMillis, long endTimeInMillis);

        void onDelete();
    }

    public interface OnActionSelectListener {
        void onEditSelected();

        void onDeleteSelected();
    }
}
