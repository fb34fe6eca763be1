/*
 * Describes one chart axis: the title text and whether it is shown, the axis value type, and an
 * optional start and end value. parseChartAxis fills a new axis from a JSON object. Any key that
 * is missing leaves its field at the default, false or null.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.DataType;

public class ChartAxis {

    private String titleAxis;
    private boolean isShiftingAxis;
    private String startValueAxis;
    private String endValueAxis;
    private DataType dataType;
    private boolean isTitleVisible;


    public String getTitleAxis() {
        return titleAxis;
    }

    public boolean isShiftingAxis() {
        return isShiftingAxis;
    }

    public String getStartValueAxis() {
        return startValueAxis;
    }

    public String getEndValueAxis() {
        return endValueAxis;
    }

    public void setTitleAxis(String titleAxis) {
        this.titleAxis = titleAxis;
    }

    public void setShiftingAxis(boolean shiftingAxis) {
        isShiftingAxis = shiftingAxis;
    }

    public void setStartValueAxis(String startValueAxis) {
        this.startValueAxis = startValueAxis;
    }

    public void setEndValueAxis(String endValueAxis) {
        this.endValueAxis = endValueAxis;
    }

    public DataType getTypeAxis() {
        return dataType;
    }

    public void setTypeAxis(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isTitleVisible() {
        return isTitleVisible;
    }

    public void setTitleVisible(boolean titleVisible) {
        isTitleVisible = titleVisible;
    }

    /**
     * Every key is optional. Boolean flags arrive as integers and only 1 counts as true, so 0 or 2
     * both give false.
     */
    public static ChartAxis parseChartAxis(JsonObject asJsonObject) {
        ChartAxis axisYRight = new ChartAxis();
        JsonElement chartTitleVisibleJE = asJsonObject.get("isVisibledAxis");
        if (chartTitleVisibleJE != null) {
            axisYRight.setTitleVisible(1 == chartTitleVisibleJE.getAsInt());
        }

        JsonElement chartTitle = asJsonObject.get("titleAxis");
        if (chartTitle != null) {
            axisYRight.setTitleAxis(chartTitle.getAsString());
        }

        JsonElement typeAxis = asJsonObject.get("typeAxis");
        if (typeAxis != null) {
            // The type arrives as text and is converted to a DataType.
            axisYRight.setTypeAxis(DataType.dataFieldToDataType(typeAxis.getAsString()));
        }

        JsonElement isShiftingAxisJE = asJsonObject.get("isShiftingAxis");
        // Start and end values are read only when isShiftingAxis is present, whatever its value.
        // JSON null leaves them null, and numbers are kept in their string form.
        if (isShiftingAxisJE != null) {
            axisYRight.setShiftingAxis(1 == isShiftingAxisJE.getAsInt());
            JsonElement startValueAxisJE = asJsonObject.get("startValueAxis");
            if (startValueAxisJE != null && !startValueAxisJE.isJsonNull()) {
                axisYRight.setStartValueAxis(startValueAxisJE.getAsString());
            }
            JsonElement endValueAxisJE = asJsonObject.get("endValueAxis");
            if (endValueAxisJE != null && !endValueAxisJE.isJsonNull()) {
                axisYRight.setEndValueAxis(endValueAxisJE.getAsString());
            }

        }

        return axisYRight;

    }
}
