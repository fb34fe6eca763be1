/*
 * Callback surface a list presenter drives to show loading, errors, sharing, PDFs, email and row
 * changes, and to reach the toolbar, edit and detail views.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;

import java.io.File;
import java.util.List;

public interface AdvancedControlView {
    void showToast(String message);

    void showLoading();

    void hideLoading();

    void showItemLoadingIndicator();

    void hideItemLoadingIndicator();

    void showShareDialog(CharSequence[] titles);

    void onCloseShare();

    void showPdf(File file);

    void openEmailClient(File file, List<String> recipientsList);

    void initAdapter(CheckableDataProvider<DatasourceItem> provider, CellViewAdapter.EditPermissions
            editPermissions);

    void showMessage(String message);

    void showDataLoadingError(Throwable throwable);

    /**
     * ShoppingCartPresenter casts the result to ShoppingCartToolBarView, so a view used with it
     * must return that type.
     */
    ToolbarViewWrapper getToolbar();

    ItemEditView getEditView();

    DetailView getDetailView();

    void itemChanged(int position);

    void itemRangeChanged(int position, int itemCount);

    /**
     * TableSelectionPresenterImpl calls this after restoring checks from a saved value so the rows
     * redraw.
     */
    void dataInvalidated();

    void onItemRemoved(int position);

    void onSearchStarted();

    void setPresenter(AdvancedListPresenter advancedListPresenter);

    void setToolbarMode(int selectionMode);

    void showError(Throwable throwable);

    void onDataLoaded();
}
