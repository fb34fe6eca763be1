package com.solrafen.snappii.config.controls;

/**
 * The reviews of a nearby business.
 */
public class ReviewListControl extends SnappiiButton {

    public ReviewListControl() {
    }
}
