/*
 * Declares what a chart implementation must offer: building from a control, taking axes, data
 * sets, a listener and a replacer, and giving its view.
 */
package com.solrafen.snappii.ui.view.chart;

import android.view.View;

import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;

import java.util.List;

interface IChartSubView {

    void createChart(ChartControl control);

    void setChartAxis(ChartAxis xAxis, ChartAxis yAxis);

    void setChartDataSets(List<ChartDataSet> chartDataSets);

    void setOnChartListener(OnChartListener listener);

    void setChartReplacer(ChartReplacer chartReplacer);

    View getChartView();
}
