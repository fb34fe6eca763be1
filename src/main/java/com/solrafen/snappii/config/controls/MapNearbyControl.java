/*
 * Button control with no behaviour of its own beyond its constructors.
 */
package com.solrafen.snappii.config.controls;

public class MapNearbyControl extends SnappiiButton {

    public MapNearbyControl(String controlId)	{
        super();
        setControlId(controlId);
    }

    public MapNearbyControl() {

    }
}
