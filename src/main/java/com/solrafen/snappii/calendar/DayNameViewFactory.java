/*
 * Creates a view whose type is inferred from the variable it is assigned to.
 */
package com.solrafen.snappii.calendar;

import android.content.Context;
import android.view.View;

public interface DayNameViewFactory {

    <T extends View> T create(Context context);
}
