/*
 * Holds the views of one content row, looked up once by id from the inflated item view and
 * returned through getters. It also carries the start and end times, in milliseconds, of the group
 * the row belongs to, which the binding code sets and reads back.
 */
package com.solrafen.snappii.calendar.CalendarViewHolder;

import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.calendar.R;

public class ContentViewHolder extends RowViewHolder {
    final TextView textViewTitle;
    final TextView textViewTitleOnly;
    final TextView textViewDesc;
    final TextView textViewTime;
    final View background;
    final View titleAndDescLayout; // contains title and desc
    /**
     * Stays 0 until setGroupStartTime is called; the same goes for mTimeEndMillis and
     * setGroupEndTime.
     */
    private long mTimeStartMillis;
    private long mTimeEndMillis;

    public ContentViewHolder(View itemView) {
        super(itemView);
        // The views are found once here, so every getter returns the same view object for the life
        // of this holder.
        textViewTitle = (TextView) itemView.findViewById(R.id.text_view_title);
        textViewDesc = (TextView) itemView.findViewById(R.id.text_view_desc);
        textViewTime = (TextView) itemView.findViewById(R.id.text_view_time);
        background = itemView.findViewById(R.id.item_content_background);
        textViewTitleOnly = (TextView) itemView.findViewById(R.id.text_view_title_only);
        titleAndDescLayout = itemView.findViewById(R.id.title_and_desc);
    }

    public void setGroupStartTime(long timeStartMillis) {
        mTimeStartMillis = timeStartMillis;
    }

    public long getGroupStartTime() {
        return mTimeStartMillis;
    }

    public void setGroupEndTime(long timeEndMillis) {
        mTimeEndMillis = timeEndMillis;
    }

    public long getGroupEndTime() {
        return mTimeEndMillis;
    }

    public TextView getTextViewTitle() {
        return textViewTitle;
    }

    public TextView getTextViewDesc() {
        return textViewDesc;
    }

    public TextView getTextViewTime() {
        return textViewTime;
    }

    public View getBackground() {
        return background;
    }

    public TextView getTextViewTitleOnly() {
        return textViewTitleOnly;
    }

    public View getTitleAndDescLayout() {
        return titleAndDescLayout;
    }
}
