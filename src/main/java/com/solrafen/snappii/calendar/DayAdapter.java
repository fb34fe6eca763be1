/*
 * Supplies the day calendar's item layouts and event data: header rows use a fixed layout
 * resource, and each content row is a new DayEventView built from the parent's context. Events
 * pushed through addEvent collect in a local list until clearEventList empties it, while date
 * range queries go to the inherited event list adapter instead. The paging hooks append and
 * prepend do nothing, getPosition returns -1, and both size queries report a fixed 24.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DayAdapter extends CalendarDataAdapter implements CellViewAdapter {

    /**
     * Filled only by addEvent and emptied by clearEventList; getEventList does not read it.
     */
    private ArrayList<com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem> mEvents = new ArrayList<com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem>();



    public DayAdapter(Context context){
        super(context);
    }

    @Override
    public int getItemHeader() {
        return R.layout.day_item_header;
    }

    @Override
    public View getItemContent(ViewGroup parent) {
        return new DayEventView(parent.getContext());
    }

    @Override
    public void append(Context ctx) {
    }

    @Override
    public void prepend(Context ctx) {
    }

    @Override
    public void addEvent(com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem cellViewAdapterItem) {
        mEvents.add(cellViewAdapterItem);
    }

    @Override
    public void clearEventList(){
        mEvents.clear();
    }

    public ArrayList<com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem> getEventList(int start, int end) {
        // Without an event list adapter the caller gets null rather than an empty list, so callers
        // must handle null.
        if(eventListAdapter==null){
            Log.d("Calendar list adapter", "Need to set event list adapter");
            return null;
        }
        return eventListAdapter.getEventList(start, end);
    }

    @Override
    public void setCalendarColors(int[] colors){
        super.setCalendarColors(colors);
    }

    @Override
    void bindTime(com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem eventItem, com.solrafen.snappii.calendar.CalendarViewHolder.ContentViewHolder holder) {

    }

    @Override
    protected void bindTitle(com.solrafen.snappii.calendar.CellViewAdapterItem.AdapterItem adapterItem, com.solrafen.snappii.calendar.CalendarViewHolder.RowViewHolder holder) {

    }

    @Override
    public int getPosition(Context context, long day){
        return -1;
    }
    @Override
    public int getBlockSize(){
        return 24;
    }

    @Override
    public int getMaxSize() {
        return 24;
    }
}
