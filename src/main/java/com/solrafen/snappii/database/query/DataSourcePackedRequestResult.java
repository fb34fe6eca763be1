/*
 * Result of a packed request, holding one operation result and at most one API error per token
 * string in two separate maps.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import java.util.HashMap;
import java.util.Map;

public class DataSourcePackedRequestResult extends DataSourceOperationResult {

    private Map<String, DataSourceOperationResult> resultsMap = new HashMap<>();
    private Map<String, SnappiiApiException> unprocessedItems = new HashMap<>();

    public Map<String, DataSourceOperationResult> getResultsMap() {
        return resultsMap;
    }

    public DataSourceOperationResult getResultFor(String token) {
        return resultsMap.get(token);
    }

    public void setResultFor(String token, DataSourceOperationResult result) {
        resultsMap.put(token, result);
    }

    @Override
    public boolean isSuccess() {
        // Success here only means at least one per-token result was stored; the stored results are
        // not checked.
        return !resultsMap.isEmpty();
    }

    public SnappiiApiException getUnprocessedItemsFor(String token) {
        return unprocessedItems.get(token);
    }

    public void addUnprocessedItem(String token, SnappiiApiException error) {
        unprocessedItems.put(token, error);
    }
}
