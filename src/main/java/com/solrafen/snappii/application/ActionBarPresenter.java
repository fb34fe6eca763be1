/*
 * Contract for styling and driving an activity's action bar: the menu, theme styling, title, up
 * button, navigation and handling of menu items. The nested ActionBarWrapper lets an
 * implementation work through a small set of bar operations instead of one concrete bar type.
 */
package com.solrafen.snappii.application;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.navigation.FormManager;

public interface ActionBarPresenter {

    int getMenu();

    void applyStyle(Activity activity, AppTheme appTheme);

    void setTitle(Activity activity, String title);

    void setDisplayHomeAsUpEnabled(Activity activity, boolean showHomeAsUp);

    void applyNavigation(Activity activity, boolean goNavigationEnabled);

    boolean processMenuItemClick(Activity activity, MenuItem item);

    /**
     * Receives the module, config, form manager and current node index so the menu can reflect the
     * app's state and the current navigation position.
     */
    void configureMenu(Activity activity, Menu menu, SnappiiAppModule appModule, Config config,
                       FormManager formManager, int currentNodeIndex);

    interface ActionBarWrapper {
        void setTypeface(Typeface typeface);

        void setBackground(Drawable background);

        void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);

        void setTitle(String title);

        void show();
    }
}
