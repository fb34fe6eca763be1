/*
 * Decides on the device whether one stored row value, held as a string, passes a single filter
 * condition. rowWasPassedFilterItem checks the IS_NULL condition first, then picks a text,
 * date/time, numeric, location or boolean comparison by the filter field's type, turning a null
 * value into an empty string before the call. Each comparison reads its operands from the filter
 * item's query variables. Most of them return false for a condition they do not handle. The class
 * keeps no state, so calls can come in any order.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.values.SLocationValue;

import java.util.Calendar;

class LocalDSComparisonHelper {

    /**
     * IS_NULL has to be tested before the type switch, because every type branch replaces null
     * with "" and would lose the difference. A field type that matches none of the listed strings
     * leaves match false, so the row is filtered out.
     */
    public static boolean rowWasPassedFilterItem(String dictionaryValue, WhereItem filterItem) {

        boolean match = false;

        if (AdvancedSearchCondition.IS_NULL.equals(filterItem.getCondition())) {
            match = applyIsNullComparation(dictionaryValue);
        } else {
            switch (filterItem.getField().getFieldType()) {
                case "text":
                case "address":
                case "enum":

                    // For text fields a null value then compares as "", so for example NOT_EQUALS
                    // "abc" passes for a row with no value.
                    if(dictionaryValue==null){
                        dictionaryValue = "";
                    }

                    match = applyTextComparison(filterItem, dictionaryValue);
                    break;

                case "datetime":
                case "date":
                case "time":
                case "fulltime":

                    if(dictionaryValue==null){
                        dictionaryValue = "";
                    }

                    match = applyDateTimeComparison(filterItem, dictionaryValue);
                    break;

                case "numeric":

                    if(dictionaryValue==null){
                        dictionaryValue = "";
                    }

                    match = applyNumericComparison(filterItem, dictionaryValue);
                    break;

                case "location":

                    if(dictionaryValue==null){
                        dictionaryValue = "";
                    }

                    match = applyLocationComparison(filterItem, dictionaryValue);
                    break;
                case "boolean":

                    if(dictionaryValue==null){
                        dictionaryValue = "";
                    }

                    match = applyBooleanComparison(filterItem, dictionaryValue);
                    break;

            }
        }

        return match;
    }

    private static boolean applyIsNullComparation(String dictionaryValue) {
        // Matches a real null and also the literal text "null", since a value can be stored as
        // that string.
        return dictionaryValue == null || "null".equals(dictionaryValue);
    }

    /**
     * Both the stored value and the query operands go through Double.parseDouble, so non-numeric
     * text throws NumberFormatException instead of returning false. RANGE takes its lower bound
     * from the single query value and its upper bound from the "to" variable, both inclusive: with
     * bounds 5 and 10, the values 5 and 10 pass and 10.5 fails.
     */
    private static boolean applyNumericComparison(WhereItem filterItem, String dictionaryValue) {

        //no value in dictionary value ( could be - not set, or data type changed )
        if(dictionaryValue.length()==0){
            return false;
        }

        double currentValue = Double.parseDouble(dictionaryValue);

        switch (filterItem.getCondition()) {
            case EQUALS:
                if(currentValue == Double.parseDouble(filterItem.getQuerySingleVarValue())){
                    return true;
                }
                break;

            case NOT_EQUALS:
                if(currentValue!=Double.parseDouble(filterItem.getQuerySingleVarValue())){
                    return true;
                }
                break;

            case LESS:
                if ((currentValue < Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                    return true;
                }
            break;

            case GREATER:
                if ((currentValue > Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                    return true;
                }
            break;

            case LESS_OR_EQUAL:
                if ((currentValue <= Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                    return true;
                }
            break;

            case GREATER_OR_EQUAL:
                if ((currentValue >= Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                    return true;
                }
            break;

            case RANGE:
                double fromValue = Double.parseDouble(filterItem.getQuerySingleVarValue());
                double toValue = Double.parseDouble(filterItem.getQueryVarValue("to"));

                if ((currentValue >= fromValue) && (currentValue <= toValue)) {
                    return true;
                }
            break;
        }

        return false;
    }

    /**
     * Parses the stored value for the field's type with DateTimeUtils.parseUTCDateTime and drops
     * its seconds and milliseconds. It then compares it with Calendar.before, after and equals
     * against query values parsed the same way. Calendar.equals compares the calendar settings as
     * well as the instant.
     */
    private static boolean applyDateTimeComparison(WhereItem filterItem, String dictionaryValue) {

        //no value in dictionary value ( could be - not set, or data type changed )
        if(dictionaryValue.length()==0){
            return false;
        }

        String fieldType = filterItem.getField().getFieldType();

        Calendar tmpDate = DateTimeUtils.parseUTCDateTime(fieldType, dictionaryValue);

        if (tmpDate == null) {
            //invalid or null date object
            return false;
        }

        //set seconds and milliseconds to 0, otherwise similar time items will not be filtered correctly
        tmpDate.set(Calendar.SECOND, 0);
        tmpDate.set(Calendar.MILLISECOND, 0);

        String condition;

        if(filterItem.getQuerySingleVarValue()!=null){
            condition = filterItem.getQuerySingleVarValue();
        }else{
            condition = null;
        }

        switch (filterItem.getCondition()) {

            case EQUALS:

                // When the query value parses to null, equals is false, so EQUALS fails and
                // NOT_EQUALS passes.
                if(tmpDate.equals(DateTimeUtils.parseUTCDateTime(fieldType, condition))){
                    return true;
                }else{
                    return false;
                }

            case NOT_EQUALS:

                if(tmpDate.equals(DateTimeUtils.parseUTCDateTime(fieldType, condition))){
                    return false;
                }else{
                    return true;
                }

            case LESS:

                if ((tmpDate.before(DateTimeUtils.parseUTCDateTime(fieldType, condition)))) {
                    return true;
                }

            break;

            case GREATER:

                if ((tmpDate.after(DateTimeUtils.parseUTCDateTime(fieldType, condition)))) {
                    return true;
                }

            break;

            case LESS_OR_EQUAL:

                // The inclusive bound is built as before-or-equals against a single parsed query
                // calendar, which is reused for both checks.
                Calendar tmpDate1 = DateTimeUtils.parseUTCDateTime(fieldType, condition);

                if ((tmpDate.before(tmpDate1) || tmpDate.equals(tmpDate1))) {
                    return true;
                }

            break;

            case GREATER_OR_EQUAL:

                Calendar tmpDate2 = DateTimeUtils.parseUTCDateTime(fieldType, condition);

                if ((tmpDate.after(tmpDate2) || tmpDate.equals(tmpDate2))) {
                    return true;
                }

            break;

            case RANGE:
                // The upper bound comes from the "to" variable and the lower bound from the single
                // query value, and both ends are inclusive.
                Calendar toDate = DateTimeUtils.parseUTCDateTime(fieldType, filterItem.getQueryVarValue("to"));
                Calendar fromDate = DateTimeUtils.parseUTCDateTime(fieldType, filterItem.getQuerySingleVarValue());

                if ((tmpDate.after(fromDate) || tmpDate.equals(fromDate)) && (tmpDate.before(toDate) ||  tmpDate.equals(toDate))) {
                    return true;
                }

            break;
        }

        return false;
    }

    /**
     * EQUALS and NOT_EQUALS are case-sensitive, while CONTAINS and DOES_NOT_CONTAIN lower-case
     * both sides first. For example "Main St" contains "main" but does not equal "main st st".
     */
    private static boolean applyTextComparison(WhereItem filterItem, String dictionaryValue) {

        switch (filterItem.getCondition()) {
            case EQUALS:
                return dictionaryValue.equals(filterItem.getQuerySingleVarValue());

            case NOT_EQUALS:
                return !dictionaryValue.equals(filterItem.getQuerySingleVarValue());

            case CONTAINS:
                return (dictionaryValue.toLowerCase().contains(filterItem.getQuerySingleVarValue().toLowerCase()));

            case DOES_NOT_CONTAIN:
                return (!dictionaryValue.toLowerCase().contains(filterItem.getQuerySingleVarValue().toLowerCase()));
        }

        return false;
    }

    /**
     * The stored value and the "location" query variable are both parsed with an empty delimiter,
     * and if either one fails to parse the row is rejected. The allowed distance is read from
     * "distance" and converted with km2mi when the search unit is "Kilometers". The measured
     * distance is also passed through km2mi, so both sides are compared in miles.
     */
    private static boolean applyLocationComparison(WhereItem filterItem, String dictionaryValue) {
        final String delimiter = "";

        SLocationValue locationObject;
        locationObject = LocationUtils.parseLocation(dictionaryValue, delimiter);

        final SLocationValue queryLocation = LocationUtils
                .parseLocation(filterItem.getQueryVarValue("location"), delimiter);

        if (locationObject == null) {
            return false;
        }

        if (queryLocation == null) {
            return false;
        }

        double dictionaryLatitude = locationObject.getLatitude();
        double dictionaryLongitude = locationObject.getLongitude();

        double queryLatitude = queryLocation.getLatitude();
        double queryLongitude = queryLocation.getLongitude();

        // The distance is parsed only after both locations have parsed, so a missing or bad
        // distance fails only when both points exist.
        double maxLengthFromLocation = Double.parseDouble(filterItem.getQueryVarValue("distance"));
        // the distance is in the search's unit (Settings' distance units), the rows' distances in miles
        if ("Kilometers".equals(filterItem.getQueryVarValue(WhereItem.DISTANCE_UNIT))) {
            maxLengthFromLocation = DistanceUtils.km2mi(maxLengthFromLocation);
        }

        final double distanceBetweenPoints = DistanceUtils.km2mi(DistanceUtils.calcDistance(dictionaryLatitude, dictionaryLongitude, queryLatitude, queryLongitude));

        // Both tests are inclusive, so a point exactly at the limit passes WITHIN_X_MILES and also
        // the other condition.
        if (filterItem.getCondition().equals(AdvancedSearchCondition.WITHIN_X_MILES)) {
            return  distanceBetweenPoints <= maxLengthFromLocation;
        }

        //if not WITHIN_X_MILES - always OUTSIDE_X_MILES
        return distanceBetweenPoints >= maxLengthFromLocation;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, and any other text gives false.
     * A stored "1" therefore EQUALS a query of "false".
     */
    private static boolean applyBooleanComparison(WhereItem filterItem, String dictionaryValue) {

        if(dictionaryValue.length()==0){
            return false;
        }

        Boolean currentValue = Boolean.parseBoolean(dictionaryValue);
        Boolean queryValue = Boolean.parseBoolean(filterItem.getQuerySingleVarValue());
        switch (filterItem.getCondition()) {
            case EQUALS:
                return currentValue.equals(queryValue);
            case NOT_EQUALS:
                return !currentValue.equals(queryValue);
        }

        return false;
    }

}
