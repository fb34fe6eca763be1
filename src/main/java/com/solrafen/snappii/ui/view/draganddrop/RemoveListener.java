package com.solrafen.snappii.ui.view.draganddrop;

/**
 * Told of items removed from a {@link DragNDropListView}.
 */
public interface RemoveListener {
}
