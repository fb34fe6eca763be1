/*
 * Creates each weekday title cell as a new DayNameViewImpl.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

public class DefaultWeekTitleViewFactory implements DayNameViewFactory {

    @Override
    public <T extends View> T create(Context context) {
        T result;
        // The cast is unchecked, so a caller expecting a type that DayNameViewImpl is not gets a
        // ClassCastException where it assigns the result.
        result = (T) new DayNameViewImpl(context);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        a.recycle();
        return result;
    }
}
