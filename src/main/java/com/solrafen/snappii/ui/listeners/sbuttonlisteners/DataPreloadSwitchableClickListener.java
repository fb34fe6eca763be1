/*
 * Toggles the shared offline mode from a button click. When the app is already offline, the click
 * switches back at once through OfflineModeManager. Otherwise it claims the button's in-progress
 * flag, marks loading in the manager, and runs DataPreloadClickListener.preload on an I/O thread,
 * with results handled on the main thread. Both the success path and the error path release the
 * flag and the loading mark. Only success flips the mode and resyncs the loaded data sources.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.SOfflineButtonProgressView;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The offline mode switch: going offline first loads the button's data sources, going back online is immediate.
 */
public class DataPreloadSwitchableClickListener implements Executor {
    private final Context context;
    private final DataPreloadButton button;

    public DataPreloadSwitchableClickListener(Context context, DataPreloadButton button, SOfflineButtonProgressView view) {
        this.context = context;
        this.button = button;
    }

    @Override
    public void execute() {
        final OfflineModeManager offlineModeManager = OfflineModeManager.getInstance();
        // Going online needs no preload, so the state changes at once and nothing is marked busy.
        if (offlineModeManager.isOffline()) {
            offlineModeManager.changeButtonsState(context);
            return;
        }
        // The compare-and-set lets only one preload run per button. A second tap while the first
        // is in flight sees true and returns without starting another.
        if (!button.getInProgress().compareAndSet(false, true)) {
            return;
        }
        offlineModeManager.setLoadingInProgress(true);
        DataPreloadClickListener.preload(button)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Integer>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "On data preload");
                        button.getInProgress().set(false);
                        offlineModeManager.setLoadingInProgress(false);
                        Toast.makeText(context, Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(List<Integer> dataSourceIds) {
                        button.getInProgress().set(false);
                        offlineModeManager.setLoadingInProgress(false);
                        // The mode changes only after the data has loaded; on error the app stays
                        // online.
                        offlineModeManager.changeButtonsState(context);
                        // Each id returned by the preload is resynced so its listeners see the
                        // freshly loaded data.
                        for (Integer dataSourceId : dataSourceIds) {
                            DataSourceManager.getInstance().syncDatasourceWithListeners(dataSourceId);
                        }
                    }
                });
    }
}
