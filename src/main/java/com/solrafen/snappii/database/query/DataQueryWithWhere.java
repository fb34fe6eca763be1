/*
 * Base for queries that filter rows, adding user where items, a parent item and a flag to skip
 * relationship filtering. formatWhereClauses hands the whole object to DataQueryFormatter, which
 * reads these fields to build the where array that toJson embeds under "whereClause".
 */
package com.solrafen.snappii.database.query;

import com.google.common.collect.Lists;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DatasourceItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataQueryWithWhere extends DataQueryBase implements Serializable {
    private static final long serialVersionUID = 5761709938098779559L;

    private boolean ignoreRelations = false;

    private List<WhereItem> whereItems = new ArrayList<>();
    private DatasourceItem parentDataSourceItem;

    public DataQueryWithWhere() {
    }

    public DataQueryWithWhere(DataQueryWithWhere src) {
        super(src);
        // The list is new but holds the same WhereItem objects; the parent item is copied through
        // its own copy().
        whereItems = src.whereItems != null ? Lists.newArrayList(src.whereItems) : null;
        parentDataSourceItem = src.parentDataSourceItem != null ? src.parentDataSourceItem.copy() : null;
    }

    public JSONArray formatWhereClauses() throws JSONException {
        return DataQueryFormatter.formatWhereClauses(this);
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    @Override
    protected void toJson(JSONObject res) throws JSONException {
        super.toJson(res);
        // The where clause, including any relationship clause the formatter would add, is written
        // only when there is at least one where item and the formatted array is not empty.
        if (!getWhereItems().isEmpty()) {
            JSONArray where = formatWhereClauses();
            if (where.length() > 0) {
                JSONObject whereClause = new JSONObject();
                whereClause.put("where", where);
                res.put("whereClause", whereClause);
            }
        }
    }

    public boolean isIgnoreRelations() {
        return ignoreRelations;
    }

    public void setIgnoreRelations(boolean ignoreRelations) {
        this.ignoreRelations = ignoreRelations;
    }

    @Override
    public String toString() {
        return "DataQueryWithWhere{" + "ignoreRelations=" + ignoreRelations + ", parentDataSourceItem=" + parentDataSourceItem +
                ", whereItems=" + whereItems + "} " + super.toString();
    }
}
