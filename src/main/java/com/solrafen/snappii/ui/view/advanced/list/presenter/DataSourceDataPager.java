/*
 * Pages through a data source by moving the query's start index forward one step per request and
 * asking the interactor to load it. The running count of loaded items and the reported total
 * decide whether more pages remain. A volatile loading flag blocks overlapping loads. changeQuery
 * must be called before nextPage.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class DataSourceDataPager implements DataPager<DatasourceItem, SelectDataQuery> {

    private DataSourceInteractor interactor;
    private SelectDataQuery query;
    /**
     * -1 means no load has reported a total yet, so hasNextPage treats the end as unknown.
     */
    private int total = -1;
    private int currentItemsCount = 0;
    private volatile boolean isLoading = false;

    public DataSourceDataPager(DataSourceInteractor interactor) {
        this.interactor = interactor;
    }

    @Override
    public Single<List<DatasourceItem>> nextPage() {
        if (isLoading || !hasNextPage()) {
            return Single.just(Collections.<DatasourceItem>emptyList());
        }
        // After reset the start is -1, so the first call loads start 0.
        transformQueryForNextPage(query);
        isLoading = true;
        return rx.Single.defer(() -> interactor.load(query))
                .doOnSuccess(r -> {
                    total = r.getTotal();
                    // Counts items before null or deleted ones are filtered out, so the count
                    // matches the source's total.
                    currentItemsCount += r.getItems().size();
                })
                .subscribeOn(Schedulers.io())
                .flatMap(dataSourceSelectResult -> Single.just(dataSourceSelectResult.getItems()))
                .subscribeOn(Schedulers.io())
                .flatMap(items -> Observable.from(items).filter(item -> item != null && !item.isSnappiiIsDeleted()).toList().toSingle())
                .doOnSuccess(datasourceItems -> isLoading = false)
                .doOnUnsubscribe(() -> {
                    Timber.v("nextPage Observable unsubscribed");
                    isLoading = false;
                });
    }


    private void transformQueryForNextPage(SelectDataQuery query) {
        query.setStart(query.getStart() + 1);
    }

    @Override
    public boolean hasNextPage() {
        // With a total of 25, 20 loaded gives true and 25 loaded gives false.
        return !isLoading && (total < 0 || currentItemsCount < total);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void reset() {
        query.setStart(-1);
        total = -1;
        currentItemsCount = 0;
        isLoading = false;
    }

    @Override
    public boolean changeQuery(final SelectDataQuery query) {
        if (isLoading) {
            // An equal query that is still loading is kept rather than restarted.
            if (this.query != null && this.query.equals(query)) {
                return false;
            }
        }
        this.query = query;
        reset();
        return true;
    }
}
