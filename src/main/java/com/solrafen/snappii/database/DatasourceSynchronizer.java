package com.solrafen.snappii.database;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.PendingQueryRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.InvalidClassException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class DatasourceSynchronizer {

    private Context context;
    private Config config;
    private List<PendingQueryRecord> pendingQueries;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.config = config;
        init();
    }

    /**
     * Initialize pending queries list.
     */
    private void init() {
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
        try {
            pendingQueries = helper.getUnfinished();
        } catch (SQLException e) {
            if (e.getCause() instanceof InvalidClassException) {
                try {
                    helper.deleteUnfinished();
                } catch (Exception ee) {
                    Timber.e(ee);
                }
            }
            Timber.e(e);
        } finally {
            helper.close();
        }
    }

    /**
     * Return count of pended queries.
     *
     * @return count of pended queries
     */
    public int getCount() {
        return pendingQueries != null ? pendingQueries.size() : 0;
    }

    /**
     * Starts synchronization process. All pended queries are executed in the calling thread.
     *
     * @return true if all pended queries successfully executed
     */
    public boolean startSync() {
        boolean result = true;
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);

        try {
            // contains pairs (datasourceId - (shadowPk - realPk)) - substitution map
            Map<Integer, Map<String, String>> substitutions = new HashMap<>();

            int pendingQueriesCount = getCount();
            Timber.i("Pending queries to execute: %s", pendingQueriesCount);
            if (pendingQueriesCount > 0) {
                Set<Integer> affectedDatasources = new HashSet<>();
                Integer appDbId = config.getAppDbId();
                int userId = SnappiiApplication.getInstance().getUserInfo().getID();
                try {
                    for (PendingQueryRecord record : pendingQueries) {
                        DataQueryBase query = record.getQuery();
                        Timber.i("Execute pending query %s", query.toString());

                        // substitute dummy primary keys generated via shadow database by real primary key
                        if (query instanceof DataQueryWithWhere) {
                            DataQueryWithWhere queryWithWhere = (DataQueryWithWhere) query;
                            Map<String, String> pksSubstitutionMap = substitutions.get(queryWithWhere.getDataSourceId());
                            if (pksSubstitutionMap != null && !pksSubstitutionMap.isEmpty()) {
                                substitutePrimaryKeys(queryWithWhere, pksSubstitutionMap);
                            }
                        }

                        // add queries without values are skipped and stay unfinished
                        if (query instanceof AddDataQuery && ((AddDataQuery) query).getValues() == null) {
                            Timber.e("AddDataQuery with null values");
                            continue;
                        }

                        DataSourceOperationResult executionResult = NewSnappiiRequestor.getSharedInstance()
                                .performQuery(query, config, userId, appDbId);

                        if (executionResult.isSuccess()) {
                            Timber.i("Query successfully executed.");

                            if (query instanceof AddDataQuery && executionResult instanceof DataSourceAddResult) {
                                // if a result was obtained, then we need to postprocess it
                                Timber.i("Postprocess pended AddDataQuery.");
                                // former dummy primary key of added row
                                String oldPrimaryKey = ((DataSourceAddResult) record.getShadowResult()).getSnappiiPrimaryKey();
                                // new real primary key
                                String newPrimaryKey = ((DataSourceAddResult) executionResult).getSnappiiPrimaryKey();

                                // added row to substitution map
                                int datasourceId = query.getDataSourceId();
                                Map<String, String> substituIn = substitutions.get(datasourceId);
                                if (substituIn == null) {
                                    substituIn = new HashMap<>();
                                    substitutions.put(datasourceId, substituIn);
                                }
                                substituIn.put(oldPrimaryKey, newPrimaryKey);

                                // remove old data from the shadow database
                                Timber.i("Removing from shadow datasource.");
                                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                                dataSourceManager.remove(query.getDataSourceId(), oldPrimaryKey, DataSourceType.SHADOW);
                                // make sure the added row is queried
                                dataSourceManager.selectSync(createSelectQueryForPk(query.getDataSourceId(), newPrimaryKey));

                            }

                            affectedDatasources.add(query.getDataSourceId());
                            record.setFinished(true);
                            helper.update(record);

                        } else {
                            Timber.e("Query execution error.");
                            result = false;
                        }
                    }
                } catch (Exception e) {
                    result = false;
                    Timber.e(e, "startSync error: %s", e.getMessage());
                }

                notifyDataSourceListeners(affectedDatasources);
            } else {
                Timber.i("No pending queries to synchronize.");
            }
        } finally {
            helper.close();
        }
        return result;
    }

    /**
     * Notify DataSource listeners about database modifications.
     *
     * @param affectedDatasources ids of the datasources affected by modifications
     */
    private void notifyDataSourceListeners(Set<Integer> affectedDatasources) {
        Iterator<Integer> it = affectedDatasources.iterator();

        while (it.hasNext()) {
            DataSourceManager.getInstance().notifyListeners(it.next(), DataSourceInvalidateListener.Reason.UNKNOWN,
                    null, new HashMap<>());
        }
    }

    /**
     * Check given query on presence of primary key in where.
     * If primary key is present - it will be substituted by real value.
     *
     * @param query          query with where items that should be checked on primary key substitution
     * @param substitutesMap map of dummy pk -> real pk
     */
    private void substitutePrimaryKeys(DataQueryWithWhere query, Map<String, String> substitutesMap) {
        for (WhereItem item : query.getWhereItems()) {
            if (item.getField().getId().equals("snappii_primary_key")) {
                for (Map.Entry entry : item.getQueryVars().entrySet()) {
                    String value = (String) entry.getValue();
                    if (substitutesMap.containsKey(value)) {
                        entry.setValue(substitutesMap.get(value));
                    }
                }
            }
        }
    }

    /**
     * Creates a query to select one specific row with given PK value.
     * It is used to perform data requery after successful preparation.
     *
     * @param datasourceId source to query from
     * @param pkValue      primary key value
     * @return query object
     */
    private SelectDataQuery createSelectQueryForPk(int datasourceId, String pkValue) {
        DataSource dataSource = config.getDataSourceById(datasourceId);
        SelectDataQuery selectQuery = new SelectDataQuery();
        selectQuery.setDataSourceId(datasourceId);
        selectQuery.setPageSize(1);

        DataField primaryKeyField = dataSource.getPrimaryKeyField();
        selectQuery.setWhereItems(Collections.singletonList(new WhereItem(primaryKeyField, AdvancedSearchCondition.EQUALS, pkValue, "AND")));

        return selectQuery;
    }

}
