package com.solrafen.snappii.database;

/**
 * Settings of a geotracking DynamoDB data source: its table name.
 */
public class DataSourceGeotrackingDynamoDbSettings {

    private final String tableName;

    public DataSourceGeotrackingDynamoDbSettings(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
