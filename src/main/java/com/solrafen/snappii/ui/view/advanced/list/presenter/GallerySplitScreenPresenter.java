/*
 * Drives a gallery with a split-screen detail pane and tracks which row the pane shows, so that
 * clicks on that row are ignored. Loading items selects row 0 and shows the pane, or hides the
 * pane when the list is empty. Clearing the list, or deleting the row that is shown, resets the
 * tracking.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;

import java.util.List;

public class GallerySplitScreenPresenter extends AdvancedListPresenterImpl {
    private int NO_POSITION = -1;
    /**
     * Holds -1 while no row is shown in the detail pane.
     */
    private int selectedDetailViewPosition = NO_POSITION;

    public GallerySplitScreenPresenter(AdvancedControl control, DatasourceItem filterItem, DataSourceDataProvider dataProvider, DataLoader dataLoader, NewSnappiiRequestor requestor, DataSourceInteractor dataSourceInteractor, AdvancedControlView advancedControlView) {
        super(control, filterItem, dataProvider, dataLoader, requestor, dataSourceInteractor, advancedControlView);
    }

    @Override
    public void onItemClick(int position) {
        // Clicking the row already shown does nothing, so it is not loaded again.
        if (selectedDetailViewPosition != position) {
            selectedDetailViewPosition = position;
            super.onItemClick(position);
        }
    }

    @Override
    public void deleteItem(int position) {
        // Resetting lets the row that moves into this position load on its next click.
        if (selectedDetailViewPosition == position) {
            selectedDetailViewPosition = NO_POSITION;
        }
        super.deleteItem(position);
    }

    @Override
    public void onItemsLoaded(List<DatasourceItem> items) {
        super.onItemsLoaded(items);
        if (getDataProvider().getCount() > 0) {
            getView().getDetailView().showView();
            // If row 0 is already shown, for example after a further page loads, this call does
            // nothing and the pane keeps its content.
            onItemClick(0);
        } else {
            getView().getDetailView().hideView();
            getView().getDetailView().hideLoading();
        }
    }

    @Override
    public void clearItems() {
        super.clearItems();
        // Resetting makes sure the next load's onItemClick(0) is not skipped.
        selectedDetailViewPosition = NO_POSITION;
        getView().getDetailView().hideView();
    }
}
