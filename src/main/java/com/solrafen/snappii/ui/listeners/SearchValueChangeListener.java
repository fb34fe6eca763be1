/*
 * Copies the field's text into the search condition's variable under the given key after every
 * edit, so the condition holds what is on screen.
 */
package com.solrafen.snappii.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.solrafen.snappii.config.WhereItem;

/**
 * Keeps one variable of a search condition equal to the text typed for it.
 */
public class SearchValueChangeListener implements TextWatcher {
    private final WhereItem item;
    private final String key;

    public SearchValueChangeListener(WhereItem item, String key) {
        this.item = item;
        this.key = key;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs after each edit, deletions included; clearing the field stores an empty string, not
     * null.
     */
    @Override
    public void afterTextChanged(Editable s) {
        item.setQueryVarValue(key, s.toString());
    }
}
