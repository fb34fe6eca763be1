/*
 * Button control that only assigns the given control id when constructed.
 */
package com.solrafen.snappii.config.controls;

public class MoreTabControl extends SnappiiButton {

    public MoreTabControl(String controlId) {
        setControlId(controlId);
    }
}
