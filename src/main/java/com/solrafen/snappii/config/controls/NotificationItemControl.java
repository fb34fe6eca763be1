/*
 * A button subclass that adds only constructors, one of them setting the control id.
 */
package com.solrafen.snappii.config.controls;

public class NotificationItemControl extends SnappiiButton {
    public NotificationItemControl(String controlId){
        this.setControlId(controlId);
    }

    public NotificationItemControl() {
    }
}
