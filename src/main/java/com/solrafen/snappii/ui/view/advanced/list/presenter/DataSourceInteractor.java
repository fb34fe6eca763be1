/*
 * Wraps synchronous DataSourceManager calls as lazy Rx sources for select, add, update and remove.
 * Add, update and remove run on whatever thread subscribes and turn any exception into onError. A
 * select runs through executeQuery, which keeps fetching successive pages of the same query until
 * enough non-deleted rows are gathered, and load merges those pages into one result. executeQuery
 * advances the query's start index in place, so a pager that increments it next continues after
 * the last page fetched.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import java.util.List;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class DataSourceInteractor {

    /**
     * Merges every page emitted by executeQuery into one DataSourceSelectResult: items are
     * concatenated and the total is taken from the last non-null page. For example, pages of 20
     * and 20 items with total 100 give 40 items and total 100. Null pages are skipped.
     */
    public rx.Single<DataSourceSelectResult> load(SelectDataQuery query) {
        return executeQuery(query)
                .subscribeOn(Schedulers.io())
                .collect(DataSourceSelectResult::new, (r, next) -> {
                    if (next != null) {
                        r.getItems().addAll(next.getItems());
                        r.setTotal(next.getTotal());
                    }
                })
                .subscribeOn(Schedulers.io())
                .toSingle();
    }

    public Single<DataSourceRemoveResult> removeItem(DatasourceItem item) {
        // Delegates using the item's own data-source id and primary key.
        return removeItem(item.getDataSourceId().intValue(), item.getPrimaryKey());
    }

    /**
     * Runs DataSourceManager.remove on subscription and passes its result on as success; any
     * exception is sent to onError.
     */
    public Single<DataSourceRemoveResult> removeItem(int dataSourceId, String itemKey) {
        return Single.create(new Single.OnSubscribe<DataSourceRemoveResult>() {
            @Override
            public void call(SingleSubscriber<? super DataSourceRemoveResult> subscriber) {
                try {
                    subscriber.onSuccess(DataSourceManager.getInstance().remove(dataSourceId, itemKey));
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same lazy pattern as removeItem, for inserts.
     */
    public Single<DataSourceAddResult> addItem(AddDataQuery query) {
        return Single.create(new Single.OnSubscribe<DataSourceAddResult>() {
            @Override
            public void call(SingleSubscriber<? super DataSourceAddResult> subscriber) {
                try {
                    subscriber.onSuccess(DataSourceManager.getInstance().add(query));
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same lazy pattern as removeItem, for updates.
     */
    public Single<DataSourceUpdateResult> updateItem(UpdateDataQuery query) {
        return Single.create(new Single.OnSubscribe<DataSourceUpdateResult>() {
            @Override
            public void call(SingleSubscriber<? super DataSourceUpdateResult> subscriber) {
                try {
                    subscriber.onSuccess(DataSourceManager.getInstance().update(query));
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Loops on blocking selects: each page's non-deleted rows are added to filteredCount, and
     * while that is below the page size and rows remain on the server, start is advanced and the
     * next page is fetched. Every raw page is emitted, and an empty page or a full page of live
     * rows completes the stream.
     */
    private Observable<DataSourceSelectResult> executeQuery(SelectDataQuery query) {
        return Observable.create(new Observable.OnSubscribe<DataSourceSelectResult>() {
            @Override
            public void call(Subscriber<? super DataSourceSelectResult> subscriber) {
                boolean exit = false;
                int filteredCount = 0;
                while (!exit) {
                    try {
                        DataSourceSelectResult result = selectItems(query);
                        // Checked right after the blocking call so a cancelled subscriber gets
                        // nothing further.
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        if (!result.isSuccess()) {
                            // A failed result becomes a SnappiiApiException carrying the result's
                            // error code, and the loop ends.
                            subscriber.onError(new SnappiiApiException("Select error.", 0, result.getErrorCode()));
                            break;
                        }
                        List<DatasourceItem> items = result.getItems();
                        // An empty page means nothing is left, so the stream completes.
                        if (items.isEmpty()) {
                            exit = true;
                        } else {
                            filteredCount +=
                                    FluentIterable.from(items)
                                            .filter(item -> item != null && !item.isSnappiiIsDeleted())
                                            .size();
                            int pageSize = query.getPageSize();
                            int start = query.getStart();
                            // Example with page size 20 and start 0: the first page has 20 rows, 5
                            // of them deleted, so filteredCount is 15, and 0*20+15 = 15 < total
                            // 100, so start becomes 1 and the loop fetches again. A second page of
                            // 20 live rows brings filteredCount to 35, which is at least 20, so
                            // the loop exits.
                            if ((!(filteredCount < pageSize && (pageSize * start + filteredCount) < result.getTotal()))) {
                                exit = true;
                            } else {
                                query.setStart(start + 1);
                            }
                        }
                        if (subscriber.isUnsubscribed()) {
                            return;
                        } else {
                            // Emitted before onCompleted so the final page is included in the
                            // collected result.
                            subscriber.onNext(result);
                        }
                        if (exit) {
                            subscriber.onCompleted();
                        }
                    } catch (Exception e) {
                        // Errors, including those from selectSync, reach the subscriber only if it
                        // is still subscribed; the loop stops either way.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(e);
                        }
                        break;
                    }
                }
            }
        });
    }

    private DataSourceSelectResult selectItems(SelectDataQuery selectQuery) throws Exception {
        // Runs the select synchronously on the calling thread.
        return DataSourceManager.getInstance().selectSync(selectQuery);
    }
}
