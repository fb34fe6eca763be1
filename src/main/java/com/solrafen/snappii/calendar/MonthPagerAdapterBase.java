/*
 * Serves month pages for a pager, each page a CalendarView showing the base calendar shifted by a
 * month offset. setupCalendar builds a MonthLayoutManager for each page and stores it under a
 * year-month key. Later calls to setEventsCount and setSelectedDay use that key to reach the page
 * for a given date. Date taps pass through an inner listener that checks the tapped day, unchecks
 * the previous one and forwards the date to the event set by setOnDateSelectEvent, which must be
 * set before any tap.
 */
package com.solrafen.snappii.calendar;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.HashMap;

public abstract class MonthPagerAdapterBase extends PagerAdapter {
    protected static final String TAG = "MonthPagerAdapterBase";

    private CalendarEvents.OnDateSelectEvent dateSelectEvt = null;
    private CalendarEvents.OnMonthChangeEvent monthChangeEvt = new CalendarEvents.OnMonthChangeEvent();
    /**
     * Keys are year, a dash, then the zero-based Calendar.MONTH, so the third month of year Y is
     * stored as "Y-2".
     */
    private HashMap<String, MonthLayoutManager> monthLayoutManagers = new HashMap<>();
    private View lastSelectedDayView;

    protected Calendar calendar;

    public MonthPagerAdapterBase(Calendar calendar) {
        this.calendar = calendar;
    }


    /**
     * Works on a copy so the shared base calendar stays unchanged; an offset of -1 from the first
     * month rolls back into the prior year. Setting up the same month again replaces its stored
     * manager.
     */
    protected Calendar  setupCalendar(CalendarView container, int month) {
        Calendar itemCalendar = Calendar.getInstance();
        itemCalendar.setTimeInMillis(this.calendar.getTimeInMillis());
        itemCalendar.add(Calendar.MONTH, month);

        MonthLayoutManager manager = new MonthLayoutManager(itemCalendar, createDayViewFactory());
        monthLayoutManagers.put(itemCalendar.get(Calendar.YEAR) + "-" + itemCalendar.get(Calendar.MONTH), manager);
        container.setLayoutManager(manager);

        CalendarEvents.OnDateSelectEvent onDateSelectEvent = new CalendarEvents.OnDateSelectEvent();
        onDateSelectEvent.setOnDateSelectListener(new CalendarListeners.OnDateSelectListener() {
            @Override
            public void onEvent(View view, Calendar c) {
                // Read before this tap updates it, so the previous selection can be unchecked
                // below.
                View lastSelectedDayView = getLastSelectedDayView();
                MonthDayView monthDayView = (MonthDayView) view;
                monthDayView.setDayChecked(true);
                int selectedDayNumber = monthDayView.getDayNumber();
                c.set(Calendar.DAY_OF_MONTH,selectedDayNumber);
                dateSelectEvt.doEvent(view,c);
                if (lastSelectedDayView != null) {
                    monthDayView = (MonthDayView) lastSelectedDayView;
                    // Tapping the already selected day keeps it checked and skips the reset.
                    if (lastSelectedDayView == view) {
                        return;
                    }
                    monthDayView.setDayChecked(false);
                    lastSelectedDayView.invalidate();
                }
                setLastSelectedDayView(view);
            }
        });
        manager.setOnDateSelectEvent(onDateSelectEvent);
        return itemCalendar;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    protected MonthDayViewFactory createDayViewFactory() {
        return new DefaultMonthDayViewFactory();
    }

    public MonthLayoutManager getMonthLayoutManager(Calendar calendar) {
        String key = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH);
        return monthLayoutManagers.get(key);
    }

    public void setOnDateSelectEvent(CalendarEvents.OnDateSelectEvent onDateSelectEvent) {
        dateSelectEvt = onDateSelectEvent;
    }

    /**
     * Entry i holds the count for day i + 1; the loop changes c's day of month as it goes.
     */
    public void setEventsCount(int[] eventsCount, Calendar c) {
        MonthLayoutManager manager = getMonthLayoutManager(c);
        if (manager == null) return;
        for (int i = 0; i < eventsCount.length; i++) {
            c.set(Calendar.DAY_OF_MONTH, i + 1);
            setEventsCount(manager, eventsCount[i], c);
        }
    }

    /**
     * Day numbers start at 1, so day 1 maps to index 0.
     */
    public void setEventsCount(MonthLayoutManager manager, int count, Calendar c) {
        int dayNumber = c.get(Calendar.DAY_OF_MONTH);
        manager.eventsCount[dayNumber - 1] = count;
        manager.updateDayView(dayNumber);
    }

    public void setSelectedDay(Calendar c) {
        MonthLayoutManager manager = getMonthLayoutManager(c);
        if (manager == null) return;
        manager.setSelectedDay(c);
    }

    private void setLastSelectedDayView(View view) {
        lastSelectedDayView = view;
    }

    private View getLastSelectedDayView() {
        return lastSelectedDayView;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager treat every page as changed, so all pages are rebuilt after
        // notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its view itself, matching destroyItem, which removes it as a
        // View.
        return view == object;
    }
}
