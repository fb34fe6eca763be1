/*
 * Facebook variant of the social-post button, with no state of its own.
 */
package com.solrafen.snappii.config.controls;

public class PostFacebookButton extends PostToSocialButton {
    public PostFacebookButton(SnappiiButton other) {
        super(other);
    }

    public PostFacebookButton() {
    }
}
