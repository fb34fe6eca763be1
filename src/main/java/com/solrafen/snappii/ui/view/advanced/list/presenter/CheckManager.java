package com.solrafen.snappii.ui.view.advanced.list.presenter;

import java.util.Collection;

/**
 * Keeps which items of a list are checked, by their hash codes.
 */
public interface CheckManager<T> {

    void setItemChecked(T item, boolean isChecked);

    void setCheckedItems(Collection<T> items);

    void addCheckedItems(Collection<T> items);

    void setCheckedItemsHashes(Collection<Integer> hashes);

    boolean isItemChecked(T item);

    int getItemCheckedCount();

    void uncheckAllItems();
}
