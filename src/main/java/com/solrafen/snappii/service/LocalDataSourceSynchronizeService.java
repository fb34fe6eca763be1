/*
 * Copies the rows of local data sources from their global counterparts into local storage, once
 * per data source. The ids already synchronized are read from app preferences and handed to
 * DataSourceUtils, which picks the sources still needing a copy. Each picked source is read in
 * full with a GLOBAL select, and its non-deleted items, minus system fields, are added one at a
 * time. The source's id is then appended to the list. The list is written back to preferences
 * once, after the loop. Callers start the service with the intent from createIntent.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceType;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.preferences.AppPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class LocalDataSourceSynchronizeService extends IntentService {
    private static final String TAG = LocalDataSourceSynchronizeService.class.getSimpleName();

    public LocalDataSourceSynchronizeService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        copyDataFromRemoteToLocal();
    }

    /**
     * A source is marked as synchronized only if its select and the loop over its items finish
     * without an exception escaping to the outer catch; otherwise it is picked again on the next
     * run.
     */
    private void copyDataFromRemoteToLocal() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule == null) {
            Timber.i("SnappiiAppModule is null");
            return;
        }

        AppPrefs appPrefs = appModule.getAppPrefsProvider().getAppPrefs();
        List<Long> synchronizedLocalDataSources = appPrefs.getSynchronizedLocalDataSources();
        Iterable<DataSource> localDataSources = DataSourceUtils.getLocalDataSourcesNeededToSync(synchronizedLocalDataSources);
        if (FluentIterable.from(localDataSources).isEmpty()) {
            Timber.i("No new local data sources to sync");
        }
        for (DataSource dataSource : localDataSources) {
            int dataSourceId = dataSource.getId();

            final SelectDataQuery selectDataQuery = new SelectDataQuery();
            // Integer.MAX_VALUE as the page size makes the one select return every row in a single
            // page rather than the first page only.
            selectDataQuery.setPageSize(Integer.MAX_VALUE);
            selectDataQuery.setDataSourceId(dataSourceId);
            Timber.i("Started synchronization of local DataSource %s (%d)", dataSource.getName(), dataSource.getId());
            try {
                final DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(selectDataQuery, DataSourceType.GLOBAL);
                if (selectResult.getItems() != null && !selectResult.getItems().isEmpty()) {
                    final AddDataQuery addDataQuery = new AddDataQuery();

                    addDataQuery.setDataSourceId(dataSourceId);
                    // One AddDataQuery is reused for all items; only its values map is replaced
                    // before each add.
                    for (DatasourceItem item : selectResult.getItems()) {
                        try {
                            if (item.isSnappiiIsDeleted()) {
                                continue;
                            }
                            Map<String, String> values = new HashMap<>();
                            values.putAll(item.getRawValues());
                            // System fields are removed from the copy, so only the item's other
                            // raw values are passed to add; the item's own map is left unchanged.
                            for (String systemField : DataField.getSystemFields()) {
                                if (item.getRawValues().containsKey(systemField)) {
                                    values.remove(systemField);
                                }
                            }
                            addDataQuery.setValues(values);
                            DataSourceManager.getInstance().add(addDataQuery);
                        } catch (Exception e) {
                            Timber.e(e.getMessage());
                        }
                    }
                }
                // This also runs when the select returned no items, so an empty global source is
                // not queried again.
                synchronizedLocalDataSources.add((long) dataSourceId);
                Timber.i("Local DataSource %s (%d) synchronized", dataSource.getName(), dataSource.getId());
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        // Saved once for the whole run, so ids marked during this run are kept only if the loop
        // reaches this point.
        appPrefs.setSynchronizedLocalDataSources(synchronizedLocalDataSources);
    }

    public static Intent createIntent(Context context) {
        // Built from the application context so the intent holds no reference to a caller's
        // activity.
        return new Intent(context.getApplicationContext(), LocalDataSourceSynchronizeService.class);
    }
}
