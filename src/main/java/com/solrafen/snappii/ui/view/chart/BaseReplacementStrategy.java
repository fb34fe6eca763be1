/*
 * Turns chart point values into text and substitutes them into an expression. setValueX and
 * setValueY convert each SValue through FormulasEngine for its axis type and store the result.
 * replaceChartTags later swaps case-insensitive <chart.X> and <chart.Y> tags for those stored
 * strings, so the setters must run first or the tags become empty strings.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.values.SValue;

abstract class BaseReplacementStrategy {
    private String valueX = "";
    private String valueY = "";

    public BaseReplacementStrategy() {
    }

    public String replaceChartTags(String expression) {
        String newExpression = replaceAll(expression, "(?i)<chart.X>", valueX, false);
        newExpression = replaceAll(newExpression, "(?i)<chart.Y>", valueY, false);
        return newExpression;
    }

    protected String replaceAll(String expression, String regex, String value, boolean quotational) {
        // When quotational is true the value is wrapped in double quotes before substitution.
        String replacement = quotational ? "\"" + value + "\"" : value;
        // quoteReplacement stops a $ or backslash inside the value from being read as a group
        // reference by replaceAll.
        return expression.replaceAll(regex, java.util.regex.Matcher.quoteReplacement(replacement));
    }

    public BaseReplacementStrategy setValueX(DataType xAxisType, SValue value) {
        this.valueX = FormulasEngine.valueToString(xAxisType, value);
        return this;
    }

    public BaseReplacementStrategy setValueY(DataType yAxisType, SValue value) {
        this.valueY = FormulasEngine.valueToString(yAxisType, value);
        return this;
    }
}
