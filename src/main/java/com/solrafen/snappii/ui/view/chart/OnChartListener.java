/*
 * Callbacks from a chart: legend items before drawing, and touched values.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.List;

interface OnChartListener {

    void onStartLegendDraw(List<SChartLegendView.LegendItem> items);

    void onValueTouched(DatasourceItem item);
}
