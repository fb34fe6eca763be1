/*
 * Persists queued queries as PendingQueryRecord rows in a "PendingQueries" SQLite database.
 * getHelper hands out one static instance per process and counts each call, and close only really
 * closes the database when that count returns to zero. Callers add a record, update it later, list
 * the unfinished records oldest first, or delete every unfinished record. The table is dropped and
 * recreated on any version change.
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
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class PendingQueryHelper extends OrmLiteSqliteOpenHelper {
    /**
     * The DAO belongs to each instance; it is built on first use and then cached.
     */
    private Dao<PendingQueryRecord, Integer> dao;
    /**
     * This shared instance is cleared on the last close, so the next getHelper call builds a new
     * one.
     */
    private static PendingQueryHelper helper = null;
    /**
     * Counts the getHelper calls that have not yet been matched by a close.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    public PendingQueryHelper(Context context) {
        super(context, "PendingQueries", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PendingQueryRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource db1, int oldVersion, int newVersion) {
        try {
            // Every pending query, finished or not, is lost on an upgrade.
            TableUtils.dropTable(db1, PendingQueryRecord.class, true);
            onCreate(db, db1);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * This no-argument overload wraps OrmLite's getDao(Class), which is called inside to build the
     * cached DAO.
     */
    private Dao<PendingQueryRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao  = getDao(PendingQueryRecord.class);
        }
        return dao;
    }

    public static PendingQueryHelper getHelper(Context context) {
        // The outer check skips taking the lock once an instance exists. The inner check stops two
        // threads that both saw null from creating two helpers.
        if (helper == null)
        {
            synchronized (PendingQueryHelper.class)
            {
                if (helper == null)
                {
                    helper = new PendingQueryHelper(context.getApplicationContext());
                }
            }
        }
        // The count is raised on every call, including the one that created the instance. Two
        // getHelper calls followed by one close leave a count of 1, so the database stays open.
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        // Only the close that brings the count to zero closes the database and clears the shared
        // reference. Every other close only lowers the count.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public PendingQueryRecord add(PendingQueryRecord record) throws SQLException {
        int created = getDao().create(record);
        // create returns the number of rows inserted and fills in the generated id, which a later
        // update needs to find the row.
        if (created == 1)
            return record;
        else
            throw new SQLException("Can`t add local record");
    }

    public PendingQueryRecord update(PendingQueryRecord record) throws SQLException {
        // The update is matched by id, and the changed-row count is not checked, so the record is
        // returned even when no row matched.
        getDao().update(record);
        return record;
    }

    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<PendingQueryRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        // This removes every row whose finished column is false.
        deleteBuilder.where().eq(PendingQueryRecord.FINISHED_FIELD_NAME, false);
        PreparedDelete<PendingQueryRecord> delete = deleteBuilder.prepare();
        getDao().delete(delete);
    }


    public List<PendingQueryRecord> getUnfinished() throws SQLException {
        QueryBuilder<PendingQueryRecord, Integer> queryBuilder = getDao().queryBuilder();
        // Results are sorted by createdAt in ascending order, so the oldest unfinished query comes
        // first.
        queryBuilder.orderBy(PendingQueryRecord.CREATEDAT_FIELD_NAME, true);
        queryBuilder.where().eq(PendingQueryRecord.FINISHED_FIELD_NAME, false);
        PreparedQuery<PendingQueryRecord> q = queryBuilder.prepare();
        return getDao().query(q);
    }



}
