package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ServerSearchConditions;

import timber.log.Timber;

/**
 * The data source row a form's controls take their values from: the row the form was opened on, if any. A form
 * (not opened from a list) that updates its data source (mode 2) without a row of that data source finds the row to
 * update through its update filter and sort. Null when there is no row.
 * Runs a data source query: call it off the main thread.
 */
public class FormDatasourceItemAutoFiller {
    private static final int MODE_UPDATE = 2;

    private final int formType;
    private String key;

    public FormDatasourceItemAutoFiller(int formType) {
        this.formType = formType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public DatasourceItem getAutoFillDatasourceItem(Control control, DatasourceItem datasourceItem, int mode) {
        Control form = control.isControlContainer() ? control.getWrappedControl() : control;
        if (formType == 0 && mode == MODE_UPDATE && form instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) form;
            FormAction action = universalForm.getDataSourceAction();
            if (action != null && action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE
                    && !(hasRow(datasourceItem) && datasourceItem.getDataSourceId() == action.getDataSourceId())) {
                DatasourceItem found = findRowToUpdate(universalForm, action.getDataSourceId());
                if (found != null) {
                    return found;
                }
            }
        }
        return hasRow(datasourceItem) ? datasourceItem : null;
    }

    private DatasourceItem findRowToUpdate(UniversalForm form, int dataSourceId) {
        ServerSearchConditions filter = form.getUpdateActionServerFilter();
        boolean hasFilter = filter != null && (!filter.whereItems.isEmpty() || !filter.requestParams.isEmpty());
        if (!hasFilter || !filter.isFilterReady(key)) {
            return null;
        }
        return selectRow(form, dataSourceId, filter);
    }

    private DatasourceItem selectRow(UniversalForm form, int dataSourceId, ServerSearchConditions filter) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setStart(0);
        query.setPageSize(1);
        query.setSortOptions(form.getServerSortOptions());
        filter.assignToQuery(key, query);
        try {
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (!result.isSuccess() || result.getItems() == null || result.getItems().isEmpty()) {
                return null;
            }
            DatasourceItem item = result.getItems().get(0);
            item.setDataSourceId(dataSourceId);
            return item;
        } catch (Exception e) {
            Timber.e(e, "Loading the row of form %s failed", form.getControlId());
            return null;
        }
    }

    private static boolean hasRow(DatasourceItem item) {
        return DatasourceItem.isItemValid(item) && !item.isEmpty();
    }
}
