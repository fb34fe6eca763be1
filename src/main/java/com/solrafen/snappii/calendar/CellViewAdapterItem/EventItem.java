/*
 * Holds one calendar event: ids, times, description, color, all-day flag and selection state. It
 * works out how the event should be drawn within a cell's time period. The all-day flag is
 * recomputed from start and end whenever either time is set through the overriding setters or the
 * four-argument constructor. compareTo orders events by start time, which EventGroup relies on
 * when sorting. The selection flag is not parcelled, so an unparcelled item is always unselected.
 */
package com.solrafen.snappii.calendar.CellViewAdapterItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrafen.snappii.calendar.CalendarHelper;

public class EventItem extends AdapterItem implements Comparable {

    public static Parcelable.Creator<EventItem> CREATOR = new Parcelable.Creator<EventItem>() {
        @Override
        public EventItem createFromParcel(Parcel source) {
            return new EventItem(source);
        }

        @Override
        public EventItem[] newArray(int size) {
            return new EventItem[size];
        }
    };

    private long mId;
    private String mDesc;
    private long mCalendarId;
    private int mColor = 0;
    private boolean mIsAllDay;
    private boolean selected = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them after the superclass state; any
     * change to one side must be mirrored in the other.
     */
    EventItem(Parcel in) {
        super(in);
        mId = in.readLong();
        mCalendarId = in.readLong();
        mStartTimeMillis = in.readLong();
        mEndTimeMillis = in.readLong();
        mIsAllDay = in.readInt() == 1;
        mDesc = in.readString();
        mColor = in.readInt();
    }

    /**
     * mIsAllDay is not computed here and stays false until setStartTime or setEndTime recomputes
     * it.
     */
    public EventItem(String title, long startTime) {
        super(title, startTime);
        mStartTimeMillis = startTime;
    }

    public EventItem(String title, String desc, long startTime, long endTime) {
        super(title, startTime);
        mStartTimeMillis = startTime;
        mEndTimeMillis = endTime;
        mDesc = desc;
        // Runs only after both times are assigned, since the flag is derived from the pair.
        mIsAllDay = isAllDay();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
        dest.writeLong(mCalendarId);
        dest.writeLong(mStartTimeMillis);
        dest.writeLong(mEndTimeMillis);
        dest.writeInt(mIsAllDay ? 1 : 0);
        dest.writeString(mDesc);
        dest.writeInt(mColor);
    }

    // Returns 1 for the full cell range, 3 till the day end, 2 from the day start, 0 for only the event range
    public int getDisplayType(long startDayOfPeriod, long endDayOfPeriod) {
        // Both period bounds lie within the event, so it spans the whole cell; e.g. an event from
        // 08:00 to 20:00 against a 09:00–10:00 period returns 1.
        if (CalendarHelper.isInPeriod(startDayOfPeriod, mStartTimeMillis, mEndTimeMillis) &&
                CalendarHelper.isInPeriod(endDayOfPeriod, mStartTimeMillis, mEndTimeMillis)) {
            return 1;
        } else {
            long eventStartTime = getStartTimeInMillis();
            long eventEndTime = getEndTimeInMillis();
            // Event began before the period and ends inside it; e.g. 22:00 yesterday to 02:00
            // against today's period returns 3.
            if (eventStartTime < startDayOfPeriod &&
                    CalendarHelper.isInPeriod(eventEndTime, startDayOfPeriod, endDayOfPeriod)) {
                return 3;
            }
            // Event starts inside the period and runs past its end.
            if (eventEndTime > endDayOfPeriod &&
                    CalendarHelper.isInPeriod(eventStartTime, startDayOfPeriod, endDayOfPeriod)) {
                return 2;
            }
            // Reached when the event lies wholly inside the period or covers neither bound, so
            // only the all-day flag decides between full and exact range.
            if (mIsAllDay) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public boolean isAllDay() {
        return CalendarHelper.isAllDay(mStartTimeMillis, mEndTimeMillis);
    }

    @Override
    public void setStartTime(long startTimeMillis) {
        // The flag is refreshed after super stores the new time so it reflects the updated pair.
        super.setStartTime(startTimeMillis);
        mIsAllDay = isAllDay();
    }

    @Override
    public void setEndTime(long endTimeMillis) {
        super.setEndTime(endTimeMillis);
        mIsAllDay = isAllDay();
    }

    public void setDescription(String desc) {
        mDesc = desc;
    }

    public String getDescription() {
        return mDesc;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public int compareTo(Object obj) {
        // A non-EventItem argument throws ClassCastException. Equal start times compare as 0, and
        // since Collections.sort is stable, such events keep their insertion order.
        EventItem eventItem = (EventItem) obj;
        return Long.compare(getStartTimeInMillis(), eventItem.getStartTimeInMillis());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
