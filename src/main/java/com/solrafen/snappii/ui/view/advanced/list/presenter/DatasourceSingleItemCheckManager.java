package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * At most one data source row is checked.
 */
public class DatasourceSingleItemCheckManager extends SingleItemsCheckManager<DatasourceItem> {
}
