/*
 * SnappiiButton subclass with no state of its own; the string constructor only assigns the control
 * id.
 */
package com.solrafen.snappii.config.controls;

public class NearbyBusinessListControl extends SnappiiButton {
    public NearbyBusinessListControl(String controlId){
        this.setControlId(controlId);
    }

    public NearbyBusinessListControl() {
    }

}
