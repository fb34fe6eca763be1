/*
 * Persists one data-source row as an ORMLite record in the ShadowData table, with its free-form
 * field values packed into a single JSON string column. The primary key is not assigned by the
 * database but derived: whenever the data source id or the record's key changes, recalculateId
 * hashes the two together, so the id follows that pair. setDataMap and getDataMap convert between
 * a string map and the stored JSON.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.database.DataSourceUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

@DatabaseTable(tableName = "ShadowData")
public class ShadowDataSourceRecord implements DataSourceRecord {

    /**
     * Set only by recalculateId, never through a setter of its own.
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * Together with dataSourceId forms a unique pair, the same pair that feeds the id hash.
     */
    @DatabaseField(columnName = "snappiiPrimaryKey", uniqueCombo = true)
    private String snappiiPrimaryKey;

    @DatabaseField(columnName = "dataSourceId", uniqueCombo = true)
    private Integer dataSourceId;

    @DatabaseField(columnName = "snappiiUserId")
    private Integer snappiiUserId;

    @DatabaseField(columnName = "snappiiLastUpdate")
    private Date snappiiLastUpdate;

    @DatabaseField(columnName = "fields")
    private String fields;

    @Override
    public String getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
        recalculateId();
    }

    @Override
    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
        recalculateId();
    }

    @Override
    public Integer getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(Integer userId) {
        this.snappiiUserId = userId;
    }

    @Override
    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date lastUpdate) {
        this.snappiiLastUpdate = lastUpdate;
    }

    @Override
    public void setDataMap(Map<String, String> fields) {
        // Replaces the whole stored map; nothing is merged with earlier values.
        this.fields = new JSONObject(fields).toString();
    }

    @Override
    public Map<String, String> getDataMap() {
        Map<String, String> res = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(fields);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.getString(key);
                res.put(key, value);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return res;
    }

    public void recalculateId() {

        // Concatenation turns a null part into the text "null", so with dataSourceId 7 and no key
        // yet the hashed string is "7:null"; setting the key later recomputes the id.
        id = Long.valueOf(DataSourceUtils.hashForStringKey(dataSourceId + ":" + snappiiPrimaryKey));
    }

}
