/*
 * Lists the style values a navigation layout reads: header colour and font, the divider,
 * background and text colours, and the state lists for item text, icon tint and background.
 */
package com.solrafen.snappii.ui.applayouts;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;

public interface DecorationLayoutProvider {
    int getHeaderColor();

    Typeface getHeaderFont();

    int getDividerColor();

    int getBackgroundColor();

    int getNavigationBackgroundColor();

    int getTextColor();

    ColorStateList getItemTextColor();

    ColorStateList getItemIconTintList();

    StateListDrawable getItemBackground();
}
