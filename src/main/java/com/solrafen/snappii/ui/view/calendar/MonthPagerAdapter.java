/*
 * Builds one month page per pager position: inflates the layout, lets the base class set up the
 * calendar for that position, and titles the page with format. Each page is tagged with its
 * position so CalendarViewPager can find and measure it. The selected day is kept and reapplied to
 * each new page.
 */
package com.solrafen.snappii.ui.view.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.calendar.CalendarView;
import com.solrafen.snappii.calendar.MonthLayoutManager;
import com.solrafen.snappii.calendar.MonthPagerAdapterBase;

import java.text.DateFormat;
import java.util.Calendar;

class MonthPagerAdapter extends MonthPagerAdapterBase {

    private DateFormat format = null;
    /**
     * Overwritten by each instantiated page, so it holds the calendar of the most recently created
     * page.
     */
    private CalendarView calendarView = null;
    private Calendar selectedCalendar = null;

    public MonthPagerAdapter(Calendar baseCalendar, DateFormat format) {
        super(baseCalendar);
        this.format = format;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Context context = container.getContext();
        final ViewGroup result = (ViewGroup)LayoutInflater.from(context)
                .inflate(R.layout.month_calendar_page, container, false);

        calendarView = result.findViewById(R.id.calendar_view);
        Calendar curCal = setupCalendar(calendarView, position);

        final TextView title = result.findViewById(R.id.title);
        title.setText(format.format(curCal.getTime()));

        container.addView(result);
        // Reapplies the stored selection when the base class finds a layout manager for the
        // selected day.
        if(selectedCalendar != null) {
            MonthLayoutManager layoutManager = getMonthLayoutManager(selectedCalendar);
            if (layoutManager != null) {
                layoutManager.setSelectedDay(selectedCalendar);
            }
        }

        // CalendarViewPager.onMeasurePage reads this tag to find the current page.
        result.setTag(position);

        return result;
    }

    public void setSelectedCalendar(Calendar selectedCalendar) {
        this.selectedCalendar = selectedCalendar;
        // The selection is always stored but passed to the base class only when a layout manager
        // exists; otherwise instantiateItem applies it once a page is created.
        MonthLayoutManager layoutManager = getMonthLayoutManager(selectedCalendar);
        if (layoutManager != null) {
            super.setSelectedDay(selectedCalendar);
        }
    }

    public Calendar getSelectedCalendar() {
        return selectedCalendar;
    }

}
