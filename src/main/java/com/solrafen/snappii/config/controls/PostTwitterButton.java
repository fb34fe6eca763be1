/*
 * Twitter variant of the social-post button, with no state of its own.
 */
package com.solrafen.snappii.config.controls;

public class PostTwitterButton extends PostToSocialButton {
    public PostTwitterButton(SnappiiButton other) {
        super(other);
    }

    public PostTwitterButton() {
    }
}
