package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class RSSItemControl extends SnappiiButton implements DynamicControl {

    /**
     * Runs the no-argument superclass constructor first, then assigns the given id through
     * setControlId.
     */
    public RSSItemControl(String controlId) {
        super();
        setControlId(controlId);
    }

    /**
     * Leaves the control id unset.
     */
    public RSSItemControl() {
    }

    /**
     * Ignores the config and returns this same instance, so each call yields the button itself.
     */
    @Override
    public Control getControl(Config config) {
        return this;
    }

}
