/*
 * Abstract parcelable base for calendar cell items that holds a title and a start and end time in
 * epoch milliseconds. Each time is exposed either as a raw long or as a Calendar built through
 * CalendarHelper. The public constructor derives the end from the start. Parcel writing and
 * reading cover the title and then the start, in that order.
 */
package com.solrafen.snappii.calendar.CellViewAdapterItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrafen.snappii.calendar.CalendarHelper;

import java.util.Calendar;

public abstract class AdapterItem implements Parcelable {

    String mTitle;

    long mStartTimeMillis;
    long mEndTimeMillis;

    public AdapterItem(String title, long startTime) {
        mTitle = title;
        mStartTimeMillis = startTime;
        // The end defaults to the end of the start's day as set by CalendarHelper.setEndOfDay.
        // Subclasses that need another span overwrite mEndTimeMillis after calling super.
        mEndTimeMillis = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(mStartTimeMillis)).getTimeInMillis();
    }

    /**
     * Fields are read in the same order that writeToParcel writes them, so any change to one
     * method must be mirrored in the other.
     */
    AdapterItem(Parcel in) {
        mTitle = in.readString();
        mStartTimeMillis = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeLong(mStartTimeMillis);
    }

    public String getTitle() {
        return mTitle;
    }

    public Calendar getGroupStartTime() {
        return CalendarHelper.getCalendar(mStartTimeMillis);
    }

    public Calendar getGroupEndTime() {
        return CalendarHelper.getCalendar(mEndTimeMillis);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setStartTime(long startTimeMillis) {
        mStartTimeMillis = startTimeMillis;
    }

    public long getStartTimeInMillis() {
        return mStartTimeMillis;
    }

    public Calendar getStartTime() {
        return CalendarHelper.getCalendar(mStartTimeMillis);
    }

    public void setEndTime(long endTimeMillis) {
        mEndTimeMillis = endTimeMillis;
    }

    public long getEndTimeInMillis() {
        return mEndTimeMillis;
    }

    public Calendar getEndTime() {
        return CalendarHelper.getCalendar(mEndTimeMillis);
    }
}
