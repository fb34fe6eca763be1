/*
 * Serves remote data source calls from the device alone. A select uses a cached result when its
 * query allows it, and otherwise reads the shadow implementation. Add, update and remove always
 * run on the shadow copy first and then pass through queue. There a successful change empties the
 * cache of its data source and is stored with its shadow result through PendingQueryHelper.
 * Methods taking a handler call it on the calling thread before they return.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.PendingQueryRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

/**
 * Rows of remote data sources while the device is offline: read from the offline copy (shadow database)
 * or from results still cached, changed in the offline copy. Each change is queued as a pending query
 * that {@link DatasourceSynchronizer} sends to the server later.
 */
class RemoteOfflineImplementation implements Implementation {

    /**
     * Offline copy that takes every change and every select the cache does not answer.
     */
    private final LocalImplementation shadowImplementation;
    /**
     * Cached select results; emptied for a data source after each successful change, so later
     * selects read the shadow copy.
     */
    private final DataSourceCacheWithTTL cache;

    RemoteOfflineImplementation(LocalImplementation shadowImplementation, DataSourceCacheWithTTL cache) {
        this.shadowImplementation = shadowImplementation;
        this.cache = cache;
    }

    /**
     * Drops the offline copy.
     */
    public void clearCache() {
        // Only the shadow copy is cleared here; the cache field is not touched.
        shadowImplementation.clearAll();
    }

    @Override
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        try {
            // Runs synchronously: the handler is called before select returns, and only
            // IOException is routed to onError, while runtime exceptions reach the caller.
            handler.onSuccess(selectSync(query));
        } catch (IOException e) {
            handler.onError(e);
        }
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        // A null from the cache, or a query that does not allow cached reads, falls through to the
        // shadow copy.
        DataSourceSelectResult cached = query.isAllowSelectFromCache() ? cache.get(query) : null;
        return cached != null ? cached : shadowImplementation.selectSync(query);
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        return add(AddDataQuery.create(dataSourceId, values));
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        // The shadow copy runs first so that queue receives the key it gave the new row; a failed
        // add is returned without being queued.
        DataSourceAddResult result = shadowImplementation.add(query);
        queue(query, result);
        return result;
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKeyValue) throws IOException {
        return remove(RemoveDataQuery.create(dataSourceId, primaryKeyValue), null);
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) throws IOException {
        // The shadow remove gets no handler; the handler is called here only after queue, so an
        // IOException from queueing skips it and is thrown instead.
        DataSourceRemoveResult result = shadowImplementation.remove(query, null);
        queue(query, result);
        if (handler != null) {
            handler.onSuccess(result);
        }
        return result;
    }

    @Override
    public DataSourceRemoveResult removeAll(int dataSourceId, String keyField, String keyValue) throws IOException {
        // Rows whose keyField equals keyValue are removed and queued as one query.
        return remove(RemoveDataQuery.createForChildren(dataSourceId, keyField, keyValue), null);
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKeyValue, Map<String, String> values) throws IOException {
        return update(UpdateDataQuery.create(dataSourceId, primaryKeyValue, values));
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = shadowImplementation.update(query);
        queue(query, result);
        return result;
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException {
        // Results are keyed like the input map and filled in its iteration order; a query of any
        // other type gets no entry, and an IOException ends the loop with earlier changes already
        // applied and queued.
        DataSourcePackedRequestResult results = new DataSourcePackedRequestResult();
        for (Map.Entry<String, DataQueryBase> entry : queries.entrySet()) {
            DataQueryBase query = entry.getValue();
            DataSourceOperationResult result = null;
            if (query instanceof SelectDataQuery) {
                result = selectSync((SelectDataQuery) query);
            } else if (query instanceof RemoveDataQuery) {
                result = remove((RemoveDataQuery) query, null);
            } else if (query instanceof UpdateDataQuery) {
                result = update((UpdateDataQuery) query);
            } else if (query instanceof AddDataQuery) {
                result = add((AddDataQuery) query);
            }
            if (result != null) {
                results.setResultFor(entry.getKey(), result);
            }
        }
        return results;
    }

    /**
     * Keeps the change for the server, with its result in the offline copy (the dummy primary key of an added row).
     */
    private void queue(DataQueryBase query, DataSourceOperationResult shadowResult) throws IOException {
        // A failed shadow change leaves both the cache and the pending queue untouched.
        if (!shadowResult.isSuccess()) {
            return;
        }
        // The whole data source leaves the cache, since any cached result of it could hold the
        // changed row.
        cache.removeByDataSourceId(query.getDataSourceId());
        // One helper per call, closed in finally also when add fails; SQLException is wrapped so
        // callers handle IOException only.
        PendingQueryHelper helper = PendingQueryHelper.getHelper(SnappiiApplication.getContext());
        try {
            helper.add(new PendingQueryRecord(query, shadowResult));
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            helper.close();
        }
    }
}
