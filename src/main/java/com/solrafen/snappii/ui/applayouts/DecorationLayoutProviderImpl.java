/*
 * Reads the navigation's colours and header font from the app theme passed in at construction.
 * Most colours come from the theme's navigation part, but the screen background colour and the
 * header font come from the app-wide settings. Subclasses fill in the item state lists and set up
 * what they need in init.
 */
package com.solrafen.snappii.ui.applayouts;

import android.graphics.Typeface;

import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.NavigationTheme;
import com.solrafen.snappii.utils.StylingUtils;

/**
 * Colours and font of the app's navigation taken from the app theme; subclasses make the item state lists.
 */
public abstract class DecorationLayoutProviderImpl implements DecorationLayoutProvider {
    private final AppTheme appTheme;

    public DecorationLayoutProviderImpl(AppTheme appTheme) {
        this.appTheme = appTheme;
        // init runs inside this constructor, after appTheme is assigned, so subclasses may call
        // getAppTheme there. It runs before the subclass's own field initializers, which would
        // overwrite any value init stored in a field that has one.
        init();
    }

    protected abstract void init();

    protected AppTheme getAppTheme() {
        return appTheme;
    }

    private NavigationTheme getNavigationTheme() {
        return appTheme.getNavigationTheme();
    }

    @Override
    public int getHeaderColor() {
        return getNavigationTheme().getHeaderColor();
    }

    @Override
    public Typeface getHeaderFont() {
        // The header font follows the app's global font, not the navigation theme.
        return StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont());
    }

    @Override
    public int getDividerColor() {
        return getNavigationTheme().getDividerColor();
    }

    @Override
    public int getBackgroundColor() {
        // This is the app theme's background, while getNavigationBackgroundColor below reads the
        // navigation theme's own background.
        return appTheme.getBackgroundColor();
    }

    @Override
    public int getNavigationBackgroundColor() {
        return getNavigationTheme().getBackgroundColor();
    }

    @Override
    public int getTextColor() {
        return getNavigationTheme().getForegroundColor();
    }
}
