/*
 * Subtype of SnappiiButton that adds no state; its constructors only delegate to the superclass.
 */
package com.solrafen.snappii.config.controls;

public class ReminderButton extends SnappiiButton {
    public ReminderButton(SnappiiButton button) {
        super(button);
    }

    public ReminderButton() {
    }
}
