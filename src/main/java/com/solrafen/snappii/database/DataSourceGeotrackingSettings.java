package com.solrafen.snappii.database;

/**
 * Settings of a geotracking data source: the data source whose DynamoDB table keeps the tracks.
 */
public class DataSourceGeotrackingSettings {

    private final int dynamoDataSourceId;

    public DataSourceGeotrackingSettings(int dynamoDataSourceId) {
        this.dynamoDataSourceId = dynamoDataSourceId;
    }

    public int getDynamoDataSourceId() {
        return dynamoDataSourceId;
    }
}
