/*
 * Describes one data series of a chart and parses it from JSON: the data source, the X and Y field
 * ids, title, marker and line style, line color, optional grouping and aggregation, and server
 * search conditions. parseChartAxisData turns each JSON object into a new item through
 * parseChartAxisDataItem. That method needs the config to look up the data source for grouping and
 * search parsing. The data source id is read first, because those later steps look the source up
 * by it.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.GroupByClause;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

public class ChartAxisDataItem {
    private int dataSourceId;
    private Aggregates aggregates;
    private GroupByClause groupByClause;
    private String fieldIdX;
    private String fieldIdY;
    /**
     * Title, marker style and line style keep these defaults when their keys are absent.
     */
    private String dataTitle = "";
    private ChartUtils.ChartMarkerType markerType = ChartUtils.ChartMarkerType.NONE;
    private ChartUtils.ChartLineType lineType = ChartUtils.ChartLineType.NONE;
    private int lineColor;
    /**
     * Starts as an empty conditions object so that request params can be assigned to it even when
     * search is disabled.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getFieldIdX() {
        return fieldIdX;
    }

    public String getFieldIdY() {
        return fieldIdY;
    }

    public String getDataTitle() {
        return dataTitle;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public int getLineColor() {
        return lineColor;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    /**
     * A null list gives an empty list. Otherwise every object yields one item, in input order,
     * even when it carries none of the expected keys.
     */
    public static List<ChartAxisDataItem> parseChartAxisData(List<JsonObject> asListJsonObject, Config config) {
        List<ChartAxisDataItem> dataSettings = new ArrayList<ChartAxisDataItem>();
        if (asListJsonObject != null) {
            for (JsonObject jsonElement : asListJsonObject) {
                ChartAxisDataItem chartAxisDataItem = new ChartAxisDataItem();
                chartAxisDataItem = chartAxisDataItem.parseChartAxisDataItem(jsonElement.getAsJsonObject(), config);
                dataSettings.add(chartAxisDataItem);
            }
        }
        return dataSettings;
    }

    /**
     * Fills this instance and returns it; input that is not a JSON object leaves the item at its
     * defaults.
     */
    private ChartAxisDataItem parseChartAxisDataItem(JsonElement dataJE, Config config) {
        if (dataJE != null && !dataJE.isJsonNull() && dataJE.isJsonObject()) {
            JsonObject dataJO = dataJE.getAsJsonObject();

            JsonElement dataSourceIdJE = dataJO.get("dataSourceId");
            if (dataSourceIdJE != null) {
                dataSourceId = dataSourceIdJE.getAsInt();
            }

            JsonElement fieldIdXJE = dataJO.get("fieldIdX");
            if (fieldIdXJE != null) {
                // Angle brackets around field ids are stripped, e.g. "<price>" becomes "price".
                fieldIdX = fieldIdXJE.getAsString().replace("<", "").replace(">", "");
            }

            JsonElement fieldIdYJE = dataJO.get("fieldIdY");
            if (fieldIdYJE != null) {
                fieldIdY = fieldIdYJE.getAsString().replace("<", "").replace(">", "");
            }

            JsonElement dataTitleJE = dataJO.get("dataTitle");
            if (dataTitleJE != null) {
                dataTitle = dataTitleJE.getAsString();
            }

            JsonElement markerTypeJE = dataJO.get("markerType");
            if (markerTypeJE != null) {
                markerType = ChartUtils.ChartMarkerType.fromString(markerTypeJE.getAsString());
            }

            JsonElement lineTypeJE = dataJO.get("lineType");
            if (lineTypeJE != null) {
                lineType = ChartUtils.ChartLineType.fromString(lineTypeJE.getAsString());
            }

            JsonElement lineColorJE = dataJO.get("lineColor");
            if (lineColorJE != null) {
                lineColor = Config.jsonToColor(lineColorJE.getAsJsonObject());
            }

            JsonElement groupBySettings = dataJO.get("groupBySettings");
            if (groupBySettings != null) {
                parseGroupBySettings(groupBySettings, config);
            }

            JsonElement chartSearchOptionsJE = dataJO.get("chartSearchOptions");
            if (chartSearchOptionsJE != null) {
                // Uses the data source id parsed above; without a dataSourceId key the lookup is
                // done with 0.
                DataSource dataSource = config.getDataSourceById(getDataSourceId());
                JsonObject searchOptions = chartSearchOptionsJE.getAsJsonObject();

                serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(searchOptions, dataSource);

                if (searchOptions.get("isEnabled") != null) {
                    boolean isEnableParam = searchOptions.get("isEnabled").getAsBoolean();
                    if (isEnableParam) {
                        // When isEnabled is true, a fresh parse replaces the whole conditions
                        // object, including the one whose request params were just set. If
                        // isEnabled is absent or false, only those request params are kept.
                        serverSearchOptions = ParsingUtils.parseServerConditions(chartSearchOptionsJE, dataSource);
                    }
                }
            }
        }

        return this;
    }

    /**
     * Group-by parsing needs the item's data source, so dataSourceId must already be set;
     * aggregations are parsed from the JSON alone.
     */
    private void parseGroupBySettings(JsonElement gJE, Config config) {
        JsonObject groupBySettingsJO = gJE.getAsJsonObject();
        if(!groupBySettingsJO.isJsonObject()){
            return;
        }

        JsonElement groupBy = groupBySettingsJO.get("groupBy");
        if (groupBy != null) {
            groupByClause = GroupByClause.parseGroupBy(groupBy, config.getDataSourceById(getDataSourceId()));
        }
        JsonElement aggregations = groupBySettingsJO.get("aggregations");
        if (aggregations != null) {
            aggregates = Aggregates.parseAggregates(aggregations);
        }
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }
}
