/*
 * Groups one day's events for a calendar list adapter. The constructor labels the group with the
 * day as weekday and date without year. appendItem keeps the events ordered by start time through
 * EventItem's compareTo. itemCount and getItem both fall back to one placeholder when the group is
 * empty, so an empty day still yields one row. The event list is parcelled after the superclass
 * state and read back in that same order.
 */
package com.solrafen.snappii.calendar.CellViewAdapterItem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EventGroup extends AdapterItem {

    public static Parcelable.Creator<EventGroup> CREATOR = new Parcelable.Creator<EventGroup>() {
        @Override
        public EventGroup createFromParcel(Parcel source) {
            return new EventGroup(source);
        }

        @Override
        public EventGroup[] newArray(int size) {
            return new EventGroup[size];
        }
    };

    ArrayList<EventItem> evtItems = new ArrayList<>();

    public EventGroup(Context context, long startDay) {
        super(DateUtils.formatDateTime(context, startDay, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR), startDay);
    }

    private EventGroup(Parcel in) {
        super(in);
        // Must run after super(in), matching writeToParcel, which writes the superclass state
        // before the list.
        in.readList(evtItems, EventItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(evtItems);
    }

    public void clear() {
        evtItems.clear();
    }

    public int itemCount() {
        int count = evtItems.size();
        // An empty group still reports 1, matching the placeholder getItem returns; 0 events gives
        // 1 and 3 events gives 3.
        return count > 0 ? count : 1;
    }

    public void appendItem(EventItem item) {
        evtItems.add(item);
        // Re-sorting after each add keeps getItem positions in start-time order.
        Collections.sort(evtItems);
    }

    public EventItem getItem(int position) {
        // An empty list or a position past the end yields a fresh NoEventItem carrying the group's
        // start time, built anew on each call.
        return evtItems.size() != 0 && evtItems.size() > position
                ? evtItems.get(position) :
                new NoEventItem(null, mStartTimeMillis);
    }
}
