/*
 * SnappiiButton subclass with no state of its own; the string constructor sets the control id.
 */
package com.solrafen.snappii.config.controls;

public class NearbyItemControl extends SnappiiButton {
    public NearbyItemControl(String controlId){
        this.setControlId(controlId);
    }

    public NearbyItemControl() {
    }

}
