/*
 * Presents a selectable table whose selection is mirrored into an STableSelectionValue. Each
 * checked row becomes a form value for the control and is stored under the row's hash code. The
 * check manager is chosen from the control's selection mode, so single mode holds one row and
 * multiple mode many. setValue restores checks from a saved value's hashes, and onItemCheck,
 * selectAll and select-all-on-load keep that value in step with the check state. The value must be
 * set before any check or select-all call, because those methods write to it without a null check.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;
import java.util.Map;

public class TableSelectionPresenterImpl extends AdvancedListPresenterImpl implements TableSelectionPresenter {

    /**
     * Selection result shared with callers through getValue; rows are added and removed by item
     * hash code.
     */
    private STableSelectionValue value;

    public TableSelectionPresenterImpl(AdvancedControl control,
                                       DatasourceItem formValue,
                                       DataSourceDataProvider datasourceValuesProvider,
                                       DataLoader datasourceValuesLoader,
                                       NewSnappiiRequestor requestor,
                                       DataSourceInteractor dataSourceInteractor,
                                       AdvancedControlView view) {
        super(control, formValue, datasourceValuesProvider, datasourceValuesLoader, requestor, dataSourceInteractor, view);
    }

    @Override
    protected TableSelectionControl getControl() {
        return (TableSelectionControl) super.getControl();
    }

    @Override
    protected CheckManager<DatasourceItem> createCheckManager() {
        TableSelectionControl.SelectionMode selectionMode = getControl().getSelectionMode();
        // Only MULTIPLE gets the multi-item manager; every other mode falls back to single
        // selection.
        switch (selectionMode) {
            case MULTIPLE:
                return new DatasourceMultipleItemCheckManager();
            default:
                return new DatasourceSingleItemCheckManager();
        }
    }

    @Override
    public void setValue(STableSelectionValue value) {
        this.value = value;
        CheckManager<DatasourceItem> checkManager = getCheckManager();
        // Before a check manager exists, or with a null value, the value is only stored and no
        // checks are applied.
        if (checkManager != null && value != null) {
            checkManager.setCheckedItemsHashes(value.getItemsHashCodes());
            getView().dataInvalidated();
        }
    }

    @Override
    public void onItemCheck(int itemPosition, boolean isChecked) {
        boolean singleSelection = getControl().getSelectionMode() != TableSelectionControl.SelectionMode.MULTIPLE;
        // In single mode, checking a row first clears all checks and the value, so the new row
        // becomes the only entry.
        if (singleSelection && isChecked) {
            selectAll(false);
        }
        super.onItemCheck(itemPosition, isChecked);

        DatasourceItem dataSourceItem = getDataProvider().getItem(itemPosition);

        // Adding and removing both key on the item's hashCode, the same kind of key that setValue
        // feeds to the check manager.
        if (isChecked) {
            int dataSourceValueHashCode = dataSourceItem.hashCode();
            SFormValue sFormValue = mapItemToValue(dataSourceItem, getControl());
            value.add(sFormValue, dataSourceValueHashCode);
        } else {
            int dataSourceValueHashCode = dataSourceItem.hashCode();
            value.removeWithItemHashCode(dataSourceValueHashCode);
        }
    }

    @Override
    public void selectAll(boolean selected) {
        // The parent updates the check state first, and the loop below rebuilds the value from it;
        // for example, with rows 0 and 2 of three checked, the value ends with exactly those two
        // entries.
        super.selectAll(selected);
        value.clear();

        if (selected) {
            DataSourceDataProvider dataProvider = getDataProvider();
            List<DatasourceItem> dataSourceValues = dataProvider.getItems();
            for (int i = 0; i < dataSourceValues.size(); i++) {
                if (dataProvider.isItemChecked(i)) {
                    TableSelectionControl control = getControl();
                    DatasourceItem dataSourceValue = dataSourceValues.get(i);
                    SFormValue sFormValue = mapItemToValue(dataSourceValue, control);
                    value.add(sFormValue, dataSourceValue.hashCode());
                }
            }

        }
    }

    @Override
    public STableSelectionValue getValue() {
        return value;
    }

    @Override
    public void onItemsLoaded(List<DatasourceItem> items) {
        // Checks are set and mirrored into the value before the parent handles the loaded items.
        if (getControl().isSelectAllOnLoad() && items != null) {
            CheckManager<DatasourceItem> checkManager = getCheckManager();
            checkManager.addCheckedItems(items);
            selectAll(true);
        }
        super.onItemsLoaded(items);
    }

    private SFormValue mapItemToValue(DatasourceItem dataSourceValue, TableSelectionControl control) {
        Map<String, SValue> values = dataSourceValue.getValues();
        SFormValue sFormValue = new SFormValue(control.getControlId());
        sFormValue.addControlValues(DataSourceUtils.getSValues(control.getDataSourceId(), control.getFields(), values));
        sFormValue.setDatasourceItem(dataSourceValue);
        return sFormValue;
    }

    @Override
    protected SelectDataQuery createSelectQuery() {
        SelectDataQuery selectDataQuery = super.createSelectQuery();
        selectDataQuery.setIgnoreRelations(true);
        return selectDataQuery;
    }
}
