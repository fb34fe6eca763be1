/*
 * Delete query for one data source: each factory sets the data source id and one or more EQUALS
 * where items with a "single" query value, and toJson adds "operation":"delete" after the base and
 * where keys.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDataQuery extends DataQueryWithWhere implements Serializable {
    private static final long serialVersionUID = -5900260107617049379L;

    /**
     * Matches rows whose given field equals value. The list is an immutable singleton, so changes
     * go through setWhereItems rather than editing the list.
     */
    public static RemoveDataQuery createForChildren(int dataSourceId, String fieldId, String value) {
        RemoveDataQuery removeDataQuery = new RemoveDataQuery();
        removeDataQuery.setDataSourceId(dataSourceId);
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        WhereItem whereItem = new WhereItem(dataSource.getFieldById(fieldId));
        whereItem.setQueryVarValue("single", value);
        whereItem.setCondition(AdvancedSearchCondition.EQUALS);
        removeDataQuery.setWhereItems(Collections.singletonList(whereItem));
        return removeDataQuery;
    }

    /**
     * Builds one EQUALS item per value, each with comparator OR. For example, values ["a","b"]
     * gives two items that the formatter flattens into one brackets group. An empty list gives no
     * where items, so toJson writes no whereClause at all.
     */
    public static RemoveDataQuery createForValues(int dataSourceId, String fieldId,
                                                  List<String> values) {
        RemoveDataQuery removeDataQuery = new RemoveDataQuery();
        removeDataQuery.setDataSourceId(dataSourceId);
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        List<WhereItem> whereItems = new ArrayList<>();
        for (String value : values) {
            WhereItem whereItem = new WhereItem(dataSource.getFieldById(fieldId));
            whereItem.setQueryVarValue("single", value);
            whereItem.setCondition(AdvancedSearchCondition.EQUALS);
            whereItem.setComparator("OR");
            whereItems.add(whereItem);
        }
        removeDataQuery.setWhereItems(whereItems);
        return removeDataQuery;
    }

    /**
     * Matches a single row by the data source's primary key field instead of a named field.
     */
    public static RemoveDataQuery create(int dataSourceId, String value) {
        RemoveDataQuery removeDataQuery = new RemoveDataQuery();
        removeDataQuery.setDataSourceId(dataSourceId);
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        WhereItem whereItem = new WhereItem(dataSource.getPrimaryKeyField());
        whereItem.setQueryVarValue("single", value);
        whereItem.setCondition(AdvancedSearchCondition.EQUALS);
        removeDataQuery.setWhereItems(Collections.singletonList(whereItem));
        return removeDataQuery;
    }

    public RemoveDataQuery(DataQueryWithWhere src) {
        super(src);
    }

    public RemoveDataQuery() {
    }

    @Override
    protected void toJson(JSONObject res) throws JSONException {
        super.toJson(res);
        // Written after super.toJson, so the key sits beside datasourceId and any whereClause.
        res.put("operation", "delete");
    }
}
