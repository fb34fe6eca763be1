/*
 * A click starts a background preload unless one for the same button is already running. The
 * in-progress flag lives on the button, so every listener built for that button shares it. preload
 * selects each data source from the server on an io thread, and the result is handled on the main
 * thread. On success, each data source is synced with its listeners; any failure clears the flag
 * and progress indicator and shows an error toast.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewProgressWrapper;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Loads all records of the button's data sources (through its search filters) from the server, so that they are
 * at hand offline.
 */
public class DataPreloadClickListener implements Executor {
    private final Context context;
    private final DataPreloadButton button;
    private final SView view;

    public DataPreloadClickListener(Context context, DataPreloadButton button, SView view) {
        this.context = context;
        this.button = button;
        this.view = view;
    }

    @Override
    public void execute() {
        // compareAndSet claims the flag atomically; a second click while it is true returns here,
        // so only one preload runs per button.
        if (!button.getInProgress().compareAndSet(false, true)) {
            return;
        }
        showProgress(true);
        preload(button)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Integer>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "On data preload");
                        // The flag must be cleared on error too, or the button would ignore every
                        // later click.
                        button.getInProgress().set(false);
                        showProgress(false);
                        Toast.makeText(context, Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(List<Integer> dataSourceIds) {
                        // The flag and indicator are reset before syncing, so the button is usable
                        // again while the listeners are being updated.
                        button.getInProgress().set(false);
                        showProgress(false);
                        for (Integer dataSourceId : dataSourceIds) {
                            DataSourceManager.getInstance().syncDatasourceWithListeners(dataSourceId);
                        }
                        Toast.makeText(context, Utils.getLocalString("dataPreloadedMessage", "The data has been loaded"),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only a progress-wrapper view shows an indicator; other views give no visual feedback.
     */
    private void showProgress(boolean inProgress) {
        if (view instanceof SViewProgressWrapper) {
            ((SViewProgressWrapper) view).showLoadingIndicator(inProgress);
        }
    }

    /** Selects every record of each data source of the button from the server; emits the data source ids. */
    static Observable<List<Integer>> preload(final DataPreloadButton button) {
        // defer delays the selects until subscription, so with subscribeOn(Schedulers.io()) they
        // run off the main thread instead of when preload is called.
        return Observable.defer(new Func0<Observable<List<Integer>>>() {
            @Override
            public Observable<List<Integer>> call() {
                try {
                    // Data sources are selected one by one. The first failure throws and skips the
                    // rest, so the id list is emitted only when every select succeeded.
                    for (Integer dataSourceId : button.getDataSources()) {
                        select(dataSourceId, button.getDsFilteredOptions());
                    }
                    return Observable.just(button.getDataSources());
                } catch (Exception e) {
                    return Observable.error(e);
                }
            }
        });
    }

    private static void select(int dataSourceId, Map<Integer, ServerSearchConditions> filters) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setStart(0);
        // Start 0 with the largest int as page size asks for every record in a single page.
        query.setPageSize(Integer.MAX_VALUE);
        // Both cache flags are off, so the query goes to the server rather than using cached rows.
        query.setCanBePerformedOnCachedData(false);
        query.setAllowSelectFromCache(false);
        // The filters may be null or may lack this data source; in either case the query runs
        // unfiltered.
        ServerSearchConditions conditions = filters != null ? filters.get(dataSourceId) : null;
        if (conditions != null) {
            conditions.assignToQuery(null, query);
        }
        DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
        // An unsuccessful result becomes an IOException carrying the data source id, which preload
        // turns into onError.
        if (!result.isSuccess()) {
            throw new IOException("Preload of data source " + dataSourceId + " failed: " + result);
        }
    }
}
