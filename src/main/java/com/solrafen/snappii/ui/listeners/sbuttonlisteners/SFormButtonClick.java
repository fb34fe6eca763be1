/*
 * Opens the form bound to a button control. execute builds the new form's value from the parent
 * form through the base class, may advance the app-wide interstitial ad counter, then pushes the
 * form with the default navigation action. The three constructors differ only in how much parent
 * context they pass on.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SFormValue;

public class SFormButtonClick extends SFormButtonClickBase {

    public SFormButtonClick(Control control, SFormValue parentFormValue, String prentControlKey, View parentView) {
        super(control, parentFormValue, prentControlKey, parentView);
    }

    public SFormButtonClick(Control control, SFormValue parentFormValue, String prentControlKey) {
        super(control, parentFormValue, prentControlKey);
    }

    public SFormButtonClick(Control control, SFormValue parentFormValue) {
        super(control, parentFormValue);
    }

    @Override
    public void execute() {
        SFormValue formValue = createFormValue();
        // The counter is updated after the value is built and before the push, so the form being
        // opened already counts toward the ad threshold.
        updateBoundsCount();
        SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.DEFAULT);
    }
}
