package com.solrafen.snappii.calendar;

import java.util.Calendar;

public class CalendarHelper {

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar getCalendar(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    public static Calendar getCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public static Calendar getTimeCalendar(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    public static int getMonthLength(int year, int month) {
        return getCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static boolean isInPeriod(long time, long start, long end) {
        return time >= start && time <= end;
    }

    public static boolean isBetweenDates(Calendar position, Calendar start, Calendar end) {
        return !position.before(start) && !position.after(end);
    }

    public static boolean isAllDay(Calendar start, Calendar end) {
        return isAllDay(start.getTimeInMillis(), end.getTimeInMillis());
    }

    public static boolean isAllDay(long startMillis, long endMillis) {
        Calendar start = getCalendar(startMillis);
        Calendar end = getCalendar(endMillis);
        return endMillis > startMillis
                && start.get(Calendar.HOUR_OF_DAY) == 0 && start.get(Calendar.MINUTE) == 0
                && end.get(Calendar.HOUR_OF_DAY) == 23 && end.get(Calendar.MINUTE) == 59;
    }
}
