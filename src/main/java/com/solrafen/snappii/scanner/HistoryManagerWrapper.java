/*
 * Wraps ZXing's HistoryManager for the given Activity. It forwards history checks, deletions and
 * detail updates unchanged, and converts each HistoryItem into a HistoryItemWrapper so callers use
 * the app's own item type.
 */
package com.solrafen.snappii.scanner;

import android.app.Activity;

import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryManagerWrapper {
    private final HistoryManager historyManager;

    public HistoryManagerWrapper(Activity activity) {
        historyManager = new HistoryManager(activity);
    }

    public boolean hasHistoryItems() {
        return historyManager.hasHistoryItems();
    }

    public List<HistoryItemWrapper> buildHistoryItems() {
        final List<HistoryItem> historyItems = historyManager.buildHistoryItems();
        // The result list is presized to the source list and keeps the same item order.
        final List<HistoryItemWrapper> result = new ArrayList<HistoryItemWrapper>(historyItems.size());
        for (HistoryItem historyItem : historyItems) {
            result.add(new HistoryItemWrapper(historyItem));
        }
        return result;
    }

    public void deleteHistoryItem(int position) {
        // No bounds check is done here; the position goes to HistoryManager as given.
        historyManager.deleteHistoryItem(position);
    }

    public void addHistoryItemDetails(String itemId, String itemDetails) {
        historyManager.addHistoryItemDetails(itemId, itemDetails);
    }
}
