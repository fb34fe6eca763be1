/*
 * Draws the first data set as a hellocharts pie chart, with one slice per text category that has a
 * numeric, non-empty Y value. Slices are built only when the X axis is TEXT and the Y axis is
 * NUMBER; otherwise an empty chart is shown. Each slice label comes from the replacer's
 * PieReplacementStrategy, which gets the X and Y values and the slice's percent share. Colours
 * come from the control's pie colour map keyed by category text, or from the ChartUtils palette by
 * position. As with the line chart, setup calls must come before setChartDataSets.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SNumericValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

class SPieChartView extends PieChartView implements IChartSubView {
    private OnChartListener onChartListener;
    private ChartReplacer chartReplacer;
    private DataType xAxisType;
    private DataType yAxisType;
    private List<SChartLegendView.LegendItem> legendValues = new ArrayList<>();
    private boolean hasLabels = false;
    private boolean hasLabelForSelected = true;
    /**
     * Maps a slice's X text to its colour; it may be null.
     */
    private Map<String, Integer> colorsMap;

    public SPieChartView(Context context) {
        super(context);
    }

    @Override
    public void createChart(ChartControl chartControl) {
        this.hasLabels = chartControl.isDrawValues();
        this.colorsMap = chartControl.getPieColorsMap();
        this.hasLabelForSelected = !hasLabels;
        setValueSelectionEnabled(hasLabelForSelected);
        // A fill ratio of 1 lets the pie use the full available area.
        setCircleFillRatio(1f);
        setOnValueTouchListener(new PieChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int arcIndex, SliceValue value) {
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {
            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis chartAxisX, ChartAxis chartAxisY) {
        this.xAxisType = chartAxisX.getTypeAxis();
        this.yAxisType = chartAxisY.getTypeAxis();
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> chartDataSet) {
        // Only the first data set is drawn; any further sets are ignored.
        List<SliceValue> sliceValues = setChartAxisValue(chartDataSet.get(0));
        setChartData(sliceValues);
        onChartListener.onStartLegendDraw(legendValues);
    }

    @Override
    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        PieReplacementStrategy replacementStrategy = new PieReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(replacementStrategy);
    }

    private List<SliceValue> setChartAxisValue(ChartDataSet chartDataSet) {
        List<SliceValue> sliceValues = new ArrayList<>();
        legendValues.clear();

        if (DataType.TEXT.equals(xAxisType) && DataType.NUMBER.equals(yAxisType)) {
            List<ChartDataSet.ChartDataValue> chartValues = chartDataSet.getValue();
            // Holds one percent of the absolute total, so value / percentage is the slice's
            // percent share. For values 1 and 3, the sum is 4, percentage is 0.04, and the shares
            // are 25 and 75.
            float percentage = calculatePercent(chartValues);
            PieReplacementStrategy pieRS = (PieReplacementStrategy) chartReplacer.getReplacementStrategy();
            for (ChartDataSet.ChartDataValue chartValue : chartValues) {
                if ((chartValue.getValueY() instanceof SNumericValue) && (!chartValue.getValueY().isEmpty())) {
                    SNumericValue yValue = (SNumericValue) chartValue.getValueY();
                    float value = yValue.doubleValue().floatValue();
                    pieRS.setValueY(yAxisType, chartValue.getValueY());
                    pieRS.setValueX(xAxisType, chartValue.getValueX());
                    pieRS.setPercent(value / percentage);

                    String legend = chartValue.getValueX().getTextValue();
                    // The position is the index in the unfiltered list, so palette colours stay
                    // tied to the entry's place even when earlier entries are skipped.
                    int color = getColor(legend, chartValues.indexOf(chartValue));

                    SliceValue sliceValue = new SliceValue(yValue.doubleValue().floatValue(), color)
                            .setLabel(chartReplacer.executeExpression())
                            .setTarget(20);
                    legendValues.add(new SChartLegendView.LegendItem(color, legend));

                    sliceValues.add(sliceValue);
                }
            }
        }
        return sliceValues;
    }

    /**
     * With no map, the palette colour for the position is used. With a map, a category missing
     * from it gets a random colour, which can change on each redraw.
     */
    private int getColor(String key, int position) {
        if (colorsMap == null) return ChartUtils.getColor(position);
        return colorsMap.containsKey(key) ? colorsMap.get(key) : ChartUtils.generateRandomColor();
    }

    private float calculatePercent(List<ChartDataSet.ChartDataValue> chartValues) {
        float sum = 0f;
        for (ChartDataSet.ChartDataValue chartValue : chartValues) {
            // Uses the same filter as the slice loop, so skipped entries do not count toward the
            // total.
            if ((chartValue.getValueY() instanceof SNumericValue) && (!chartValue.getValueY().isEmpty())) {
                SNumericValue yValue = (SNumericValue) chartValue.getValueY();
                sum = sum + Math.abs(yValue.doubleValue().floatValue());
            }
        }
        return sum / 100;
    }

    private void setChartData(List<SliceValue> sliceValues) {
        PieChartData data;
        if (!sliceValues.isEmpty()) {
            data = new PieChartData(sliceValues);
            data.setHasLabels(hasLabels);
            data.setHasLabelsOnlyForSelected(hasLabelForSelected);
            String globalFont = SnappiiApplication.getAppTheme().getGlobalFont();
            Typeface font = StylingUtils.getTypeFaceOneOf(globalFont, "Verdana");

            data.setValueLabelTypeface(font);
            data.setValueLabelsTextColor(Color.WHITE);

            // Label size is (initTextSize - 2) scaled by the config scale and truncated, then
            // converted from px to dp; for example 14 and 1.5 give 18 px.
            int initFontSize = (int) ((SnappiiApplication.getConfig().getInitTextSize() - 2) * SnappiiApplication.getConfig().getScale());
            data.setValueLabelTextSize(lecho.lib.hellocharts.util.ChartUtils.px2dp(getResources().getDisplayMetrics().density, initFontSize));
            data.setHasLabelsOutside(false);
            data.setHasCenterCircle(false);
        } else {
            // With no slices, empty data replaces any earlier pie.
            data = new PieChartData();
        }

        setPieChartData(data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the line chart, every touch goes through inner-scroll handling, whatever the zoom
        // level.
        ViewUtils.processInnerScroll(this, event);
        return super.onTouchEvent(event);
    }

    @Override
    public View getChartView() {
        return this;
    }
}
