/*
 * Answers EventListAdapter's month queries from the subclass's getCount and getItem. getEventList
 * filters every event down to those touching a given month. getMonthEventsCount then walks each of
 * those events day by day to count, for each day of the month, how many events cover it. Month
 * values follow java.util.Calendar numbering, where January is 0.
 */
package com.solrafen.snappii.calendar;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base event list adapter
 */
public abstract class BaseEventListAdapter implements EventListAdapter {

    @Override
    public int[] getMonthEventsCount(int year, int month) {
        int monthLength = CalendarHelper.getMonthLength(year, month);
        // res[d - 1] holds the count for day d, so index 0 is the 1st of the month.
        int[] res = new int[monthLength];
        ArrayList<EventItem> eventList = getEventList(year, month);
        int eventsCount = eventList.size();
        for (int i = 0; i < eventsCount; ++i) {
            EventItem event = eventList.get(i);
            Calendar start = CalendarHelper.setStartOfDay(event.getStartTime());
            Calendar end = CalendarHelper.setEndOfDay(event.getEndTime());
            do {
                int day = start.get(Calendar.DAY_OF_MONTH);
                // An event begun in an earlier month is moved to the 1st of the requested month
                // without counting. For April, an event from March 30 to April 2 jumps to April 1,
                // counts days 1 and 2, then stops because April 3 is not before the end of April
                // 2.
                if (start.get(Calendar.MONTH) != month || start.get(Calendar.YEAR) != year) {
                    start.set(Calendar.MONTH, month);
                    start.set(Calendar.YEAR, year);
                    start.set(Calendar.DAY_OF_MONTH, 1);
                } else {
                    ++res[day - 1];
                    start.add(Calendar.DAY_OF_MONTH, 1);
                }
            } while (start.before(end) && start.get(Calendar.MONTH) == month && start.get(Calendar.YEAR) == year);
        }
        return res;
    }

    @Override
    public ArrayList<EventItem> getEventList(int year, int month) {
        ArrayList<EventItem> res = new ArrayList<>();

        for (int i = 0; i < getCount(); ++i) {
            EventItem event = getItem(i);
            Calendar start = event.getStartTime();
            Calendar end = event.getEndTime();
            Calendar position = CalendarHelper.getCalendar(year, month, 1);
            // An event qualifies if it starts in the month, ends in it, or
            // CalendarHelper.isBetweenDates holds for the month's 1st between its start and end,
            // the case for events longer than the month.
            if (start.get(Calendar.MONTH) == month && start.get(Calendar.YEAR) == year ||
                    end.get(Calendar.MONTH) == month && end.get(Calendar.YEAR) == year ||
                    CalendarHelper.isBetweenDates(position, start, end))
                res.add(event);
        }

        return res;
    }
}
