/*
 * Builds and arranges a month grid inside a CalendarView. setup adds a row of seven weekday names,
 * then one cell per grid slot, and disables the slots before the first day and after the last day.
 * Measuring and layout treat all children as a seven-column grid in insertion order. Day cells are
 * kept by day of month for updateDayView and setSelectedDay, so setup must run before either, and
 * a date select event must be set before any cell is clicked.
 */
package com.solrafen.snappii.calendar;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class MonthLayoutManager extends LayoutManager {
    private int firstDayNumberInWeek;
    private int lastDayInMonth;
    private int lastDayNumberInWeek;


    private int fullDaysCount;
    /**
     * Indexed by day of month; slot 0 and filler slots stay null, as does the whole array before
     * setup.
     */
    View[] dayViews;
    private CalendarEvents.OnDateSelectEvent dateSelectEvt = null;
    /**
     * Indexed by day minus one; counts set before setup show when cells are created, and later
     * changes need updateDayView.
     */
    public int[] eventsCount;


    private static final String TAG = "MonthLayoutManager";

    private Calendar calendar;

    CalendarView calendarView;

    private MonthDayViewFactory dayViewFactory;
    private DayNameViewFactory weekTitleViewFactory;

    public MonthLayoutManager(Calendar calendar, MonthDayViewFactory dayViewFactory) {
        eventsCount = new int[32];
        this.calendar = calendar;
        this.dayViewFactory = dayViewFactory;
        weekTitleViewFactory = new DefaultWeekTitleViewFactory();
    }

    @Override
    void onMeasure(CalendarView calendarView, int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Each cell is exactly a seventh of the width wide and half that tall, and only the first
        // child of each row adds height. Example: width 700 gives 100 by 50 cells; 7 names plus 35
        // days make 6 rows, so the height is 300.
        int columnWidth = width /7;
        int columnNum = 0;
        int height = 0;
        for (int i = 0; i < calendarView.getChildCount(); i++) {
            View child = calendarView.getChildAt(i);
            child.measure(View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(columnWidth / 2, View.MeasureSpec.EXACTLY));
            if (columnNum == 0) {
                height += child.getMeasuredHeight();
            }
            columnNum++;
            if (columnNum >= 7) {
                columnNum = 0;
            }
        }
        // The summed height is forced as an exact spec, so the grid height follows the row count.
        super.onMeasure(calendarView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Override
    void onLayout(CalendarView calendarView, boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int y = 0;
        int columnNum = 0;

        for (int i = 0; i < calendarView.getChildCount(); i++) {
            View child = calendarView.getChildAt(i);
            // Positions start at 0,0 and ignore the given bounds; after every seventh child the
            // cursor drops by that child's height and returns left.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            columnNum++;
            if (columnNum >= 7) {
                y += child.getMeasuredHeight();
                x = 0;
                columnNum = 0;
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return null;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return null;
    }

    @Override
    void setup(CalendarView calendarView) {
        this.calendarView = calendarView;
        final Calendar monthCalendar = calendar;
        // The shared calendar is moved to day 1 and then to the last day, so setup leaves it on
        // the month's last day.
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        firstDayNumberInWeek = monthCalendar.get(Calendar.DAY_OF_WEEK);
        lastDayInMonth = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        monthCalendar.set(Calendar.DAY_OF_MONTH, lastDayInMonth);
        lastDayNumberInWeek = monthCalendar.get(Calendar.DAY_OF_WEEK);

        int firstDayOfWeek = monthCalendar.getFirstDayOfWeek();
        addDayNamesToCalendar(firstDayOfWeek);
        int prefixDays = getDayPosition(firstDayNumberInWeek, firstDayOfWeek) - 1;
        int postfixDays = 7 - getDayPosition(lastDayNumberInWeek, firstDayOfWeek) - 1;
        // Example with Sunday as week start: a 31-day month starting Wednesday has position 4, so
        // 3 leading fillers; ending Friday has position 6, so postfixDays is 0, and 3 + 31 + 1 + 0
        // = 35 cells.
        fullDaysCount = prefixDays + lastDayInMonth + 1 + postfixDays;


        //Array index represents a day, 0 - unused
        dayViews = new View[fullDaysCount + 1];

        for (int day = 1; day <= fullDaysCount; day++) {
            // With the first day at position 4, slot 1 maps to -2 (a filler) and slot 4 maps to
            // day 1.
            int currentMonthDay = day - getDayPosition(firstDayNumberInWeek, firstDayOfWeek) + 1;
            View v = (View) dayViewFactory.create(this.calendarView.getContext());
            MonthDayView dayView = (MonthDayView) v;
            if (currentMonthDay >= 1 && currentMonthDay <= lastDayInMonth) {
                dayView.setDayNumber(currentMonthDay);
                dayView.setEventCount(eventsCount[currentMonthDay - 1]);
                // Keep day view in array, to update it later
                dayViews[currentMonthDay] = v;
            } else {
                // disable filler day views
                v.setEnabled(false);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every cell reports its view with the same shared month calendar;
                    // dateSelectEvt stays null until setOnDateSelectEvent is called.
                    dateSelectEvt.doEvent(v, monthCalendar);
                }
            });
            this.calendarView.addView(v, generateDefaultLayoutParams());
        }
        // highlight current date:
        Calendar currentCalendar = CalendarHelper.getCalendar();
        if ((currentCalendar.get(Calendar.MONTH) == monthCalendar.get(Calendar.MONTH)) &&
                (currentCalendar.get(Calendar.YEAR) == monthCalendar.get(Calendar.YEAR))) {
            ((MonthDayView) dayViews[currentCalendar.get(Calendar.DAY_OF_MONTH)]).setDayAsCurrent(true);
        }
    }

    /**
     * Adds the short weekday names of the default locale, starting at firstDayOfWeek
     * and wrapping around to the start of the week.
     */
    private void addDayNamesToCalendar(int firstDayOfWeek) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getShortWeekdays();
        // getShortWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7); with Monday (2) as
        // week start this adds Mon to Sat, and the second loop adds Sun.
        for (int i = firstDayOfWeek; i <= 7; ++i) {
            addDayNameToCalendar(weekdays[i]);
        }
        for (int i = 1; i < firstDayOfWeek; ++i) {
            addDayNameToCalendar(weekdays[i]);
        }

    }

    private void addDayNameToCalendar(String name) {
        View v = weekTitleViewFactory.create(calendarView.getContext());
        ((DayNameViewImpl) v).setDayName(name);
        calendarView.addView(v, generateDefaultLayoutParams());
    }

    public void setOnDateSelectEvent(CalendarEvents.OnDateSelectEvent dateSelectEvt) {
        this.dateSelectEvt = dateSelectEvt;
    }

    public void updateDayView(int day) {
        if (dayViews != null) {
            ((MonthDayView) dayViews[day]).setEventCount(eventsCount[day - 1]);
        }
    }

    public void setSelectedDay(Calendar calendar) {
        dateSelectEvt.doEvent(dayViews[calendar.get(Calendar.DAY_OF_MONTH)], calendar);
    }

    private int getDayPosition(int firstDayNumberInMonth, int firstDayOfWeek) {
        // Gives a 1-based column: with Monday (2) as week start, Sunday (1) gives 0, which wraps
        // to 7, the last column.
        int result = firstDayNumberInMonth - firstDayOfWeek + 1;
        return result < 1 ? result + 7 : result;
    }


}
