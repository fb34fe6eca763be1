/*
 * Shows a table of datasource items that the user checks to build an STableSelectionValue. The
 * selected value lives in the TableSelectionPresenter: getValue reads it and setValue writes it.
 * Each change, whether from load, setValue, a single check, select-all or the Clear menu item,
 * ends in notifyValueChanged with the presenter's current value. The check and select-all paths
 * also call the user-input listener. Multiple-selection mode changes the toolbar mode and adds a
 * select-all observer when the adapter is set up.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.ui.view.advanced.list.presenter.TableSelectionPresenter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.STableSelectionValue;

import java.util.Arrays;
import java.util.List;

public final class STableSelectionView extends SAdvancedListView<STableSelectionValue> implements SCanBeChanged, WantToAppMenu {
    private UserInputListener userInputListener;

    public STableSelectionView(Context context) {
        super(context);
    }

    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        final View res = super.getToolbarLayout(inflater);
        // Multiple selection passes toolbar mode 4; single selection passes 0.
        setToolbarMode(getTableSelectionControl().getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE ? 4 : 0);
        return res;
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        // Once the data has loaded, the presenter's value is set back into it and then announced,
        // so listeners see the selection that matches the loaded rows.
        STableSelectionValue value = getValue();
        getPresenter().setValue(value);
        notifyValueChanged(value);
    }

    @Override
    public void initAdapter(CheckableDataProvider<DatasourceItem> initData, CellViewAdapter.EditPermissions editPermissions) {
        super.initAdapter(initData, editPermissions);
        setupSelectionMode();
    }

    private void setupSelectionMode() {
        // Only multiple selection gets a select-all observer. Single selection skips it, though
        // both modes use transparent selection cells.
        if (getTableSelectionControl().getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE) {
            registerSelectAllObserver();
        }
        getAdapter().setCellViewState(CellViewState.TRANSPARENT_SELECTION);
    }


    @Override
    public STableSelectionValue getValue() {
        return getPresenter().getValue();
    }



    @Override
    public void setValue(STableSelectionValue value) {
        getPresenter().setValue(value);
        notifyValueChanged(value);
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        // The superclass updates the checked state first, so getValue already includes this check
        // when it is announced.
        super.onItemCheck(position, checked);
        notifyValueChanged(getValue());
        fireUserInput();
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    protected TableSelectionPresenter getPresenter() {
        return (TableSelectionPresenter) super.getPresenter();
    }

    @Override
    public void onSelectAll(boolean value) {
        selectAll(value);
    }

    @Override
    public void selectAll(boolean selected) {
        // Here the user-input callback fires before the selection changes, while onItemCheck fires
        // it after the change.
        fireUserInput();
        super.selectAll(selected);
        notifyValueChanged(getValue());
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener stops any user-input callbacks after the view is destroyed.
        userInputListener = null;
        super.onDestroyView();
    }

    private void fireUserInput() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    private TableSelectionControl getTableSelectionControl() {
        return (TableSelectionControl) getAdvancedControl();
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        // The single menu item, Clear, unchecks every row through selectAll(false), so it also
        // notifies listeners and fires user input.
        return Arrays.asList(new CustomMenuItem(Utils.getLocalString("clearButton", "Clear"), new Runnable() {
            @Override
            public void run() {
                selectAll(false);
            }
        }));
    }

    @Override
    public boolean needAdjustHeight() {
        return true;
    }
}
