/*
 * Connects a WeekView day display to a DayAdapter and turns its gestures into calendar events. The
 * view registers itself for event clicks, event long presses, and empty-slot clicks and long
 * presses. Event clicks go to the click event, and long presses on events or empty slots go to the
 * change event. Event data is pulled lazily: the month change listener forwards each requested
 * date range to the adapter, so setAdapter must be called before WeekView asks for events.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.List;

/**
 * A view representing a calendar for a single day, along with all the events during the day.
 */
public class DayView extends WeekView implements CellView,
        WeekView.EmptyViewClickListener,
        WeekView.EmptyViewLongPressListener,
        WeekView.EventClickListener,
        WeekView.EventLongPressListener {

    /**
     * getAdapter returns this, and the month change listener, notifyDataSetChanged and setColors
     * call methods on the result, so they need a non-null adapter.
     */
    public DayAdapter mAdapter;

    CalendarEvents.OnItemChangeEvent onItemChangeEvent = new CalendarEvents.OnItemChangeEvent();

    CalendarEvents.OnItemClickEvent onItemClickEvent = new CalendarEvents.OnItemClickEvent();

    MonthLoader.MonthChangeListener monthChangeListener;
    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnEventClickListener(this);
        setEventLongPressListener(this);
        setEmptyViewClickListener(this);
        setEmptyViewLongPressListener(this);

        // Returns whatever getEventList returns, including null when the adapter has no event list
        // adapter.
        monthChangeListener = new MonthLoader.MonthChangeListener(){
            @Override
            public List<? extends com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem> onMonthChange(int startDate, int endDate) {
                return DayView.this.getAdapter().getEventList(startDate, endDate);
            }
        };
        this.setMonthChangeListener(monthChangeListener);

    }

    public void setAdapter(DayAdapter adapter){
        if(adapter!=null && !(adapter instanceof DayAdapter))
            throw new IllegalArgumentException("Adapter must be an instance of DayAdapter");
        mAdapter = adapter;
        setAdapter((RecyclerView.Adapter) adapter);
    }

    public DayAdapter getAdapter(){
        return mAdapter;
    }

    @Override
    public void onEventClick(com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem cellViewAdapterItem, RectF eventRect) {
        // The view argument is passed as null; only the tapped event item is delivered.
        onItemClickEvent.doEvent(null, cellViewAdapterItem);
    }

    @Override
    public void onEventLongPress(com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem cellViewAdapterItem, RectF eventRect) {
        onItemChangeEvent.doEvent(null, cellViewAdapterItem);
    }

    @Override
    public void onEmptyViewClicked(Calendar time) {

    }
    /**
     * Callbacks
     **/

    @Override
    public void onEmptyViewLongPress(Calendar timeObject) {

        // Round the pressed time down to the full hour
        Calendar cal = CalendarHelper.getCalendar(timeObject.getTimeInMillis());
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Example: a press at 14:37:12.500 becomes 14:00:00.000, and a NoEventItem with an empty
        // title at that time goes to the change listener.
        onItemChangeEvent.doEvent(null, new com.solrafen.snappii.calendar.CellViewAdapterItem.NoEventItem("", cal.getTimeInMillis()));
    }

    @Override
    public void setSelectedDay(long time){
        // currentDay is inherited state; scrollToActive then moves the display to it.
        currentDay.setTimeInMillis(time);
        scrollToActive();
    }

    public void setEventClickListener(CalendarListeners.OnItemClickListener listener){
        onItemClickEvent.setOnItemClickEvent(listener);
    }

    public void setEventChangeListener(CalendarListeners.OnItemChangeListener listener){
        onItemChangeEvent.setOnItemChangeEvent(listener);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {

    }

    @Override
    public void notifyDataSetChanged(){
        //Notify data adapter
        getAdapter().updateEventsDataSet();
        // The adapter rebuilds its event data before it is notified, so the rebind sees the new
        // events; WeekView's own refresh runs last.
        getAdapter().notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    public void setColors(int[] colors){
        getAdapter().setCalendarColors(colors);
        // colors needs at least two entries: index 0 becomes the default event color and index 1
        // the selected event color, while the adapter receives the whole array.
        setDefaultEventColor(colors[0]);
        setSelectedEventColor(colors[1]);
    }
}
