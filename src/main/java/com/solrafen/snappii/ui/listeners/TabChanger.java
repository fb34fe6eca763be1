package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;

import java.util.List;

/**
 * Switches the app to one of its tabs; without an index the tab is found among the app's tabs by its control id.
 */
public class TabChanger {

    public void changeTab(String controlId, Integer tabIndex) {
        int index = tabIndex != null ? tabIndex : indexOf(controlId);
        SnappiiApplication.getFormManager().changeTab(index, controlId);
    }

    private static int indexOf(String controlId) {
        List<Control> tabs = SnappiiApplication.getConfig().getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getControlId().equals(controlId)) {
                return i;
            }
        }
        return tabs.size();
    }
}
