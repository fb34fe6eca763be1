package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.ui.view.form.FormView;

/**
 * Clears the values of the form's inputs and forgets its saved draft.
 */
public class ClearButtonListener implements Executor {
    private final View parentView;

    public ClearButtonListener(View parentView) {
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            formView.formClear(true);
            formView.resetSavedData();
        }
    }
}
