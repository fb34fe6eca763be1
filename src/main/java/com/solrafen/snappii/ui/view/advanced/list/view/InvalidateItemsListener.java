package com.solrafen.snappii.ui.view.advanced.list.view;

/**
 * Told when the items of a gallery were removed or changed.
 */
interface InvalidateItemsListener {

    void notifyInvalidated();
}
