/*
 * Applies a select button's search filter inside a form view. It first recalculates formulas for
 * the button's select controls against the current form value. It then refreshes those controls
 * whose filters are ready, and warns the user when any server-filtered control still lacks the
 * input its filter needs.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SelectButtonClick implements Executor {
    private Context context;
    private Control button;
    private View parentView;
    private List<Control> controls;
    private SFormValue formValue;

    public SelectButtonClick(Context context, Control button, View parentView,
                             List<Control> controls, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // Only a FormView can refresh controls, so any other parent is logged and nothing is
        // recalculated.
        if (!(parentView instanceof FormView)) {
            Timber.e("Invalid parent view for select button");
            return;
        }

        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true, false);
        // Recalculation runs before the readiness check, so each filter is judged on freshly
        // computed values. The button is assumed to be a SelectButton.
        formulasManager.recalculateControls(((SelectButton) button).getSelectControls());

        SelectButton selectButton = (SelectButton) button;
        boolean isAllSearchControlsReady = true;

        List<String> readyControls = new ArrayList<>();
        // Ids are looked up in the config. Anything that is not a ServerFilteredControl, including
        // an id missing from the config, counts as ready. For example, with plain control A and
        // unready filtered control B, only A is refreshed and the alert is shown.
        for (String controlId : selectButton.getSelectControls()) {
            Control selectedControl = SnappiiApplication.getConfig().getControlById(controlId);
            if (selectedControl instanceof ServerFilteredControl) {
                if (!((ServerFilteredControl) selectedControl).isFilterReady(null)) {
                    isAllSearchControlsReady = false;
                } else {
                    readyControls.add(controlId);
                }
            } else {
                readyControls.add(controlId);
            }
        }
        ((FormView) parentView).refreshViews(readyControls);

        // The alert only informs the user; the ready controls have already been refreshed.
        if (!isAllSearchControlsReady) {
            new AlertDialog.Builder(context)
                    .setMessage(Utils.getLocalString("emptyRequieredSearchFilter", "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }
}
