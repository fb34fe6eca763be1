/*
 * Placeholder calendar item with a fixed id of -1 and a one-hour span that starts at the given
 * time.
 */
package com.solrafen.snappii.calendar.CellViewAdapterItem;

import android.os.Parcel;
import android.os.Parcelable;

public class NoEventItem extends EventItem {

    public static Parcelable.Creator<NoEventItem> CREATOR = new Parcelable.Creator<NoEventItem>() {
        @Override
        public NoEventItem createFromParcel(Parcel source) {
            return new NoEventItem(source);
        }

        @Override
        public NoEventItem[] newArray(int size) {
            return new NoEventItem[size];
        }
    };

    public NoEventItem(String title, long startTime) {
        super(title, startTime);
        mStartTimeMillis = startTime;
        // This replaces the end-of-day value set by super. For example, 1000*60*60 is 3,600,000
        // ms, so a start of 0 gives an end of 3,600,000.
        mEndTimeMillis = mStartTimeMillis + 1000 * 60 * 60;
    }

    NoEventItem(Parcel in) {
        super(in);
    }

    @Override
    public long getId() {
        // Every instance returns -1 rather than a stored id.
        return -1;
    }
}
