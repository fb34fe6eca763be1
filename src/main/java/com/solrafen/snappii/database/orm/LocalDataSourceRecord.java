/*
 * Maps one row of the "data" table: the owning data-source id, a user id, a database-generated
 * integer key exposed as a string, a last-update time, and the item's field values stored as one
 * JSON object string. setDataMap and getDataMap convert between that JSON text and a
 * Map<String,String>. This lets the helpers work with maps while only text is stored.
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

/**
 * DTO for local data source table ("data") in sqlite base
 */
@DatabaseTable(tableName = LocalDataSourceRecord.DATA_SOURCE_TABLE_NAME)
public class LocalDataSourceRecord implements DataSourceRecord
{

    /**
     * LocalDataSourceHelper also uses these names in its queries. A renamed table or column only
     * reaches an existing database after onUpgrade recreates the table.
     */
    public static final String DATA_SOURCE_TABLE_NAME   = "data";
    public static final String DATA_SOURCE_ID_FIELD_NAME = "dataSourceId";
    public static final String UA_ID_FIELD_NAME = "snappiiUserId";
    public static final String SNAPPII_PK_FIELD_NAME = "snappiiPrimaryKey";
    public static final String SNAPPII_LAST_UPDATE_AT_FIELD_NAME = "snappiiLastUpdate";
    public static final String SNAPPII_VALUES_FIELD_NAME = "fields";

    @DatabaseField(columnName = DATA_SOURCE_ID_FIELD_NAME)
    private Integer dataSourceId;

    @DatabaseField(columnName = UA_ID_FIELD_NAME)
    private Integer snappiiUserId;

    /**
     * The database assigns this value on insert, and it also serves as the row id for DAO updates
     * and deletes.
     */
    @DatabaseField(columnName = SNAPPII_PK_FIELD_NAME, generatedId = true)
    private Integer snappiiPrimaryKey;

    @DatabaseField(columnName = SNAPPII_LAST_UPDATE_AT_FIELD_NAME)
    private Date snappiiLastUpdate;

    /**
     * Holds the JSON text written by setDataMap; it is never set directly.
     */
    @DatabaseField(columnName = SNAPPII_VALUES_FIELD_NAME)
    private String fields;


    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Integer getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(Integer snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    public String getSnappiiPrimaryKey() {
        // This is null until the record has been inserted; otherwise it is the decimal text, so 17
        // becomes "17".
        return (snappiiPrimaryKey == null ? null : snappiiPrimaryKey.toString());
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        // The hashed integer of the string is stored, so the getter returns the hash's decimal
        // text, not necessarily the string that was passed in.
        this.snappiiPrimaryKey = DataSourceUtils.hashForStringKey(snappiiPrimaryKey);
    }

    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    public void setDataMap(Map<String, String> fields) {
        this.fields = new JSONObject(fields).toString();
    }

    public Map<String, String> getDataMap() {
        Map<String, String> data = new HashMap<String, String>();
        try {
            // Any failure while parsing is logged, and the entries read so far are returned. Bad
            // JSON therefore gives an empty or partial map rather than an exception.
            JSONObject jsonObject = new JSONObject(this.fields);
            for (final Iterator<String> iterator = jsonObject.keys(); iterator
                    .hasNext(); ) {
                final String key = iterator.next();
                // getString turns values that are not strings into text, so a number 5 comes back
                // as "5".
                final String value = jsonObject.getString(key);
                data.put(key, value);
            }

        } catch (Exception e) {
            Timber.e(e);
        }
        return data;
    }
}
