package com.solrafen.snappii.config.controls;

/**
 * Clears the inputs of its form.
 */
public class ClearButton extends SnappiiButton {

    public ClearButton() {
    }

    public ClearButton(SnappiiButton button) {
        super(button);
    }
}
