/*
 * A checkable text cell that shows a weekday name centered by gravity, and on API 17 and later
 * also by text alignment.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.CheckedTextView;

public class DayNameViewImpl extends CheckedTextView {

    public DayNameViewImpl(Context context) {
        super(context);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) setTextAlignment(TEXT_ALIGNMENT_CENTER);
    }

    public void setDayName(String dayName) {
        setText(dayName);
    }
}
