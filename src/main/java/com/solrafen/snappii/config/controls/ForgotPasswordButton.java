/*
 * Marks a button as a forgot-password button. It adds no state to SnappiiButton.
 */
package com.solrafen.snappii.config.controls;

public class ForgotPasswordButton extends SnappiiButton {

    public ForgotPasswordButton(SnappiiButton base) {
        super(base);
    }

    public ForgotPasswordButton() {
    }

}
