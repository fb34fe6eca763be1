package com.solrafen.snappii.database;

import java.util.List;
import java.util.Map;

/**
 * Told by {@link DataSourceManager} when rows of a data source change.
 */
public interface DataSourceInvalidateListener {

    enum Reason {
        RECORD_ADDED, RECORD_UPDATED, RECORD_DELETED, UNKNOWN
    }

    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> primaryKeys, Map<String, String> addedData);
}
