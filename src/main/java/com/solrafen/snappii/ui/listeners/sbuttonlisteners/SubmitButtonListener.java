/*
 * Submits the enclosing FormView. In general mode it calls a plain submit. Otherwise, for a
 * universal form only, it submits a single "submitByDatasource" action that carries the button's
 * custom command and the datasource of the form's parent control. Nothing happens when the parent
 * is not a FormView, or when non-general mode meets a form whose control is not a UniversalForm.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.form.FormView;

import java.util.ArrayList;
import java.util.List;

public class SubmitButtonListener implements Executor{

    private SubmitButton control;
    private View parentView;

    public SubmitButtonListener(SubmitButton control, View parentView) {
        this.control = control;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            if (control.isGeneralMode()) {
                formView.formSubmit();
            } else {
                if (formView.getControl() instanceof UniversalForm){
                    UniversalForm universalForm = (UniversalForm)formView.getControl();
                    String parentControlId = formView.getParentControlId();
                    Control parentControl = SnappiiApplication.getConfig().getControlById(parentControlId);
                    // Stays -1 when the parent control is not an AdvancedControl, including when
                    // the lookup returns null, since instanceof is false for null.
                    int datasourceId = -1;

                    if (parentControl instanceof AdvancedControl){
                        datasourceId = ((AdvancedControl)parentControl).getDataSourceId();
                    }
                    List<FormAction> actions = new ArrayList<>();
                    // Example: custom command "approve" with a parent datasource of 7 yields one
                    // action with command "approve" and datasource id 7.
                    FormAction formAction = new FormAction("submitByDatasource");
                    formAction.setCommand(control.getCustomCommand());
                    formAction.setDataSourceId(datasourceId);
                    actions.add(formAction);
                    formView.formSubmit(actions);
                }
            }
        }
    }
}
