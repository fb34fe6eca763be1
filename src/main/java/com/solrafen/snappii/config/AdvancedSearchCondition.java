/*
 * Search conditions exist in three forms: the internal operator token stored by each constant, the
 * operator string the server uses, and a localized label for the UI. getByOperator resolves
 * internal tokens, getServerOperator and fromServerOperator translate to and from the server form,
 * and getOperatorUI builds the label. The server has no distance operators, so distance conditions
 * travel as plain comparisons and are recovered only from the field's type.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.utils.Utils;

public enum AdvancedSearchCondition {
    DEFAULT_VALUE(""),
    EQUALS("="),
    NOT_EQUALS("!="),
    CONTAINS("LIKE"),
    DOES_NOT_CONTAIN("NOT LIKE"),
    LESS("<"),
    GREATER(">"),
    LESS_OR_EQUAL("<="),
    GREATER_OR_EQUAL(">="),
    RANGE("<->"),
    WITHIN_X_MILES("<-"),
    BEYOND_X_MILES("->"),
    LEFT_BRACKET("("),
    RIGHT_BRACKET(")"),
    IS_NULL("IS NULL");

    /**
     * Internal token used by getByOperator and by the label chain in getOperatorUI; no two
     * constants share a token, so each lookup matches at most one constant.
     */
    private String operator;

    private AdvancedSearchCondition(String operator) {
        this.operator = operator;
    }

    /**
     * translate operator in format {@link AdvancedSearchCondition} to Server Search operator
     *
     * @param advancedSearchCondition advanced search condition
     * @return server search condition
     */
    public static String getServerOperator(AdvancedSearchCondition advancedSearchCondition) {
        // Compares constants, not tokens, and the argument must not be null. DEFAULT_VALUE, RANGE,
        // both brackets and IS_NULL have no server form and yield an empty string.
        if (advancedSearchCondition.equals(AdvancedSearchCondition.EQUALS)) {
            return "=";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.NOT_EQUALS)) {
            return "!=";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.GREATER)) {
            return ">";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.GREATER_OR_EQUAL)) {
            return ">=";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.LESS)) {
            return "<";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.LESS_OR_EQUAL)) {
            return "<=";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.CONTAINS)) {
            return "contains";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.DOES_NOT_CONTAIN)) {
            return "notContains";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.WITHIN_X_MILES)) {
    		// Distance conditions reuse the plain comparisons, so WITHIN_X_MILES and LESS_OR_EQUAL
    		// both send "<="; fromServerOperator needs a location field to tell them apart.
    		return "<=";
        } else if (advancedSearchCondition.equals(AdvancedSearchCondition.BEYOND_X_MILES)) {
    		return ">=";
        }

        return "";
    }

    /**
     * Scans constants in declaration order. The server spelling "contains" is also accepted,
     * because the token stored by CONTAINS is "LIKE". Null or unknown input gives DEFAULT_VALUE.
     */
    public static AdvancedSearchCondition getByOperator(String operator) {
        AdvancedSearchCondition[] values = AdvancedSearchCondition.values();
        for (AdvancedSearchCondition value : values) {
            if (value.operator.equals(operator)) {
                return value;
            }
        }
        if ("contains".equals(operator)) {
            return CONTAINS;
        }
        return DEFAULT_VALUE;
    }

    /**
     * translate field type and operator in server format to {@link AdvancedSearchCondition}
     *
     * @param serverSearchString Server Search operator
     * @param dataField field the condition applies to, may be null
     * @return Advanced Search Condition
     */
    public static AdvancedSearchCondition fromServerOperator(String serverSearchString, DataField dataField) {
        // The server string must not be null. Unknown strings, including "LIKE" and the internal
        // range or bracket tokens, give DEFAULT_VALUE.
        if (serverSearchString.equals("=")) {
            return EQUALS;
        } else if (serverSearchString.equals("!=")) {
            return NOT_EQUALS;
        } else if (serverSearchString.equals("<")) {
            return LESS;
        } else if (serverSearchString.equals("<=")) {
        	// For example, "<=" on a field whose type is "location" gives WITHIN_X_MILES; on any
        	// other field, or with no field, it gives LESS_OR_EQUAL. ">=" below splits the same
        	// way.
        	if(dataField!= null && dataField.getFieldType().equals("location")) 
        		return WITHIN_X_MILES;
        	 else
        		 return LESS_OR_EQUAL;
        } else if (serverSearchString.equals(">")) {
            return GREATER;
        } else if (serverSearchString.equals(">=")) {
        	if(dataField!= null && dataField.getFieldType().equals("location")) 
        		return BEYOND_X_MILES;
        	 else
        		 return GREATER_OR_EQUAL;  
        } else if (serverSearchString.equals("contains")) {
            return CONTAINS;
        } else if (serverSearchString.equals("notContains")) {
            return DOES_NOT_CONTAIN;
        }

        return DEFAULT_VALUE;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Each step replaces the label only when its token matches, and because tokens are unique
     * exactly one step can win; brackets and IS_NULL match none and stay empty. Comparison symbols
     * are shown as is, while word operators go through localized strings with English fallbacks.
     */
    public String getOperatorUI() {
        String searchOperator = operator.equals(DEFAULT_VALUE.operator) ? "" : "";
        searchOperator = operator.equals(EQUALS.operator) ? "=" : searchOperator;
        searchOperator = operator.equals(NOT_EQUALS.operator) ? Utils.getLocalString("notEqualSearchOperator", "NOT =") : searchOperator;
        searchOperator = operator.equals(CONTAINS.operator) ? Utils.getLocalString("containsSearchOperator", "contains") : searchOperator;
        searchOperator = operator.equals(DOES_NOT_CONTAIN.operator) ? Utils.getLocalString("notContainSearchOperator", "does not contain") : searchOperator;
        searchOperator = operator.equals(LESS.operator) ? "<" : searchOperator;
        searchOperator = operator.equals(GREATER.operator) ? ">" : searchOperator;
        searchOperator = operator.equals(LESS_OR_EQUAL.operator) ? "<=" : searchOperator;
        searchOperator = operator.equals(GREATER_OR_EQUAL.operator) ? ">=" : searchOperator;
        searchOperator = operator.equals(RANGE.operator) ? Utils.getLocalString("rangeSearchOperator", "range") : searchOperator;
        // Distance labels follow the app's distance units: only the exact value "Miles" gives the
        // miles wording, and anything else gives the kilometers wording.
        searchOperator =  operator.equals(WITHIN_X_MILES.operator)?
        		 "Miles".equals(SnappiiApplication.getInstance().getDistanceUnits())?
        		Utils.getLocalString("withinXMilesSearchOperator", "within X miles"):Utils.getLocalString("withinXKilometersSearchOperator", "within X kilometers")
        		: searchOperator;
        searchOperator =  operator.equals(BEYOND_X_MILES.operator)?
        		  "Miles".equals(SnappiiApplication.getInstance().getDistanceUnits())?
    				Utils.getLocalString("beyondXMilesSearchOperator", "beyond X miles"):Utils.getLocalString("beyondXKilometersSearchOperator", "beyond X Kilometers")
    			: searchOperator;
        return searchOperator;
    }
}
