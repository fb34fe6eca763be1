/*
 * A button that carries only its control id.
 */
package com.solrafen.snappii.config.controls;

public class FavoritesControl extends SnappiiButton {
    public FavoritesControl(String controlId) {
        setControlId(controlId);
    }

    public FavoritesControl() {
    }
}
