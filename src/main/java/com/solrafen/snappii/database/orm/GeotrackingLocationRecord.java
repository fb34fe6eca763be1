/*
 * Maps one geotracking sample to a row of the GeotrackingLocations table through ORMLite, with one
 * column per field. The id is generated by the database when the row is inserted, so it stays null
 * before that. dataMapping is stored as one serialized blob, which is why its type is the
 * concrete, serializable HashMap; its entries cannot be queried by column. ORMLite builds rows
 * through the implicit no-argument constructor, which exists because the class declares no other
 * constructor. userId and dataSourceId have setters only, so outside code can write them but not
 * read them through this class.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

/**
 * A location collected by geotracking, kept until it is written to its DynamoDB table.
 */
@DatabaseTable(tableName = "GeotrackingLocations")
public class GeotrackingLocationRecord {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "sessionId")
    private String sessionId;

    @DatabaseField(columnName = "dynamoTableName")
    private String dynamoTableName;

    @DatabaseField(columnName = "userId")
    private String userId;

    @DatabaseField(columnName = "dataSourceId")
    private String dataSourceId;

    /**
     * The whole map is written and read back as a unit; changing it after insert needs an update
     * of the row.
     */
    @DatabaseField(columnName = "dataMapping", dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> dataMapping;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "accuracy")
    private float accuracy;

    @DatabaseField(columnName = "speed")
    private float speed;

    @DatabaseField(columnName = "utcTime")
    private long utcTime;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDynamoTableName() {
        return dynamoTableName;
    }

    public void setDynamoTableName(String dynamoTableName) {
        this.dynamoTableName = dynamoTableName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public HashMap<String, String> getDataMapping() {
        return dataMapping;
    }

    public void setDataMapping(HashMap<String, String> dataMapping) {
        this.dataMapping = dataMapping;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }
}
