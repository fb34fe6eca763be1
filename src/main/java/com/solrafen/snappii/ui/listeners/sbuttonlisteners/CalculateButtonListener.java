/*
 * Recalculates the button's listed calculated fields with a formula manager over the form's
 * controls and value. Recalculated values are reported to the form view, and then those fields'
 * views are refreshed. Off a form, it only logs a warning.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

import timber.log.Timber;

/**
 * Recalculates the calculated fields the button names (they are not recalculated on their own).
 */
public class CalculateButtonListener implements Executor {
    private final CalculateButton button;
    private final View parentView;
    private final List<Control> controls;
    private final SFormValue formValue;

    public CalculateButtonListener(CalculateButton button, View parentView, List<Control> buttons, SFormValue formValue) {
        this.button = button;
        this.parentView = parentView;
        // The constructor's buttons argument is the control list that the formulas are evaluated
        // over.
        this.controls = buttons;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true, false);
            // Registered before recalculating, so the form view is in place before any value
            // changes.
            formulasManager.setValueRecalculatedListener((FormView) parentView);
            // The refresh follows on the next line, so the views show the recalculated values
            // rather than the old ones.
            formulasManager.recalculateControls(button.getCalculatedFieldsId());
            ((FormView) parentView).refreshViews(button.getCalculatedFieldsId());
        } else {
            Timber.w("Calculate button %s is not on a form", button.getControlId());
        }
    }
}
