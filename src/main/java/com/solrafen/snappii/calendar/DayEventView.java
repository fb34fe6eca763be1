package com.solrafen.snappii.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * The row of one event in a day list.
 */
public class DayEventView extends FrameLayout {

    public DayEventView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.agenda_item_content, this, true);
    }
}
