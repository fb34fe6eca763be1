/*
 * Serves the data-source operations of the Implementation interface from an on-device store
 * reached through localDataSourceHelper, which must be set through its setter before any call
 * because the constructor only keeps the manager. Reads load every record of a data source, then
 * filter, sort, group, aggregate and page them in memory inside selectLocal, turning each
 * surviving record into a DatasourceItem. Updates and query-based removals first run selectLocal
 * to find the matching keys and then change the store key by key or as one batch. A select result
 * can also be mirrored into the store on a background thread inside one transaction, and most SQL
 * failures reach callers as IOException.
 */
package com.solrafen.snappii.database;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.misc.TransactionManager;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.DataSourceHelperImpl;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.database.orm.LocalDataSourceRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.GroupByClause;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

class LocalImplementation implements Implementation {

    /**
     * Store that every local read and write goes through; it stays null until
     * setLocalDataSourceHelper runs, so every operation depends on that call happening first.
     */
    private DataSourceHelperImpl localDataSourceHelper;
    /**
     * Used only to query the junction data source when filtering records by a many-to-many parent
     * relationship.
     */
    private DataSourceManager dataSourceManager;

    LocalImplementation(final DataSourceManager dataSourceManager) {

        this.dataSourceManager = dataSourceManager;
    }

    // ---------------------------- Implementation interface -----------------------------

    public void clearCache() {

    }

    public void setLocalDataSourceHelper(final DataSourceHelperImpl helper) {

        this.localDataSourceHelper = helper;
    }

    /**
     * Failures are only logged, so a caller can't tell whether the tables were cleared.
     */
    public void clearAll() {

        try {
            localDataSourceHelper.clearAll();
        } catch (SQLException e) {
            Timber.e(e, "on clearing local tables");
        }
    }

