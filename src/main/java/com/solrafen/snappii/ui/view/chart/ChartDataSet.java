package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * One series of a chart: its points, colour, label and line and marker kinds.
 */
class ChartDataSet {

    /**
     * Every field stays null (colour 0) until its setter runs. The list is kept as given, so
     * callers share it.
     */
    private List<ChartDataValue> value;
    private int color;
    private String label;
    private ChartUtils.ChartLineType lineType;
    private ChartUtils.ChartMarkerType markerType;

    public List<ChartDataValue> getValue() {
        return value;
    }

    public void setValue(List<ChartDataValue> value) {
        this.value = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public void setLineType(ChartUtils.ChartLineType lineType) {
        this.lineType = lineType;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public void setMarkerType(ChartUtils.ChartMarkerType markerType) {
        this.markerType = markerType;
    }

    /**
     * One point of the series. Its x and y are fixed once made, and nothing checks them for null.
     */
    static class ChartDataValue {
        private final SValue valueX;
        private final SValue valueY;

        ChartDataValue(SValue valueX, SValue valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public SValue getValueX() {
            return valueX;
        }

        public SValue getValueY() {
            return valueY;
        }
    }
}
