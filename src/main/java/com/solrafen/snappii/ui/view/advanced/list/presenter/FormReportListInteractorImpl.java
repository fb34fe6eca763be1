/*
 * Resolves and caches form report files kept as items of the data source with id -1.
 * checkReportComplete emits true at once for finished reports. Otherwise it asks the requestor for
 * the report link, stores the URL, marks the item complete, clears its local path and persists the
 * item, and only then emits true. downloadReport reuses the file at the stored local path if it
 * still exists, or else downloads the stored URL into the reports cache and records the new path.
 * Both methods change the passed item and persist it through DataSourceManager.update, keyed by
 * its primary key.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;

public class FormReportListInteractorImpl implements FormReportListInteractor {
    @Override
    public Observable<Boolean> checkReportComplete(final DatasourceItem datasourceItem, final NewSnappiiRequestor requestor) {
        // an item without the flag counts as complete
        boolean isComplete = !datasourceItem.getRawValues().containsKey("isComplete") || Boolean.parseBoolean(datasourceItem.getRawValues().get("isComplete"));
        // Boolean.parseBoolean accepts only "true", ignoring case, so a stored "TRUE" counts as
        // complete but "1" or "yes" does not.
        if (isComplete) {
            return Observable.just(true);
        } else {
            return Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(final Subscriber<? super Boolean> subscriber) {
                    // Nothing runs until subscription, and each subscription sends a fresh link
                    // request.
                    String jobId = datasourceItem.getRawValues().get("reportId");
                    try {
                        // A failure ends the stream with that error whether it is thrown by the
                        // call itself or reported through the handler's onError.
                        requestor.getReportLink(jobId, new AsyncHandler<String>() {
                            @Override
                            public void onSuccess(String reportUrl) {
                                DataSource formReportsDS = SnappiiApplication.getConfig().getDataSourceById(-1);
                                DataSourceUtils.fillDataSourceItem(formReportsDS, datasourceItem, "reportUrl", reportUrl);
                                DataSourceUtils.fillDataSourceItem(formReportsDS, datasourceItem, "isComplete", String.valueOf(true));
                                // Clearing the local path makes the next downloadReport skip any
                                // old cached file and fetch the new URL.
                                DataSourceUtils.fillDataSourceItem(formReportsDS, datasourceItem, "localPath", "");
                                try {
                                    // The item is persisted before true is emitted. If the update
                                    // fails, an error is reported instead, even though the
                                    // in-memory item already holds the new values.
                                    DataSourceManager.getInstance().update(-1, datasourceItem.getPrimaryKey(), datasourceItem.getRawValues());
                                    subscriber.onNext(true);
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                subscriber.onError(e);
                            }
                        });
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            });
        }
    }

    @Override
    public Observable<File> downloadReport(final DatasourceItem datasourceItem) {
        // fromCallable defers the work until subscription and turns any thrown exception into
        // onError. No scheduler is set here, so the download runs on the subscribing thread.
        return Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                String localPath = datasourceItem.getRawValues().get("localPath");
                // A cached file is reused only when the path is non-empty and the file still
                // exists; otherwise the report is downloaded again.
                if (!StringUtils.isEmpty(localPath) && FileUtils.isFileExists(localPath)) {
                    return new File(localPath);
                }

                String reportUrl = datasourceItem.getRawValues().get("reportUrl");
                File targetFile = InternalStorageProvider.getInstance().getAppStorage().reports().newCachedFile(reportUrl);
                FileDownloader.download(reportUrl, targetFile);

                DataSource formReportsDS = SnappiiApplication.getConfig().getDataSourceById(-1);
                DataSourceUtils.fillDataSourceItem(formReportsDS, datasourceItem, "localPath", targetFile.getPath());
                // Persisting the new path lets later calls take the cache branch above.
                DataSourceManager.getInstance().update(-1, datasourceItem.getPrimaryKey(), datasourceItem.getRawValues());
                return targetFile;
            }
        });
    }
}