    @Override
    public DataSourceAddResult add(final AddDataQuery query) throws IOException {

        // SQLException from the store is wrapped so callers of the interface only deal with
        // IOException.
        try {
            return addLocal(query.getDataSourceId(), query.getValues());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {

        try {
            return addLocal(dataSourceId, values);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String id) throws IOException {

        // Goes through removeLocal(int, String), which reports success even when the store rejects
        // the key with a NumberFormatException.
        try {
            return removeLocal(dataSourceId, id);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Mirrors the items of a select result into the store asynchronously: items without a primary
     * key are skipped, items flagged deleted are removed and the rest are created or updated, all
     * in one transaction.
     */
    void putToShadowCopy(DataSourceSelectResult result) {

        // work on a private copy of the items, the result list may change meanwhile
        final List<DatasourceItem> items = result.getItems();
        // The early return is needed because the data source id is read from the first item
        // further down.
        if (items.isEmpty()) {
            return;
        }

        // The copy is taken on the calling thread so later changes to the result's list don't
        // affect what the background task writes.
        final List<DatasourceItem> copyDatasourceItems = new CopyOnWriteArrayList<>(items);

        // store on background thread
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {

                try {
                    subscriber.onStart();

                    // All upserts and the batch removal share one transaction on the local
                    // connection source, so an exception from any item rolls the whole batch back
                    // and reaches onError.
                    TransactionManager.callInTransaction(localDataSourceHelper.getLocalConnectionSource(), new Callable<Object>() {
                        public Object call() throws Exception {
                            // The data source id for the whole batch comes from the first item, so
                            // every item is written to that data source.
                            int id = copyDatasourceItems.get(0).getDataSourceId();

                            List<String> keysToRemove = new ArrayList<>();

                            for (DatasourceItem item : copyDatasourceItems) {
                                String key = item.getPrimaryKey();

                                if (StringUtils.isBlank(key)) {
                                    // items without a primary key can't be stored locally
                                    continue;
                                }

                                // Deleted items are collected and removed in one call after the
                                // loop rather than one by one.
                                if (item.isSnappiiIsDeleted()) {
                                    keysToRemove.add(key);
                                } else {
                                    // Upsert by primary key, stamped with the current user's id
                                    // inside updateOrCreateLocal.
                                    updateOrCreateLocal(id, key, item.getRawValues());
                                }
                            }

                            removeLocal(id, keysToRemove);

                            // onNext fires inside the transaction callback, before
                            // callInTransaction commits.
                            subscriber.onNext(id);
                            return null;
                        }
                    });

                    subscriber.onCompleted();

                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Observer<Integer>() {
            // The observer only logs, so the caller of putToShadowCopy gets no signal of success
            // or failure.
            @Override
            public void onCompleted() {

                Timber.d("Put to shadow completed");
            }

            @Override
            public void onError(final Throwable e) {

                Timber.e(e, "Put to shadow error");
            }

            @Override
            public void onNext(final Integer id) {

                Timber.d("Put to shadow for DS=" + id);
            }
        });
    }

    /**
     * Turns the removal's where items and parent item into a select, so the same filtering as
     * selectLocal decides which records go; SQLException is logged and reported as success false
     * instead of thrown.
     */
    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {

        DataSourceRemoveResult result = new DataSourceRemoveResult();

        try {
            SelectDataQuery select = new SelectDataQuery();
            select.setDataSourceId(query.getDataSourceId());
            select.setWhereItems(query.getWhereItems());
            select.setParentDataSourceItem(query.getParentDataSourceItem());
            // removeLocal removes exactly the keys of the page selectLocal returns, which depends
            // on the paging values the fresh SelectDataQuery carries.
            result = removeLocal(select);

        } catch (SQLException e) {
            result.setSuccess(false);
            Timber.e(e, "on remove");
        }

        return result;
    }

    /**
     * Reports success whenever the helper returns without throwing; unlike updateLocal it sets no
     * affected keys.
     */
    DataSourceUpdateResult updateOrCreateLocal(final Integer dataSourceId, final String key, final Map<String, String> values) throws SQLException {

        Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
        localDataSourceHelper.updateOrCreate(dataSourceId, userId, key, values);

        DataSourceUpdateResult results = new DataSourceUpdateResult();
        results.setSuccess(true);

        return results;
    }

    @Override
    public DataSourceRemoveResult removeAll(final int dataSourceId, final String parentDataSourceFieldId, final String parentDataSourceItemPrimaryKey) throws IOException {

        // Removal of the children of one parent item, expressed as a RemoveDataQuery and run
        // through the query-based remove.
        return remove(RemoveDataQuery.createForChildren(dataSourceId, parentDataSourceFieldId, parentDataSourceItemPrimaryKey), null);
    }

    @Override
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {

        try {
            // Runs synchronously on the calling thread, so the handler is called before select
            // returns, with onError for SQLException.
            handler.onSuccess(selectLocal(query));
        } catch (SQLException e) {
            handler.onError(e);
        }
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {

        try {
            return selectLocal(query);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String key, final Map<String, String> values) throws IOException {

        try {
            // Any exception from updateLocal, not only SQLException, is wrapped into IOException.
            return updateLocal(dataSourceId, key, values);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Finds the matching records with selectLocal, then writes the same new values to each one
     * separately; no transaction wraps the loop, so a failure midway throws IOException after
     * earlier records were already changed.
     */
    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {

        try {
            SelectDataQuery select = new SelectDataQuery();
            select.setDataSourceId(query.getDataSourceId());
            select.setWhereItems(query.getWhereItems());

            // Only the items selectLocal returns for the new select's paging values are updated.
            DataSourceSelectResult selectResult = selectLocal(select);

            List<String> keysAffected = new ArrayList<String>();

            for (DatasourceItem item : selectResult.getItems()) {
                String primaryKey = item.getPrimaryKey();

                updateLocal(item.getDataSourceId(), primaryKey, query.getNewValues());

                keysAffected.add(primaryKey);
            }

            DataSourceUpdateResult results = new DataSourceUpdateResult();
            results.setSuccess(true);
            results.setAffectedPrimaryKeys(keysAffected);

            return results;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs each named query, in the map's iteration order, through the matching single operation
     * and stores its result under the same name; queries of any other type get no entry. An
     * IOException from a select, update or add stops the loop and discards earlier results, while
     * removals report failure inside their result instead.
     */
    @Override
    public DataSourcePackedRequestResult packedRequest(final Map<String, DataQueryBase> queries) throws IOException {

        DataSourcePackedRequestResult results = new DataSourcePackedRequestResult();

        for (String key : queries.keySet()) {

            DataQueryBase qm = queries.get(key);
            DataSourceOperationResult operationResults = null;

            if (qm instanceof SelectDataQuery) {

                operationResults = selectSync((SelectDataQuery) qm);

            } else if (qm instanceof RemoveDataQuery) {

                operationResults = remove((RemoveDataQuery) qm, null);

            } else if (qm instanceof UpdateDataQuery) {

                operationResults = update((UpdateDataQuery) qm);

            } else if (qm instanceof AddDataQuery) {

                operationResults = add((AddDataQuery) qm);
            }

            // A null result only occurs for an unrecognized query type, which is left out of the
            // packed result.
            if (operationResults != null) {

                results.setResultFor(key, operationResults);
            }
        }

        return results;
    }

    // ---------------------------- Local operations -------------------------------------

    public DataSourceSelectResult selectLocal(SelectDataQuery query) throws SQLException {

        // Every record of the data source is loaded first and the steps below narrow and reshape
        // the collection in memory; filtering comes before aggregation so totals and aggregates
        // only see matching records, and paging comes last.
        int dataSourceId = query.getDataSourceId();
        Config config = SnappiiApplication.getConfig();
        Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
        DataSource datasource = config.getDataSourceById(dataSourceId);
        Collection<DataSourceRecord> items = selectAllFromDataSource(datasource);

        // expose the local primary key and the deletion flag as record data
        for (DataSourceRecord record : items) {
            // Adding these keys lets where items and sort options refer to the local key and the
            // deletion flag like any other field; the flag is always "False" for records read
            // here.
            Map<String, String> data = record.getDataMap();
            data.put("snappii_primary_key", String.valueOf(record.getSnappiiPrimaryKey()));
            data.put("snappii_is_deleted", "False");
            record.setDataMap(data);
        }

        // 0. Filter by common relationship with the parent item if needed
        DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();

        // Records are narrowed to those related to the parent only when the two data sources share
        // a relationship; see performLocalFilterForParent.
        if (parentDataSourceItem != null && DatasourceItem.isItemValid(parentDataSourceItem)) {
            items = performLocalFilterForParent(query.getDataSourceId(), items, parentDataSourceItem);
        }

        // 1. Filter elements by where items
        List<WhereItem> whereItems = query.getWhereItems();
        if (whereItems != null && !whereItems.isEmpty()) {
            items = performLocalAdvancedSearch(items, query);
        }
        // 2. Sort elements
        List<SortOption> sortOptions = query.getSortOptions();

        if (sortOptions != null && !sortOptions.isEmpty()) {
            items = performLocalSort(items, sortOptions);
        }

        // 3. Perform group by for aggregate and aggregate if any exists
        GroupByClause groupBy = query.getGroupBy();
        Aggregates aggregates = query.getAggregates();

        // Grouping needs both a group-by clause and aggregates; with either one missing, records
        // pass through ungrouped.
        if (groupBy != null && aggregates != null) {
            items = performLocalGroupByAndAggregate(items, groupBy, aggregates);
        }

        AggregateFunction aggregateFunction = query.getAggregateFunction();
        // The plain aggregate function runs after grouping, so it works on the grouped rows: COUNT
        // over three groups gives "3", not the record count.
        if (aggregateFunction.getFunctionType() != DataSourceEnums.AggregateFunctionType.NONE) {
            items = performLocalAggregate(items, aggregateFunction);
        }

        DataSourceSelectResult results = new DataSourceSelectResult();
        results.setSuccess(true);
        // Total is the record count after filtering and aggregation but before paging.
        results.setTotal(items.size());

        // Start is a page index, not a record offset: pageSize 20 and start 2 give startIdx 40 and
        // endIdx min(60, total). When startIdx is at or past the total, endIdx is smaller and the
        // page is empty.
        final int startIdx = query.getPageSize() * query.getStart();
        int endIdx = Math.min(query.getPageSize() + startIdx, items.size());

        // Copying into a list gives index access and evaluates any lazy filtered view once.
        ArrayList<DataSourceRecord> list = new ArrayList<>(items);
        for (int i = startIdx; i < endIdx; i++) {
            DatasourceItem item = getDatasourceItem(datasource, list.get(i), query.getAggregates());
            item.setParentItem(parentDataSourceItem);
            results.getItems().add(item);
        }

        return results;
    }

    /**
     * Non-favorites data sources return the stored records unchanged; favorites data sources also
     * fill each record whose favoritesMode is "Reference" with the current values of the item it
     * points to.
     */
    private List<DataSourceRecord> selectAllFromDataSource(final DataSource dataSource) throws SQLException {

        if (dataSource.getType() == DataSource.Type.FAVORITES) {

            List<DataSourceRecord> favoriteRecords = localDataSourceHelper.select(dataSource.getId());
            List<DataSourceRecord> referenceFavoriteRecord = new ArrayList<>();

            List<DatasourceItem> referenceFavoriteItems = new ArrayList<>();

            for (DataSourceRecord favoriteRecord : favoriteRecords) {

                Map<String, String> favoriteDataMap = favoriteRecord.getDataMap();
                // Favorites in any other mode are returned as stored.
                String favoritesMode = favoriteDataMap.get("favoritesMode");

                if ("Reference".equals(favoritesMode)) {

                    referenceFavoriteRecord.add(favoriteRecord);

                    DatasourceItem item = new DatasourceItem();

                    // Integer.valueOf throws NumberFormatException on a missing or non-numeric id,
                    // which aborts the whole select.
                    int parentDatasourceId = Integer.valueOf(favoriteDataMap.get("parentDataSourceId"));
                    item.getRawValues().put("parentDataSourceId", String.valueOf(parentDatasourceId));

                    int referencePrimaryKey = Integer.valueOf(favoriteDataMap.get("referencePrimaryKey"));
                    item.getRawValues().put("referencePrimaryKey", String.valueOf(referencePrimaryKey));

                    item.getRawValues().put("referenceMapping", favoriteDataMap.get("referenceMapping"));

                    referenceFavoriteItems.add(item);
                }
            }

            if (!referenceFavoriteItems.isEmpty()) {

                // All referenced items are loaded in one call from these stubs rather than one
                // load per favorite.
                List<DatasourceItem> referenceItems = FavoritesUtils.loadReferencedItems(referenceFavoriteItems);

                Map<String, DatasourceItem> referenceItemsMap = new HashMap<>();

                for (DatasourceItem item : referenceItems) {

                    int dsId = item.getDataSourceId();
                    String key = item.getPrimaryKey();
                    // Index key is "dataSourceId_primaryKey", for example "12_7", matched below
                    // against each favorite's stored ids.
                    referenceItemsMap.put(dsId + "_" + key, item);
                }

                for (DataSourceRecord favoriteRecord : referenceFavoriteRecord) {

                    Map<String, String> favoriteDataMap = favoriteRecord.getDataMap();

                    Integer dsId = Integer.valueOf(favoriteDataMap.get("parentDataSourceId"));
                    // The stored key passes through Integer, so a stored "007" with data source 12
                    // looks up "12_7".
                    Integer key = Integer.valueOf(favoriteDataMap.get("referencePrimaryKey"));

                    DatasourceItem referencedItem = referenceItemsMap.get(dsId + "_" + key);

                    // A favorite whose referenced item wasn't loaded keeps its stored values.
                    if (referencedItem == null) {

                        continue;
                    }

                    String referenceMappingString = favoriteDataMap.get("referenceMapping");

                    // Each mapping entry copies a referenced field (the value) into a favorite
                    // field (the key); a missing referenced value becomes an empty string.
                    Map<String, String> referenceMapping = FavoritesUtils.parseMapping(referenceMappingString);

                    for (Map.Entry<String, String> mappingEntry: referenceMapping.entrySet()) {

                        String favoriteFieldId =  mappingEntry.getKey();
                        String referenceFieldId =  mappingEntry.getValue();
                        String value = referencedItem.getRawValues().get(referenceFieldId);

                        if(value == null) {

                            value = "";
                        }

                        favoriteDataMap.put(favoriteFieldId, value);
                    }

                    favoriteRecord.setDataMap(favoriteDataMap);
                }
            }

            return favoriteRecords;
        }

        return localDataSourceHelper.select(dataSource.getId());
    }

    /**
     * Compares field values as strings, so "10" sorts before "9", and a missing value counts as
     * empty and comes first in ascending order. Options are tried in list order, unchecked ones
     * are skipped and the first non-zero comparison decides; any sort type other than "ASC" sorts
     * descending. Collections.sort is stable, so ties keep their filtered order.
     */
    private List<DataSourceRecord> performLocalSort(final Collection<DataSourceRecord> items, final List<SortOption> sortOptions) {

        List<DataSourceRecord> localCopy = new ArrayList<>(items);

        Comparator<DataSourceRecord> comparator = new Comparator<DataSourceRecord>() {

            @Override
            public int compare(DataSourceRecord lhs, DataSourceRecord rhs) {

                for (int i = 0; i < sortOptions.size(); i++) {
                    SortOption option = sortOptions.get(i);
                    if (!option.isChecked()) continue;
                    String fieldId = option.getFieldId();
                    String l = StringUtils.defaultString(lhs.getDataMap().get(fieldId));
                    String r = StringUtils.defaultString(rhs.getDataMap().get(fieldId));
                    int order = "ASC".equals(option.getSortType()) ? l.compareTo(r) : r.compareTo(l);
                    if (order != 0) {
                        return order;
                    }
                }

                return 0;
            }
        };
        Collections.sort(localCopy, comparator);
        return localCopy;
    }

    /**
     * Groups by the first group-by field only and applies only the first aggregate function; each
     * group becomes a new record holding the group value and the aggregate under the function's
     * field name. For example, records with city A, A, B and amounts 1, 2, 5 under SUM give {city:
     * A, field: "3.0"} and {city: B, field: "5.0"}.
     */
    private Collection<DataSourceRecord> performLocalGroupByAndAggregate(final Collection<DataSourceRecord> items, final GroupByClause groupByClause, final Aggregates aggregates) {

        // Without group fields or aggregate functions the records are returned ungrouped.
        if (groupByClause.getFields() == null || groupByClause.getFields().isEmpty()
                || aggregates.getAggregateFunctions() == null || aggregates.getAggregateFunctions().isEmpty()) {
            return items;
        }

        List<DataField> groupByFields = groupByClause.getFields();

        final DataField groupByField = groupByFields.get(0);

        // Multimaps.index keeps keys in order of first appearance, so groups follow the sorted
        // order; records missing the field group under the empty string.
        Multimap<String, DataSourceRecord> groups = Multimaps.index(items, new Function<DataSourceRecord, String>() {
            @Override
            public String apply(DataSourceRecord input) {
                return StringUtils.defaultString(input.getDataMap().get(groupByField.getId()));
            }
        });

        // Which function counts as first depends on the iteration order of the map
        // getAggregateFunctions returns.
        AggregateFunction aggregateFunction = aggregates.getAggregateFunctions().entrySet().iterator().next().getValue();

        Collection<DataSourceRecord> result = new ArrayList<>();
        Set<String> keySet = groups.asMap().keySet();

        for (String key : keySet) {
            Map<String, String> resultMap = new HashMap<>();

            resultMap.put(groupByField.getId(), key);

            Collection<DataSourceRecord> group = groups.get(key);
            Collection<DataSourceRecord> aggregatedGroup = performLocalAggregate(group, aggregateFunction);
            // The "result" entry is stored under the function's field name; when several records
            // come back, the last one's entry wins.
            for (DataSourceRecord groupAggregatedRecord : aggregatedGroup) {

                String groupAggregationResult = groupAggregatedRecord.getDataMap().get("result");

                resultMap.put(aggregateFunction.getFieldName(), groupAggregationResult);
            }
            LocalDataSourceRecord record = new LocalDataSourceRecord();
            record.setDataMap(resultMap);
            result.add(record);
        }

        return result;
    }

    /**
     * Reduces records to one record whose "result" entry holds the value, except that FIRST and
     * LAST without an affected field return the whole first or last record and NONE returns the
     * input unchanged.
     */
    private Collection<DataSourceRecord> performLocalAggregate(final Collection<DataSourceRecord> items, final AggregateFunction aggregateFunction) {

        DataSourceEnums.AggregateFunctionType type = aggregateFunction.getFunctionType();

        // On empty input COUNT, SUM, AVG, MAX and MIN yield "0", while NONE, FIRST and LAST yield
        // no records.
        if (items.isEmpty()) {
            switch (type) {
                case NONE:
                case FIRST:
                case LAST:
                    return items;
                case AVG:
                case SUM:
                case COUNT:
                case MAX:
                case MIN:
                default:
                    return getSingleValueAggregateResult(String.valueOf(0));
            }
        }

        DataSourceEnums.AggregateFunctionType functionType = type;

        String affectedField = aggregateFunction.getAffectedField();

        List<DataSourceRecord> list = new ArrayList<>(items);

        if (functionType == DataSourceEnums.AggregateFunctionType.COUNT) {
            return getSingleValueAggregateResult(String.valueOf(list.size()));
        }
        if (functionType == DataSourceEnums.AggregateFunctionType.FIRST) {
            if (StringUtils.isEmpty(affectedField)){
                return getSingleItemAggregateResult(list.get(0));
            }
            // The value is null when the first record lacks the field.
            return getSingleValueAggregateResult(list.get(0).getDataMap().get(affectedField));
        }
        if (functionType == DataSourceEnums.AggregateFunctionType.LAST) {
            if (StringUtils.isEmpty(affectedField)){
                return getSingleItemAggregateResult(list.get(list.size()-1));
            }
            return getSingleValueAggregateResult(list.get(list.size()-1).getDataMap().get(affectedField));
        }

        LocalAggregator<Double> aggregator;
        switch (functionType) {
            case AVG:
                aggregator = new AvgAgregator();
                break;
            case MAX:
                aggregator = new MaxAgregator();
                break;
            case MIN:
                aggregator = new MinAgregator();
                break;
            case SUM:
                aggregator = new SumAgregator();
                break;
            case NONE:
            default:
                return items;
        }

        // Missing or unparseable values count as 0 and still count toward AVG: values "2", "" and
        // "4" give SUM 6.0, AVG 2.0 and MIN 0.0.
        for (DataSourceRecord record : list) {
            Double field = parseDouble(record.getDataMap().get(aggregateFunction.getAffectedField()));
            aggregator.add(field);
        }

        // The number is rendered by Double.toString, so a sum of 6 yields "6.0".
        return getSingleValueAggregateResult(aggregator.getResult().toString());
    }

    /**
     * Null or empty text gives 0 without logging; text that fails to parse is logged and also
     * gives 0.
     */
    private double parseDouble(final String text) {

        double result = 0;

        if (text != null && text.length() > 0) {

            try {

                result = Double.parseDouble(text);

            } catch (Exception ex) {

                Timber.e(ex.getMessage());
            }
        }

        return result;
    }

    private Collection<DataSourceRecord> getSingleItemAggregateResult(DataSourceRecord item) {

        Collection<DataSourceRecord> result = new ArrayList<>();
            result.add(item);
        return result;
    }

    /**
     * Wraps a value as a one-record collection under the "result" key, the key
     * performLocalGroupByAndAggregate reads back.
     */
    private Collection<DataSourceRecord> getSingleValueAggregateResult(String value) {
        LocalDataSourceRecord record = new LocalDataSourceRecord();
        Map<String, String> resultMap = new HashMap<>();

        resultMap.put("result", value);

        record.setDataMap(resultMap);

        Collection<DataSourceRecord> result = new ArrayList<>();
        result.add(record);

        return result;
    }

    /**
     * Running accumulator fed one value at a time; getResult can be read after any number of adds.
     */
    private abstract class LocalAggregator<T> {
        public abstract void add(T value);

        public abstract T getResult();
    }

    private class SumAgregator extends LocalAggregator<Double> {

        private double agregatedValue = 0;

        @Override
        public void add(Double value) {
            agregatedValue += value;
        }

        @Override
        public Double getResult() {
            return agregatedValue;
        }
    }

    private class AvgAgregator extends LocalAggregator<Double> {

        private double agregatedValue = 0;
        private int count = 0;

        @Override
        public void add(Double value) {
            agregatedValue += value;
            count++;
        }

        @Override
        public Double getResult() {
            // Gives 0 when nothing was added, though performLocalAggregate only builds an
            // aggregator for non-empty input.
            return count > 0 ? agregatedValue / count : 0;
        }
    }

    private class MaxAgregator extends LocalAggregator<Double> {

        /**
         * Starts at the most negative finite double so any larger value replaces it: values -3 and
         * -7 give -3.0.
         */
        private double max = -Double.MAX_VALUE;

        @Override
        public void add(Double value) {
            if (value > max) {
                max = value;
            }
        }

        @Override
        public Double getResult() {
            return max;
        }
    }

    private class MinAgregator extends LocalAggregator<Double> {

        /**
         * Starts at the largest finite double so any smaller value replaces it: values 3 and 7
         * give 3.0.
         */
        private double min = Double.MAX_VALUE;

        @Override
        public void add(Double value) {
            if (value < min) {
                min = value;
            }
        }

        @Override
        public Double getResult() {
            return min;
        }
    }

    /**
     * Keeps only records linked to the parent item through the relationship the two data sources
     * share; without one, or for any other relationship type, records pass unfiltered. One-to-one
     * and one-to-many compare each record's child-id field with the parent's parent-id value.
     * Many-to-many loads the junction rows whose currentId equals the parent value and keeps a
     * record when its child-id value equals some row's relatedId.
     */
    private Collection<DataSourceRecord> performLocalFilterForParent(final int dataSourceId, Collection<DataSourceRecord> items, DatasourceItem parentItem) throws SQLException {

        Config config = SnappiiApplication.getConfig();
        DataSource ds1 = config.getDataSourceById(dataSourceId);
        DataSource ds2 = config.getDataSourceById(parentItem.getDataSourceId());
        Relationship commonRelationship = RelationshipUtils.getCommonRelationship(ds1, ds2);
        if (commonRelationship == null) {
            return items;
        }
        String parentKey = commonRelationship.getParentIdField();
        final String parentValue = parentItem.getValues().get(parentKey).getTextValue();

        final String childKey = commonRelationship.getChildIdField();
        Predicate<DataSourceRecord> predicate = null;

        if (commonRelationship.getType() == Relationship.Type.ONE_TO_MANY || commonRelationship.getType() == Relationship.Type.ONE_TO_ONE) {
            predicate = new Predicate<DataSourceRecord>() {
                @Override
                public boolean apply(DataSourceRecord input) {
                    String value = input.getDataMap().get(childKey);
                    return StringUtils.equals(parentValue, value);
                }
            };
        } else if (commonRelationship.getType() == Relationship.Type.MANY_TO_MANY) {

            SelectDataQuery loadLinkedItemsSelectDataQuery = new SelectDataQuery();
            loadLinkedItemsSelectDataQuery.setDataSourceId(commonRelationship.getJunctionTableId());
            DataField dataField = new DataField();
            dataField.setId("currentId");
            WhereItem whereItem = new WhereItem(dataField);
            whereItem.setCondition(AdvancedSearchCondition.EQUALS);
            whereItem.setQueryVarValue("single", parentValue);
            List<WhereItem> whereItems = Collections.singletonList(whereItem);
            loadLinkedItemsSelectDataQuery.setWhereItems(whereItems);

            // Requests all matching junction rows in a single page starting at the first.
            loadLinkedItemsSelectDataQuery.setPageSize(Integer.MAX_VALUE);
            loadLinkedItemsSelectDataQuery.setStart(0);
            try {
                final DataSourceSelectResult junctionRecords = dataSourceManager.selectSync(loadLinkedItemsSelectDataQuery);

                predicate = new Predicate<DataSourceRecord>() {
                    @Override
                    public boolean apply(DataSourceRecord input) {
                        String childId = input.getDataMap().get(childKey);
                        List<DatasourceItem> records = junctionRecords.getItems();

                        // Each record scans every junction row, so the cost grows with records
                        // times junction rows.
                        for (DatasourceItem record:records) {
                            SValue sValue = record.getValues().get("relatedId");
                            if (sValue.getTextValue().equals(childId)) {
                                return true;
                            }
                        }
                        return false;
                    }
                };
            } catch (Exception e) {
                Timber.e(e, "Many to many filtering");
                // Failures become SQLException so selectLocal's callers see one exception type.
                throw new SQLException(e);
            }
        }
        if (predicate != null) {
            // Collections2.filter returns a lazy view; the predicate runs again each time the view
            // is iterated.
            items = Collections2.filter(items, predicate);
        }
        return items;
    }

    /**
     * The where items are built into a WhereClause once; a build failure aborts the select as
     * SQLException, while an evaluation error on a single record only logs it and drops that
     * record.
     */
    private Collection<DataSourceRecord> performLocalAdvancedSearch(final Collection<DataSourceRecord> items, final SelectDataQuery query) throws SQLException {
        List<WhereItem> whereItems = query.getWhereItems();
        if (whereItems == null || whereItems.isEmpty()) {
            return items;
        }
        final WhereClause whereClause = new WhereClause();
        try {
            whereClause.build(whereItems);
        } catch (Exception e) {
            Timber.e(e);
            throw new SQLException(e);
        }
        return Collections2.filter(items, new Predicate<DataSourceRecord>() {
            @Override
            public boolean apply(DataSourceRecord record) {
                try {
                    return whereClause.getResult(record);
                } catch (Exception e) {
                    Timber.e(e);
                }
                return false;
            }
        });
    }

    /**
     * Reports the given key as the only affected key; success only means the helper didn't throw.
     */
    private DataSourceUpdateResult updateLocal(final Integer dataSourceId, final String key, Map<String, String> values) throws Exception {

        Timber.i("Update local DS " + dataSourceId + "\n" + values.toString());

        Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
        localDataSourceHelper.update(dataSourceId, userId, key, values);

        DataSourceUpdateResult results = new DataSourceUpdateResult();
        results.setSuccess(true);
        results.setAffectedPrimaryKeys(Collections.singletonList(String.valueOf(key)));

        return results;
    }

    /**
     * The key the helper returns for the new record is passed back as its snappii primary key.
     */
    private DataSourceAddResult addLocal(final int dataSourceId, Map<String, String> values) throws SQLException {

        Timber.i("Add to local DS " + dataSourceId + "\n" + values.toString());

        Integer userId = SnappiiApplication.getInstance().getUserInfo().getId();
        String key = localDataSourceHelper.add(dataSourceId, userId, values);

        DataSourceAddResult results = new DataSourceAddResult();
        results.setSnappiiPrimaryKey(key);
        results.setSuccess(true);

        return results;
    }

    /**
     * Removes exactly the records selectLocal returns for the query, by their primary keys; with
     * no match, the batch removal gets an empty list.
     */
    private DataSourceRemoveResult removeLocal(final SelectDataQuery query) throws SQLException {

        DataSourceSelectResult dataSourceSelectResult = selectLocal(query);
        List<String> ids = new ArrayList<>();
        for (DatasourceItem item : dataSourceSelectResult.getItems()) {
            ids.add(item.getPrimaryKey());
        }
        return removeLocal(query.getDataSourceId(), ids);
    }

    /**
     * Affected keys echo the requested ids rather than anything reported by the store.
     */
    private DataSourceRemoveResult removeLocal(final int dataSourceId, List<String> ids) throws SQLException {

        localDataSourceHelper.remove(dataSourceId, ids);

        DataSourceRemoveResult results = new DataSourceRemoveResult();
        results.setSuccess(true);

        List<String> removedItems = new ArrayList<>();

        for (String id : ids) {
            removedItems.add(String.valueOf(id));
        }

        results.setAffectedPrimaryKeys(removedItems);

        return results;
    }

    /**
     * Success and the affected key are set before the removal runs; a NumberFormatException from
     * the helper is logged and the result still reports success, while an SQLException propagates
     * to the caller.
     */
    private DataSourceRemoveResult removeLocal(final int dataSourceId, final String id) throws SQLException {

        DataSourceRemoveResult results = new DataSourceRemoveResult();

        List<String> keys = Collections.singletonList(id);

        results.setAffectedPrimaryKeys(keys);
        results.setSuccess(true);

        try {
            localDataSourceHelper.remove(dataSourceId, id);
        } catch (NumberFormatException e) {
            Timber.e("Unable to delete local record with ID = " + id + " from DS " + dataSourceId + ". Key is not Integer");
        }

        return results;
    }

    /**
     * Fills every field of the data source that the record lacks with an empty string, writing
     * into the record's own map, then passes each non-null entry to the DataSourceUtils fill
     * methods and copies the local metadata onto the new item.
     */
    private DatasourceItem getDatasourceItem(DataSource dataSource, DataSourceRecord dataSourceItem, final Aggregates aggregates) {

        DatasourceItem item = new DatasourceItem();

        Map<String, String> dataMap = dataSourceItem.getDataMap();

        // fields of the data source missing in the record are filled with empty values
        for (Map.Entry<String, DataField> f : dataSource.getFields().entrySet()) {
            DataField field = f.getValue();
            if (!dataMap.containsKey(field.getId())) {
                dataMap.put(field.getId(), "");
            }
        }

        Set<Map.Entry<String, String>> dataRecordSet = dataMap.entrySet();

        for (Map.Entry<String, String> dataRecord : dataRecordSet) {
            // Entries with null values are skipped, so such fields stay unfilled on the item.
            if (dataRecord.getValue() != null) {

                DataSourceUtils.fillDataSourceItem(dataSource, item, dataRecord.getKey(), dataRecord.getValue());

                DataSourceUtils.fillAggregateDataSourceItem(dataSource, item, aggregates, dataRecord.getKey(), dataRecord.getValue());
            }
        }

        item.setDataSourceId(dataSourceItem.getDataSourceId());
        item.setSnappiiUserId(String.valueOf(dataSourceItem.getSnappiiUserId()));
        item.setSnappiiLastUpdate(dataSourceItem.getSnappiiLastUpdate());
        item.setSnappiiPrimaryKey(String.valueOf(dataSourceItem.getSnappiiPrimaryKey()));

        return item;
    }
}
