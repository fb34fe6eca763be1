/*
 * Holds one chart's display and data settings, read from a JSON config object, and turns each data
 * series into a server query whose filters it manages. The constructor hands the button to the
 * FormInput parent and then lets parseFromJson fill the fields. Each key is optional, and a
 * missing key leaves the field's default. Each ChartAxisDataItem carries its own data source,
 * aggregates, grouping and search conditions. getSelectQuery turns one item into a
 * SelectDataQuery, using getDataSourceAxisFields to pick the fields. The ServerFilteredControl
 * methods pass each filter operation on to the search conditions of every item.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.ChartAxisDataItem;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ChartControl extends FormInput implements HasFieldId, ServerFilteredControl {
    /**
     * Set only when "refreshData" is present; otherwise it stays null.
     */
    private ChartUtils.ChartRefresh showRefreshButton;
    private ChartUtils.ChartType chartType;
    /**
     * Stays 0 when the config has no "intervalRefresh" key.
     */
    private int intervalRefresh;
    private boolean isDrawValues;
    private ChartAxis chartAxisX;
    private ChartAxis chartAxisY;
    private ChartUtils.ChartLegendPosition legendPosition;
    private int dataSourceId;
    private FieldId fieldId = FieldId.EMPTY;
    /**
     * One entry per chart series. parseFromJson replaces the whole list when "chartAxisData" is
     * present; otherwise it stays empty, and the filter methods then return early.
     */
    private List<ChartAxisDataItem> chartAxisDataItems = new ArrayList<>();
    private int axisColor;
    private int gridColor;
    private int gridBgColor;
    private int legendBgColor;
    private String emptyDataMessage = "";
    private String chartTitle = "";
    /**
     * Stays null unless "ratesContent" is present.
     */
    private String ratesExpression;
    /**
     * Maps a pie slice's value text to its color. A later entry with the same text overwrites an
     * earlier one.
     */
    private Map<String, Integer> colorsMap = new HashMap<>();
    /**
     * Replaced by whatever parseServerSortConditions returns. The same sort options are used in
     * every series query built by getSelectQuery.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();

    public ChartControl() {
    }

    public ChartControl(SnappiiButton snappiiButton, JsonObject jsonInput, Config config) {
        super(snappiiButton);
        // The parent is set up before parsing, so setSharingEnabled in parseFromJson acts on an
        // initialised FormInput.
        parseFromJson(jsonInput, config);
    }

    /**
     * Reads each known key only when it is present. A missing chartType or legendPosition is only
     * logged, and the field stays null. A key whose value has the wrong JSON type makes Gson's
     * getAs calls throw.
     */
    private void parseFromJson(JsonObject jsonInput, Config config) {
        JsonElement chartType = jsonInput.get("chartType");
        if (chartType != null) {
            this.chartType = ChartUtils.ChartType.fromString(chartType.getAsString());
        } else {
            Timber.e("Missed chartType");
        }
        JsonElement legendPosition = jsonInput.get("legendPosition");
        if (legendPosition != null) {
            this.legendPosition = ChartUtils.ChartLegendPosition.fromString(legendPosition.getAsString());
        } else {
            Timber.e("Missed legendPosition");
        }
        JsonElement refreshData = jsonInput.get("refreshData");
        if (refreshData != null) {
            this.showRefreshButton = ChartUtils.ChartRefresh.fromString(refreshData.getAsString());
        }

        JsonElement emptyDataMessage = jsonInput.get("emptyDataMessage");
        if (emptyDataMessage != null) {
            this.emptyDataMessage = emptyDataMessage.getAsString();
        }

        JsonElement ratesContent = jsonInput.get("ratesContent");
        if (ratesContent != null) {
            this.ratesExpression = ratesContent.getAsString();
        }

        JsonElement isSharingEnabled = jsonInput.get("isSharingEnabled");
        if (isSharingEnabled != null) {
            // The flag is numeric: only 1 enables sharing, so 0 or 2 both disable it.
            setSharingEnabled(jsonInput.get("isSharingEnabled").getAsInt() == 1);
        }

        JsonElement chartTitle = jsonInput.get("chartTitle");
        if (chartTitle != null) {
            this.chartTitle = chartTitle.getAsString();
        }

        JsonElement intervalRefresh = jsonInput.get("intervalRefresh");
        if (intervalRefresh != null) {
            this.intervalRefresh = intervalRefresh.getAsInt();
        }
        JsonElement drawValues = jsonInput.get("isDrawValues");
        if (drawValues != null) {
            // As with sharing, only the value 1 turns value labels on.
            isDrawValues = drawValues.getAsInt() == 1;
        }
        // Parse axis X and Y
        JsonElement axisX = jsonInput.get("xAxis");
        // An axis is parsed only from a JSON object; JSON null or any other type leaves the axis
        // null.
        if (axisX != null && !axisX.isJsonNull() && axisX.isJsonObject()) {
            this.chartAxisX = ChartAxis.parseChartAxis(axisX.getAsJsonObject());
        }

        JsonElement axisY = jsonInput.get("yAxis");
        if (axisY != null && !axisY.isJsonNull() && axisY.isJsonObject()) {
            this.chartAxisY = ChartAxis.parseChartAxis(axisY.getAsJsonObject());
        }

        JsonElement chartAxisData = jsonInput.get("chartAxisData");
        // Accepts either an array of objects or one bare object, which is wrapped into a
        // one-element list. Any other JSON type gives an empty list to parseChartAxisData. An
        // array element that is not an object makes getAsJsonObject throw.
        if (chartAxisData != null) {
            List<JsonObject> chartAxisDataAux = new ArrayList<JsonObject>();
            if (chartAxisData.isJsonArray()) {
                JsonArray chartAxisDataArray = chartAxisData.getAsJsonArray();
                for (int i = 0; i < chartAxisDataArray.size(); i++) {
                    chartAxisDataAux.add(chartAxisDataArray.get(i).getAsJsonObject());
                }
            } else if (chartAxisData.isJsonObject()) {
                chartAxisDataAux.add(chartAxisData.getAsJsonObject());
            }
            this.chartAxisDataItems = ChartAxisDataItem.parseChartAxisData(chartAxisDataAux, config);
        }

        JsonElement axisesColor = jsonInput.get("axisesColor");
        // Each color key must hold a JSON object for Config.jsonToColor; an absent key leaves the
        // color at 0.
        if (axisesColor != null) {
            this.axisColor = Config.jsonToColor(axisesColor.getAsJsonObject());
        }
        JsonElement gridLinesColor = jsonInput.get("gridLinesColor");
        if (gridLinesColor != null) {
            this.gridColor = Config.jsonToColor(gridLinesColor.getAsJsonObject());
        }
        JsonElement gridBGColor = jsonInput.get("gridBGColor");
        if (gridBGColor != null) {
            this.gridBgColor = Config.jsonToColor(gridBGColor.getAsJsonObject());
        }
        JsonElement legendBGColor = jsonInput.get("legendBGColor");
        if (legendBGColor != null) {
            this.legendBgColor = Config.jsonToColor(legendBGColor.getAsJsonObject());
        }
        // Called even when "chartSortOptions" is absent, so the raw element passed in may be null.
        // The result always replaces the default instance.
        this.serverSortOptions = ParsingUtils.parseServerSortConditions(jsonInput.get("chartSortOptions"));

        JsonElement pieColors = jsonInput.get("pieColors");
        if (pieColors != null) {
            this.parsePieColors(pieColors);
        }
    }

    /**
     * Normalises an array or a single object into a list, the same way chartAxisData is handled.
     * Entries lacking "valueText" or "valueColor" are skipped. Example: two entries both titled
     * "A" leave only the second color under "A".
     */
    private void parsePieColors(JsonElement jsonElement) {
        List<JsonObject> pieColors = new ArrayList<>();
        if (jsonElement.isJsonArray()) {
            JsonArray pieColorsArray = jsonElement.getAsJsonArray();
            for (int i = 0; i < pieColorsArray.size(); i++) {
                pieColors.add(pieColorsArray.get(i).getAsJsonObject());
            }
        } else if (jsonElement.isJsonObject()) {
            pieColors.add(jsonElement.getAsJsonObject());
        }

        if (!pieColors.isEmpty()) {
            for (JsonObject color : pieColors) {
                JsonElement valueTitle = color.get("valueText");
                JsonElement valueColor = color.get("valueColor");
                if (valueTitle != null && valueColor != null) {
                    String title = valueTitle.getAsString();
                    int colorValue = Config.jsonToColor(valueColor.getAsJsonObject());
                    colorsMap.put(title, colorValue);
                }
            }
        }
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return this.fieldId;
    }

    public ChartUtils.ChartRefresh getShowRefreshButton() {
        return showRefreshButton;
    }

    public ChartUtils.ChartType getChartType() {
        return chartType;
    }

    public int getIntervalRefresh() {
        return intervalRefresh;
    }

    public boolean isDrawValues() {
        return isDrawValues;
    }

    public ChartAxis getChartAxisX() {
        return chartAxisX;
    }

    public ChartAxis getChartAxisY() {
        return chartAxisY;
    }

    public ChartUtils.ChartLegendPosition getLegendPosition() {
        return legendPosition;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public List<ChartAxisDataItem> getChartAxisDataItems() {
        return chartAxisDataItems;
    }

    public ParsingUtils.ServerSortConditions getServerSortOptions() {
        return serverSortOptions;
    }

    /**
     * Builds the query for one series from that item's own data source id, not from this control's
     * field. The page size is Integer.MAX_VALUE, so all rows come back in a single page. Select
     * fields are set only when at least one field matched; otherwise the query keeps its own
     * default. The item's search conditions then apply their filters through assignToQuery, and
     * their result is returned.
     */
    public SelectDataQuery getSelectQuery(ChartAxisDataItem chartDataItem) {
        int dataSourceId = chartDataItem.getDataSourceId();
        SelectDataQuery selectQuery = new SelectDataQuery();
        selectQuery.setDataSourceId(dataSourceId);
        selectQuery.setAggregates(chartDataItem.getAggregates());
        selectQuery.setGroupBy(chartDataItem.getGroupByClause());
        selectQuery.setPageSize(Integer.MAX_VALUE);
        selectQuery.setSortOptions(getServerSortOptions().serverSortOptions);
        List<DataField> dataSourceFields = getDataSourceAxisFields(dataSourceId, chartDataItem);
        if (!dataSourceFields.isEmpty()) {
            selectQuery.setSelectFields(dataSourceFields);
        }
        return chartDataItem.getServerSearchOptions().assignToQuery(null, selectQuery);
    }

    /**
     * Looks the data source up through the global config and keeps each non-hidden field whose id
     * equals the X field id or the Y field id. When the item has an aggregate function map, the Y
     * id is the field name of the first function in that map's iteration order, not getFieldIdY.
     * Example: X "date" with a first aggregate over "amount" keeps the visible date and amount
     * fields. Result order follows the fields map's iteration order.
     */
    private List<DataField> getDataSourceAxisFields(int dataSourceId, ChartAxisDataItem fieldIds) {
        List<DataField> dataSourceFields = new ArrayList<>();
        Map<String, DataField> fields = SnappiiApplication.getConfig().getDataSourceById(dataSourceId).getFields();
        for (Map.Entry<String, DataField> entry : fields.entrySet()) {
            DataField dataField = entry.getValue();
            String fieldIdY;
            if (fieldIds.getAggregates() != null && fieldIds.getAggregates().getAggregateFunctions() != null) {
                fieldIdY = fieldIds.getAggregates().getAggregateFunctions().entrySet().iterator().next().getValue().getFieldName();
            } else {
                fieldIdY = fieldIds.getFieldIdY();
            }
            if (!dataField.isHidden() && (dataField.getId().equals(fieldIds.getFieldIdX()) || dataField.getId().equals(fieldIdY))) {
                dataSourceFields.add(dataField);
            }
        }
        return dataSourceFields;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterId) {
        if (chartAxisDataItems == null || chartAxisDataItems.isEmpty()) return;
        for (ChartAxisDataItem item : chartAxisDataItems) {
            item.getServerSearchOptions().setSearchFilterValues(values, filterId);
        }
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterId) {
        HashMap<String, SValue> additionalValues = new HashMap<>();
        if (chartAxisDataItems == null || chartAxisDataItems.isEmpty()) return additionalValues;

        for (ChartAxisDataItem item : chartAxisDataItems) {
            ServerSearchConditions serverSearchOptions = item.getServerSearchOptions();
            if (serverSearchOptions != null && serverSearchOptions.getSearchFilterValues(filterId) != null) {
                additionalValues.putAll(serverSearchOptions.getSearchFilterValues(filterId));
            }
        }
        return additionalValues;
    }

    @Override
    public List<String> getFilterVariables() {
        List<String> variables = new ArrayList<>();
        if (chartAxisDataItems == null || chartAxisDataItems.isEmpty()) return variables;

        for (ChartAxisDataItem item : chartAxisDataItems) {
            variables.addAll(item.getServerSearchOptions().getVariables());
        }
        return variables;
    }

    @Override
    public boolean isFilterReady(String filterId) {
        if (chartAxisDataItems == null || chartAxisDataItems.isEmpty()) return false;

        boolean readyToLoad = false;
        for (ChartAxisDataItem item : chartAxisDataItems) {
            ServerSearchConditions serverSearchOptions = item.getServerSearchOptions();
            if (serverSearchOptions != null && serverSearchOptions.isFilterReady(filterId)) {
                readyToLoad = true;
            } else {
                readyToLoad = false;
                break;
            }

        }
        return readyToLoad;
    }

    @Override
    public void clearFilterValues() {
        if (chartAxisDataItems == null || chartAxisDataItems.isEmpty()) return;
        for (ChartAxisDataItem item : chartAxisDataItems) {
            ServerSearchConditions serverSearchOptions = item.getServerSearchOptions();
            if (serverSearchOptions != null) {
                serverSearchOptions.clearValues();
            }
        }
    }

    public int getAxisColor() {
        return axisColor;
    }

    public int getGridBgColor() {
        return gridBgColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getLegendBgColor() {
        return legendBgColor;
    }

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public String getRatesExpression() {
        return ratesExpression;
    }

    /**
     * Returns the live map, so changes made by callers affect this control.
     */
    public Map<String, Integer> getPieColorsMap() {
        return colorsMap;
    }
}
