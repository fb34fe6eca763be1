/*
 * Holds aggregate functions keyed by field name, read from a Gson JSON array of function strings
 * and written back out as an org.json object under the "functions" key. parseAggregates turns each
 * array element into an AggregateFunction with fromString and stores it under getFieldName, so a
 * second string for the same field replaces the first. toJsonAggregateFunctions writes each stored
 * value's toString, in HashMap iteration order, which is not fixed. Equality and hash code depend
 * only on the map.
 */
package com.solrafen.snappii.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aggregates implements Serializable {
    private static final String FUNCTIONS_KEY = "functions";
    private static final long serialVersionUID = -4494197448788379846L;
    private Map<String, AggregateFunction> aggregateFunctions;

    /**
     * Null or non-array input leaves the map unset (null) rather than empty, which equals and
     * toJsonAggregateFunctions both treat as "no functions".
     */
    public static Aggregates parseAggregates(JsonElement jsonElement) {
        Aggregates aggregates = new Aggregates();
        if (jsonElement != null && jsonElement.isJsonArray()) {
            JsonArray functionsList = jsonElement.getAsJsonArray();
            Map<String, AggregateFunction> aggregateFunctions = new HashMap<>();
            for (int i = 0; i < functionsList.size(); i++) {
                String functionString = functionsList.get(i).getAsString();
                AggregateFunction aggregateFunction = AggregateFunction.fromString(functionString);
                aggregateFunctions.put(aggregateFunction.getFieldName(), aggregateFunction);
            }
            aggregates.setAggregateFunctions(aggregateFunctions);
        }

        return aggregates;
    }

    /**
     * A null or empty map yields an empty object, with no "functions" key and no empty array.
     */
    public JSONObject toJsonAggregateFunctions() throws JSONException {
        JSONObject jsonAggregates = new JSONObject();
        if (getAggregateFunctions() != null && !getAggregateFunctions().isEmpty()) {
            JSONArray functionsList = new JSONArray();
            for (Map.Entry<String, AggregateFunction> stringAggregateFunctionEntry : getAggregateFunctions().entrySet()) {
                functionsList.put(stringAggregateFunctionEntry.getValue().toString());
            }
            jsonAggregates.put(FUNCTIONS_KEY, functionsList);
        }
        return jsonAggregates;
    }

    public Map<String, AggregateFunction> getAggregateFunctions() {
        return aggregateFunctions;
    }

    public void setAggregateFunctions(Map<String, AggregateFunction> aggregateFunctions) {
        this.aggregateFunctions = aggregateFunctions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Aggregates)) {
            return false;
        }

        Aggregates that = (Aggregates) o;

        // Two instances whose maps are both null count as equal.
        if (aggregateFunctions != null ? !aggregateFunctions.equals(that.aggregateFunctions)
                : that.aggregateFunctions != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Hashes the same single field that equals compares, so equal instances get equal hashes.
        result = 31 * result + ((getAggregateFunctions() == null) ? 0 : getAggregateFunctions().hashCode());
        return result;
    }
}
