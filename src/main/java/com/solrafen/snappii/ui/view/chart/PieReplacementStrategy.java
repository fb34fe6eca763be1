/*
 * Extends the base tag replacement by filling <chart.percent> tags, matched case-insensitively,
 * with the percent from setPercent rounded to two decimals.
 */
package com.solrafen.snappii.ui.view.chart;

import java.math.BigDecimal;
import java.math.RoundingMode;

class PieReplacementStrategy extends BaseReplacementStrategy {

    private float percent = 0;

    public PieReplacementStrategy() {
    }

    @Override
    public String replaceChartTags(String expression) {
        String newExpression = super.replaceChartTags(expression);
        newExpression = replacePercent(newExpression);
        return newExpression;
    }

    private String replacePercent(String expression) {
        return replaceAll(expression, "(?i)<chart.percent>", formatPercent(percent), false);
    }

    private String formatPercent(float percent) {
        // Rounds half-up to two places, then doubleValue drops the fixed scale, so 33.333f gives
        // "33.33" while 50f gives "50.0", not "50.00".
        return String.valueOf(new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue());
    }

    public PieReplacementStrategy setPercent(float percent) {
        this.percent = percent;
        return this;
    }
}
