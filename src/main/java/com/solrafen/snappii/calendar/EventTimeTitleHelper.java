/*
 * Formats the time caption for an event from a mode number and its start and end calendars. A
 * Builder holds the caption strings and the time format with defaults. Its create method copies
 * them into a new helper, and because the constructor is private, the builder is the only way to
 * get one.
 */
package com.solrafen.snappii.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventTimeTitleHelper {

    SimpleDateFormat mDateFormat;
    String mAllDay;
    String mStarts;
    String mEnds;
    String mNoEvent;

    private EventTimeTitleHelper(){}
    public static class Builder{

        private String allDay = "All day";
        private String starts = "Starts at";
        private String ends = "Ends at";
        private String noEvent = "No event";
        /**
         * Prints the hour, minutes and AM/PM marker joined by a non-breaking space, for example
         * 2:05 PM, so a line never breaks inside the time.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm\u00a0a");

        public SimpleDateFormat getDateFormat() {
            return dateFormat;
        }

        public EventTimeTitleHelper.Builder setNoEvent(String noEvent) {
            this.noEvent = noEvent;
            return this;
        }

        public String getNoEvent(){
            return this.noEvent;
        }
        public String getAllDay(){
            return this.allDay;
        }
        public String getStarts(){
            return this.starts;
        }
        public String getEnds(){
            return this.ends;
        }
        public EventTimeTitleHelper create(){
            EventTimeTitleHelper helper = new EventTimeTitleHelper();
            helper.mAllDay = getAllDay();
            helper.mStarts = getStarts();
            helper.mEnds = getEnds();
            helper.mNoEvent = getNoEvent();
            // The builder's own SimpleDateFormat instance is handed over, so every helper created
            // from one builder shares it.
            helper.mDateFormat = getDateFormat();
            return helper;
        }
    }

    public String getEventTitle(int mode, Calendar calendarStart, Calendar calendarEnd){
        String eventTitle;
        // Mode 1 reads neither calendar, mode 2 only the start and mode 3 only the end; any other
        // mode prints both times on two lines, for example 9:00 AM then 10:30 AM.
        switch (mode){
            case 1:
                eventTitle = mAllDay;
                break;
            case 2:
                eventTitle = mStarts + " " + mDateFormat.format(calendarStart.getTime());
                break;
            case 3:
                eventTitle = mEnds + " " + mDateFormat.format(calendarEnd.getTime());
                break;
            default:
                eventTitle = mDateFormat.format(calendarStart.getTime()) +
                        "\n" + mDateFormat.format(calendarEnd.getTime());
                break;
        }
        return eventTitle;
    }

    public String getNoEvent(){ return mNoEvent;}
}
