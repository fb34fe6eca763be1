/*
 * Builds the side navigation menu's state-dependent colours from the app theme's navigation
 * settings. Checked items get the selected foreground and background colours, and every other item
 * gets the normal foreground on a transparent background. The getters return null until init has
 * run.
 */
package com.solrafen.snappii.ui.applayouts;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.NavigationTheme;

public class SideDecorationLayoutProvider extends DecorationLayoutProviderImpl {

    private ColorStateList itemTextColor;
    private ColorStateList itemIconColor;
    private StateListDrawable itemBackgroundColor;

    public SideDecorationLayoutProvider(AppTheme appTheme) {
        super(appTheme);
    }

    @Override
    protected void init() {
        NavigationTheme navigationTheme = getAppTheme().getNavigationTheme();
        // Order matters: the first matching state wins, so the checked entry must come before the
        // WILD_CARD entry, which matches everything.
        int[][] state = new int[][]{new int[]{android.R.attr.state_checked}, StateSet.WILD_CARD};
        itemTextColor = new ColorStateList(state, new int[] {navigationTheme.getSelectForegroundColor(), navigationTheme.getForegroundColor()});
        // Same colours as the text list but a separate instance, so text and icon tints are held
        // independently.
        itemIconColor = new ColorStateList(state, new int[] {navigationTheme.getSelectForegroundColor(), navigationTheme.getForegroundColor()});
        itemBackgroundColor = new StateListDrawable();
        itemBackgroundColor.addState(state[0], new ColorDrawable(navigationTheme.getSelectBackgroundColor()));
        itemBackgroundColor.addState(state[1], new ColorDrawable(Color.TRANSPARENT));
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
        return itemBackgroundColor;
    }
}
