/*
 * Turns the JSON web request options of a data source into server-side query settings: where
 * filters and request parameters through parseServerConditions, and sort options through
 * parseServerSortConditions. Both entry points return an empty default object when the input is
 * null, JSON null or not an object, and read no filters or sort options unless isEnabled is true.
 * parseServerConditions looks up each filter's fieldId in the DataSource and then hands the
 * options to parseRequestParams, which keeps only parameters the web service's select settings
 * declare. The methods are static and share no state.
 */
package com.solrafen.snappii.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceWebServiceSettings;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParsingUtils {

    /**
     * Result of parseServerSortConditions; callers get the defaults (an empty list and false) when
     * sorting is disabled or no sortBy is given.
     */
    public static class ServerSortConditions {
        public List<SortOption> serverSortOptions = new ArrayList<>();
        public boolean alwaysApplyServerSortOptions = false;
    }

    public static ServerSearchConditions parseServerConditions(JsonElement webRequestOptions, DataSource dataSource) {
        ServerSearchConditions conditions = new ServerSearchConditions();
        if (webRequestOptions == null || webRequestOptions.isJsonNull() || !webRequestOptions.isJsonObject())
            return conditions;
        JsonObject assObject = webRequestOptions.getAsJsonObject();
        // isEnabled is compared through getAsString, so both JSON true and the string "true"
        // enable filters; any other value or a missing key skips the where clause, but request
        // parameters are still parsed below.
        boolean isEnable = assObject.get("isEnabled") != null && "true".equals(assObject.get("isEnabled").getAsString());
        if (isEnable) {
            // A missing searchFilterMode falls back to ALL_NOT_REQUIRED; a present one is
            // converted from its integer code by fromInt.
            conditions.setSearchFilterMode(assObject.has("searchFilterMode") ? ServerSearchConditions.SearchFilterMode.fromInt(assObject.get("searchFilterMode").getAsInt()) : ServerSearchConditions.SearchFilterMode.ALL_NOT_REQUIRED);
            if (assObject.get("whereClause") != null) {
                ArrayList<JsonObject> whereClause = new ArrayList<>();
                JsonElement working = assObject.get("whereClause");
                if (working != null) {

                    // whereClause may be one object or an array of objects; each array element is
                    // read with getAsJsonObject, which throws for a non-object.
                    if (working.isJsonArray()) {
                        JsonArray jsonArray = working.getAsJsonArray();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            whereClause.add(jsonArray.get(i).getAsJsonObject());
                        }
                    } else if (working.isJsonObject()) {
                        whereClause.add(working.getAsJsonObject());
                    }
                }
                for (JsonObject q : whereClause) {
                    JsonObject queryObj = q.getAsJsonObject();
                    String fieldId = queryObj.get("fieldId").getAsString();
                    String operator = queryObj.get("operator").getAsString();
                    // A JSON null value drops the condition before the field is looked up.
                    if (queryObj.get("value").isJsonNull()) continue;
                    String value = queryObj.get("value").getAsString();
                    // The comparator is upper-cased and stored as the item's combinator, so "and"
                    // becomes "AND".
                    String combinator = queryObj.get("comparator").getAsString().toUpperCase();
                    DataField field = dataSource.getFieldById(fieldId);
                    // Conditions naming a field the data source does not know are skipped.
                    if (field == null) {
                        continue;
                    }
                    AdvancedSearchCondition condition = AdvancedSearchCondition.fromServerOperator(operator, field);
                    WhereItem whereItem = null;
                    // Location values are "place:distance" pairs, so "home:5" gives location
                    // "home" and distance "5"; a value with no colon or with two colons does not
                    // split into exactly two parts, leaves whereItem null and is dropped.
                    if (field.getFieldType().equals("location")) {
                        String[] values = value.split(":");
                        if (values.length == 2) {
                            HashMap<String, String> fieldValue = new HashMap<>();
                            fieldValue.put("location", values[0].trim());
                            fieldValue.put("distance", values[1].trim());
                            whereItem = new WhereItem(field, condition, fieldValue, combinator);
                        }
                    } else {
                        whereItem = new WhereItem(field, condition, value, combinator);
                    }
                    if (whereItem == null) continue;
                    // required defaults to false when the key is absent.
                    boolean isRequired = queryObj.has("required") && queryObj.get("required").getAsBoolean();
                    whereItem.setRequired(isRequired);
                    conditions.whereItems.add(whereItem);
                }
                // applyAlways is read only when a whereClause key exists; otherwise isAlwaysApply
                // keeps its default.
                conditions.isAlwaysApply = assObject.get("applyAlways").getAsBoolean();
            }
        }
        // Runs whether or not filters were enabled, so request parameters are returned even when
        // isEnabled is false.
        List<ServerRequestParam> requestParams = parseRequestParams(assObject, dataSource);
        conditions.requestParams = requestParams;
        return conditions;
    }

    /**
     * Returns null, not an empty list, when there is no data source, it is not a web service, it
     * has no select command, or the options lack inputParameters. Otherwise each entry's paramName
     * is looked up in the select request params; names not declared there are dropped, and the
     * declared param supplies the required flag.
     */
    public static List<ServerRequestParam> parseRequestParams(JsonObject requestOpt, DataSource dataSource) {
        if (dataSource == null) {
            return null;
        }

        if (dataSource.getType() == DataSource.Type.WEB_SERVICE) {
            if (!dataSource.getWebSettings().isHasSelectCommand()) {
                return null;
            }

            if (!requestOpt.has("inputParameters")) {
                return null;
            }

            HashMap<String, DataSourceWebServiceSettings.WebServiceRequestParam> params = dataSource.getWebSettings().getSelectRequestParams();
            List<ServerRequestParam> requestParams = new ArrayList<>();
            JsonArray jsonArray = requestOpt.getAsJsonArray("inputParameters");
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                String paramName = jsonObject.get("paramName").getAsString();
                String value = jsonObject.get("value").getAsString();
                DataSourceWebServiceSettings.WebServiceRequestParam param = params.get(paramName);
                if (param != null) {
                    requestParams.add(new ServerRequestParam(paramName, value, param.required));
                }
            }

            return requestParams;
        }

        return null;
    }

    /**
     * Unlike parseServerConditions, isEnabled is read with getAsBoolean, and a missing key returns
     * the empty result at once.
     */
    public static ServerSortConditions parseServerSortConditions(JsonElement webRequestOptions) {
        ServerSortConditions conditions = new ServerSortConditions();
        if (webRequestOptions == null || webRequestOptions.isJsonNull() || !webRequestOptions.isJsonObject())
            return conditions;

        JsonObject requestOptionsObj = webRequestOptions.getAsJsonObject();

        if(!requestOptionsObj.has("isEnabled") || !requestOptionsObj.get("isEnabled").getAsBoolean())
            return conditions;

        ArrayList<JsonObject> sortByArray = new ArrayList<>();

        JsonElement sortByElement = requestOptionsObj.get("sortBy");
        // sortBy accepts one object or an array; when it is missing or null the list stays empty
        // and applyAlways is not read.
        if (sortByElement != null && !sortByElement.isJsonNull()) {
            if (sortByElement.isJsonArray()) {
                JsonArray sortByJsonArray = sortByElement.getAsJsonArray();
                for (int i = 0; i < sortByJsonArray.size(); i++) {
                    sortByArray.add(sortByJsonArray.get(i).getAsJsonObject());
                }
            } else if (sortByElement.isJsonObject()) {
                sortByArray.add(sortByElement.getAsJsonObject());
            }

            for (JsonObject sortObj : sortByArray) {
                JsonObject queryObj = sortObj.getAsJsonObject();
                SortOption sortOption = new SortOption();
                // The JSON name becomes the field id, every option is marked checked, and sortType
                // is upper-cased, so "asc" becomes "ASC".
                sortOption.setFieldId(queryObj.get("name").getAsString());
                sortOption.setChecked(true);
                sortOption.setSortType(queryObj.get("sortType").getAsString().toUpperCase());
                conditions.serverSortOptions.add(sortOption);
            }

            conditions.alwaysApplyServerSortOptions = requestOptionsObj.get("applyAlways").getAsBoolean();
        }

        return conditions;
    }
}
