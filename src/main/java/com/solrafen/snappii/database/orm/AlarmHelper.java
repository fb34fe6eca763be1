/*
 * Stores AlarmRecord rows in an SQLite database named "alarms" through ORMLite. onCreate builds
 * the table, onUpgrade drops and rebuilds it, and every read or write goes through one lazily
 * created DAO behind the public list, add, update and remove methods.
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

public class AlarmHelper extends OrmLiteSqliteOpenHelper {

    private Dao<AlarmRecord, Integer> alarmDao;

    public AlarmHelper(Context context) {
        // The application context is used so the helper does not keep a shorter-lived context
        // alive. Raising the version above 5 makes the platform call onUpgrade.
        super(context.getApplicationContext(), "alarms", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AlarmRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int i, int i1) {
        // Any version change discards every stored alarm and then recreates an empty table.
        // Failures are logged through Timber and not rethrown.
        try {
            TableUtils.dropTable(connectionSource, AlarmRecord.class, true);

            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * Synchronized so two threads making the first call cannot both create the DAO; later calls
     * return the cached instance.
     */
    private synchronized Dao<AlarmRecord, Integer> getAlarmDao() throws SQLException {
        if (alarmDao == null) alarmDao = getDao(AlarmRecord.class);
        return alarmDao;
    }

    public List<AlarmRecord> getAllAlarms() throws SQLException {
        return getAlarmDao().queryForAll();
    }

    public List<AlarmRecord> getActiveAlarms() throws SQLException {
        QueryBuilder<AlarmRecord, Integer> qb = getAlarmDao().queryBuilder();
        qb.where().eq(AlarmRecord.IS_ACTIVE_COLUMN, true);
        PreparedQuery<AlarmRecord> preparedQuery = qb.prepare();

        return getAlarmDao().query(preparedQuery);
    }

    public void removeAlarm(AlarmRecord alarmRecord) throws SQLException {
        getAlarmDao().delete(alarmRecord);
    }

    public void add(AlarmRecord alarmRecord) throws SQLException {
        // createOrUpdate inserts when the record's id is not yet in the table and updates
        // otherwise, while updateAlarm only updates an existing row.
        getAlarmDao().createOrUpdate(alarmRecord);
    }

    public void updateAlarm(AlarmRecord alarmRecord) throws SQLException {
        getAlarmDao().update(alarmRecord);
    }
}
