/*
 * Draws chart data sets as a hellocharts column chart, with one column per x position and one
 * subcolumn per data set. Callers configure the view with createChart, setChartAxis,
 * setOnChartListener and setChartReplacer before calling setChartDataSets. setChartDataSets takes
 * the x labels from the first data set, builds the columns and axes, applies an optional fixed y
 * range and sends legend items to the listener. Each subcolumn label is the replacer's expression,
 * evaluated with that point's x, y and data set label through the shared LineReplacementStrategy.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

import timber.log.Timber;

class SBarChartView extends ColumnChartView implements IChartSubView {

    /**
     * When true, every column shows its value labels; otherwise only the selected column does.
     */
    private boolean isDrawValuesLabels = false;
    private boolean isVisibleLabelForSelected = true;
    /**
     * Enables the fixed y range taken from startValueAxis and endValueAxis.
     */
    private boolean isShiftingAxis = false;
    private String titleAxisX = "";
    private String titleAxisY = "";
    /**
     * Raw y-axis bounds text, parsed as integers only when shifting is enabled.
     */
    private String startValueAxis;
    private String endValueAxis;
    private ChartControl chartControl;
    private OnChartListener onChartListener;
    private DataType xAxisType;
    private DataType yAxisType;
    private ChartReplacer chartReplacer;

    public SBarChartView(Context context) {
        super(context);
    }

    @Override
    public void createChart(ChartControl control) {
        this.chartControl = control;
        setBackgroundColor(control.getGridBgColor());
        isDrawValuesLabels = control.isDrawValues();
        // The two label modes exclude each other, and value selection is enabled only in the
        // selected-only mode.
        isVisibleLabelForSelected = !isDrawValuesLabels;
        setValueSelectionEnabled(isVisibleLabelForSelected);

        setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                // The touched value is not forwarded; the listener always receives null.
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {

            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis xAxis, ChartAxis yAxis) {
        xAxisType = xAxis.getTypeAxis();
        yAxisType = yAxis.getTypeAxis();
        isShiftingAxis = yAxis.isShiftingAxis();
        startValueAxis = yAxis.getStartValueAxis();
        endValueAxis = yAxis.getEndValueAxis();
        // Titles stay empty strings unless the axis marks its title visible, so hidden titles
        // render blank.
        if (xAxis.isTitleVisible()) {
            titleAxisX = xAxis.getTitleAxis();
        }
        if (yAxis.isTitleVisible()) {
            titleAxisY = yAxis.getTitleAxis();
        }
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> chartData) {
        // The number of x labels from the first data set fixes the column count; every other data
        // set needs at least that many values, or get(index) throws.
        List<AxisValue> labelAxisValues = setLabelsAxis(chartData);
        ColumnChartData columnChartData = setColumnDataValue(chartData, labelAxisValues.size());
        setAxis(columnChartData, labelAxisValues);
        setColumnChartData(columnChartData);

        // Runs after the data is set, so the fixed range applies to the viewport of the new data.
        setShifting();
        onChartListener.onStartLegendDraw(getLegendValues(chartData));
    }

    private void setShifting() {
        if (!isShiftingAxis) {
            return;
        }

        int startAxisValue;
        int endAxisValue;
        // Both bounds must parse as integers: "10" and "100" give a y range from 10 to 100, while
        // "10.5" or null only logs the error and leaves the viewport as computed.
        try {
            startAxisValue = Integer.parseInt(startValueAxis);
            endAxisValue = Integer.parseInt(endValueAxis);
            resetViewport(startAxisValue, endAxisValue);
        } catch (NumberFormatException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void setOnChartListener(OnChartListener listener) {
        this.onChartListener = listener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        // Each call installs a fresh strategy. getSubcolumnValue casts the replacer's strategy to
        // LineReplacementStrategy, so this must run before setChartDataSets.
        LineReplacementStrategy replacementStrategy = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(replacementStrategy);
    }

    private ColumnChartData setColumnDataValue(List<ChartDataSet> chartData, int labelAxisSize) {
        // The outer loop walks x positions and the inner loop walks data sets. With 2 data sets
        // and 3 labels this yields 3 columns of 2 subcolumns each, in data set order.
        List<Column> columns = new ArrayList<>(labelAxisSize);
        for (int index = 0; index < labelAxisSize; index++) {
            List<SubcolumnValue> values = new ArrayList<>();
            for (ChartDataSet chartDataSet : chartData) {
                SubcolumnValue subcolumnValue = getSubcolumnValue(chartDataSet.getValue().get(index), chartDataSet.getColor(), chartDataSet.getLabel());
                values.add(subcolumnValue);
            }
            Column column = new Column(values)
                    .setHasLabels(isDrawValuesLabels)
                    .setHasLabelsOnlyForSelected(isVisibleLabelForSelected);
            columns.add(column);
        }
        return new ColumnChartData(columns);
    }

    private SubcolumnValue getSubcolumnValue(ChartDataSet.ChartDataValue dataValue, int color, String legend) {
        float value = 0;
        String replaceLabel = "";
        // The one strategy is updated for every point, with the legend first and then x and y just
        // before evaluation, so each label reflects only the current point.
        LineReplacementStrategy replacementStrategy = (LineReplacementStrategy) chartReplacer.getReplacementStrategy();
        replacementStrategy.setLegend(legend);
        // Only a non-empty numeric y on a NUMBER y-axis produces a height and a label. Any other
        // point becomes a zero-height subcolumn with an empty label, which keeps subcolumn
        // positions aligned across data sets.
        if (dataValue.getValueY() instanceof SNumericValue
                && DataType.NUMBER.equals(yAxisType)
                && !dataValue.getValueY().isEmpty()) {
            value = ((SNumericValue) dataValue.getValueY()).doubleValue().floatValue();

            replacementStrategy.setValueX(xAxisType, dataValue.getValueX());
            replacementStrategy.setValueY(yAxisType, dataValue.getValueY());
            replaceLabel = chartReplacer.executeExpression();
        }
        SubcolumnValue subcolumnValue = new SubcolumnValue(value, color);
        subcolumnValue.setLabel(replaceLabel);
        return subcolumnValue;
    }

    private List<AxisValue> setLabelsAxis(List<ChartDataSet> chartData) {
        List<AxisValue> axisValues = new ArrayList<>();
        // Only the first data set supplies x labels, and an empty chartData list makes get(0)
        // throw.
        List<ChartDataSet.ChartDataValue> chartDataValues = chartData.get(0).getValue();
        for (ChartDataSet.ChartDataValue chartDataValue : chartDataValues) {
            String labelValue = getValueForSValue(chartDataValue.getValueX(), xAxisType);
            // The axis value's position is the point's index in the list, matching the column
            // index used in setColumnDataValue.
            AxisValue axisValue = new AxisValue(chartDataValues.indexOf(chartDataValue))
                    .setLabel(labelValue);
            axisValues.add(axisValue);
        }
        return axisValues;
    }

    private String getValueForSValue(SValue sValue, DataType type) {
        String value = "";
        // Date and time types are formatted through DateTimeUtils for the axis type, and a
        // non-calendar value or a null calendar leaves the label empty. NUMBER uses toString only
        // for numeric values; TEXT and any other type use getTextValue.
        switch (type) {
            case DATE:
            case DATETIME:
            case TIME:
                if (sValue instanceof SCalendarValue) {
                    SCalendarValue calendarValue = (SCalendarValue) sValue;
                    if (calendarValue.getCalendar() != null) {
                        Date date = calendarValue.getCalendar().getTime();
                        value = DateTimeUtils.convertDateToLocalString(date, type);
                    }
                }
                break;
            case NUMBER:
                if (sValue instanceof SNumericValue) {
                    value = sValue.toString();
                }
                break;
            case TEXT:
            default:
                value = sValue.getTextValue();
        }
        return value;
    }

    private void resetViewport(int startAxisValue, int endAxisValue) {
        // Copying the current maximum viewport keeps left and right unchanged so only the vertical
        // bounds are replaced. Setting both the maximum and the current viewport makes the fixed
        // range the visible one and its outer limit.
        final Viewport viewport = new Viewport(getMaximumViewport());
        viewport.bottom = startAxisValue;
        viewport.top = endAxisValue;
        setMaximumViewport(viewport);
        setCurrentViewport(viewport);
    }

    private void setAxis(ColumnChartData columnChartData, List<AxisValue> labelsAxesValue) {
        String fontName = SnappiiApplication.getAppTheme().getGlobalFont();
        Typeface typeface = StylingUtils.getTypeFaceOneOf(fontName, "Verdana");
        // With no x labels both axes are removed; otherwise the x axis shows the built labels and
        // the y axis is given no explicit values.
        if (!labelsAxesValue.isEmpty()) {
            Axis axisX = new Axis();
            axisX.setValues(labelsAxesValue)
                    .setMaxLabelChars(0)
                    .setName(titleAxisX)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(typeface)
                    .setHasLines(true);
            Axis axisY = new Axis()
                    .setName(titleAxisY)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(typeface)
                    .setHasLines(true);
            columnChartData.setValueLabelTypeface(typeface);
            columnChartData.setAxisXBottom(axisX);
            columnChartData.setAxisYLeft(axisY);
        } else {
            columnChartData.setAxisYLeft(null);
            columnChartData.setAxisXBottom(null);
        }
    }

    /**
     * One legend entry per data set, using the same color and label as that data set's subcolumns.
     */
    private List<SChartLegendView.LegendItem> getLegendValues(List<ChartDataSet> chartData) {
        List<SChartLegendView.LegendItem> legendItems = new ArrayList<>();
        for (ChartDataSet chartDataSet : chartData) {
            legendItems.add(new SChartLegendView.LegendItem(chartDataSet.getColor(), chartDataSet.getLabel()));
        }
        return legendItems;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Above zoom level 1 the event also goes to ViewUtils.processInnerScroll, and it still
        // reaches the chart's own handling afterward.
        if (getZoomLevel() > 1) {
            ViewUtils.processInnerScroll(this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public View getChartView() {
        return this;
    }
}
