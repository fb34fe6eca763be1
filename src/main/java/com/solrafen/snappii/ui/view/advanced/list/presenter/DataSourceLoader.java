/*
 * Loads a data-source-backed list one page at a time and fills single items with their one-to-one
 * related records. Paging is handed to the DataPager. getObservableData fetches the next page on
 * the I/O scheduler and appends it to the shared DataSourceDataProvider, while hasMoreData and
 * changeQuery just forward to the pager. fillItemFromRelationship fetches each matching child
 * record through the requestor and copies its values into the given item under prefixed keys.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

public class DataSourceLoader implements DataLoader {
    private final DataSourceDataProvider dataProvider;
    private final NewSnappiiRequestor requestor;
    private final DataPager<DatasourceItem, SelectDataQuery> dataPager;

    public DataSourceLoader(DataSourceDataProvider dataProvider, NewSnappiiRequestor requestor, DataPager<DatasourceItem, SelectDataQuery> dataPager) {
        this.dataProvider = dataProvider;
        this.requestor = requestor;
        this.dataPager = dataPager;
    }

    protected DataSourceDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public Single<List<DatasourceItem>> getObservableData() {
        // Runs the page request on the I/O scheduler. Only when it succeeds is the page appended
        // to the provider, before subscribers receive it, so a failed page adds nothing.
        return dataPager.nextPage()
                .subscribeOn(Schedulers.io())
                .doOnSuccess(dataProvider::addItems);
    }

    @Override
    public Single<DatasourceItem> fillItemFromRelationship(final DatasourceItem datasourceItem, final DataSource dataSource) {
        // The filter is lazy, so relationships are tested each time the iterable is walked, which
        // happens once per subscription. A relationship qualifies only if it is non-null,
        // one-to-one and has this data source as its parent.
        final FluentIterable<Relationship> relations = FluentIterable.from(dataSource.getRelationships()).filter(new Predicate<Relationship>() {
            @Override
            public boolean apply(Relationship relationship) {
                return relationship != null && Relationship.Type.ONE_TO_ONE.equals(relationship.getType()) && relationship.getParentDataSourceId() == dataSource.getId();
            }
        });

        return Single.create(new Single.OnSubscribe<DatasourceItem>() {
            @Override
            public void call(SingleSubscriber<? super DatasourceItem> singleSubscriber) {
                for (Relationship relation : relations) {
                    // Each lookup is synchronous, and no scheduler is set on this Single, so the
                    // requests run on whichever thread subscribes.
                    DataSourceSelectResult oneToOneItemResult = DataSourceUtils.getOneToOneDatasourceItemSync(relation.getChildDataSourceId(), datasourceItem, requestor);
                    // A result is merged only when it holds exactly one item; an empty or
                    // multi-item result leaves the item untouched for that relation.
                    if (oneToOneItemResult != null && oneToOneItemResult.getItems().size() == 1) {
                        DatasourceItem oneToOneItem = oneToOneItemResult.getItems().get(0);
                        // append oneToOne to this datasource values
                        for (String oneToOneDatasourceItemKey : oneToOneItem.getValues().keySet()) {
                            // Keys are prefixed with the child's data source id and a dot, so a
                            // child in data source 7 with key "name" becomes "7.name". An existing
                            // value under that key is overwritten.
                            datasourceItem.getValues().put(oneToOneItem.getDataSourceId() + "." + oneToOneDatasourceItemKey, oneToOneItem.getValues().get(oneToOneDatasourceItemKey));
                        }
                    }
                }
                // Emits the same instance that was passed in, now changed in place.
                singleSubscriber.onSuccess(datasourceItem);
            }
        });
    }

    @Override
    public boolean hasMoreData() {
        return dataPager.hasNextPage();
    }

    @Override
    public boolean changeQuery(SelectDataQuery newQuery) {
        return dataPager.changeQuery(newQuery);
    }
}
