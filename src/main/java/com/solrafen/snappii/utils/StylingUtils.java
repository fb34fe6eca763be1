/*
 * Picks typefaces through the app module's fonts provider, using the theme's global font with a
 * fallback name. It also maps style words to Typeface style constants.
 */
package com.solrafen.snappii.utils;

import android.graphics.Typeface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;

public class StylingUtils {

    public static Typeface getAppTypeFace() {
        AppTheme appTheme = SnappiiApplication.getAppTheme();
        String fontName = null;
        if (appTheme != null) {
            fontName = appTheme.getGlobalFont();
        }
        // The theme's font is passed first and "Verdana" second; without a theme the first
        // candidate is null.
        return SnappiiApplication.getInstance().getAppModule().getFontsProvider()
                .getTypeFaceOneOf(fontName, "Verdana");
    }


    public static Typeface getTypeFaceOneOf(String... fonts) {
        return SnappiiApplication.getInstance().getAppModule().getFontsProvider().getTypeFaceOneOf(fonts);
    }

    /**
     * Matching is exact and case-sensitive, so "Bold", null or any unknown word gives NORMAL.
     */
    public static int getStyleByName(String styleString) {
        int style = Typeface.NORMAL;
        if ("bold".equals(styleString)) {
            style = Typeface.BOLD;
        } else if ("italic".equals(styleString)) {
            style = Typeface.ITALIC;
        } else if ("bolditalic".equals(styleString)) {
            style = Typeface.BOLD_ITALIC;
        }
        return style;
    }

}
