/*
 * Wraps an AdvancedListPresenterImpl whose data provider is a FavoritesDataProvider and forwards
 * every presenter call to it unchanged, except item clicks. A click is turned into the item that
 * the favorites row refers to, and that item is loaded directly rather than by position.
 * Lifecycle, selection, editing, sharing and search therefore behave exactly as in the wrapped
 * presenter, with the same arguments.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.FavoritesDataProvider;

import java.util.List;

public class FavoritesPresenterWrapper implements AdvancedListPresenter {

    /**
     * Holds all list state; this wrapper keeps none of its own.
     */
    private final AdvancedListPresenterImpl advancedListPresenter;

    public FavoritesPresenterWrapper(AdvancedListPresenterImpl advancedListPresenter) {
        this.advancedListPresenter = advancedListPresenter;
    }

    @Override
    public void onAttachedToWindow() {
        advancedListPresenter.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        advancedListPresenter.onDetachedFromWindow();
    }

    @Override
    public void loadData() {
        advancedListPresenter.loadData();
    }

    @Override
    public void onItemClick(final int position) {
        // The cast requires the wrapped presenter's provider to be a FavoritesDataProvider; with
        // any other provider this line throws ClassCastException.
        DatasourceItem reference = ((FavoritesDataProvider) advancedListPresenter.getDataProvider()).getReferencedItem(position);
        // do not use position here as we are using item as pointer in the original dataProvider
        advancedListPresenter.onItemLoad(reference);
    }

    @Override
    public void onItemCheck(int position, boolean isChecked) {
        // Unlike clicks, checking, editing and deleting pass the row position straight through
        // without mapping it to the referenced item.
        advancedListPresenter.onItemCheck(position, isChecked);
    }

    @Override
    public void addItem() {
        advancedListPresenter.addItem();
    }

    @Override
    public void editItem(int position) {
        advancedListPresenter.editItem(position);
    }

    @Override
    public void deleteItem(int position) {
        advancedListPresenter.deleteItem(position);
    }

    @Override
    public void clearItems() {
        advancedListPresenter.clearItems();
    }

    @Override
    public void onShareClicked() {
        advancedListPresenter.onShareClicked();
    }

    @Override
    public void share(String shareFormat) {
        advancedListPresenter.share(shareFormat);
    }

    @Override
    public void search(String query) {
        advancedListPresenter.search(query);
    }

    @Override
    public void selectAll(boolean selected) {
        advancedListPresenter.selectAll(selected);
    }

    @Override
    public void onDataSourceInvalidated(int dsId, DataSourceInvalidateListener.Reason reason, List<String> ids) {
        advancedListPresenter.onDataSourceInvalidated(dsId, reason, ids);
    }

    @Override
    public void onScrollChanged(int firstVisibleItem, int visibleItemCount) {
        advancedListPresenter.onScrollChanged(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void syncSelectAllButtonState() {
        advancedListPresenter.syncSelectAllButtonState();
    }

    @Override
    public void enableShareMode() {
        advancedListPresenter.enableShareMode();
    }

    @Override
    public void onCloseShare() {
        advancedListPresenter.onCloseShare();
    }

    @Override
    public void onDestroy() {
        advancedListPresenter.onDestroy();
    }
}
