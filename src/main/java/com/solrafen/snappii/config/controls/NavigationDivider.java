package com.solrafen.snappii.config.controls;

/**
 * A divider line between two tabs of the side navigation.
 */
public class NavigationDivider extends SnappiiButton {

    public NavigationDivider() {
    }
}
