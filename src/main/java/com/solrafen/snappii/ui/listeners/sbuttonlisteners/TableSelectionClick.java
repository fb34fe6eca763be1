/*
 * Opens the table selection screen for a selection control. It builds a new form value holding an
 * STableSelectionValue prefilled with the rows already picked, then pushes it for a result with
 * ENTER_TABLE_SELECTION, passing the control id as parentControlId. In DATA_MAPPING mode the
 * picked rows come from the selection button's own value; otherwise they come from the bound table
 * input's value. Nothing happens when formValue is null or the control is not a table selection,
 * and any exception during building is only logged, with no form pushed.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionButtonValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.STableValueBase;

import java.util.List;

import timber.log.Timber;

public class TableSelectionClick implements Executor {

    private String controlId;
    private SFormValue formValue;

    public TableSelectionClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // The inner form is keyed by the selection control's id.
        SFormValue innerFormValue = new SFormValue(controlId);

        DatasourceItem datasourceItem;
        if (formValue != null) {
            // A valid outer datasource item gives a parent wrapper of it; otherwise the inner form
            // gets an empty item.
            if (formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem())) {
                datasourceItem = formValue.getDatasourceItem().createParentWrapper();
            } else {
                datasourceItem = DatasourceItem.createEmpty();
            }
            innerFormValue.setDatasourceItem(datasourceItem);

            try {
                TableSelectionControl tableSelection;
                Control selectionControl = SnappiiApplication.getConfig().getControlById(controlId);
                if (TableSelectionControl.isTableSelectionControl(selectionControl)) {
                    tableSelection = TableSelectionControl.getTableSelectionControl(selectionControl);
                    STableValueBase tableSelectionValue;
                    List<Integer> itemsHashCodes;
                    List<SFormValue> rows;
                    // DATA_MAPPING keeps the selection on the button's own value; other modes read
                    // it from the table input the selection points at.
                    if (tableSelection.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING){
                        // A missing value, or one of another type, throws here or on the next
                        // calls and ends in the catch below, so no form is pushed.
                        tableSelectionValue = ((STableSelectionButtonValue)formValue.getValueByControlId(controlId, true)).getTableSelectionValue();
                        STableSelectionValue value = (STableSelectionValue)tableSelectionValue;
                        itemsHashCodes = value.getItemsHashCodes();
                        rows = value.getRows();
                    } else {
                        tableSelectionValue = (STableInputValue)formValue.getValueByControlId(tableSelection.getTableInputId(), true);
                        STableInputValue value = (STableInputValue)tableSelectionValue;
                        itemsHashCodes = value.getTableSelectionHashCodes();
                        rows = value.getRows();
                    }
                    if (tableSelectionValue != null) {
                        STableSelectionValue tableSelectionControlValue = new STableSelectionValue(tableSelection.getControlId());
                        tableSelectionControlValue.setFields(tableSelection.getFields());
                        // The new value is flagged as having a condition only when the selection
                        // control's type is INVISIBLE.
                        tableSelectionControlValue.setHasCondition(ControlType.INVISIBLE.equals(tableSelection.getControlType()));
                        // itemsHashCodes and rows are parallel by index, and a null code marks a
                        // row that is not selected. Example: codes [17, null, 42] add rows 0 and 2
                        // with codes 17 and 42. A rows list shorter than the codes throws, which
                        // the catch logs.
                        for (int i=0; i<itemsHashCodes.size(); ++i){
                            if (itemsHashCodes.get(i) != null) {
                                SFormValue tableRowValue = rows.get(i);
                                // Each carried row gets the outer form value as its parent.
                                tableRowValue.setParentValue(formValue);
                                tableSelectionControlValue.add(tableRowValue, itemsHashCodes.get(i));
                            }
                        }
                        innerFormValue.addControlValue(tableSelectionControlValue);
                    }

                    Bundle extraBundle = new Bundle();
                    // The selection control's id travels with the pushed form under
                    // "parentControlId".
                    extraBundle.putString("parentControlId", controlId);
                    SnappiiApplication.getFormManager().pushFormForResult(innerFormValue, NavigationAction.ENTER_TABLE_SELECTION, extraBundle);
                }
            } catch (Exception e) {
                Timber.e(e.toString());
            }
        }
    }
}
