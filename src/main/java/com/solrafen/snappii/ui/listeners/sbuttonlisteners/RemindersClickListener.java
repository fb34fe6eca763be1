/*
 * Pushes a new form for the button's control with the default navigation action.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens the reminders screen of the button.
 */
public class RemindersClickListener implements Executor {
    private final Control control;
    private final SFormValue parentFormValue;

    public RemindersClickListener(Context context, Control control, SFormValue parentFormValue) {
        this.control = control;
        this.parentFormValue = parentFormValue;
    }

    @Override
    public void execute() {
        SFormValue formValue = new SFormValue(control.getControlId());
        // With a parent form, the new form is linked to it both by value and by the parent's
        // control id. Without a parent, neither link is set.
        if (parentFormValue != null) {
            formValue.setParentValue(parentFormValue);
            formValue.setParentControlId(parentFormValue.getControlId());
        }
        SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.DEFAULT);
    }
}
