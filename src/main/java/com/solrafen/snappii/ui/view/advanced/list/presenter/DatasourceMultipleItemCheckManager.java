package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Any number of data source rows may be checked.
 */
public class DatasourceMultipleItemCheckManager extends MultipleItemsCheckManager<DatasourceItem> {
}
