/*
 * Root of the serializable query types: it holds the target data source id and a cached-data flag.
 * The final toJson() creates an empty object and passes it to the overridable toJson(JSONObject),
 * where each subclass calls super first and then adds its own keys.
 */
package com.solrafen.snappii.database.query;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataQueryBase implements Serializable {
    private static final long serialVersionUID = -5932247405806963884L;

    private int dataSourceId;
    /**
     * Starts as true; toJson does not write it, and the copy constructor leaves it at this default
     * instead of copying it from src.
     */
    private boolean canBePerformedOnCachedData = true;


    public DataQueryBase() {
    }

    public DataQueryBase(DataQueryBase src) {
        dataSourceId = src.dataSourceId;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    protected void toJson(JSONObject res) throws JSONException {
        res.put("datasourceId", getDataSourceId());
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject res = new JSONObject();
        toJson(res);
        return res;
    }

    public boolean isCanBePerformedOnCachedData() {
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }

    @Override
    public String toString() {
        return "DataQueryBase{" + "dataSourceId=" + dataSourceId + ", canBePerformedOnCachedData=" + canBePerformedOnCachedData +
                '}';
    }
}
