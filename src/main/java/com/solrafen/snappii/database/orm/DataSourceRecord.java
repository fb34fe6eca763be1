package com.solrafen.snappii.database.orm;

import java.util.Date;
import java.util.Map;

/**
 * A data source row stored on the device; its field values are kept as one map.
 */
public interface DataSourceRecord {

    String getSnappiiPrimaryKey();

    Integer getDataSourceId();

    Integer getSnappiiUserId();

    Date getSnappiiLastUpdate();

    Map<String, String> getDataMap();

    void setDataMap(Map<String, String> fields);
}
