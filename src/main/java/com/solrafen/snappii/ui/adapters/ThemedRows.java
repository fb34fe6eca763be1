/*
 * Applies the app theme to one list row, called by the list adapters after they fill it.
 */
package com.solrafen.snappii.ui.adapters;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

/**
 * Colours of the rows of the app's plain lists: alternating backgrounds, header and detail text colours.
 */
final class ThemedRows {

    /**
     * No instances are made; only the static method is used.
     */
    private ThemedRows() {
    }

    static void style(View row, int position, TextView title, TextView detail) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        // Even positions take the list background and odd ones the alternate, so rows 0 and 2 are
        // plain and rows 1 and 3 alternate.
        int background = position % 2 == 0 ? appTheme.getListBackgroundColor() : appTheme.getListAltBackgroundColor();
        ViewUtils.setBackgroundDrawable(row, new ColorDrawable(background));
        Typeface typeface = StylingUtils.getAppTypeFace();
        title.setTextColor(appTheme.getListHeaderColor());
        title.setTypeface(typeface);
        // One-line rows pass null for the detail, which is then left alone.
        if (detail != null) {
            detail.setTextColor(appTheme.getListTextColor());
            detail.setTypeface(typeface);
        }
    }
}
