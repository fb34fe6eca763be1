/*
 * Adapts a clearable input view to a titled action, labelled with the localized Clear text, so
 * that it can be offered among other choices.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.utils.Utils;

/**
 * Clears the value of one input.
 */
public class ClearListener implements TitledExecutor {
    private final SCanBeCleared view;

    public ClearListener(SCanBeCleared view) {
        this.view = view;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("clearButton", "Clear");
    }

    @Override
    public void execute() {
        view.clear();
    }
}
