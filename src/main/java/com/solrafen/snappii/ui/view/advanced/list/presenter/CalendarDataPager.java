/*
 * Pager with the same interactor as DataSourceDataPager, except it reports a next page on every
 * call.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

public class CalendarDataPager extends DataSourceDataPager {
    public CalendarDataPager(DataSourceInteractor interactor) {
        super(interactor);
    }

    @Override
    public boolean hasNextPage() {
        return true;
    }
}
