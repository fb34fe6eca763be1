package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.File;

import rx.Observable;

public interface FormReportListInteractor {

    /**
     * @return whether the server has made the report of the row
     */
    Observable<Boolean> checkReportComplete(DatasourceItem datasourceItem, NewSnappiiRequestor requestor);

    /**
     * @return the report file, downloaded unless it is already stored
     */
    Observable<File> downloadReport(DatasourceItem datasourceItem);
}
