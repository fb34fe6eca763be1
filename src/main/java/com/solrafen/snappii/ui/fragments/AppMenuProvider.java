package com.solrafen.snappii.ui.fragments;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * The screen's action bar menu, into which a form puts the menu items its views offer.
 */
public interface AppMenuProvider {
    void addCustomMenuItem(CustomMenuItem customMenuItem);

    void addCustomMenuItems(List<CustomMenuItem> customMenuItems);

    void clearAllCustomMenuItems();
}
