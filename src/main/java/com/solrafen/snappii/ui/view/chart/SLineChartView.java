/*
 * Draws one or more data series as a hellocharts line chart, or as points only when the configured
 * chart type is not LINE. Callers must run createChart, setChartAxis, setOnChartListener and
 * setChartReplacer before setChartDataSets, which reads the control, the axis types, the listener
 * and the replacer. setChartDataSets builds the TEXT axis labels, turns each data set into a Line
 * of PointValues and fills the legend items. It then styles the axes, applies an optional fixed Y
 * range and hands the legend items to the listener. Date and time X values become minutes after
 * the shared baseValue, which the axis formatter also uses to turn them back into labels.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.DashPathEffect;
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
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SNumericValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import timber.log.Timber;

class SLineChartView extends LineChartView implements IChartSubView {
    private OnChartListener onChartListener;
    private ChartReplacer chartReplacer;
    private ChartControl chartControl;
    private String titleAxisX = "";
    private String titleAxisY = "";
    private DataType xAxisType;
    private DataType yAxisType;
    private List<SChartLegendView.LegendItem> legendValues = new ArrayList<>();
    private boolean isVisibleLines = true;
    private String startValueAxis;
    private String endValueAxis;
    private boolean isShiftingAxis = false;
    private boolean isDrawValuesLabels = false;
    private boolean isVisibleLabelForSelected = true;

    /**
     * Epoch milliseconds of the earliest date in the first data set. It is subtracted from every
     * series' X values and given to DateValueFormatter, so all series share one origin and the
     * labels can be rebuilt from minute offsets.
     */
    private long baseValue = 0;

    public SLineChartView(Context context) {
        super(context);
    }

    @Override
    public void createChart(ChartControl chartControl) {
        this.chartControl = chartControl;
        setBackgroundColor(chartControl.getGridBgColor());

        // Only the LINE type joins points with segments; other types keep points but hide the
        // lines.
        isVisibleLines = ChartUtils.ChartType.LINE.equals(chartControl.getChartType());
        isDrawValuesLabels = chartControl.isDrawValues();
        // Labels that show only on selection are enabled exactly when permanent labels are off, so
        // a touch reveals a label instead of drawing it twice.
        isVisibleLabelForSelected = !isDrawValuesLabels;
        setValueSelectionEnabled(isVisibleLabelForSelected);
        setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
                // The touch only notifies the listener; the selected point is not passed on.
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
        this.isShiftingAxis = chartAxisY.isShiftingAxis();
        // The fixed range comes only from the Y axis and is applied by setShifting once the data
        // is set.
        this.startValueAxis = chartAxisY.getStartValueAxis();
        this.endValueAxis = chartAxisY.getEndValueAxis();
        // Titles stay empty strings unless the axis marks them visible.
        if (chartAxisX.isTitleVisible()) titleAxisX = chartAxisX.getTitleAxis();
        if (chartAxisY.isTitleVisible()) titleAxisY = chartAxisY.getTitleAxis();
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> chartDataSet) {
        List<AxisValue> valuesAxis = getLabelsAxis(chartDataSet);

        LineChartData data = getLineDataValue(chartDataSet);
        // This must follow getLineDataValue, because the date formatter created in setAxis
        // captures baseValue, and baseValue is set while the points are built.
        setAxis(data, valuesAxis);
        setLineChartData(data);
        // This runs after setLineChartData so that resetViewport copies the maximum viewport
        // computed from the new data and keeps its left and right bounds.
        setShifting();
        onChartListener.onStartLegendDraw(legendValues);
    }

    /**
     * Both bounds must parse as floats; for example "0" and "100" fix the Y range at 0 to 100. A
     * parse failure is logged and the automatic viewport stays.
     */
    private void setShifting() {
        if (!isShiftingAxis) return;
        try {
            float bottom = Float.parseFloat(startValueAxis);
            float top = Float.parseFloat(endValueAxis);
            resetViewport(bottom, top);
        } catch (NumberFormatException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        LineReplacementStrategy replacementStrategy = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(replacementStrategy);
    }

    /**
     * For a TEXT X axis, labels come from the first data set only, placed at 0, 1, 2 and so on.
     * These match the X positions that getPointValues gives TEXT points. For other types the list
     * is empty and the axis generates its own values.
     */
    private List<AxisValue> getLabelsAxis(List<ChartDataSet> chartDataSet) {
        List<AxisValue> list = new ArrayList<>();
        float position = 0;
        if (DataType.TEXT.equals(xAxisType)) {
            List<ChartDataSet.ChartDataValue> listChartValues = chartDataSet.get(0).getValue();

            for (ChartDataSet.ChartDataValue chartValue : listChartValues) {
                list.add(new AxisValue(position).setLabel(chartValue.getValueX().getTextValue()));
                position++;
            }
        }
        return list;
    }

    private LineChartData getLineDataValue(List<ChartDataSet> chartDataSets) {
        List<Line> lineList = new ArrayList<>();
        legendValues.clear();
        for (ChartDataSet dataSet : chartDataSets) {
            // The series position matters for dates: the series at position 0 sets baseValue.
            List<PointValue> pointValues = getPointValues(dataSet.getValue(), dataSet.getLabel(), chartDataSets.indexOf(dataSet));
            Line line = new Line(pointValues).setColor(dataSet.getColor())
                    .setCubic(false)
                    .setFilled(false)
                    .setHasLabels(isDrawValuesLabels)
                    .setHasLabelsOnlyForSelected(isVisibleLabelForSelected)
                    .setHasLines(isVisibleLines)
                    .setHasPoints(true);
            // This may turn points off again when the marker type has no shape.
            setLineShape(line, dataSet.getMarkerType());
            setLinePathEffect(line, dataSet.getLineType());
            lineList.add(line);
            legendValues.add(new SChartLegendView.LegendItem(dataSet.getColor(), dataSet.getLabel()));
        }

        return new LineChartData(lineList);
    }

    /**
     * For each kept point, X and Y are set on the shared strategy before executeExpression runs,
     * so each label reflects that point and the current legend. Points whose Y is not numeric or
     * is empty are skipped.
     */
    private List<PointValue> getPointValues(List<ChartDataSet.ChartDataValue> chartValues, String label, int position) {
        List<PointValue> listPointValues = new ArrayList<>();

        LineReplacementStrategy lineRS = (LineReplacementStrategy) chartReplacer.getReplacementStrategy();
        lineRS.setLegend(label);

        if (DataType.TEXT.equals(xAxisType)) {
            for (ChartDataSet.ChartDataValue chartValue : chartValues) {
                if ((chartValue.getValueY() instanceof SNumericValue) && (!chartValue.getValueY().isEmpty())) {
                    SNumericValue yValue = (SNumericValue) chartValue.getValueY();
                    lineRS.setValueX(xAxisType, chartValue.getValueX());
                    lineRS.setValueY(yAxisType, chartValue.getValueY());
                    // X is the index in the unfiltered list, so a skipped entry leaves a gap
                    // instead of shifting later points; entries 0 and 2 stay at 0 and 2 when entry
                    // 1 is empty. This keeps points aligned with the TEXT labels.
                    PointValue pointValue = new PointValue(chartValues.indexOf(chartValue), yValue.doubleValue().floatValue());
                    pointValue.setLabel(chartReplacer.executeExpression());
                    listPointValues.add(pointValue);
                }
            }

        } else if (DataType.NUMBER.equals(xAxisType)) {
            for (ChartDataSet.ChartDataValue chartValue : chartValues) {
                // NUMBER axes also need a numeric X, which is used directly as the coordinate.
                if ((chartValue.getValueY() instanceof SNumericValue) && (chartValue.getValueX() instanceof SNumericValue) && (!chartValue.getValueY().isEmpty())) {
                    SNumericValue xValue = (SNumericValue) chartValue.getValueX();
                    SNumericValue yValue = (SNumericValue) chartValue.getValueY();
                    lineRS.setValueX(xAxisType, chartValue.getValueX());
                    lineRS.setValueY(yAxisType, chartValue.getValueY());

                    PointValue pointValue = new PointValue(xValue.doubleValue().floatValue(), yValue.doubleValue().floatValue());
                    pointValue.setLabel(chartReplacer.executeExpression());
                    listPointValues.add(pointValue);
                }
            }

        } else if (isDateTimeAxis()) {
            List<ChartDataSet.ChartDataValue> filteredListOfValues = new ArrayList<>();
            for (ChartDataSet.ChartDataValue chartValue : chartValues) {
                if ((chartValue.getValueY() instanceof SNumericValue) && (chartValue.getValueX() instanceof SCalendarValue)
                        && (!chartValue.getValueY().isEmpty())) {
                    filteredListOfValues.add(chartValue);
                }
            }
            // Only the first series sets baseValue; later series reuse it so every line shares one
            // time origin.
            long xValue[] = getValuesWithOffsetOfDate(filteredListOfValues, position == 0);

            for (int i = 0; i < xValue.length; i++) {
                SNumericValue yValue = (SNumericValue) filteredListOfValues.get(i).getValueY();
                lineRS.setValueX(xAxisType, filteredListOfValues.get(i).getValueX());
                lineRS.setValueY(yAxisType, filteredListOfValues.get(i).getValueY());
                PointValue pointValue = new PointValue(xValue[i], yValue.doubleValue().floatValue());
                pointValue.setLabel(chartReplacer.executeExpression());
                listPointValues.add(pointValue);

            }
        }

        return listPointValues;
    }


    /**
     * Returns each X as whole minutes after baseValue, truncated by integer division. For example,
     * 10:00 and 10:30 on one day with base 10:00 give 0 and 30. An entry with a null calendar
     * keeps 0 milliseconds before the offset is taken.
     */
    private long[] getValuesWithOffsetOfDate(List<ChartDataSet.ChartDataValue> chartValues, boolean firstTimePosition) {
        long[] xValue = new long[chartValues.size()];
        for (int i = 0; i < chartValues.size(); i++) {
            SCalendarValue calendarValue = (SCalendarValue) chartValues.get(i).getValueX();
            Calendar calendar = calendarValue.getCalendar();
            if (calendar != null) xValue[i] = calendar.getTimeInMillis();
        }
        if (firstTimePosition) baseValue = minValue(xValue);
        for (int i = 0; i < xValue.length; i++) {
            xValue[i] = (xValue[i] - baseValue) / (60 * 1000);
        }

        return xValue;
    }

    private long minValue(long[] values) {
        // An empty array gives 0, so the base becomes the epoch.
        if (values.length == 0) return 0;
        long min = Long.MAX_VALUE;
        for (long value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }


    private boolean isDateTimeAxis() {
        return DataType.DATE.equals(xAxisType) ||
                DataType.TIME.equals(xAxisType) ||
                DataType.DATETIME.equals(xAxisType);
    }

    /**
     * Marker types other than CIRCLE, SQUARE and RHOMBUS hide the points, overriding the
     * setHasPoints(true) set when the line was built.
     */
    private void setLineShape(Line line, ChartUtils.ChartMarkerType markerType) {
        switch (markerType) {
            case CIRCLE:
                line.setShape(ValueShape.CIRCLE);
                break;
            case SQUARE:
                line.setShape(ValueShape.SQUARE);
                break;
            case RHOMBUS:
                line.setShape(ValueShape.DIAMOND);
                break;
            default:
                line.setHasPoints(false);
        }
    }

    /**
     * DASHED draws 10 px on and 10 px off; DOTTED draws 1 px on and 10 px off. Any other type
     * keeps a solid line.
     */
    private void setLinePathEffect(Line line, ChartUtils.ChartLineType lineType) {
        if (ChartUtils.ChartLineType.DASHED.equals(lineType)) {
            line.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        } else if (ChartUtils.ChartLineType.DOTTED.equals(lineType)) {
            line.setPathEffect(new DashPathEffect(new float[]{1, 10}, 0));
        }
    }

    private void setAxis(LineChartData data, List<AxisValue> valuesAxis) {
        String appFont = SnappiiApplication.getAppTheme().getGlobalFont();
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(appFont, "Verdana");
        Axis axisX = new Axis();
        // Explicit labels are set only for a TEXT axis; otherwise hellocharts generates the X
        // values.
        if (!valuesAxis.isEmpty()) axisX.setValues(valuesAxis).setMaxLabelChars(0);
        axisX.setLineColor(chartControl.getGridColor())
                .setHasLines(true)
                .setTypeface(typeFace)
                .setTextColor(chartControl.getAxisColor())
                .setName(titleAxisX);
        // The formatter gets the same baseValue, so it can turn minute offsets back into dates or
        // times for the labels.
        if (isDateTimeAxis()) axisX.setFormatter(new DateValueFormatter(xAxisType, baseValue));
        data.setAxisXBottom(axisX);
        Axis axisY = new Axis()
                .setHasLines(true)
                .setLineColor(chartControl.getGridColor())
                .setTypeface(typeFace)
                .setTextColor(chartControl.getAxisColor())
                .setName(titleAxisY);
        data.setValueLabelTypeface(typeFace);
        data.setAxisYLeft(axisY);
        data.setBaseValue(Float.NEGATIVE_INFINITY);
    }

    /**
     * Copies the maximum viewport, replaces only the vertical bounds, and sets both the maximum
     * and the current viewport, so the chart opens showing the whole fixed range.
     */
    private void resetViewport(float bottom, float top) {
        Viewport v = new Viewport(getMaximumViewport());
        v.bottom = bottom;
        v.top = top;
        setMaximumViewport(v);
        setCurrentViewport(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inner-scroll handling applies only while zoomed in; at zoom level 1 the event goes
        // straight to the chart.
        if (getZoomLevel() > 1.0f) {
            ViewUtils.processInnerScroll(this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public View getChartView() {
        return this;
    }
}
