package com.solrafen.snappii.ui.view.advanced.list.presenter;

/**
 * The items a list shows, and whether each is checked.
 */
public interface CheckableDataProvider<T> {

    T getItem(int position);

    int getCount();

    boolean isItemChecked(int position);
}
