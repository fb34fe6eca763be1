/*
 * Tracks checked items by the hash code that getItemHashCode gives them, kept in a synchronized
 * set. Items with equal hashes therefore count as one, and the checked count is the number of
 * distinct hashes.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class MultipleItemsCheckManager<T> extends AbstractCheckManager<T> {

    private Set<Integer> checkedItemsHashCodes = Collections.synchronizedSet(new HashSet<Integer>());

    @Override
    public void setItemChecked(T item, boolean isChecked) {
        if (!isChecked) {
            checkedItemsHashCodes.remove(getItemHashCode(item));
        } else {
            checkedItemsHashCodes.add(getItemHashCode(item));
        }
    }

    @Override
    public void setCheckedItems(Collection<T> items) {
        // Replaces rather than merges: the set is emptied before the new items are added.
        uncheckAllItems();
        addCheckedItems(items);
    }

    @Override
    public void addCheckedItems(Collection<T> items) {
        for (T item : items) {
            checkedItemsHashCodes.add(getItemHashCode(item));
        }
    }

    @Override
    public void setCheckedItemsHashes(Collection<Integer> hashes) {
        // Adds to the current hashes without clearing them first, unlike setCheckedItems.
        checkedItemsHashCodes.addAll(hashes);
    }

    @Override
    public boolean isItemChecked(T item) {
        // A null item always counts as unchecked.
        return item != null && checkedItemsHashCodes.contains(getItemHashCode(item));
    }

    @Override
    public int getItemCheckedCount() {
        return checkedItemsHashCodes.size();
    }

    @Override
    public void uncheckAllItems() {
        checkedItemsHashCodes.clear();
    }
}
