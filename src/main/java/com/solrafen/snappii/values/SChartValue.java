package com.solrafen.snappii.values;

/**
 * A chart: its title as text and the image file it was drawn to as path.
 */
public class SChartValue extends SImageValue {

    private static final long serialVersionUID = -7013960306316127012L;

    public SChartValue() {
        super();
    }

    public SChartValue(String controlId) {
        super(controlId);
    }

    public static SChartValue createEmpty() {
        SChartValue value = new SChartValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SChartValue clone(String controlId) {
        SChartValue dst = new SChartValue();
        copyTo(dst);
        dst.setControlId(controlId);
        return dst;
    }
}
