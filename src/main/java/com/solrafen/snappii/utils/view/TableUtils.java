/*
 * Recomputes formula-driven cell values for every row of a table input and writes the results back
 * into each row's SValue objects. The full pass runs default-value formulas before control-value
 * formulas, so the latter see refreshed defaults. Each pass builds one manager over the table's
 * controls and reuses it: for each row it points the manager at that row, installs a listener
 * bound to the row, then calls recalculateAll.
 */
package com.solrafen.snappii.utils.view;

import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class TableUtils {
    public static void fullRecalculateTableRows(final STableInputValue value, final AbstractTableInput tableInput) {
        defaultRecalculateTableRows(value, tableInput);
        recalculateTableRows(value, tableInput);
    }

    public static void defaultRecalculateTableRows(final STableInputValue value, final AbstractTableInput tableInput) {
        // The empty SFormValue is only a starting target; setFormValue swaps in each real row
        // before recalculation.
        DefaultValueFormulasManager manager = new DefaultValueFormulasManager(tableInput.getControls(), new SFormValue());
        manager.setEnabled(true);
        for (final SFormValue row : value.getRows()) {
            manager.setFormValue(row);
            // A new listener per row captures that row, so callbacks from recalculateAll write
            // into the row being processed.
            manager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
                @Override
                public void defaultValueRecalculated(String controlId, SValue newValue) {
                    SValue oldValue = row.getValueByControlId(controlId);
                    if(oldValue==null){//just ignore the calculation for current control
                        return;
                    }
                    // A null default flag counts as default. Only default cells take the new text;
                    // a cell with isDefault false keeps its text but is still re-added.
                    if (oldValue.isDefault() == null || oldValue.isDefault()) {
                        oldValue.setDefault(true);
                        oldValue.setTextValue(newValue.getTextValue());
                        oldValue.setEmpty(StringUtils.isEmpty(newValue.getTextValue()));
                    }
                    row.addControlValue(oldValue);
                }
            });
            manager.recalculateAll();
        }
    }

    public static void recalculateTableRows(final STableInputValue value, final AbstractTableInput tableInput) {
        ControlValueFormulasManager manager = new ControlValueFormulasManager(tableInput.getControls(), new SFormValue());
        for (final SFormValue row : value.getRows()) {
            manager.setFormValue(row);
            manager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, SValue newValue) {
                    SValue oldValue = row.getValueByControlId(controlId);
                    if (oldValue==null) {
                        // Unlike the default pass, a missing cell is created so the computed
                        // result is still stored in the row.
                        oldValue = new SValue(controlId);
                    }
                    oldValue.setTextValue(newValue.getTextValue());
                    oldValue.setEmpty(newValue.isEmpty());
                    row.addControlValue(oldValue);
                }
            });
            manager.recalculateAll();
        }
    }

}
