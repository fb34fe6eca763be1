/*
 * Fills a navigation layout from the app config. makeContent clears the layout, asks the subclass
 * for the tabs, and then either shows a "no tabs" message or adds the tabs. In the second case it
 * routes tab picks to the form manager and selects the start tab. Subclasses choose which tabs
 * appear through getAvailableTabs and place the layout in the activity through setup.
 */
package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

/**
 * Fills a navigation layout with the app's tabs and opens the tab the user picks.
 */
public abstract class NavigationPresenterImpl {
    private final NavigationLayout layout;
    private final SnappiiAppModule appModule;

    public NavigationPresenterImpl(NavigationLayout layout, SnappiiAppModule appModule) {
        this.layout = layout;
        this.appModule = appModule;
    }

    public abstract void setup(AppCompatActivity activity, FormManager formManager, String formId);

    public abstract void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean applyNavigation);

    abstract List<SMenuItem> getAvailableTabs(Config config, Iterable<Control> controls);

    protected NavigationLayout getLayout() {
        return layout;
    }

    protected SnappiiAppModule getAppModule() {
        return appModule;
    }

    protected void makeContent(final FormManager formManager, AppCompatActivity activity, String startFormId) {
        Config config = appModule.getConfig();
        // Clearing first means a second call replaces the tabs instead of adding a second set.
        layout.clear();
        List<SMenuItem> tabs = getAvailableTabs(config, config.getTabs());
        if (tabs.isEmpty()) {
            // 18 sp converted to pixels, for example 36 px when the display density and font scale
            // give 2 pixels per sp.
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                    activity.getResources().getDisplayMetrics());
            layout.showEmptyMessage(Utils.getLocalString("noTabsMessage", "This app has no tabs yet"), textSize);
            return;
        }
        layout.addTabs(tabs);
        // Every tab pick is passed straight to the form manager with the tab's position and
        // control id.
        layout.setTabListener(new OnTabChangeListener() {
            @Override
            public void changeTab(int position, String controlId) {
                formManager.changeTab(position, controlId);
            }
        });
        // The start tab is the first tab whose control id equals startFormId. If no tab matches,
        // including when startFormId is null, the first tab is selected.
        int startPosition = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).control.getControlId().equals(startFormId)) {
                startPosition = i;
                break;
            }
        }
        layout.setCurrentTab(startPosition);
    }

    /**
     * One entry for the layout: a menu group id and the control the tab opens. The bottom bar puts
     * every tab in group 0.
     */
    public static class SMenuItem {
        public final int groupId;
        public final Control control;

        public SMenuItem(int groupId, Control control) {
            this.groupId = groupId;
            this.control = control;
        }
    }
}
