/*
 * Turns query objects into the JSON arrays the request format uses for where and sort clauses.
 * formatWhereClauses first adds a clause that ties the query to its parent item through the
 * configured relationship between the two data sources. It then wraps the user's where items in
 * one "brackets" group, after normalizeWhereItems has trimmed outer bracket pairs and
 * makeBracketsOperator has nested each bracketed run recursively. formatSortClause emits one entry
 * per checked sort option and adds the device location for location fields. Data sources and
 * fields are looked up through the application config.
 */
package com.solrafen.snappii.database.query;

import android.location.Location;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class DataQueryFormatter {

    /**
     * Builds {"fieldId":"","operator":"brackets","comparator":c,"value":{"where":[...]}}. Plain
     * items contribute their own where-clause elements flattened into the list, and each
     * LEFT_BRACKET starts a nested group built by recursion.
     */
    private static JSONObject makeBracketsOperator(List<WhereItem> whereItems, String comparator) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("fieldId", "");
        result.put("operator", "brackets");
        result.put("comparator", comparator);
        Iterator<WhereItem> iter = whereItems.iterator();
        JSONArray resultInner = new JSONArray();
        while (iter.hasNext()) {
            WhereItem item = iter.next();
            // A RIGHT_BRACKET reached here has no open group at this level, so it is dropped.
            if (item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                continue;
            }
            if (item.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                // Collects items up to the first RIGHT_BRACKET or the end of the list; that
                // closing item's comparator becomes the nested group's comparator.
                WhereItem item2 = iter.next();
                List<WhereItem> itemsInner = new ArrayList<WhereItem>();
                while (item2.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
                    itemsInner.add(item2);
                    if (!iter.hasNext()) {
                        break;
                    }
                    item2 = iter.next();
                }
                // When the run began with another LEFT_BRACKET, the closing bracket is appended,
                // so the recursive call sees that inner opener closed and groups it itself.
                if (!itemsInner.isEmpty() &&
                        itemsInner.get(0).getCondition() == AdvancedSearchCondition.LEFT_BRACKET &&
                        item2.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                    itemsInner.add(item2);
                }
                resultInner.put(makeBracketsOperator(itemsInner, item2.getComparator()));
            } else {
                // Non-bracket items can expand to several clause objects, and each one is appended
                // at this level.
                JSONArray array = item.getWhereClauseItem();
                for (int i = 0; i < array.length(); i++) {
                    resultInner.put(array.get(i));
                }
            }
        }
        JSONObject jObj = new JSONObject();
        jObj.put("where", resultInner);
        result.put("value", jObj);
        return result;
    }

    /**
     * Removes outer wrapping when brackets look unbalanced: a LEFT_BRACKET adds one to the count,
     * and a RIGHT_BRACKET subtracts one only when the previous bracket seen was a LEFT_BRACKET.
     * For each unit left over, the first and last items are dropped. Example [L, L, A, R, B, R]:
     * count goes 1, 2, then 1 at the first R, and the last R follows an R, so it stays 1; the
     * result is [L, A, R, B]. Null, empty or balanced lists come back as the same instance.
     */
    public static List<WhereItem> normalizeWhereItems(List<WhereItem> whereItems) {
        if (whereItems == null || whereItems.isEmpty()) {
            return whereItems;
        }
        int bracketsCount = 0;
        AdvancedSearchCondition prevCondition = null;
        for (WhereItem item : whereItems) {
            AdvancedSearchCondition condition = item.getCondition();
            if (condition != AdvancedSearchCondition.LEFT_BRACKET && condition != AdvancedSearchCondition.RIGHT_BRACKET) {
                continue;
            }
            if (condition == AdvancedSearchCondition.LEFT_BRACKET) {
                bracketsCount++;
            } else {
                if (prevCondition == AdvancedSearchCondition.LEFT_BRACKET) {
                    bracketsCount--;
                }
            }
            prevCondition = condition;
        }
        if (bracketsCount <= 0) {
            return whereItems;
        }
        List<WhereItem> result = new ArrayList<WhereItem>(whereItems);
        while (bracketsCount > 0) {
            result.remove(0);
            result.remove(result.size() - 1);
            bracketsCount--;
        }
        return result;
    }

    public static JSONArray formatWhereClauses(DataQueryWithWhere dataQuery) throws JSONException {
        Config config = SnappiiApplication.getConfig();
        JSONArray json = new JSONArray();

        DatasourceItem fromItem = dataQuery.getParentDataSourceItem();

        DataSource dataSource = config.getDataSourceById(dataQuery.getDataSourceId());
        // The relationship clause is added only when relations are not ignored and the parent item
        // is valid; it ends up first in the array, before the user's where group.
        if (!dataQuery.isIgnoreRelations() && DatasourceItem.isItemValid(fromItem)) {
            DataSource fromDataSource = config.getDataSourceById(fromItem.getDataSourceId());
            Relationship rln = RelationshipUtils.getCommonRelationship(dataSource, fromDataSource);
            if (rln != null) {
                Relationship.Type type = rln.getType();

                Timber.d(fromDataSource.getName() + " - " + type + " - " + dataSource.getName());

                String childIdField = rln.getChildIdField();
                String parentIdField = rln.getParentIdField();

                final SValue fromValue = fromItem.getValues().get(parentIdField);
                switch (type) {
                    case ONE_TO_ONE:
                    case ONE_TO_MANY:
                        // One-to-one and one-to-many match the child field against the parent's
                        // value, but only when the parent item has a value for the parent id
                        // field.
                        if (fromValue != null) {
                            try {
                                JSONObject curClause = new JSONObject();
                                curClause.put("fieldId", childIdField);
                                curClause.put("operator", "=");
                                curClause.put("value", fromValue);
                                curClause.put("comparator", "AND");
                                json.put(curClause);
                            } catch (JSONException e) {
                                Timber.e(e);
                            }
                        }

                        break;
                    // Many-to-many uses an "in" sub-query on the junction table: it picks
                    // relatedId from rows whose currentId equals the parent value, and the child
                    // id field must be among those ids.
                    case MANY_TO_MANY:
                        try {
                            JSONObject curClause = new JSONObject();
                            curClause.put("fieldId", childIdField);
                            curClause.put("operator", "in");
                            JSONObject subQuery = new JSONObject();
                            subQuery.put("dataSourceId", rln.getJunctionTableId());
                            subQuery.put("fieldId", "relatedId");
                            JSONArray subWhere = new JSONArray();
                            JSONObject q1 = new JSONObject();
                            q1.put("fieldId", "currentId");
                            q1.put("operator", "=");
                            q1.put("value", fromValue);
                            q1.put("comparator", "AND");
                            subWhere.put(q1);
                            // exclude junction rows marked as deleted
                            JSONObject q2 = new JSONObject();
                            q2.put("fieldId", "snappii_is_deleted");
                            q2.put("operator", "=");
                            q2.put("value", "False");
                            q2.put("comparator", "AND");
                            subWhere.put(q2);
                            subQuery.put("where", subWhere);
                            curClause.put("value", subQuery);
                            curClause.put("comparator", "AND");
                            json.put(curClause);
                        } catch (JSONException e) {
                            Timber.e(e);
                        }

                        break;
                    default:
                        break;
                }
            }
        }
        List<WhereItem> whereItems = dataQuery.getWhereItems();
        if (whereItems != null && !whereItems.isEmpty()) {
            // All user where items go into a single top-level brackets group joined with AND.
            JSONObject adv = makeBracketsOperator(normalizeWhereItems(whereItems), "AND");
            json.put(adv);
        }

        return json;
    }

    /**
     * Unchecked options are skipped, so the result can be empty even when options exist. A
     * JSONException stops the loop, and the entries built so far are still returned.
     */
    public static JSONArray formatSortClause(SelectDataQuery selectDataQuery) {
        List<SortOption> options = selectDataQuery.getSortOptions();
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(selectDataQuery.getDataSourceId());
        JSONArray json = new JSONArray();
        if (options != null && !options.isEmpty()) {
            try {
                for (SortOption option : options) {
                    if (!option.isChecked()) {
                        continue;
                    }
                    JSONObject sortOptionJson = new JSONObject();
                    sortOptionJson.put("fieldId", option.getFieldId());
                    sortOptionJson.put("operator", option.getSortType());
                    // The object is added to the array before the location is set; the array keeps
                    // a reference to it, so the later "location" key still appears in the output.
                    json.put(sortOptionJson);
                    DataField field = dataSource.getFieldById(option.getFieldId());
                    // For location fields the current device position is sent as "lat,lng", e.g.
                    // "40.7,-74.0", and only when a location is available.
                    if (field.getFieldType().equals("location")) {
                        Location location = SnappiiApplication.getInstance().getLocation();
                        if (location != null) {
                            sortOptionJson.put("location", location.getLatitude() + "," + location.getLongitude());
                        }
                    }
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        return json;
    }
}
