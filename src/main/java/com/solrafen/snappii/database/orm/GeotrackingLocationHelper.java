/*
 * Keeps geotracking location records in a local SQLite database through OrmLite. The table is
 * created on first open and dropped and recreated on any version change, so stored rows do not
 * survive an upgrade. One lazily built DAO serves all of the query, insert and delete methods.
 * Callers can read the distinct table-name values, fetch the records for one of those names,
 * insert a record, or delete a given list of records.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import timber.log.Timber;

public class GeotrackingLocationHelper extends OrmLiteSqliteOpenHelper {
    private Dao<GeotrackingLocationRecord, Integer> shadowDataSourceDao;

    /**
     * Constructor, init database
     * @param context Android context (need for base Android helper)
     */
    public GeotrackingLocationHelper(Context context)
    {
        // The application context is passed rather than the caller's context, so the helper keeps
        // no reference to a shorter-lived one. The database is "geotracking" at schema version 8,
        // and raising that number triggers onUpgrade on the next open.
        super(context.getApplicationContext(), "geotracking", null, 8);
    }



    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // A failure is only logged, and the error never reaches whoever opened the database.
            TableUtils.createTable(connectionSource, GeotrackingLocationRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource db, int i, int i2) {
        try {
            // The true flag ignores errors, so a missing table does not abort the upgrade. The old
            // and new version numbers are not used; every upgrade wipes the data.
            TableUtils.dropTable(db, GeotrackingLocationRecord.class, true);
            onCreate(sqLiteDatabase, db);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private Dao<GeotrackingLocationRecord, Integer> getGeotrackingDao() throws SQLException {
        // The DAO is created on first use and then reused by every later call on this helper.
        if (shadowDataSourceDao == null)
            shadowDataSourceDao  = getDao(GeotrackingLocationRecord.class);
        return shadowDataSourceDao;
    }


    public List<GeotrackingLocationRecord> getCollectedLocationsForTable(String tableId) throws SQLException {
        QueryBuilder<GeotrackingLocationRecord, Integer> queryBuilder = getGeotrackingDao().queryBuilder();
        // The column name is a literal and has to match the column declared in
        // GeotrackingLocationRecord.
        queryBuilder.where().eq("dynamoTableName", tableId);
        PreparedQuery<GeotrackingLocationRecord> q = queryBuilder.prepare();
        return getGeotrackingDao().query(q);
    }


    public List<GeotrackingLocationRecord> getCollectedDynamoTableNameIn() throws SQLException {
        QueryBuilder<GeotrackingLocationRecord, Integer> queryBuilder = getGeotrackingDao().queryBuilder();
        // Each returned record has only dynamoTableName filled in. Because of distinct, rows named
        // A, A and B come back as two records, A and B.
        queryBuilder.distinct().selectColumns("dynamoTableName");
        PreparedQuery<GeotrackingLocationRecord> q = queryBuilder.prepare();
        return getGeotrackingDao().query(q);
    }



    public void insert(GeotrackingLocationRecord geotrackingLocationRecord) throws SQLException {
        getGeotrackingDao().create(geotrackingLocationRecord);
    }

    public void remove(List<GeotrackingLocationRecord> geotrackingLocationRecords) throws SQLException {
        getGeotrackingDao().delete(geotrackingLocationRecords);
    }
}
