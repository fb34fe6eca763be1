/*
 * Builds one query against the form's auto-fill data source and turns its first row into input
 * values. getAutoFillValues unwraps a container to its form and reads the auto-fill settings. It
 * then checks that the filter can be resolved with the key given through setKey and asks for a
 * single row with the settings' sort, aggregate function and filter. That row's values are mapped
 * onto inputs through the fields mapping. Each failed check, failed or empty result and thrown
 * exception gives an empty list, so a caller can't tell why nothing was filled.
 */
package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * The values a form's auto-fill settings give its inputs: the first row of the auto-fill data source that passes
 * the auto-fill filter (in its sort order, through its aggregate function), mapped field by field onto inputs.
 * Runs a data source query: call it off the main thread.
 */
public class FormFieldsAutoFiller {
    /**
     * Passed to the filter both to check that it is ready and to fill the query; set it before
     * calling getAutoFillValues.
     */
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public List<SValue> getAutoFillValues(Control control) {
        Control form = control.isControlContainer() ? control.getWrappedControl() : control;
        if (!(form instanceof UniversalForm)) {
            return Collections.emptyList();
        }
        AutoFillSettings settings = ((UniversalForm) form).getAutoFillSettings();
        if (settings == null || !settings.isUseFieldsMapping() || settings.getFieldsMapping().isEmpty()) {
            return Collections.emptyList();
        }
        ServerSearchConditions filter = settings.getFilterOptions();
        // A null filter is not a failed check: the query then runs unfiltered and takes the first
        // row of the whole data source in sort order.
        if (filter != null && !filter.isFilterReady(key)) {
            return Collections.emptyList();
        }

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(settings.getDataSourceId());
        query.setStart(0);
        // Only the first row is read, so only one row is requested; with an aggregate function
        // that row carries the aggregated values.
        query.setPageSize(1);
        if (settings.getAggregateFunction() != null) {
            query.setAggregateFunction(settings.getAggregateFunction());
        }
        if (settings.getSortOptions() != null) {
            query.setSortOptions(settings.getSortOptions().serverSortOptions);
        }
        if (filter != null) {
            filter.assignToQuery(key, query);
        }
        try {
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (!result.isSuccess() || result.getItems() == null || result.getItems().isEmpty()) {
                return Collections.emptyList();
            }
            return DataSourceUtils.getSValues(settings.getDataSourceId(), settings.getFieldsMapping(),
                    result.getItems().get(0).getValues());
        } catch (Exception e) {
            Timber.e(e, "Auto fill of form %s failed", form.getControlId());
            return Collections.emptyList();
        }
    }
}
