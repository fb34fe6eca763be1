/*
 * Supplies chart colors and the string-backed enums for chart options. Each enum stores a display
 * label that its toString returns. Each fromString passes the text to getEnumValueByString, which
 * scans the constants and matches that label rather than the constant name.
 */
package com.solrafen.snappii.utils;

import android.graphics.Color;

import java.util.Random;

public class ChartUtils {

    /**
     * Fixed palette indexed by series position; getColor switches to random colors once an index
     * runs past its end.
     */
    public static final int PIE_COLORS[] = {
            Color.rgb(192, 255, 140), Color.rgb(255, 247, 140), Color.rgb(255, 208, 140),
            Color.rgb(140, 234, 255), Color.rgb(255, 140, 157),
            Color.rgb(179, 100, 53),
            Color.rgb(64, 89, 128), Color.rgb(149, 165, 124), Color.rgb(217, 184, 162),
            Color.rgb(191, 134, 134), Color.rgb(179, 48, 80),
            Color.rgb(193, 37, 82), Color.rgb(255, 102, 0), Color.rgb(245, 199, 0),
            Color.rgb(106, 150, 31), Color.rgb(179, 100, 53)
    };

    public static int getColor(int index) {
        // An index beyond the palette gets a new random color on every call, so the same index can
        // give different colors from one call to the next.
        return index < PIE_COLORS.length ? PIE_COLORS[index] : generateRandomColor();
    }

    public static int generateRandomColor() {
        // Each channel is drawn from 0 to 255 inclusive, and Color.rgb makes the result fully
        // opaque.
        Random rand = new Random();
        int r = rand.nextInt(256);
        int g = rand.nextInt(256);
        int b = rand.nextInt(256);

        return Color.rgb(r,g,b);
    }

    private static <T extends Enum<T>> T getEnumValueByString(Class<T> enumType, String type) {
        // A null name is rejected at once with a message, before trim() would fail on it.
        if (type == null) {
            throw new NullPointerException("Name is null");
        }
        for (T enumConstant : enumType.getEnumConstants()) {
            // Input is trimmed and compared, ignoring case, to toString(), which is the label:
            // ChartType accepts " piechart " but not "PIE".
            if (type.trim().equalsIgnoreCase(enumConstant.toString())) {
                return enumConstant;
            }
        }

        // No match is an error here, unlike the fromValue methods in DataSourceEnums, which fall
        // back to a default.
        throw new IllegalArgumentException(type + " - enum type is not found in " + enumType);
    }

    public enum ChartRefresh {
        /**
         * These labels match the constant names apart from case, so either spelling parses.
         */
        NONE("None"), AUTO("Auto"), MANUAL("Manual");

        private String type;

        ChartRefresh(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartRefresh fromString(String value) {
            return ChartUtils.getEnumValueByString(ChartRefresh.class, value);
        }
    }

    public enum ChartLineType {
        NONE("None"), LINE("Line"), DOTTED("Dotted"), DASHED("Dashed");

        private String type;

        ChartLineType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartLineType fromString(String value) {
            return ChartUtils.getEnumValueByString(ChartLineType.class, value);
        }
    }

    public enum ChartMarkerType {
        NONE("None"), CIRCLE("Circle"), SQUARE("Square"), RHOMBUS("Rhombus");

        private String type;

        ChartMarkerType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartMarkerType fromString(String value) {
            return ChartUtils.getEnumValueByString(ChartMarkerType.class, value);
        }
    }

    public enum ChartLegendPosition {
        NONE("None"), LEFT("Left"), CENTER("Center"), RIGHT("Right");

        private String position;

        ChartLegendPosition(String position) {
            this.position = position;
        }

        @Override
        public String toString() {
            return position;
        }

        public static ChartLegendPosition fromString(String value) {
            return ChartUtils.getEnumValueByString(ChartLegendPosition.class, value);
        }
    }

    public enum ChartType {
        /**
         * These labels end in "Chart", so fromString needs text such as "LineChart"; "Line" throws
         * IllegalArgumentException.
         */
        LINE("LineChart"), COLUMN("ColumnChart"), BAR("BarChart"), PIE("PieChart"),
        SCATTER("ScatterChart");

        private String type;

        ChartType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartType fromString(String value) {
            return ChartUtils.getEnumValueByString(ChartType.class, value);
        }
    }
}
