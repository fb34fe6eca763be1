/*
 * Extends the base tag replacement by also filling <chart.legend> tags, matched
 * case-insensitively, with the legend from setLegend. The legend defaults to empty, and setLegend
 * returns this for chaining.
 */
package com.solrafen.snappii.ui.view.chart;

class LineReplacementStrategy extends BaseReplacementStrategy {
    private String legend = "";

    public LineReplacementStrategy() {
    }

    @Override
    public String replaceChartTags(String expression) {
        String newExpression = super.replaceChartTags(expression);
        newExpression = replaceAll(newExpression, "(?i)<chart.legend>", legend, true);
        return newExpression;
    }

    public BaseReplacementStrategy setLegend(String legend) {
        this.legend = legend;
        return this;
    }
}
