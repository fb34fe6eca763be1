/*
 * Works out, off the UI thread, what share of the required form inputs that have an enabled value
 * are filled in, then shows it as "N%" in a text view. doInBackground walks the controls and looks
 * up each required FormInput's value in the form value by control id, counting only enabled ones;
 * onPostExecute writes the result.
 */
package com.solrafen.snappii.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class FormFillingPercent extends AsyncTask<String, Void, Integer> {

    private List<Control> buttons;
    private TextView percentView;
    private SFormValue formValue;

    public FormFillingPercent(List<Control> buttons, SFormValue formValue, TextView percentView) {
        this.buttons = buttons;
        this.percentView = percentView;
        this.formValue = formValue;
    }

    @Override
    protected Integer doInBackground(String... params) {
        int notEmptyFields = 0;
        int allFields = 0;
        for (Control control : buttons) {
            if (control instanceof FormInput) {
                FormInput inp = (FormInput) control;
                if (inp == null || !inp.isRequired()) {
                    continue;
                }
                String controlId = control.getControlId();
                SValue svalue = formValue.getValueByControlId(controlId);
                // Inputs with no stored value, or a disabled one, are left out of both counts.
                if (svalue != null && svalue.isEnabled()) {
                    allFields++;
                    if (!svalue.isEmpty()) {
                        notEmptyFields++;
                    }
                }
            }
        }

        try {
            // With nothing counted, the form counts as complete rather than dividing by zero.
            if (allFields == 0) {
                return 100;
            } else {
                // Integer division truncates: 2 filled of 3 gives 200 / 3 = 66.
                return notEmptyFields * 100 / allFields;
            }
        } catch (ArithmeticException e) {
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // With no view to update, the result is dropped.
        if (percentView != null) {
            percentView.setText(result + "%");
        }
    }
}
