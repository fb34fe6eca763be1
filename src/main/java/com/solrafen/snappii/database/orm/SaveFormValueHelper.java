/*
 * Stores saved form values as SaveFormValueRecord rows in the "FormValues" database. A
 * synchronized getHelper shares one instance, and a usage counter decides when close really closes
 * it. save inserts or updates a record by id, delete removes a record by id, and selectOne finds
 * the record for a given form id and item key. The table is dropped and recreated on any version
 * change.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class SaveFormValueHelper extends OrmLiteSqliteOpenHelper {
    private Dao<SaveFormValueRecord, Integer> dao;
    private static SaveFormValueHelper helper = null;
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    public SaveFormValueHelper(Context context) {
        // The database is "FormValues" at version 9; getHelper passes the application context
        // here.
        super(context, "FormValues", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SaveFormValueRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource db1, int oldVersion, int newVersion) {
        try {
            // Every upgrade throws away all saved form values.
            TableUtils.dropTable(db1, SaveFormValueRecord.class, true);
            onCreate(db, db1);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private Dao<SaveFormValueRecord, Integer> getDao() throws SQLException {
        if (dao == null)
            dao  = getDao(SaveFormValueRecord.class);
        return dao;
    }

    /**
     * The whole method holds the class lock, so creating the instance and raising the count cannot
     * interleave between threads. Each call has to be balanced by a close.
     */
    public static synchronized SaveFormValueHelper getHelper(Context context) {
        if (helper == null) {
            helper = new SaveFormValueHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        // Only the close that brings the count to zero closes the database and clears the shared
        // instance.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public SaveFormValueRecord save(SaveFormValueRecord record) throws SQLException {
        // The changed-line count is 1 for either an insert or an update. Any other count, such as
        // 0, raises an SQLException.
        CreateOrUpdateStatus result = getDao().createOrUpdate(record);
        if (result.getNumLinesChanged() == 1)
            return record;
        else
            throw new SQLException("Can`t add local record");
    }

    public SaveFormValueRecord delete(SaveFormValueRecord record) throws SQLException {
        // The row is deleted by the record's id, and the count of deleted rows is not checked.
        getDao().delete(record);
        return record;
    }

    public SaveFormValueRecord selectOne(String formId, String dataSourceItemPrimaryKey) throws SQLException {
        QueryBuilder<SaveFormValueRecord, Integer> queryBuilder = getDao().queryBuilder();
        // The two eq clauses are pushed onto the where stack, and and(2) joins them into formId =
        // ? AND dataSourceItemPrimaryKey = ?. The column names are literals and must match the
        // record's columns.
        Where<SaveFormValueRecord, Integer> where = queryBuilder.where();
        where.eq("formId", formId);
        where.eq("dataSourceItemPrimaryKey", dataSourceItemPrimaryKey);
        where.and(2);
        queryBuilder.setWhere(where);
        PreparedQuery<SaveFormValueRecord> q = queryBuilder.prepare();
        List<SaveFormValueRecord> result = getDao().query(q);
        // If no record matches, or more than one does, the result is null.
        return (result.size() == 1 ? result.get(0) : null);
    }

    /**
     * The empty override stops SQLiteOpenHelper's default from throwing on a downgrade, so the
     * stored rows are kept.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
