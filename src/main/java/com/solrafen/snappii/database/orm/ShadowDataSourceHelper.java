/*
 * Keeps rows of string key/value data for each data source in a local SQLite table named
 * ShadowData, using an OrmLite DAO to create, merge, list and delete them. Callers share one
 * instance obtained through getHelper, and each getHelper needs a matching close, because a static
 * counter decides when the database is really closed. Records created here get negative keys
 * derived from the smallest stored key. updateOrCreate uses a key supplied by the caller and runs
 * its lookup and write in one transaction. Schema changes either copy rows across (version 3 to 4)
 * or drop and recreate the table.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ShadowDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {


    /**
     * Shared instance handed out by getHelper and set back to null when the last user closes it.
     */
    private static ShadowDataSourceHelper helper;
    private Dao<ShadowDataSourceRecord, Integer> shadowDataSourceDao;
    /**
     * Counts getHelper calls not yet matched by close; the database closes only when it falls to
     * zero.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    private static final String DB_NAME = "ShadowDataSource";
    /**
     * Raising this runs onUpgrade; only the step from 3 to 4 keeps existing rows.
     */
    private static final int DB_VERSION = 4;

    public ShadowDataSourceHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ShadowDataSourceRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Any other pair of versions drops the table and recreates it empty, so rows stored on
            // the device are lost.
            if (oldVersion == 3 && newVersion == 4) {
                migrateFrom3To4(database, connectionSource);
            } else {
                TableUtils.dropTable(connectionSource, ShadowDataSourceRecord.class, true);
                onCreate(database, connectionSource);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private void migrateFrom3To4(SQLiteDatabase database, ConnectionSource connectionSource) {
        Timber.d("Start ShadowData migrations from 3 to 4");
        final String SHADOW_DATA_SOURCE_OLD = "ShadowDataOld";
        // Rename, create, copy and drop share one SQLite transaction; if any step throws,
        // setTransactionSuccessful is skipped, endTransaction rolls everything back, and the old
        // table stays in place.
        database.beginTransaction();
        try {
            database.execSQL("ALTER TABLE ShadowData RENAME TO " + SHADOW_DATA_SOURCE_OLD);
            // Creates the new ShadowData table with the current schema; the INSERT below copies
            // only the six listed columns.
            TableUtils.createTable(connectionSource, ShadowDataSourceRecord.class);
            database.execSQL("INSERT INTO ShadowData" +
                    " (id, snappiiPrimaryKey, dataSourceId, snappiiUserId, fields, snappiiLastUpdate) " +
                    "SELECT id, snappiiPrimaryKey, dataSourceId, snappiiUserId, fields, snappiiLastUpdate" +
                    " FROM " + SHADOW_DATA_SOURCE_OLD);
            database.execSQL("DROP TABLE " + SHADOW_DATA_SOURCE_OLD);
            database.setTransactionSuccessful();
            Timber.d("Finish ShadowData migrations from 3 to 4");
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Created on first use and reused by every later call.
     */
    private Dao<ShadowDataSourceRecord, Integer> getShadowDataSourceDao() throws SQLException {
        if (shadowDataSourceDao == null) {
            shadowDataSourceDao = getDao(ShadowDataSourceRecord.class);
        }
        return shadowDataSourceDao;
    }

    private int getMinSnappiiPrimaryKey(int dataSourceId) {
        int res = 0;
        try {
            // MIN over the keys cast to integers, limited to one data source; on any error the
            // method returns 0, which add treats the same as having no negative keys.
            res = (int) getShadowDataSourceDao().queryRawValue("SELECT MIN(CAST(snappiiPrimaryKey AS INT )) FROM ShadowData WHERE dataSourceId=" + dataSourceId);
        } catch (Exception e) {
            Timber.e(e, "getMinSnappiiPrimaryKey: ");
        }
        return res;
    }

    /**
     * The callable's DAO calls commit or roll back together.
     */
    private void runAtTransation(Callable callable) throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), callable);
    }

    /**
     * Stores the caller's key unchanged; a create that does not report exactly one row becomes an
     * SQLException.
     */
    public String add(int dataSourceId, String primaryKey, int userId, Map<String, String> map) throws SQLException {
        ShadowDataSourceRecord saver = new ShadowDataSourceRecord();
        saver.setDataSourceId(dataSourceId);
        saver.setSnappiiUserId(userId);
        saver.setSnappiiPrimaryKey(primaryKey);
        saver.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        saver.setDataMap(map);
        if (getShadowDataSourceDao().create(saver) == 1) {
            return saver.getSnappiiPrimaryKey();
        } else {
            throw new SQLException("Can`t add local record");
        }
    }

    @Override
    public String add(final int dataSourceId, final int userId, final Map<String, String> map) throws SQLException {
        String snappiiPrimaryId;
        // With stored keys 5, -100 and -103, min is -103 and the new key is "-104"; with only
        // non-negative keys or a failed query, min is not below zero and the key is "-100".
        final int min = getMinSnappiiPrimaryKey(dataSourceId);
        // Local-only records get negative keys, counting down from -100
        if (min < 0) {
            snappiiPrimaryId = Integer.toString(min - 1);
        } else {
            snappiiPrimaryId = Integer.toString(-100);
        }
        return add(dataSourceId, snappiiPrimaryId, userId, map);
    }

    @Override
    public DataSourceRecord update(final int dataSourceId, final int userId, final String snappiiPrimaryId, final Map<String, String> map) throws SQLException {

        // selectOne returns null unless exactly one row matches, and that case ends in the
        // exception below.
        ShadowDataSourceRecord saver = selectOne(dataSourceId, snappiiPrimaryId);
        if (saver != null) {
            saver.setSnappiiLastUpdate(Calendar.getInstance().getTime());
            saver.setSnappiiUserId(userId);

            Map<String, String> dataMap = saver.getDataMap();
            // Merges into a copy of the stored map, so given keys overwrite and the others stay:
            // stored {a=1, b=2} plus {b=3} gives {a=1, b=3}.
            Map<String, String> newdMap = new HashMap<>(dataMap);
            newdMap.putAll(map);

            saver.setDataMap(newdMap);
            // Returns the record only when exactly one row was written; otherwise control falls
            // through to the exception.
            if (getShadowDataSourceDao().update(saver) == 1) {
                return saver;
            }
        }
        throw new SQLException("Can`t update local record");
    }

    @Override
    public void updateOrCreate(final int dataSourceId, final int snappiiUserId, final String snappiiPrimaryKey, final Map<String, String> dataMap) throws SQLException {
        // Unlike update, this replaces the whole map instead of merging, and a new row keeps the
        // caller's key instead of getting a generated negative one.
        runAtTransation(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                ShadowDataSourceRecord saver = selectOne(dataSourceId, snappiiPrimaryKey);
                if (saver != null) {
                    saver.setSnappiiUserId(snappiiUserId);
                    saver.setSnappiiLastUpdate(Calendar.getInstance().getTime());
                    saver.setDataMap(dataMap);
                    // The number of updated rows is not checked here.
                    getShadowDataSourceDao().update(saver);
                } else {
                    add(dataSourceId, snappiiPrimaryKey, snappiiUserId, dataMap);
                }
                return null;
            }
        });
    }

    @Override
    public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> qb = getShadowDataSourceDao().queryBuilder();

        qb.where().eq("dataSourceId", dataSourceId);
        PreparedQuery<ShadowDataSourceRecord> shadowDataSourceRecordPreparedQuery = qb.prepare();
        // Copied into a list of the interface type, because a List of ShadowDataSourceRecord
        // cannot be returned as a List of DataSourceRecord.
        List<DataSourceRecord> res = new ArrayList<DataSourceRecord>();
        res.addAll(getShadowDataSourceDao().query(shadowDataSourceRecordPreparedQuery));
        return res;
    }

    public ShadowDataSourceRecord selectOne(int dataSourceId, String snappiiPrimaryId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> qb = getShadowDataSourceDao().queryBuilder();
        qb.where()
                .eq("dataSourceId", dataSourceId)
                .and()
                .eq("snappiiPrimaryKey", snappiiPrimaryId);
        PreparedQuery<ShadowDataSourceRecord> shadowDataSourceRecordPreparedQuery = qb.prepare();
        List<ShadowDataSourceRecord> res = getShadowDataSourceDao().query(shadowDataSourceRecordPreparedQuery);
        // Both zero matches and duplicate matches give null.
        if (res.size() == 1) {
            return res.get(0);
        }
        return null;
    }


    @Override
    public void remove(int dataSourceId, String snappiiPrimaryId) throws SQLException {
        // Deletes every row that matches both the data source and the key; no match is not an
        // error.
        DeleteBuilder<ShadowDataSourceRecord,Integer> db = getShadowDataSourceDao().deleteBuilder();
        db.where().eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", snappiiPrimaryId);
        PreparedDelete<ShadowDataSourceRecord> preparedDelete = db.prepare();
        getShadowDataSourceDao().delete(preparedDelete);
    }

    @Override
    public void remove(int dataSourceId, List<String> snappiiPrimaryIdList) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord,Integer> db = getShadowDataSourceDao().deleteBuilder();
        // An empty list returns without deleting anything.
        if (!snappiiPrimaryIdList.isEmpty()) {
            Where<ShadowDataSourceRecord, Integer> where = db.where();
            // Each eq adds a clause, or(n) joins the last n clauses, and and(2) joins that group
            // with the dataSourceId test: keys a and b give (key=a OR key=b) AND dataSourceId=d.
            for (String snappiiPrimaryId : snappiiPrimaryIdList) {
                where.eq("snappiiPrimaryKey", snappiiPrimaryId);
            }
            where.or(snappiiPrimaryIdList.size());
            where.eq("dataSourceId", dataSourceId);
            where.and(2);
            db.setWhere(where);

            PreparedDelete<ShadowDataSourceRecord> preparedDelete = db.prepare();
            getShadowDataSourceDao().delete(preparedDelete);
        }
    }

    @Override
    public void clearAll() throws SQLException {
        // Empties the whole table for every data source, but keeps the table itself.
        TableUtils.clearTable(connectionSource, ShadowDataSourceRecord.class);
    }

    public synchronized static ShadowDataSourceHelper getHelper(Context context) {
        // Stores the application context, so the shared instance does not keep the caller's
        // context.
        if (helper == null) {
            helper = new ShadowDataSourceHelper(context.getApplicationContext());
        }
        // Incremented on every call, the first included, so each call needs its own close.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public ConnectionSource getLocalConnectionSource() {
        // Reads the static shared instance, not this object.
        return helper.getConnectionSource();
    }

    @Override
    public void close() {
        // Only the close that brings the counter to zero closes the database and clears the shared
        // instance, so the next getHelper builds a fresh one.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }
}
