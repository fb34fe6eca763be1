package com.solrafen.snappii.ui.view.draganddrop;

public interface DropListener {

    /**
     * The item at position {@code from} was dropped at position {@code to}.
     */
    void onDrop(int from, int to);
}
