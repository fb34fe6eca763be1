/*
 * Turns a preload button's JSON config into an optional offline mode with two icon paths, an
 * ordered list of data source ids, and one set of server search conditions per filtered data
 * source. The filter-interface methods then fan out over that per-source map: setting and clearing
 * reach every entry, values are merged into one map, variables are concatenated, and readiness
 * needs every entry ready. The inProgress flag is handed out as a shared AtomicBoolean that
 * callers can set and test.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataPreloadButton extends SnappiiButton implements ServerFilteredControl {

    private final static String DATA_PRELOAD_TYPE = "dataPreloadType";
    private final static String OFFLINE_MODE = "offline_mode";
    private static final String OFFLINE_IMAGE = "offlineImageIcon";
    private static final String ONLINE_IMAGE = "onlineImageIcon";
    private static final String SEARCH_FILTERS = "comboSearchFilter";

    /**
     * Filled in JSON order; a repeated id is kept twice.
     */
    private List<Integer> dataSources = new ArrayList<>();
    /**
     * Transient, so it is left out of serialization with the rest of the button; the same instance
     * is returned by getInProgress.
     */
    private transient AtomicBoolean inProgress = new AtomicBoolean(false);

    private boolean hasOfflineMode = false;
    private String offlineImagePath;
    private String onlineImagePath;
    /**
     * Stays null when the JSON has no comboSearchFilter key; every filter method treats null and
     * empty the same way.
     */
    private Map<Integer, ServerSearchConditions> dsFilteredOptions;

    public DataPreloadButton(Control me, JsonObject json, Config config) {
        super(me);
        parseFromJson(json, config);
    }

    public DataPreloadButton() {
    }

    private void parseFromJson(JsonObject json, Config config) {
        // Offline mode is on only when dataPreloadType is exactly "offline_mode"; both icon keys
        // are then read with no presence check.
        if (json.has(DATA_PRELOAD_TYPE) && OFFLINE_MODE.equals(json.get(DATA_PRELOAD_TYPE).getAsString())) {
            hasOfflineMode = true;
            offlineImagePath = json.get(OFFLINE_IMAGE).getAsString();
            onlineImagePath = json.get(ONLINE_IMAGE).getAsString();
        }
        // Read with no has() check; each element must be an object carrying an integer "id".
        JsonArray jsonArr = json.getAsJsonArray("dataSources");

        for (JsonElement element : jsonArr) {
            JsonObject dsJson = element.getAsJsonObject();
            dataSources.add(dsJson.get("id").getAsInt());
        }

        if (json.has(SEARCH_FILTERS)) {
            JsonArray array = json.getAsJsonArray(SEARCH_FILTERS);
            // Keyed by dataSourceId, so a second entry for the same id replaces the first at the
            // put below.
            dsFilteredOptions = new HashMap<>(array.size());
            for (JsonElement pSd : array) {
                int dsId = pSd.getAsJsonObject().get("dataSourceId").getAsInt();
                // Starts as fresh conditions so that an absent listSearchOptions, or one whose
                // isEnabled is missing or false, still leaves an entry for this id.
                ServerSearchConditions conditions = new ServerSearchConditions();
                JsonObject filterObj = pSd.getAsJsonObject().getAsJsonObject("listSearchOptions");
                if (filterObj != null) {
                    // The data source is looked up only when options exist and is passed to the
                    // parser along with them.
                    DataSource dataSource = config.getDataSourceById(dsId);
                    if (filterObj.has("isEnabled") && filterObj.get("isEnabled").getAsBoolean()) {
                        conditions = ParsingUtils.parseServerConditions(filterObj, dataSource);
                    }
                }
                dsFilteredOptions.put(dsId, conditions);
            }
        }
    }

    public Map<Integer, ServerSearchConditions> getDsFilteredOptions() {
        // Returns the live map, so any change made by a caller shows up in this button's filter
        // methods.
        return dsFilteredOptions;
    }

    public List<Integer> getDataSources() {
        return dataSources;
    }

    public AtomicBoolean getInProgress() {
        return inProgress;
    }

    public boolean hasOfflineMode() {
        return hasOfflineMode;
    }

    public String getOfflineImagePath() {
        return offlineImagePath;
    }

    public String getOnlineImagePath() {
        return onlineImagePath;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues, String filterType) {
        if ((dsFilteredOptions == null) || dsFilteredOptions.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, ServerSearchConditions> entry : dsFilteredOptions.entrySet()) {
            ServerSearchConditions conditions = entry.getValue();
            conditions.setSearchFilterValues(filterValues, filterType);
        }
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String filterType) {
        // Merged with putAll in HashMap order, so when two data sources both supply a key such as
        // "city" only one value survives.
        HashMap<String, SValue> filterValues = new HashMap<>();
        if (dsFilteredOptions == null || dsFilteredOptions.isEmpty()) {
            return filterValues;
        }
        for (Map.Entry<Integer, ServerSearchConditions> entry : dsFilteredOptions.entrySet()) {
            ServerSearchConditions conditions = entry.getValue();
            if (conditions != null && conditions.getSearchFilterValues(filterType) != null) {
                filterValues.putAll(conditions.getSearchFilterValues(filterType));
            }
        }
        return filterValues;
    }

    @Override
    public List<String> getFilterVariables() {
        List<String> vars = new ArrayList<>();
        if (dsFilteredOptions == null || dsFilteredOptions.isEmpty()) {
            return vars;
        }
        for (Map.Entry<Integer, ServerSearchConditions> entry : dsFilteredOptions.entrySet()) {
            ServerSearchConditions conditions = entry.getValue();
            // Variables from all sources are appended, so a name used by two sources appears
            // twice.
            vars.addAll(conditions.getVariables());
        }
        return vars;
    }

    @Override
    public boolean isFilterReady(String filterType) {
        // No filters means not ready; otherwise the first null or unready entry returns false,
        // e.g. two sources with only one ready gives false.
        if ((dsFilteredOptions == null) || dsFilteredOptions.isEmpty()) {
            return false;
        }
        for (Map.Entry<Integer, ServerSearchConditions> entry : dsFilteredOptions.entrySet()) {
            ServerSearchConditions conditions = entry.getValue();
            if ((conditions != null) && conditions.isFilterReady(filterType)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clearFilterValues() {
        if (dsFilteredOptions == null || dsFilteredOptions.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, ServerSearchConditions> entry : dsFilteredOptions.entrySet()) {
            ServerSearchConditions conditions = entry.getValue();
            if (conditions != null) {
                conditions.clearValues();
            }
        }
    }
}
