/*
 * Supplies the bottom navigation's item colours from the navigation theme. Text and icons use the
 * selection foreground when selected and the plain foreground otherwise. Backgrounds use the
 * selection background or transparency. init builds the state table and colour lists that the
 * getters return.
 */
package com.solrafen.snappii.ui.applayouts;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.NavigationTheme;

/**
 * Item colours of the bottom navigation and its "More" list: selected items take the theme's selection colours.
 */
public class BottomDecorationLayoutProvider extends DecorationLayoutProviderImpl {
    private ColorStateList itemTextColor;
    private ColorStateList itemIconColor;
    private int[][] states;
    private int selectBackgroundColor;

    public BottomDecorationLayoutProvider(AppTheme appTheme) {
        super(appTheme);
    }

    @Override
    protected void init() {
        NavigationTheme navigationTheme = getAppTheme().getNavigationTheme();
        // Order matters: a state list takes its first matching entry, so the selected state has to
        // come before the wild card, which matches everything.
        states = new int[][]{new int[]{android.R.attr.state_selected}, StateSet.WILD_CARD};
        int[] colors = {navigationTheme.getSelectForegroundColor(), navigationTheme.getForegroundColor()};
        itemTextColor = new ColorStateList(states, colors);
        // A second list built from the same colours, kept apart from the text colours.
        itemIconColor = new ColorStateList(states, colors);
        selectBackgroundColor = navigationTheme.getSelectBackgroundColor();
    }

    @Override
    public ColorStateList getItemTextColor() {
        return itemTextColor;
    }

    @Override
    public ColorStateList getItemIconTintList() {
        return itemIconColor;
    }

    @Override
    public StateListDrawable getItemBackground() {
        // A new drawable for each call, because a drawable holds its own state and each item view
        // needs its own.
        StateListDrawable background = new StateListDrawable();
        background.addState(states[0], new ColorDrawable(selectBackgroundColor));
        background.addState(states[1], new ColorDrawable(Color.TRANSPARENT));
        return background;
    }
}
