/*
 * Parses aggregate expressions such as "sum(price)" into a function type and an affected field,
 * and keeps the raw text so CUSTOM expressions can be written back exactly. fromString is the
 * parser and none() gives the empty default. equals and hashCode use only the type and the field,
 * and getFieldType asks a DataSource for the column type of the result.
 */
package com.solrafen.snappii.utils;

import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.utils.DataSourceEnums.AggregateFunctionType;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AggregateFunction implements Serializable {
    private static final long serialVersionUID = -6125064654992346305L;

    /**
     * Starts as NONE, so none() and strings the pattern does not match both report no function,
     * and affectedField stays null in both cases.
     */
    private AggregateFunctionType functionType = AggregateFunctionType.NONE;
    private String affectedField;
    private String rawFunctionString;

    public AggregateFunctionType getFunctionType() {
        return functionType;
    }

    public String getAffectedField() {
        // For CUSTOM the parsed argument is never exposed: callers get "" and must use toString
        // for the raw text.
        return functionType != AggregateFunctionType.CUSTOM ? affectedField : "";
    }

    public static AggregateFunction fromString(String functionString) {
        AggregateFunction aggregateFunction;
        aggregateFunction = new AggregateFunction();
        // example string: functionType(data)
        Pattern pattern = Pattern.compile("(\\b[^()]+)\\((.*)\\)");
        Matcher matcher = pattern.matcher(functionString);
        if (matcher.find()) {
            // fromValue lowercases the name, so "SUM(x)" becomes SUM, while an unknown name such
            // as "median(x)" becomes NONE.
            aggregateFunction.functionType = AggregateFunctionType.fromValue(matcher.group(1));
            String affectedField = matcher.group(2);
            aggregateFunction.affectedField = StringUtils.isNotEmpty(affectedField) ? affectedField : "";
        } else {
            aggregateFunction.functionType = AggregateFunctionType.NONE;
        }
        // in any case we must write string as is
        aggregateFunction.rawFunctionString = functionString;

        return aggregateFunction;
    }

    public static AggregateFunction none() {
        return new AggregateFunction();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AggregateFunction aggregateFunction = (AggregateFunction) o;

        // rawFunctionString is ignored, so "sum(x)" and "SUM(x)" are equal; hashCode below hashes
        // the same two fields so the two methods agree.
        if (!aggregateFunction.getFunctionType().equals(getFunctionType())) {
            return false;
        }
        if (aggregateFunction.affectedField != null ? !aggregateFunction.affectedField.equals(affectedField) : affectedField != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = functionType.hashCode();
        result = 31 * result + (affectedField != null ? affectedField.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Output other than CUSTOM is rebuilt from the parsed parts, so "SUM(price)" prints as
        // "sum(price)" and NONE prints as "()".
        return functionType == AggregateFunctionType.CUSTOM ? rawFunctionString
                : functionType.getValue() + "(" + StringUtils.defaultString(affectedField) + ")";
    }

    public String getFieldName() {
        // Example: SUM over "price" gives "sum_price", and NONE with no field gives "_".
        return functionType.getValue() + "_" + StringUtils.defaultString(affectedField);
    }

    public String getFieldType(DataSource dataSource) {
        if (dataSource == null) {
            return null;
        }

        String outputFieldType = null;
        // COUNT, SUM and AVG give numeric results, and FIRST, LAST, MAX and MIN keep the type of
        // the source field. CUSTOM and NONE fall through to null, as does a field id that the
        // source does not know.
        switch (getFunctionType()) {
            case COUNT:
            case SUM:
            case AVG:
                outputFieldType = "numeric";
                break;
            case FIRST:
            case LAST:
            case MAX:
            case MIN:
                DataField field = dataSource.getFieldById(getAffectedField());
                if (field != null) {
                    outputFieldType = field.getFieldType();
                }
                break;
        }
        return outputFieldType;
    }
}
