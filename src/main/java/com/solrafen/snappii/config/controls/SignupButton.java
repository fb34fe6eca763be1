/*
 * Button subclass with no behaviour of its own; both constructors defer to the parent.
 */
package com.solrafen.snappii.config.controls;

public class SignupButton extends SnappiiButton {
    public SignupButton(SnappiiButton self) {
        super(self);
    }

    public SignupButton() {
    }
}
