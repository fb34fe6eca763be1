package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * For lists whose rows are not added or edited here.
 */
public class EmptyItemEditView implements ItemEditView {

    @Override
    public void add(DatasourceItem emptyItem, DatasourceItem parentItem) {
    }

    @Override
    public void edit(DatasourceItem item, DatasourceItem parentItem) {
    }
}
