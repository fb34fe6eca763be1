/*
 * getCustomMenuItem returns the menu items the implementing view supplies.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

public interface WantToAppMenu {
    List<CustomMenuItem> getCustomMenuItem();
}
