/*
 * Holders that each keep at most one listener and forward doEvent calls to it, doing nothing while
 * none is set. CalendarDataView shares one click holder and one change holder with its adapter, so
 * a listener replaced later is used by rows without rebinding them.
 */
package com.solrafen.snappii.calendar;

import android.view.View;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;

public class CalendarEvents {

    public static class OnDateSelectEvent {
        private CalendarListeners.OnDateSelectListener listener;

        public void setOnDateSelectListener(CalendarListeners.OnDateSelectListener listener) {
            this.listener = listener;
        }

        public void doEvent(View view, Calendar calendar) {
            if (listener != null) listener.onEvent(view, calendar);
        }
    }

    public static class OnMonthChangeEvent {
        private CalendarListeners.OnMonthChangeListener listener;

        public void setOnMonthChangeListener(CalendarListeners.OnMonthChangeListener listener) {
            this.listener = listener;
        }

        public void doEvent(int number) {
            if (listener != null) listener.onEvent(number);
        }
    }

    public static class OnItemClickEvent {
        private CalendarListeners.OnItemClickListener listener;

        public void setOnItemClickEvent(CalendarListeners.OnItemClickListener listener) {
            this.listener = listener;
        }

        public void doEvent(View view, EventItem event) {
            if (listener != null) listener.onEvent(view, event);
        }
    }

    public static class OnItemChangeEvent {
        private CalendarListeners.OnItemChangeListener listener;

        public void setOnItemChangeEvent(CalendarListeners.OnItemChangeListener listener) {
            this.listener = listener;
        }

        public void doEvent(View view, EventItem event) {
            if (listener != null) listener.onEvent(view, event);
        }
    }
}
