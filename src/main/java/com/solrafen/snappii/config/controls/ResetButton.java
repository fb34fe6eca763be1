/*
 * Subtype of SnappiiButton with no fields of its own; both constructors only call the superclass.
 */
package com.solrafen.snappii.config.controls;

public class ResetButton extends SnappiiButton {

    public ResetButton(SnappiiButton button) {
        super(button);
    }

    public ResetButton() {
    }

}
