/*
 * Base for check managers that identify each item by its own hashCode.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

public abstract class AbstractCheckManager<T> implements CheckManager<T> {

    protected AbstractCheckManager() {
    }

    public int getItemHashCode(T item) {
        return item.hashCode();
    }
}
