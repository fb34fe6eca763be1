/*
 * Removes radio-input values from a form before submission, recursing into the rows of table
 * values so nested radio inputs are removed too. run performs the removal and always reports
 * success.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

class PrepareRadioButtonTask extends FormPrepareTask {
    public PrepareRadioButtonTask(SFormValue formValue, Integer dbId, int userId) {
        super(formValue, dbId, userId);
    }

    @Override
    public void run() {
        removeRadioInputValue(getFormValue());

        setSuccessfullyFinished(true);
    }

    private static void removeRadioInputValue(SFormValue formValue) {
        List<SValue> itemsForRemove = new ArrayList<>();
        List<SValue> allValues = formValue.getValues();

        // Matches are collected first and removed after the loop, so the list is not changed while
        // the for-each loop walks it.
        for (SValue value : allValues) {
            // collect values for removing
            if (value instanceof SRadioInputValue) {
                itemsForRemove.add(value);
            }

            if (value instanceof STableValueBase) {
                List<SFormValue> rows = ((STableValueBase) value).getRows();
                for (SFormValue row : rows) {
                    // Group values are refreshed on the outer form once per row, before that row's
                    // radio values are removed.
                    RadioInputManager.updateGroupsValue(formValue);
                    removeRadioInputValue(row);
                }
            }
        }

        allValues.removeAll(itemsForRemove);
    }
}
