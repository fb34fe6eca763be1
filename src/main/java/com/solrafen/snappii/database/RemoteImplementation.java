/*
 * Sends each operation to the shared requestor and keeps two side stores in step with the answers:
 * the TTL cache of select results, and the shadow copy with its per-source row counts. A
 * successful plain select is cached, counted and copied to the shadow store. A successful add,
 * update or remove drops every cached select of that source, and a successful remove also deletes
 * each affected key from the shadow copy. packedRequest applies the same rules to each query it
 * carries, and failed results change nothing.
 */
package com.solrafen.snappii.database;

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
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.io.IOException;
import java.util.Map;

import timber.log.Timber;

/**
 * Rows kept on the Snappii server, through the requestor's "listOperation" and "packageRequest" commands.
 * Selected rows are cached for a while and copied to the shadow database, the offline copy that
 * {@link RemoteOfflineImplementation} works on.
 */
class RemoteImplementation implements Implementation {

    private final LocalImplementation shadowImplementation;
    private final DataSourceCacheWithTTL cache;
    private final DataSourceRowCountStorage rowCountStorage;

    RemoteImplementation(LocalImplementation shadowImplementation, DataSourceCacheWithTTL cache, DataSourceRowCountStorage rowCountStorage) {
        this.shadowImplementation = shadowImplementation;
        this.cache = cache;
        this.rowCountStorage = rowCountStorage;
    }

    private NewSnappiiRequestor requestor() {
        return NewSnappiiRequestor.getSharedInstance();
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * When the cache is allowed and holds a fresh entry, the handler is answered at once with no
     * network call; otherwise it is called when the requestor answers. IOException or runtime
     * errors thrown while sending go to handler.onError instead of propagating, so callers see one
     * error path.
     */
    @Override
    public void select(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) {
        DataSourceSelectResult cached = getCached(query);
        if (cached != null) {
            handler.onSuccess(cached);
            return;
        }
        // the caller may change its query (next page) before the answer comes
        final SelectDataQuery selected = new SelectDataQuery(query);
        try {
            requestor().dataSourceSelect(query, new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    // The copy, not the caller's query, keys the cache, so the entry matches the
                    // page that was actually fetched.
                    remember(selected, result);
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (IOException | RuntimeException e) {
            handler.onError(e);
        }
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        // Follows the same cache rule as select; a requestor failure propagates as IOException and
        // nothing is stored.
        DataSourceSelectResult cached = getCached(query);
        if (cached != null) {
            return cached;
        }
        DataSourceSelectResult result = requestor().dataSourceSelect(query, null);
        remember(query, result);
        return result;
    }

    private DataSourceSelectResult getCached(SelectDataQuery query) {
        // Queries that disallow the cache always go to the server, but remember still stores their
        // results.
        return query.isAllowSelectFromCache() ? cache.get(query) : null;
    }

    /**
     * Unsuccessful results are neither cached nor copied. Selects with an aggregate function are
     * cached but leave the row count and shadow copy untouched; only NONE selects record
     * result.getTotal() under the data source id and write their rows to the shadow copy.
     */
    private void remember(SelectDataQuery query, DataSourceSelectResult result) {
        if (!result.isSuccess()) {
            return;
        }
        cache.put(query, result);
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            rowCountStorage.datasourceTotalCount().put(query.getDataSourceId(), result.getTotal());
            shadowImplementation.putToShadowCopy(result);
        }
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        return add(AddDataQuery.create(dataSourceId, values));
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        DataSourceAddResult result = requestor().dataSourceAdd(query);
        changed(query.getDataSourceId(), result);
        return result;
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String primaryKeyValue) throws IOException {
        return remove(RemoveDataQuery.create(dataSourceId, primaryKeyValue), null);
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) throws IOException {
        // The handler is not passed to the requestor, so the call blocks. The handler then gets
        // the result whether or not it succeeded, after the shadow copy is updated, and a thrown
        // IOException skips it.
        DataSourceRemoveResult result = requestor().dataSourceRemove(query, null);
        changed(query.getDataSourceId(), result);
        if (result.isSuccess()) {
            // the removed rows leave the offline copy too
            for (String key : result.getAffectedPrimaryKeys()) {
                try {
                    shadowImplementation.remove(query.getDataSourceId(), key);
                } catch (IOException e) {
                    // A failed local delete is only logged, so the remaining keys are still
                    // removed and the server result is still returned.
                    Timber.e(e, "on removing %s from the offline copy", key);
                }
            }
        }
        if (handler != null) {
            handler.onSuccess(result);
        }
        return result;
    }

    @Override
    public DataSourceRemoveResult removeAll(int dataSourceId, String keyField, String keyValue) throws IOException {
        // Built with createForChildren, so it removes the rows matched by keyField = keyValue and
        // reuses the cache and shadow handling of remove.
        return remove(RemoveDataQuery.createForChildren(dataSourceId, keyField, keyValue), null);
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKeyValue, Map<String, String> values) throws IOException {
        return update(UpdateDataQuery.create(dataSourceId, primaryKeyValue, values));
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = requestor().dataSourceUpdate(query);
        changed(query.getDataSourceId(), result);
        return result;
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queries) throws IOException {
        // The whole pack goes out as one request, and its results are looked up by the same keys
        // as the queries map.
        DataSourcePackedRequestResult result = requestor().dataSourcePackedRequest(queries, null);
        for (Map.Entry<String, DataQueryBase> entry : queries.entrySet()) {
            DataSourceOperationResult operationResult = result.getResultFor(entry.getKey());
            // A key with no result in the answer is skipped, which leaves the cache and shadow
            // copy unchanged for it.
            if (operationResult == null) {
                continue;
            }
            DataQueryBase query = entry.getValue();
            if (query instanceof SelectDataQuery) {
                // Packed selects go through remember, so they are cached and shadowed just like a
                // single select.
                remember((SelectDataQuery) query, (DataSourceSelectResult) operationResult);
            } else {
                // Every other query kind counts as a change and clears that source's cached
                // selects when it succeeds.
                changed(query.getDataSourceId(), operationResult);
            }
        }
        return result;
    }

    /**
     * Drops every cached select of the source, not only those touching the changed rows; a failed
     * result keeps the cache.
     */
    private void changed(int dataSourceId, DataSourceOperationResult result) {
        if (result.isSuccess()) {
            cache.removeByDataSourceId(dataSourceId);
        }
    }
}
