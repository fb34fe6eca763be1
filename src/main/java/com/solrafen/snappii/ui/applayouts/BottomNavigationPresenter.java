/*
 * Builds the bottom-bar navigation. setup makes the layout's view the activity's content and then
 * fills it through the shared makeContent. The tab list skips navigation dividers. When more tabs
 * remain than the layout can show, the overflow goes into the config's more-tab control, and the
 * more-tab button takes the last slot. Every tab becomes a menu item in group 0.
 */
package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.NavigationDivider;
import com.solrafen.snappii.navigation.FormManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's tabs on the bottom bar; when they do not all fit, the last place is the "More" tab listing the rest.
 */
public class BottomNavigationPresenter extends NavigationPresenterImpl {

    public BottomNavigationPresenter(BottomNavigationLayout layout, SnappiiAppModule appModule) {
        super(layout, appModule);
    }

    @Override
    public void setup(AppCompatActivity activity, FormManager formManager, String formId) {
        // The layout's view becomes the screen content first, so the tabs makeContent adds land in
        // a view that is already attached to the activity.
        activity.setContentView(getLayout().getView());
        makeContent(formManager, activity, formId);
    }

    // The up arrow shows when a form is opened above the tab's root form
    @Override
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean applyNavigation) {
        actionBarPresenter.applyNavigation(activity, !applyNavigation);
    }

    @Override
    protected BottomNavigationLayout getLayout() {
        // The cast holds because the constructor accepts only a BottomNavigationLayout.
        return (BottomNavigationLayout) super.getLayout();
    }

    @Override
    List<SMenuItem> getAvailableTabs(Config config, Iterable<Control> controls) {
        List<Control> tabs = new ArrayList<>();
        for (Control c : controls) {
            if (!(c instanceof NavigationDivider)) {
                tabs.add(c);
            }
        }
        // Example: with 7 non-divider controls and 5 slots, controls 4 to 6 move into the more-tab
        // control and controls 0 to 3 stay, and the more-tab button makes 5 tabs in all. With 5 or
        // fewer controls nothing changes.
        int maxTabs = getLayout().getMaxTabCount();
        if (tabs.size() > maxTabs) {
            MoreTabControl moreTabControl = config.getControlById("more-tab-control");
            // The sublist is copied into a new list, so the more-tab control does not hold a view
            // backed by the tabs list that is replaced on the next line.
            moreTabControl.setControls(new ArrayList<>(tabs.subList(maxTabs - 1, tabs.size())));
            tabs = new ArrayList<>(tabs.subList(0, maxTabs - 1));
            tabs.add(config.<Control>getControlById("more-tab-button"));
        }
        List<SMenuItem> res = new ArrayList<>();
        for (Control c : tabs) {
            res.add(new SMenuItem(0, c));
        }
        return res;
    }
}
