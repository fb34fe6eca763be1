/*
 * Produces PDF reports of list items through the requestor. makePdf asks the server for a report,
 * downloads the returned file into the downloads cache on the I/O scheduler and emits that file.
 * sendPdf makes the same request with the last flag set to true and just completes on success,
 * downloading nothing. Both build the report name from the control's report file name, with user
 * and device tags replaced.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.common.collect.Lists;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import rx.Completable;
import rx.CompletableSubscriber;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ShareListItemsInteractorImpl {

    /**
     * Supplies the report file name and is passed along with every server request.
     */
    private AdvancedControl control;

    public ShareListItemsInteractorImpl(AdvancedControl control) {
        this.control = control;
    }

    public Single<File> makePdf(final Collection<DatasourceItem> items, final DataSource ds, final NewSnappiiRequestor requestor) {
        return requestServerToMakePdf(items, requestor);
    }

    public Completable sendPdf(final Collection<DatasourceItem> items, final DataSource ds, final NewSnappiiRequestor requestor) {
        return requestServerToSendPdf(items, requestor);
    }

    private Single<File> requestServerToMakePdf(final Collection<DatasourceItem> items, final NewSnappiiRequestor requestor) {
        // The name is computed once, when makePdf is called, not on each subscription; sendPdf
        // instead computes it on each subscription.
        final String reportFileName = prepareReportName();

        return Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(final SingleSubscriber<? super String> singleSubscriber) {
                try {
                    // The items are copied into a new ArrayList, so the request gets a list
                    // whatever collection type was passed in.
                    requestor.sendDataItemsPDF(Lists.newArrayList(items), control, reportFileName, false, new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String fileUrl) {
                            singleSubscriber.onSuccess(fileUrl);
                        }

                        @Override
                        public void onError(Exception e) {
                            singleSubscriber.onError(e);
                        }
                    });
                } catch (IOException | JSONException e) {
                    singleSubscriber.onError(e);
                }
            }
        })
                .observeOn(Schedulers.io())
                .flatMap(new Func1<String, Single<File>>() {
                    @Override
                    public Single<File> call(String url) {

                        String fileExtension = FileUtils.getFileExtension(url);
                        if (StringUtils.isEmpty(fileExtension)) {
                            // For example, with report name Orders, a URL whose extension
                            // FileUtils gives as xlsx yields Orders.xlsx, and a URL with no
                            // extension yields Orders.pdf.
                            fileExtension = "pdf";
                        }

                        File targetFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(reportFileName + "." + fileExtension);
                        try {
                            FileDownloader.download(url, targetFile);
                            return Single.just(targetFile);
                        } catch (IOException | NetworkException e) {
                            // Download failures are returned as an error Single rather than thrown
                            // out of flatMap.
                            return Single.error(e);
                        }
                    }
                });
    }

    private String prepareReportName() {
        String reportFileName = control.getReportFileName();
        // An empty or null name is returned as it is, with no tag replacement.
        if (StringUtils.isNotEmpty(control.getReportFileName())) {
            // replace user and device tags
            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
            // User tags are replaced first, then device tags in the result.
            reportFileName = Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(reportFileName, userInfo));
        }
        return reportFileName;
    }

    private Completable requestServerToSendPdf(final Collection<DatasourceItem> items, final NewSnappiiRequestor requestor) {
        return Completable.create(new Completable.OnSubscribe() {
            @Override
            public void call(final CompletableSubscriber completableSubscriber) {
                final String reportFileName = prepareReportName();

                try {
                    requestor.sendDataItemsPDF(Lists.newArrayList(items), control, reportFileName, true, new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String fileUrl) {
                            // The returned URL is ignored; only the success of the request matters
                            // here.
                            completableSubscriber.onCompleted();
                        }

                        @Override
                        public void onError(Exception e) {
                            completableSubscriber.onError(e);
                        }
                    });
                } catch (IOException | JSONException e) {
                    completableSubscriber.onError(e);
                }
            }
        });
    }
}
