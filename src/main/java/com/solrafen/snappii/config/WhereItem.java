/*
 * Holds one condition of an advanced search (a data field, a search condition, named input values
 * and a joining comparator) and turns it into JSON clause objects for the server. The condition
 * decides which keys of the value map matter. isFullReady and isReadyForSearch check that those
 * keys are non-empty, and getWhereClauseItem reads the same keys, so callers are expected to check
 * readiness before building clauses. A RANGE item produces two clauses, a location field produces
 * one "lat,lon:miles" value, and any other field sends the SINGLE value as is. equals and hashCode
 * cover all five fields.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.values.SLocationValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhereItem implements Serializable {

    private static final long serialVersionUID = 3430783094522535282L;
    /**
     * getWhereClauseItem compares its field type with LOCATION to choose the distance format, so
     * it must be set before clauses are built.
     */
    private DataField field;
	private AdvancedSearchCondition condition;
	/**
	 * Keyed by the constants below. SINGLE holds a plain value and also the lower bound of a
	 * range, TO holds the upper bound, and LOCATION, DISTANCE and DISTANCE_UNIT hold
	 * distance-search input.
	 */
	private HashMap<String, String> queryVars;
    /**
     * Joins this item's last clause to whatever follows it; it is upper-cased when written to
     * JSON.
     */
    private String comparator;
    /**
     * Only consulted by isReadyForSearch, and only when its caller asks for required checks.
     */
    private boolean isRequired;

    public static final String COMPARATOR_AND = "AND";
    public static final String COMPARATOR_OR  = "OR";

    /**
     * Keys into queryVars; LOCATION is also the field type that triggers distance formatting.
     */
    public static final String LOCATION = "location";
    public static final String DISTANCE = "distance";
    public static final String DISTANCE_UNIT = "distanceUnit";
    public static final String SINGLE = "single";
    public static final String FROM = "from";
    public static final String TO = "to";


    /**
     * DEFAULT_VALUE makes both readiness checks return false until another condition is set.
     */
    public WhereItem() {
        field = null;
        condition = AdvancedSearchCondition.DEFAULT_VALUE;
        queryVars = new HashMap<String, String>();
        comparator = COMPARATOR_AND;
        isRequired = false;
    }

    public WhereItem(DataField field)
    {
        this.field = field;
        this.condition = AdvancedSearchCondition.DEFAULT_VALUE;
        queryVars = new HashMap<String, String>();
        comparator = COMPARATOR_AND;
        isRequired = false;
    }

	/**
	 * The single value is stored under SINGLE, the key read for non-range, non-location clauses.
	 */
	public WhereItem(DataField field, AdvancedSearchCondition condition, String val, String comparator) {
		this.field     = field;
		this.condition = condition;
        queryVars = new HashMap<String, String>();
        queryVars.put(SINGLE, val);
        this.comparator = comparator;
        this.isRequired = false;
	}

    /**
     * The caller's map is kept by reference, so later changes to it change this item.
     */
    public WhereItem(DataField field, AdvancedSearchCondition condition, HashMap<String, String> queryVars, String comparator) {
        this.field = field;
        this.condition = condition;
        this.queryVars = queryVars;
        this.comparator = comparator;
        this.isRequired = false;
    }

    public DataField getField() {
        return field;
    }

    public void setField(DataField field) {
        this.field = field;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public void setCondition(AdvancedSearchCondition condition) {
        this.condition = condition;
    }

    public String getQueryVarValue(String key) {
        return queryVars.get(key);
    }

    public String getQuerySingleVarValue() {
        return queryVars.get(SINGLE);
    }

    /**
     * Returns the value previously stored under the key, as HashMap.put does, or null if there was
     * none.
     */
    public String setQueryVarValue(String key, String val) {
        return queryVars.put(key, val);
    }

    private String getOperator() {
        return AdvancedSearchCondition.getServerOperator(this.condition);
    }

    /**
     * RANGE needs both bounds, for example SINGLE "10" with TO "" gives false. Distance conditions
     * need location, distance and unit. DEFAULT_VALUE is never ready, and every other condition
     * needs only SINGLE.
     */
    public boolean isFullReady() {
        boolean result = false;
        if(condition.equals(AdvancedSearchCondition.RANGE)) {
            String toValue = queryVars.get(TO);
            String andValue = queryVars.get(SINGLE);
            if(StringUtils.isNotEmpty(toValue) && StringUtils.isNotEmpty(andValue)) {
                result = true;
            }
        } else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES)) {
            String milesValue = queryVars.get(DISTANCE);
            String latLon = queryVars.get(LOCATION);
            String milesKm = queryVars.get(DISTANCE_UNIT);
            if(StringUtils.isNotEmpty(milesValue) && StringUtils.isNotEmpty(latLon) && StringUtils.isNotEmpty(milesKm)) {
                result = true;
            }
        } else if (!condition.equals(AdvancedSearchCondition.DEFAULT_VALUE)) {
            String value = queryVars.get(SINGLE);
            if (StringUtils.isNotEmpty(value)) {
                result = true;
            }
        }
        return result;
    }

    public boolean isServiceItem() {
        if (condition == AdvancedSearchCondition.LEFT_BRACKET || condition == AdvancedSearchCondition.RIGHT_BRACKET) {
            return true;
        }
        return false;
    }

    /**
     * Builds one JSON object per clause, so the array holds two entries for RANGE and one
     * otherwise. The distance branch is chosen by field type, not by condition.
     */
    public JSONArray getWhereClauseItem() throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject whereClause;
        if(!condition.equals(AdvancedSearchCondition.RANGE)) {
            whereClause = new JSONObject();
            whereClause.put("fieldId", field.getId());
            whereClause.put("operator", getOperator());
            whereClause.put("comparator", comparator.toUpperCase());
            result.put(whereClause);

            if(field.getFieldType().equals(LOCATION)) {
                String latLon = queryVars.get(LOCATION);

                SLocationValue slocationValue = LocationUtils.parseLocation(latLon, null);
                // Formatting with Locale.US gives six decimals with a dot separator, for example
                // 40.7 becomes "40.700000".
                String lat = String.format(Locale.US, "%f", slocationValue.getLatitude()).replace(",", ".");
                String lon = String.format(Locale.US, "%f", slocationValue.getLongitude()).replace(",", ".");

                // User input may use a decimal comma, so "5,5" is normalised to "5.5" before it is
                // parsed or sent.
                String miles = queryVars.get("distance").replace(",", ".");
                String milesKm = queryVars.get(DISTANCE_UNIT);
                // Any unit other than exactly "Kilometers" is sent unchanged and read as miles.
                if ("Kilometers".equals(milesKm)) {
                    miles = String.valueOf(DistanceUtils.km2mi(Double.valueOf(miles)));
                }
                // For latitude 40.7, longitude -74 and distance "5,5" in miles, the value becomes
                // "40.700000,-74.000000:5.5".
                String concatString = String.format("%s,%s:%s", lat, lon, miles);
                whereClause.put("value", concatString);

            } else {
                String value = queryVars.get(SINGLE);
                whereClause.put("value", value);
            }
        } else {

            // A range becomes a ">=" clause joined by a fixed AND to a "<=" clause. Only the
            // second clause carries the item's comparator, so the pair links to the next item as
            // one unit. For example, SINGLE "10", TO "20" and comparator "or" give [>= 10 AND, <=
            // 20 OR].
            String fromValue = queryVars.get(SINGLE);
            String toValue = queryVars.get(TO);

            JSONObject fromCause = new JSONObject();
            fromCause.put("fieldId", field.getId());
            fromCause.put("operator", ">=");
            fromCause.put("value", fromValue);
            fromCause.put("comparator", "AND");
            result.put(fromCause);

            JSONObject toCause = new JSONObject();
            toCause.put("fieldId", field.getId());
            toCause.put("operator", "<=");
            toCause.put("value", toValue);
            toCause.put("comparator", comparator.toUpperCase());
            result.put(toCause);
        }
        return result;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public HashMap<String, String> getQueryVars() {
        return queryVars;
    }

    /**
     * When required checks are requested, an item that is not required counts as ready without
     * looking at its values. Otherwise it applies the isFullReady rules, except that distance
     * conditions need no DISTANCE_UNIT.
     */
    public boolean isReadyForSearch(boolean needCheckRequired) {
        if(needCheckRequired && !isRequired) {
            return true;
        } else {
            boolean result = false;
            if(condition.equals(AdvancedSearchCondition.RANGE)) {
                String toValue = queryVars.get(TO);
                String andValue = queryVars.get(SINGLE);
                if(StringUtils.isNotEmpty(toValue) && StringUtils.isNotEmpty(andValue)) {
                    result = true;
                }
            } else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES)) {
                String milesValue = queryVars.get(DISTANCE);
                String latLon = queryVars.get(LOCATION);
                if(StringUtils.isNotEmpty(milesValue) && StringUtils.isNotEmpty(latLon)) {
                    result = true;
                }
            } else if (!condition.equals(AdvancedSearchCondition.DEFAULT_VALUE)) {
                String value = queryVars.get(SINGLE);
                if (StringUtils.isNotEmpty(value)) {
                    result = true;
                }
            }
            return result;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WhereItem whereItem = (WhereItem) o;

        if (comparator != null ? !comparator.equals(whereItem.comparator) : whereItem.comparator != null) return false;
        // Conditions are compared by reference rather than with equals.
        if (condition != whereItem.condition) return false;
        if (field != null ? !field.equals(whereItem.field) : whereItem.field != null) return false;
        if (queryVars != null ? !queryVars.equals(whereItem.queryVars) : whereItem.queryVars != null) return false;

        return isRequired == whereItem.isRequired();
    }

    @Override
    public int hashCode() {
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        // Summing entry hashes makes the result independent of iteration order, so equal maps
        // always hash alike. Starting from 1 means a null map and an empty map share a hash, which
        // is allowed because equals still tells them apart.
        int queryVarsHashCode = 1;
        if(queryVars != null)
        for(Map.Entry<String, String> entry : queryVars.entrySet()) {
            queryVarsHashCode += entry.hashCode();
        }
        result = 31 * result + queryVarsHashCode;

        result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
        result = 31 * result + (isRequired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WhereItem{" +
                "field=" + field +
                ", condition=" + condition +
                ", queryVars=" + queryVars +
                ", comparator='" + comparator + '\'' +
                ", isRequired=" + isRequired +
                '}';
    }
}
