package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Opens the forms that add a row to an advanced list or edit one.
 */
public interface ItemEditView {

    void add(DatasourceItem emptyItem, DatasourceItem parentItem);

    void edit(DatasourceItem item, DatasourceItem parentItem);
}
