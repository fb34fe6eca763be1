/*
 * Builds a chart label from a stored expression: the replacement strategy fills in chart tags,
 * FormulasEngine evaluates the result as text, and long output is shortened. A strategy must be
 * set before executeExpression, or an empty string is returned.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.formulas.FormulasEngine;

class ChartReplacer {

    private final String expression;

    private BaseReplacementStrategy tagsReplacer;

    public ChartReplacer(String expression) {
        this.expression = expression;
    }

    public void setReplacementStrategy(BaseReplacementStrategy strategy) {
        this.tagsReplacer = strategy;
    }

    public BaseReplacementStrategy getReplacementStrategy() {
        return this.tagsReplacer;
    }

    public String executeExpression() {
        if (tagsReplacer != null && expression != null) {
            return trimLabel(calculate(tagsReplacer.replaceChartTags(expression)));
        } else {
            return "";
        }
    }

    private String calculate(String expression) {
        String formula = FormulasEngine.executeExpression(expression, DataType.TEXT);
        return formula == null ? "" : formula;
    }

    private String trimLabel(String mValue) {
        // A 40-character result becomes its first 29 characters plus "...", 32 characters in
        // total; results of 32 characters or fewer are kept as they are.
        if (mValue.length() > 32) {
            return mValue.substring(0, 29) + "...";
        }
        return mValue;
    }
}
