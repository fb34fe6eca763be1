package com.solrafen.snappii.database;

import android.util.SparseIntArray;

/**
 * Keeps the total row count of the last select per data source id.
 */
public interface DataSourceRowCountStorage {

    SparseIntArray datasourceTotalCount();
}
