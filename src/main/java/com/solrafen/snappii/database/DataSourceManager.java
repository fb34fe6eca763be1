package com.solrafen.snappii.database;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseIntArray;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.LocalDataSourceHelper;
import com.solrafen.snappii.database.orm.ShadowDataSourceHelper;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.PackedDataQuery;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * This class designed to handle all operations with datasources. All datasource manipulations can
 * be performed only through this class. Implements SingleTone pattern.
 * <p/>
 * Call method {@link #getInstance()} to get DataSourceManager instance.
 * Use methods select, add, delete, update for datasource data manipulation.
 * Use registerInvalidateListener & unregisterInvalidateListener methods for add & remove
 * your listeners for get info about datasources data changes.
 * <p/>
 */
public class DataSourceManager implements DataSourceRowCountStorage {

    private SparseIntArray datasourceTotalCount;

    private static DataSourceManager instance = null;

    private final DataSourceCacheWithTTL cache;

    private DynamoDbImplementation dynamoDbImplementation;

    private LocalImplementation localImplementation;
    private LocalImplementation shadowImplementation;
    private RemoteImplementation remoteImplementation;
    private RemoteOfflineImplementation remoteOfflineImplementation;

    private final Multimap<Integer, DataSourceInvalidateListener> dataSourceInvalidateListeners =
            LinkedListMultimap.create();

    @Override
    public SparseIntArray datasourceTotalCount() {
        return datasourceTotalCount;
    }


    private DataSourceManager() {
        Context context = SnappiiApplication.getContext();

        cache = new DataSourceCacheWithTTL(DateUtils.MINUTE_IN_MILLIS);

        localImplementation = new LocalImplementation(this);
        localImplementation.setLocalDataSourceHelper(LocalDataSourceHelper.getHelper(context));

        shadowImplementation = new LocalImplementation(this);
        shadowImplementation.setLocalDataSourceHelper(ShadowDataSourceHelper.getHelper(context));

        remoteOfflineImplementation = new RemoteOfflineImplementation(shadowImplementation, cache);

        dynamoDbImplementation = new DynamoDbImplementation();

        remoteImplementation = new RemoteImplementation(shadowImplementation, cache, this);

        datasourceTotalCount = new SparseIntArray();

    }

    /**
     * Returns DataSourceManager instance.
     */
    public static DataSourceManager getInstance() {
        if (instance == null) {
            synchronized (DataSourceManager.class) {
                if (instance == null) {
                    instance = new DataSourceManager();
                }
            }
        }

        return instance;
    }

    public int getDatasourceTotalCount(int datasourceId) {
        return datasourceTotalCount.get(datasourceId, 0);
    }

    /**
     * Adds new data to DataSource and notifies listeners on success.
     *
     * @param dataSourceId Datasource identifier.
     * @param data         Data that should be added.
     * @return DataSourceAddResult instance with parsed query result
     * @throws Exception if there is no such datasource or the operation fails
     */
    public DataSourceAddResult add(int dataSourceId, Map<String, String> data) throws Exception {

        DataSourceAddResult result = getImplementation(dataSourceId, true).add(dataSourceId, data);

        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Collections.singletonList(result.getSnappiiPrimaryKey()), Collections.unmodifiableMap(data));
        }

        return result;
    }

    /**
     * Adds new data to DataSource and notifies listeners on success.
     *
     * @param query AddDataQuery instance with all data for add operation in it
     * @return DataSourceAddResult instance with parsed query result
     * @throws Exception if there is no such datasource or the operation fails
     */
    public DataSourceAddResult add(AddDataQuery query) throws Exception {

        int dataSourceId = query.getDataSourceId();
        DataSourceAddResult result = getImplementation(dataSourceId, query.isCanBePerformedOnCachedData()).add(query);

        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Collections.singletonList(result.getSnappiiPrimaryKey()), Collections.unmodifiableMap(query.getValues()));
        }

        return result;
    }

    /**
     * Returns Implementation instance for given query variation, exception is thrown if there is
     * no datasource for given dataSourceId
     *
     * @param dataSourceId             Looked up datasource identifier.
     * @param canBePerformedOnCachedData If option "Allow query to be performed on cached data by offline users" has been selected in server side
     * @return Implementation instance to perform required operation
     * @throws Exception if there is no such dataSource
     */
    private Implementation getImplementation(int dataSourceId, boolean canBePerformedOnCachedData) throws Exception {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSource == null) {
            throw new IllegalArgumentException("Datasource with id = " + dataSourceId + " not found");
        }

        if (dataSource.isRemote()) {
            if (dataSource.getType() == DataSource.Type.GEOTRACKING_DYNAMO_DB) {
                return dynamoDbImplementation;
            }

            // Offline queries allowed on cached data go to the offline implementation
            return Utils.isConnected() || !canBePerformedOnCachedData
                    ? remoteImplementation
                    : remoteOfflineImplementation;
        } else {
            return localImplementation;
        }
    }

    private Implementation getImplementationForType(DataSourceType type) {
        switch (type) {
            case LOCAL:
                return localImplementation;
            case SHADOW:
                return shadowImplementation;
            case RUNTIME:
            case GLOBAL:
                return remoteImplementation;
            default:
                return null;
        }
    }

    public void syncDatasourceWithListeners(int datasourceId) {
        // emulate invalidation
        notifyListeners(datasourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, new ArrayList<String>(), new HashMap<String, String>());
    }

    /**
     * Removes data from DataSource based on dataId using the implementation for the given type.
     * Listeners are not notified.
     *
     * @param dataSourceId Datasource id to remove data.
     * @param dataId       Data internal id.
     * @param dsType       Type of datasource implementation to use.
     * @return Operation result
     * @throws Exception if the operation fails
     */
    @Deprecated
    public DataSourceRemoveResult remove(int dataSourceId, String dataId, DataSourceType dsType) throws Exception {
        return getImplementationForType(dsType).remove(dataSourceId, dataId);
    }

    public DataSourceRemoveResult remove(int dataSourceId, String dataId) throws Exception {

        DataSourceRemoveResult result = getImplementation(dataSourceId, true).remove(dataSourceId, dataId);

        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, Collections.singletonList(dataId), new HashMap<String, String>());
        }

        return result;
    }

    /**
     * Removes data from datasource based on query information and notifies listeners on success.
     * If you need to remove only one row, {@link #remove(int, String)} can be used instead.
     *
     * @param query   QueryVariation instance filled with all data to delete
     * @param handler AsyncHandler passed to the implementation
     * @return Operation result, unsuccessful if an error occurred
     */

    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result = null;

        try {
            result = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).remove(query, handler);

            if (result.isSuccess()) {
                notifyListeners(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys(), new HashMap<String, String>());
            }
        } catch (Exception e) {
            Timber.e(e);
            result = new DataSourceRemoveResult();
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Removes all data from datasource after filtering it with parsed filter information.
     *
     * @param dataSourceId      DataSourceId which data should be removed
     * @param filterExpressions String filter expressions
     * @param filterValues      String values to fill filterValues
     * @return DataSourceRemoveResult instance with removed data information inside
     * @throws Exception if something goes wrong during the operation
     */
    public DataSourceRemoveResult removeAll(int dataSourceId, String filterExpressions, String filterValues) throws Exception {
        DataSourceRemoveResult result = getImplementation(dataSourceId, true).removeAll(dataSourceId, filterExpressions, filterValues);

        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys(), new HashMap<String, String>());
        }

        return result;
    }

    /**
     * Receives data from DataSource.
     *
     * @param query QueryVariation instance filled with all data required for filtration
     * @param completeHandler     AsyncHandler for execution after the operation complete
     */
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> completeHandler) {
        try {
            getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).select(query, completeHandler);
        } catch (Exception ex) {
            Timber.e(ex);
            completeHandler.onError(ex);
        }
    }

    /**
     * Synchronously selects datasource records based on query information.
     *
     * @param query QueryVariation instance fills with All required data for query execution
     * @return DataSourceSelectResult instance
     * @throws Exception if something went wrong during datasource instance and filter extraction
     */
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws Exception {
        Implementation implementation = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData());

        return implementation.selectSync(query);
    }

    @Deprecated
    public DataSourceSelectResult selectSync(SelectDataQuery query, DataSourceType type) throws Exception {
        return getImplementationForType(type).selectSync(query);
    }

    /**
     * Updates data in DataSource. Listeners are not notified.
     *
     * @param query UpdateDataQuery instance with all data for update operation in it
     * @return DataSourceUpdateResult instance, unsuccessful if an error occurred
     * @throws IOException
     */
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = null;
        try {

            result = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).update(query);
        } catch (Exception e) {
            Timber.e(e);
            result = new DataSourceUpdateResult();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Updates data in DataSource and notifies listeners on success.
     *
     * @param dataSourceId   Id of dataSource from which data will be updated.
     * @param rowInternalId  Internal id of row that must be updated.
     * @param internalValues New values of row that must be updated.
     * @return DataSourceUpdateResult instance
     * @throws Exception if there is no such datasource or the operation fails
     */
    public DataSourceUpdateResult update(Integer dataSourceId, String rowInternalId, Map<String, String> internalValues) throws Exception {

        DataSourceUpdateResult result = getImplementation(dataSourceId, true).update(dataSourceId, rowInternalId, internalValues);

        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED, Collections.singletonList(rowInternalId), internalValues);
        }

        return result;
    }

    /**
     * Method for external info & connection shared implementations requests
     *
     * @param packedDataQuery PackedDataQuery instance
     * @return DataSourcePackedRequestResult instance
     * @throws IOException
     */
    public DataSourcePackedRequestResult packedRequest(PackedDataQuery packedDataQuery) throws IOException {

        Map<Implementation, Map<String, DataQueryBase>> packedImplementationMap = getPackedImplementationMap(packedDataQuery);

        DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();

        for (Implementation implementation : packedImplementationMap.keySet()) {

            DataSourcePackedRequestResult implementationPackedResult = implementation.packedRequest(packedImplementationMap.get(implementation));

            synchronized (result) {
                for (String key : implementationPackedResult.getResultsMap().keySet()) {
                    result.setResultFor(key, implementationPackedResult.getResultsMap().get(key));
                }
            }

        }

        synchronized (packedImplementationMap) {
            packedImplementationMap.clear();
        }

        return result;
    }

    /**
     * Groups the packed queries by the implementation that has to perform them
     *
     * @param packedDataQuery PackedDataQuery instance
     * @return Internal map storage
     */
    private Map<Implementation, Map<String, DataQueryBase>> getPackedImplementationMap(PackedDataQuery packedDataQuery) {
        Map<Implementation, Map<String, DataQueryBase>> packedImplementationMap = new HashMap<Implementation, Map<String, DataQueryBase>>();
        Map<String, DataQueryBase> internalQueriesMap = packedDataQuery.getQueries();

        for (String key : internalQueriesMap.keySet()) {
            DataQueryBase internalQuery = internalQueriesMap.get(key);

            try {
                Implementation implementation = getImplementation(internalQuery.getDataSourceId(), internalQuery.isCanBePerformedOnCachedData());
                if (!packedImplementationMap.containsKey(implementation)) {
                    packedImplementationMap.put(implementation, new HashMap<String, DataQueryBase>());
                }

                packedImplementationMap.get(implementation).put(key, internalQuery);
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        return packedImplementationMap;
    }

    /**
     * Clears caches of the local, remote and remote offline implementations.
     */
    public void clearCache() {
        localImplementation.clearCache();
        remoteImplementation.clearCache();
        remoteOfflineImplementation.clearCache();
    }

    public void clearMemoryCache() {
        cache.clear();
    }

    /**
     * Registers DataSourceInvalidateListener for the current process context.
     * Pass in dataSourceId if you want to be notified only about given datasource changes
     *
     * @param dataSourceInvalidateListener listener to add
     * @param dataSourceIds                ids of datasource to add listener to. If none is passed then listener will be added to all
     */
    public void registerInvalidateListener(DataSourceInvalidateListener dataSourceInvalidateListener, Integer... dataSourceIds) {
        synchronized (dataSourceInvalidateListeners) {
            if (dataSourceIds.length == 0) {
                for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
                    if (!dataSourceInvalidateListeners.containsEntry(dataSource.getId(), dataSourceInvalidateListener)) {
                        dataSourceInvalidateListeners.put(dataSource.getId(), dataSourceInvalidateListener);
                    }
                }
            } else {
                for (Integer dataSourceId : dataSourceIds) {
                    if (dataSourceId != null && !dataSourceInvalidateListeners.containsEntry(dataSourceId, dataSourceInvalidateListener)) {
                        dataSourceInvalidateListeners.put(dataSourceId, dataSourceInvalidateListener);
                    }
                }
            }
        }
    }

    /**
     * Unregisters DataSourceInvalidateListener for the current process context.
     * Pass in dataSourceId if you want to be unregister your listener from given datasources
     *
     * @param dataSourceInvalidateListener listener to remove
     * @param dataSourceIds                ids of datasource to remove listener from. If none is passed then listener will be removed from all
     */
    public void unregisterInvalidateListener(DataSourceInvalidateListener dataSourceInvalidateListener, Integer... dataSourceIds) {
        synchronized (dataSourceInvalidateListeners) {
            if (dataSourceIds.length == 0 && SnappiiApplication.getConfig() != null) {
                dataSourceInvalidateListeners.values().removeAll(Collections.singleton(dataSourceInvalidateListener));
            } else {
                for (Integer dataSourceId : dataSourceIds) {
                    if (dataSourceId != null) {
                        dataSourceInvalidateListeners.remove(dataSourceId, dataSourceInvalidateListener);
                    }
                }
            }
        }
    }

    /**
     * Notifies registered invalidate listeners about changes in data sources data
     *
     * @param dataSourceId Id of data source which was changed
     */
    void notifyListeners(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> primaryKeys, Map<String, String> addedData) {
        synchronized (dataSourceInvalidateListeners) {
            Collection<DataSourceInvalidateListener> listeners = dataSourceInvalidateListeners.get(dataSourceId);
            if (listeners != null) {
                for (DataSourceInvalidateListener dataSourceInvalidateListener : listeners) {
                    dataSourceInvalidateListener.onDataSourceInvalidated(dataSourceId, reason, primaryKeys, addedData);
                }
            }
        }
    }

}
