/*
 * Holds the loaded data-source items in a list for adapter-style access by position, and tells
 * registered DataSetObservers when the list changes. The checked state comes from an optional
 * CheckManager, so items count as unchecked until one is set.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSourceDataProvider implements CheckableDataProvider<DatasourceItem> {

    private CheckManager<DatasourceItem> checkManager;
    /**
     * Observers get notifyChanged on add and remove, and notifyInvalidated on clear.
     */
    private DataSetObservable observable = new DataSetObservable();
    protected List<DatasourceItem> availableItems = new ArrayList<>();

    public void setCheckManager(CheckManager<DatasourceItem> checkManager) {
        this.checkManager = checkManager;
    }

    @Override
    public DatasourceItem getItem(int pos) {
        // A position past the end yields null; a negative position makes ArrayList.get throw
        // IndexOutOfBoundsException.
        if (pos < availableItems.size()) {
            return availableItems.get(pos);
        }
        return null;
    }

    @Override
    public int getCount() {
        return availableItems.size();
    }

    @Override
    public boolean isItemChecked(int pos) {
        // With no CheckManager set, every position reports unchecked.
        if (checkManager == null) {
            return false;
        }
        DatasourceItem item = getItem(pos);
        return item != null && checkManager.isItemChecked(item);
    }

    public List<DatasourceItem> getItems() {
        // A read-only view, so it reflects later changes to the list without allowing callers to
        // modify it.
        return Collections.unmodifiableList(availableItems);
    }

    protected void remove(DatasourceItem item) {
        // Removes the first equal item only.
        availableItems.remove(item);
        observable.notifyChanged();
    }

    protected void clear() {
        availableItems.clear();
        observable.notifyInvalidated();
    }

    public void addItems(List<DatasourceItem> items) {
        availableItems.addAll(items);
        observable.notifyChanged();
    }

    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterAll() {
        observable.unregisterAll();
    }
}
