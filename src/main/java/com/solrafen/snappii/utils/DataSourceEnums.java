/*
 * Groups string-backed enums whose fromValue methods map stored text back to constants. Each of
 * them falls back to a default instead of failing on unknown input.
 */
package com.solrafen.snappii.utils;

public class DataSourceEnums {
    public enum FillFormFrom {
        CURRENT_ITEM("Current item"),
        SEARCH("search");

        private final String value;

        FillFormFrom(String value) { this.value = value; }

        public String getValue() { return value; }

        public static FillFormFrom fromValue(String value) {
            for (FillFormFrom type : values()) {
                // Matching is exact and case-sensitive, so null or any text not in the list gives
                // CURRENT_ITEM.
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
             return CURRENT_ITEM;
        }
    }

    public enum SubmissionType {
        UPDATE("Update"),
        ADD("Add");

        private final String value;

        SubmissionType(String value) { this.value = value; }

        public String getValue() { return value; }

        public static SubmissionType fromValue(String value) {
            for (SubmissionType type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }

            // Unknown or null values default to ADD.
            return ADD;
        }
    }

    public enum AggregateFunctionType {
        FIRST("first"),
        LAST("last"),
        COUNT("count"),
        AVG("avg"),
        MAX("max"),
        MIN("min"),
        SUM("sum"),
        CUSTOM("custom"),
        /**
         * Because this value is empty, fromValue("") returns NONE.
         */
        NONE("");

        private final String value;

        AggregateFunctionType(String value) { this.value = value; }

        public String getValue() { return value; }

        public static AggregateFunctionType fromValue(String value) {
            // Only the case is changed and no whitespace is removed, so "SUM" matches but " sum"
            // falls through to NONE; the value must not be null.
            String trimmedValue = value.toLowerCase();
            for (AggregateFunctionType type : values()) {
                if (type.getValue().equals(trimmedValue)) {
                    return type;
                }
            }
            return NONE;
        }
    }
}
