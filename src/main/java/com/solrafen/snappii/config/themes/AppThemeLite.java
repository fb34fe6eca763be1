/*
 * Holds three int colours (background, foreground, navigation bar) as protected fields with public
 * getters; nothing here assigns them, so each reads 0 unless a subclass sets it.
 */
package com.solrafen.snappii.config.themes;

/**
 * The app's main colours (background, text, navigation bar).
 */
public class AppThemeLite {

    protected int backgroundColor;
    protected int foregroundColor;
    protected int navBarColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getNavBarColor() {
        return navBarColor;
    }
}
