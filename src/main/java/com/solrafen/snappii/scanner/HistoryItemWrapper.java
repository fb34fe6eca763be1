/*
 * Thin wrapper around a ZXing scan history item, exposing only its decoded Result and its display
 * text with details.
 */
package com.solrafen.snappii.scanner;

import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryItem;

public class HistoryItemWrapper {

    private final HistoryItem historyItem;

    public HistoryItemWrapper(HistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public Result getResult() {
        return historyItem.getResult();
    }

    public String getDisplayAndDetails() {
        return historyItem.getDisplayAndDetails();
    }
}
