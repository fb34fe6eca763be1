/*
 * Stores data-source items in a local "data" table through OrmLite, one row per item, with its
 * field values kept as JSON text by LocalDataSourceRecord. Rows are scoped by dataSourceId and
 * addressed by a primary-key string. add returns the generated key, update merges new values into
 * a row that already exists, updateOrCreate writes a whole row under a given key, and the remove
 * methods delete one key or a list of keys within one source. All access goes through one lazily
 * cached DAO, and getHelper returns a separate helper on each call.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class LocalDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {
    private Dao<LocalDataSourceRecord, Integer> localDataSourceDao;

    /**
     * Constructor, init database
     * @param context Android context (need for base Android helper)
     */
    public LocalDataSourceHelper(Context context)
    {
        // The context is used as given; getHelper passes the application context here. The
        // database is "LocalDataSource" at version 2.
        super(context, "LocalDataSource", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, LocalDataSourceRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource db, int i, int i2) {
        try {
            // Every upgrade drops all stored items and recreates an empty table.
            TableUtils.dropTable(db, LocalDataSourceRecord.class, true);
            onCreate(sqLiteDatabase, db);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private Dao<LocalDataSourceRecord, Integer> getLocalDataSourceDao() throws SQLException {
        if (localDataSourceDao == null)
            localDataSourceDao  = getDao(LocalDataSourceRecord.class);
        return localDataSourceDao;
    }

    @Override
    public String add(int dataSourceId, int snappiiUserId, Map<String, String> values) throws SQLException {
        LocalDataSourceRecord record = new LocalDataSourceRecord();
        record.setDataSourceId(dataSourceId);
        record.setSnappiiUserId(snappiiUserId);
        record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        record.setDataMap(values);
        int created = getLocalDataSourceDao().create(record);
        if (created == 1)
            return record.getSnappiiPrimaryKey();
        else
            throw new SQLException("Can`t add local record");
    }

    @Override
    public LocalDataSourceRecord update(int dataSourceId, int snappiiUserId, String snappiiPrimaryKey, Map<String, String> values) throws SQLException {
        // selectOne returns null both when no row matches and when several do, and either case
        // ends in the exception below.
        LocalDataSourceRecord record = selectOne(dataSourceId, snappiiPrimaryKey);
        if (record != null) {
            record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
            record.setSnappiiUserId(snappiiUserId);
            Map<String, String> currentValuesMap = record.getDataMap();
            // New values overwrite matching keys and other keys are kept. For example, current
            // {a:1,b:2} with values {b:3,c:4} becomes {a:1,b:3,c:4}.
            Map<String, String> newValuesMap = new HashMap<String, String>(currentValuesMap);
            newValuesMap.putAll(values);
            record.setDataMap(newValuesMap);
            int updated = getLocalDataSourceDao().update(record);
            if (updated == 1)
                return record;
        }
        throw new SQLException("Can`t update local record");
    }

    @Override
    public void updateOrCreate(int dataSourceId, int snappiiUserId, String snappiiPrimaryKey, Map<String, String> values) throws SQLException {
        // Unlike update, the given values replace the whole map. The key goes through
        // setSnappiiPrimaryKey, which stores the hash of the string instead of the string itself.
        LocalDataSourceRecord newRecord = new LocalDataSourceRecord();
        newRecord.setDataSourceId(dataSourceId);
        newRecord.setSnappiiUserId(snappiiUserId);
        newRecord.setSnappiiPrimaryKey(snappiiPrimaryKey);
        newRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        newRecord.setDataMap(values);
        // createOrUpdate looks the row up by its id column, updates it when it exists, and
        // otherwise inserts it.
        getLocalDataSourceDao().createOrUpdate(newRecord);
    }

    @Override
    public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
        QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().queryBuilder();
        queryBuilder.where().eq(LocalDataSourceRecord.DATA_SOURCE_ID_FIELD_NAME, dataSourceId);
        PreparedQuery<LocalDataSourceRecord> q = queryBuilder.prepare();
        List<DataSourceRecord> mappedResult = new ArrayList<DataSourceRecord>();
        // The results are copied into a new list because a List<LocalDataSourceRecord> cannot be
        // returned as a List<DataSourceRecord>.
        mappedResult.addAll(getLocalDataSourceDao().query(q));
        return mappedResult;
    }

    /**
     * pk is compared as given with the generated-key column, which is the same form that add
     * returns.
     */
    public LocalDataSourceRecord selectOne(int dataSourceId, String pk) throws SQLException {
        QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().queryBuilder();
        queryBuilder.where()
                .eq(LocalDataSourceRecord.DATA_SOURCE_ID_FIELD_NAME, dataSourceId)
                .and()
                .eq(LocalDataSourceRecord.SNAPPII_PK_FIELD_NAME, pk);
        PreparedQuery<LocalDataSourceRecord> q = queryBuilder.prepare();
        List<LocalDataSourceRecord> result = getLocalDataSourceDao().query(q);
        // If no row matches, or more than one does, the result is null.
        return (result.size() == 1 ? result.get(0): null);
    }

    @Override
    public void remove(int dataSourceId, String pk) throws SQLException {
        // If nothing matches, nothing is deleted and no error is raised.
        DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder = getLocalDataSourceDao().deleteBuilder();
        deleteBuilder.where()
                .eq(LocalDataSourceRecord.DATA_SOURCE_ID_FIELD_NAME, dataSourceId)
                .and()
                .eq(LocalDataSourceRecord.SNAPPII_PK_FIELD_NAME, pk);
        PreparedDelete<LocalDataSourceRecord> delete = deleteBuilder.prepare();
        getLocalDataSourceDao().delete(delete);
    }

    @Override
    public void remove(int dataSourceId, List<String> values) throws SQLException {
        DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder = getLocalDataSourceDao().deleteBuilder();
        // An empty list deletes nothing. Without this guard the delete would have no where clause
        // and would clear the whole table.
        if (!values.isEmpty()) {
            Where<LocalDataSourceRecord, Integer> where = deleteBuilder.where();
            // Each eq is pushed onto the where stack. or(n) joins the last n of them, and and(2)
            // joins that group with the data-source test. For keys ["3","5"] this gives (pk=3 OR
            // pk=5) AND dataSourceId=id.
            for(String item : values) {
                where.eq(LocalDataSourceRecord.SNAPPII_PK_FIELD_NAME, item);
            }
            where.or(values.size());
            where.eq(LocalDataSourceRecord.DATA_SOURCE_ID_FIELD_NAME, dataSourceId);
            where.and(2);
            deleteBuilder.setWhere(where);
            PreparedDelete<LocalDataSourceRecord> delete = deleteBuilder.prepare();
            getLocalDataSourceDao().delete(delete);
        }
    }

    @Override
    public void clearAll() throws SQLException {
        // This clears the rows of every data source, not just one. connectionSource is the field
        // inherited from the OrmLite helper.
        TableUtils.clearTable(connectionSource, LocalDataSourceRecord.class);
    }


    /**
     * Each call builds a helper on the application context. The caller should close the helper it
     * gets back, since no count is kept.
     */
    public static synchronized LocalDataSourceHelper getHelper(Context context) {
        // A new helper per call, no shared instance
        return new LocalDataSourceHelper(context.getApplicationContext());
    }

    @Override
    public ConnectionSource getLocalConnectionSource() {
        // Exposes the helper's own connection source to callers that use the DataSourceHelperImpl
        // interface.
        return getConnectionSource();
    }

    @Override
    public void close() {
        // Unlike PendingQueryHelper, no usage count is kept, so each call closes this instance's
        // database right away.
        super.close();
    }

    /**
     * An empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so an
     * older version number opens with the data left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {}
}
