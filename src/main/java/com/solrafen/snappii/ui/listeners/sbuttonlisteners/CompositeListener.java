/*
 * Collects titled executors in insertion order for subclasses to run; add returns this so calls
 * can be chained.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import java.util.ArrayList;
import java.util.List;

/**
 * A click that stands for several actions.
 */
public abstract class CompositeListener implements Executor {
    protected final List<TitledExecutor> executors = new ArrayList<>();

    public CompositeListener add(TitledExecutor executor) {
        executors.add(executor);
        return this;
    }
}
