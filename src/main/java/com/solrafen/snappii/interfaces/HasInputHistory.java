/*
 * Contract for input views that keep a list of earlier entries, show them through a
 * FilteredItemsAdapterBase and let entries be added or removed by position.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;

import java.util.List;

public interface HasInputHistory {
    void setHistoryEnabled(boolean isEnabled);

    boolean isHistoryEnabled();

    void setHistoryAdapter(FilteredItemsAdapterBase adapter);

    List<String> getHistoryItems();

    void addHistoryItem(String item);

    void removeHistoryItem(int position);

    String getCurrentValue();
}
