/*
 * A button subclass that adds only constructors, one of them setting the control id.
 */
package com.solrafen.snappii.config.controls;

public class NotificationsControl extends SnappiiButton {
    public NotificationsControl(String controlId){
        this.setControlId(controlId);
    }

    public NotificationsControl() {
    }

}
