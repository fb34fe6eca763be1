/*
 * Presents a list of form reports that can be opened and deleted. A tap first asks the interactor
 * whether the report is complete, then downloads it, and then shows the file with the content type
 * stored on the item. Deleting an entry also removes the file at its stored local path. Queries
 * for the list get the control's search filter on top of the base query.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.ReportNotCompleteError;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.ui.view.advanced.list.view.FormReportListView;
import com.solrafen.snappii.values.SValue;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FormReportListPresenter extends AdvancedListPresenterImpl {

    private FormReportListInteractor formReportListInteractor;

    public FormReportListPresenter(AdvancedControl control, DatasourceItem filter, DataSourceDataProvider dataProvider, DataLoader dataLoader, NewSnappiiRequestor requestor, FormReportListInteractor formReportListInteractor, DataSourceInteractor dataSourceInteractor, AdvancedControlView advancedControlView) {
        super(control, filter, dataProvider, dataLoader, requestor, dataSourceInteractor, advancedControlView);
        this.formReportListInteractor = formReportListInteractor;
    }

    @Override
    protected FormReportListView getView() {
        return (FormReportListView) super.getView();
    }

    @Override
    public void onItemClick(int position) {
        final DatasourceItem item = getDataProvider().getItem(position);
        if (item == null) {
            Timber.e("DatasourceItem is null");
            return;
        }

        // The check and download run on the io scheduler, and the result is shown on the main
        // thread.
        formReportListInteractor.checkReportComplete(item, getRequestor())
                .flatMap(new Func1<Boolean, Observable<File>>() {
                    @Override
                    public Observable<File> call(Boolean isComplete) {
                        if (isComplete) {
                            return formReportListInteractor.downloadReport(item);
                        } else {
                            // An incomplete report is turned into an error, so it ends in the same
                            // error handler as a failed check or download.
                            return Observable.error(new ReportNotCompleteError());
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        // The content type is read from the raw values under "reportContentType"
                        // and may be null if that key is absent.
                        String contentType = item.getRawValues().get("reportContentType");
                        getView().showReport(file, contentType);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Every failure shows this one message, whether the report was not ready
                        // or the check or download failed.
                        view.showMessage("Report is not ready. Try again later");
                    }
                });
    }

    @Override
    public void deleteItem(int position) {
        // The item is read before super.deleteItem so that the local path comes from the entry
        // being deleted, whatever the base call does to the provider.
        DatasourceItem item = getDataProvider().getItem(position);
        super.deleteItem(position);
        SValue localPath = item.getValues().get("localPath");
        if (localPath == null || localPath.getTextValue() == null) {
            return;
        }
        String filePath = localPath.getTextValue();
        // A failed file deletion is only logged; the list entry has already been removed.
        if (!(new File(filePath).delete())) {
            Timber.e("Error delete file " + filePath);
        }
    }

    @Override
    protected SelectDataQuery createSelectQuery() {
        final SelectDataQuery query = super.createSelectQuery();
        // The filter is added to the query that the base class built, so base query settings stay
        // in place.
        getControl().assignSearchFilter(query);
        return query;
    }
}
