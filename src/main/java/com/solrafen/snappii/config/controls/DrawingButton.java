/*
 * A button that carries only its control id.
 */
package com.solrafen.snappii.config.controls;

public class DrawingButton extends SnappiiButton {
    public DrawingButton(String controlId) {
        setControlId(controlId);
    }

    public DrawingButton() {

    }
}
