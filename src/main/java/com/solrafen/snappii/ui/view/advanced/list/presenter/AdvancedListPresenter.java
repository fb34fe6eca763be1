/*
 * Declares what a list view forwards to its presenter. This covers loading, searching and
 * scrolling data, item clicks and checks, and adding, editing and deleting items. It also covers
 * share mode and select-all, invalidation of a data source by id and primary keys, and attach,
 * detach and destroy events.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DataSourceInvalidateListener;

import java.util.List;

public interface AdvancedListPresenter {

    void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> primaryKeys);

    void onItemClick(int position);

    void loadData();

    void onItemCheck(int position, boolean isChecked);

    void deleteItem(int position);

    void addItem();

    void editItem(int position);

    void search(String text);

    void onShareClicked();

    void share(String action);

    void selectAll(boolean isSelectAll);

    void clearItems();

    void onScrollChanged(int firstVisibleItem, int visibleItemCount);

    void onDestroy();

    void syncSelectAllButtonState();

    void enableShareMode();

    void onCloseShare();

    void onAttachedToWindow();

    void onDetachedFromWindow();
}
