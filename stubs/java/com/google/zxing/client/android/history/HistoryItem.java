// Replacement for zxing's HistoryItem: one stored scan and the details kept with it.
package com.google.zxing.client.android.history;

import com.google.zxing.Result;

public final class HistoryItem {
    private final Result result;
    private final String details;

    HistoryItem(Result result, String details) {
        this.result = result;
        this.details = details;
    }

    public Result getResult() {
        return result;
    }

    // The details stored with the scan (the app keeps a coupon's JSON there); empty when there are none
    public String getDisplayAndDetails() {
        return details == null ? "" : details;
    }
}
