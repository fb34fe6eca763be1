/*
 * Event loading, colors, and day-to-position lookup for adapters that list days.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;

import com.solrafen.snappii.calendar.CellViewAdapterItem.EventItem;

public interface CellViewAdapter {

    void addEvent(EventItem event);

    void clearEventList();

    void setCalendarColors(int[] colors);

    int getPosition(Context context, long day);
}
