/*
 * Keeps the rows of one SelectDataQuery and reloads them on request. doQuery runs
 * DataSourceManager.selectSync on an io thread and delivers the result on the main thread, where
 * the rows are replaced and the listener is told. Each doQuery unsubscribes the previous load, so
 * only the latest one delivers. The listener gets onDataLoadingStarted, then either onDataLoaded
 * or onDataLoadingError. clear cancels the load and detaches the listener.
 */
package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The rows of one data source query: {@link #doQuery()} selects them off the main thread and tells the listener.
 */
public class DataSourceAdapter {
    private final SelectDataQuery query;
    /**
     * Its contents are replaced in onNext, which runs on the main thread.
     */
    private final List<DatasourceItem> items = new ArrayList<>();
    private Listener listener;
    /**
     * The running load; kept so the next doQuery or clear can unsubscribe it.
     */
    private Subscription subscription;

    public DataSourceAdapter(SelectDataQuery query) {
        this.query = query;
    }

    public SelectDataQuery getQuery() {
        return query;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs the query as it is now and replaces the rows with its result.
     */
    public void doQuery() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The io thread works on a new SelectDataQuery built from query at this moment, not on
        // query itself, which callers may keep changing.
        final SelectDataQuery current = new SelectDataQuery(query);
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
        subscription = Observable.fromCallable(new Callable<DataSourceSelectResult>() {
            @Override
            public DataSourceSelectResult call() throws Exception {
                return DataSourceManager.getInstance().selectSync(current);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DataSourceSelectResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // Throwables that are not Exceptions, such as Errors, are wrapped, so
                            // the listener always gets an Exception.
                            listener.onDataLoadingError(e instanceof Exception ? (Exception) e : new Exception(e));
                        }
                    }

                    @Override
                    public void onNext(DataSourceSelectResult result) {
                        // A null item list counts as an empty result: the old rows are still
                        // cleared and the listener gets an empty list.
                        List<DatasourceItem> newItems = result.getItems() != null
                                ? result.getItems() : new ArrayList<DatasourceItem>();
                        items.clear();
                        items.addAll(newItems);
                        if (listener != null) {
                            // The listener receives the result's own list, while items holds the
                            // same elements in a separate list, so remove on the adapter does not
                            // change what the listener got.
                            listener.onDataLoaded(DataSourceAdapter.this, newItems);
                        }
                    }
                });
    }

    public int getCurrentCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCurrentCount() - 1.
        return items.get(position);
    }

    public void remove(DatasourceItem item) {
        // Removes only the first equal item, and only from the local rows.
        items.remove(item);
    }

    /**
     * Stops a running query and forgets the rows and the listener.
     */
    public void clear() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        items.clear();
        // After clear, doQuery still works, but no listener is called until setListener is used
        // again.
        listener = null;
    }

    public interface Listener {
        void onDataLoadingStarted(DataSourceAdapter adapter);

        void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> newItems);

        void onDataLoadingError(Exception exception);
    }
}
