/*
 * Contract for loading data-source items as a single Rx result, filling an item from a related
 * data source, swapping the select query and asking whether more data remains.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.List;

import rx.Single;

public interface DataLoader {

    Single<List<DatasourceItem>> getObservableData();

    Single<DatasourceItem> fillItemFromRelationship(DatasourceItem item, DataSource relationDataSource);

    boolean changeQuery(SelectDataQuery selectQuery);

    boolean hasMoreData();
}
