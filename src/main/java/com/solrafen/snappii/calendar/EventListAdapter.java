/*
 * Supplies events by index, and per month an event list and an array of counts.
 */
package com.solrafen.snappii.calendar;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;

public interface EventListAdapter {

    int getCount();

    EventItem getItem(int position);

    int[] getMonthEventsCount(int year, int month);

    ArrayList<EventItem> getEventList(int year, int month);
}
