package com.solrafen.snappii.database.orm;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Storage of data source rows in a SQLite database of the device.
 *
 * @param <T> the row type
 */
public interface DataSourceHelperImpl<T> {

    /**
     * @return the primary key of the new row
     */
    String add(int dataSourceId, int snappiiUserId, Map<String, String> values) throws SQLException;

    /**
     * Merges the values into the row.
     */
    T update(int dataSourceId, int snappiiUserId, String snappiiPrimaryKey, Map<String, String> values) throws SQLException;

    /**
     * Stores the row under the given primary key, replacing its values if it exists.
     */
    void updateOrCreate(int dataSourceId, int snappiiUserId, String snappiiPrimaryKey, Map<String, String> values) throws SQLException;

    List<T> select(int dataSourceId) throws SQLException;

    void remove(int dataSourceId, String snappiiPrimaryKey) throws SQLException;

    void remove(int dataSourceId, List<String> snappiiPrimaryKeys) throws SQLException;

    void clearAll() throws SQLException;

    ConnectionSource getLocalConnectionSource();
}
