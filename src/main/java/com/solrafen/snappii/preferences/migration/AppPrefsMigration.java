/*
 * Brings an AppPrefs store up to its implementation version by stepping through each intermediate
 * version and running the upgrade step registered for it. Version 3 is the only version with a
 * step; it reads the app config and marks as synchronized those local-copy data sources whose
 * local tables already hold rows. The result is merged into the stored list of synchronized data
 * source ids.
 */
package com.solrafen.snappii.preferences.migration;

import android.content.Context;
import android.support.annotation.Keep;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.preferences.AppPrefs;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

@Keep
public class AppPrefsMigration implements PreferencesMigration<AppPrefs> {
    @Override
    public void onUpgrade(AppPrefs prefs, Context context, int oldVersion, int implementationVersion) {
        // Nothing to do when the stored and implementation versions already match.
        if (oldVersion ==  implementationVersion) return;

        VersionUpgrade currentVersion = null;

        // Steps one version at a time; e.g. a never-set version of -1 and implementation 4 visits
        // -1, 0, 1, 2 and 3, and only the pass for 3 runs a step, while a stored version above the
        // implementation version runs nothing.
        while (oldVersion < implementationVersion) {
            // Versions without a case leave currentVersion null and are just skipped.
            switch (oldVersion) {
                case 3:
                    currentVersion = new UpgradeFrom3();
                    break;
            }
            if (currentVersion != null) {
                Timber.i("Upgrading from version " + oldVersion);
                currentVersion.onUpgrade(prefs, context);
                // Reset so the next pass does not rerun this step when its version has no case.
                currentVersion = null;
            }
            oldVersion++;
        }
    }

    private static final class UpgradeFrom3 implements VersionUpgrade {

        @Override
        public void onUpgrade(AppPrefs prefsImpl, Context context) {
            final SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
            // Without an app module there is no config, and the migration below returns without
            // changing anything.
            final Config config = appModule != null
                    ? appModule.getConfig()
                    : null;
            migrateSynchronizedLocalDatasourcesFlags(prefsImpl, config);
        }

        private void migrateSynchronizedLocalDatasourcesFlags(final AppPrefs prefs, Config config) {
            if (config == null) return;
            // Ids already marked stay in this list and are written back together with any newly
            // found ones.
            final List<Long> synchronizedDs = prefs.getSynchronizedLocalDataSources();

            SelectDataQuery query = new SelectDataQuery();
            // One row is enough to show that a data source's local copy already has data.
            query.setPageSize(1);

            FluentIterable<DataSource> iterable =
                    FluentIterable.from(config.getDataSources())
                            .filter(new Predicate<DataSource>() {
                                @Override
                                public boolean apply(DataSource input) {
                                    // Only non-null local data sources set to copy data locally
                                    // and not already listed are checked; the int id is cast to
                                    // long so the boxed Long can equal the stored Long elements.
                                    return input != null && !input.isRemote()
                                            && input.getCommonSettings().isCopyDataAtLocal()
                                            && !synchronizedDs.contains((long) input.getId());
                                }
                            });

            for (DataSource dataSource : iterable) {
                query.setDataSourceId(dataSource.getId());
                try {
                    DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                    // A data source counts as synchronized only when the query succeeds and
                    // reports at least one row.
                    if (result.isSuccess() && result.getTotal() > 0) {
                        synchronizedDs.add(Long.valueOf(dataSource.getId()));
                    }
                } catch (Exception e) {
                    // A failing data source is logged and left unmarked, and the loop goes on with
                    // the rest.
                    Timber.e(String.format(Locale.US, "Error while check local dataSource %s if it is already synchronized", dataSource.getName()));
                }
            }
            // The list is saved once after all data sources have been checked.
            prefs.setSynchronizedLocalDataSources(synchronizedDs);
        }
    }

    private interface VersionUpgrade {
        void onUpgrade(AppPrefs prefs, Context context);
    }
}
