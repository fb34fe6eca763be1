package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * What a button of the app does when it is clicked.
 */
public interface Executor {
    void execute();
}
