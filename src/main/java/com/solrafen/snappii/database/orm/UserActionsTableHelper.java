/*
 * Opens the UserActions SQLite database through ORMLite and stores a list of user action strings
 * in it, one row per string. getHelper hands out a single shared instance and counts its callers,
 * and close only releases the database when the last of them closes, so each getHelper call must
 * be paired with exactly one close. addAll writes rows in one batch, selectAll reads them back and
 * clear wipes them.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class UserActionsTableHelper extends OrmLiteSqliteOpenHelper {

    private static UserActionsTableHelper helper;
    private Dao<UserActionsRecord, Integer> dao;
    /**
     * Number of getHelper calls not yet matched by close; static, so it is shared across
     * instances.
     */
    private static AtomicInteger usageCounter = new AtomicInteger();

    public UserActionsTableHelper(Context context) {
        // Version 1 of the database; raising this number makes onUpgrade discard every stored
        // action.
        super(context, "UserActions", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, UserActionsRecord.class);
        } catch (SQLException e) {
            // The failure is only logged, so the helper carries on without the table and later
            // queries fail instead.
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors from a table that is absent; the table is then rebuilt
            // empty.
            TableUtils.dropTable(connectionSource, UserActionsRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public static UserActionsTableHelper getHelper(Context context) {
        if (helper == null) {
            // Locks on the FormSubmitTaskHelper class object, not this class; the second null
            // check inside stops two threads from both creating a helper.
            synchronized (FormSubmitTaskHelper.class) {
                if (helper == null) {
                    // The application context is used so the shared instance holds no reference to
                    // an activity or other short-lived context.
                    helper = new UserActionsTableHelper(context.getApplicationContext());
                }
            }
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        // With two users open, the first close only lowers the counter from 2 to 1; the second
        // reaches 0, closes the connection and clears the singleton so the next getHelper builds a
        // fresh one.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public void clear() throws SQLException {
        TableUtils.clearTable(connectionSource, UserActionsRecord.class);
    }

    public void addAll(final List<String> userActions) throws Exception {
        final Dao<UserActionsRecord, Integer> dao = getDao();
        // All inserts run as one batch; an empty list creates no rows, and an exception from one
        // insert propagates to the caller.
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (String userAction : userActions) {
                    UserActionsRecord userActionsRecord = new UserActionsRecord();
                    userActionsRecord.setUserAction(userAction);
                    dao.create(userActionsRecord);
                }
                return null;
            }
        });
    }

    public List<UserActionsRecord> selectAll() throws SQLException {
        Dao<UserActionsRecord, Integer> dao = getDao();
        return dao.queryForAll();
    }

    private Dao<UserActionsRecord, Integer> getDao() throws SQLException {
        // Looked up once and cached on this instance for later calls.
        if (dao == null) {
            dao = getDao(UserActionsRecord.class);
        }
        return dao;
    }
}
