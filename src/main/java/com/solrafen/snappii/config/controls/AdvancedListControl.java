/*
 * Adds nothing beyond AdvancedControlBase; one constructor wraps an existing control and the other
 * builds an empty one.
 */
package com.solrafen.snappii.config.controls;

public class AdvancedListControl extends AdvancedControlBase implements AdvancedList {

    public AdvancedListControl(Control wrappedControl) {
        super(wrappedControl);
    }

    public AdvancedListControl() {
        super();
    }
}
