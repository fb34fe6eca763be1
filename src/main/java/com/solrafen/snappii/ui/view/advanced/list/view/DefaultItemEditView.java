/*
 * add and edit both go through openForm, which wraps the row in a new form value carrying the
 * control's add or update form id and mode, then pushes it on the application's form manager. The
 * parent row is ignored in both cases.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens the control's add form (mode 1) or update form (mode 2) for the row.
 */
public class DefaultItemEditView implements ItemEditView {

    private final AdvancedControl control;

    public DefaultItemEditView(AdvancedControl control) {
        this.control = control;
    }

    @Override
    public void add(DatasourceItem emptyItem, DatasourceItem parentItem) {
        // Add opens the add form on the empty row the caller supplies.
        openForm(control.getAddFormControlId(), 1, emptyItem);
    }

    @Override
    public void edit(DatasourceItem item, DatasourceItem parentItem) {
        openForm(control.getUpdateFormControlId(), 2, item);
    }

    private void openForm(String formControlId, int mode, DatasourceItem item) {
        SFormValue formValue = new SFormValue(formControlId);
        formValue.setMode(mode);
        formValue.setDatasourceItem(item);
        Bundle data = new Bundle();
        // The list control's id is sent along with the pushed form under the "parentControlId"
        // key.
        data.putString("parentControlId", control.getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, data);
    }
}
