package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * An action offered among others by its title.
 */
public interface TitledExecutor extends Executor {
    String getTitle();
}
