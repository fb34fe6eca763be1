/*
 * Check manager that allows at most one checked item and remembers it only by its hash code, so
 * checking an item replaces any earlier choice and the count is 0 or 1.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import java.util.Collection;
import java.util.Iterator;

public class SingleItemsCheckManager<T> extends AbstractCheckManager<T> {

    /**
     * Hash of the single checked item, or null when nothing is checked.
     */
    private Integer checkedItemsHashCodes;

    @Override
    public void setItemChecked(T item, boolean isChecked) {
        // Unchecking always empties the slot, whichever item is named, because both branches yield
        // null when isChecked is false.
        if (isItemChecked(item) && !isChecked) {
            checkedItemsHashCodes = null;
        } else {
            checkedItemsHashCodes = isChecked ? getItemHashCode(item) : null;
        }
    }

    @Override
    public void setCheckedItems(Collection<T> items) {
        // Only the first element is used; an empty collection leaves the current state unchanged.
        if (items != null) {
            Iterator<T> iterator = items.iterator();
            if (iterator.hasNext()) {
                T item = iterator.next();
                setItemChecked(item, true);
            }
        } else {
            setItemChecked(null, false);
        }
    }

    @Override
    public void setCheckedItemsHashes(Collection<Integer> hashes) {
        if (hashes != null) {
            Iterator<Integer> iterator = hashes.iterator();
            if (iterator.hasNext()) {
                checkedItemsHashCodes = iterator.next();
            }
        } else {
            checkedItemsHashCodes = null;
        }
    }

    @Override
    public void addCheckedItems(Collection<T> items) {
        // Behaves like setCheckedItems: adding replaces, because only one item can be held.
        setCheckedItems(items);
    }

    @Override
    public boolean isItemChecked(T item) {
        return checkedItemsHashCodes != null && getItemHashCode(item) == checkedItemsHashCodes;
    }

    @Override
    public int getItemCheckedCount() {
        return checkedItemsHashCodes != null ? 1 : 0;
    }

    @Override
    public void uncheckAllItems() {
        checkedItemsHashCodes = null;
    }
}
