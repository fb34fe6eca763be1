/*
 * Handles the add action of a table input. If a table selection control is bound to this table and
 * does not allow new rows, it opens that selection instead. Otherwise it pushes a new child form
 * for entering a row and expects a result. checkTableSelection finds the binding by scanning every
 * control in the config for a container whose only child is a TableSelectionControl pointing at
 * this table.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class TableInputAddClick implements Executor {
    private final Context context;

    private final STableInputView view;
    private final TableInput tableInput;
    private final SFormValue formValue;

    public TableInputAddClick(Context context, STableInputView view, TableInput tableInput, SFormValue formValue) {
        this.context = context;

        this.view = view;
        this.tableInput = tableInput;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // The keyboard is hidden before either navigation path runs.
        Utils.hideKeyboard(context, view);

        String tableSelectionId = checkTableSelection();
        // A bound selection that allows creating rows falls through to the add form. The id found
        // is the container's, and getTableSelectionWrapperControl is given that container.
        boolean doTableSelection =
                StringUtils.isNotBlank(tableSelectionId) &&
                        !TableSelectionControl.getTableSelectionWrapperControl(SnappiiApplication.getConfig().getControlById(tableSelectionId)
                        ).isAllowCreateNewRows();

        if (doTableSelection){
            new TableSelectionClick(tableSelectionId, formValue).execute();
        } else {
            // The row form is keyed by the table's control id and gets the outer form value as its
            // parent.
            SFormValue innerFormValue = new SFormValue(getControlId());
            innerFormValue.setParentValue(formValue);
            DatasourceItem datasourceItem;
            // A valid outer datasource item gives the row a parent wrapper of it; otherwise the
            // row gets an empty item. In both cases the table's datasource id is set on it.
            if (formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem())) {
                datasourceItem = formValue.getDatasourceItem().createParentWrapper();
            } else {
                datasourceItem = DatasourceItem.createEmpty();
            }
            datasourceItem.setDataSourceId(tableInput.getDataSourceId());
            innerFormValue.setDatasourceItem(datasourceItem);

            Bundle extraBundle = new Bundle();
            // The table id travels with the pushed form in its extras under "table_id".
            extraBundle.putString("table_id", getControlId());
            SnappiiApplication.getFormManager().pushFormForResult(innerFormValue, NavigationAction.ENTER_TABLE_ADD_FORM, extraBundle);
        }
    }

    private String getControlId(){
        return tableInput.getControlId();
    }

    /**
     * Returns the id of the matching container, not of the selection control itself, taking the
     * first one the map iteration meets; returns null when none matches.
     */
    private String checkTableSelection(){
        String tableControlId = getControlId();
        String result = null;
        for (Control control : SnappiiApplication.getConfig().getControlMap().values()){
            // Example: a container with exactly one child, a TableSelectionControl whose table
            // input id equals this table's id, matches; a container with two children is skipped
            // even if one of them points here.
            if (control != null && control.getControls() != null && control.getControls().size() == 1 &&
                    control.getControls().get(0) instanceof TableSelectionControl) {

                TableSelectionControl tableSelectionControl = (TableSelectionControl)control.getControls().get(0);
                if (tableControlId.equals(tableSelectionControl.getTableInputId())){
                    result = control.getControlId();
                    break;
                }
            }
        }
        return result;

    }
}
