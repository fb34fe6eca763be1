/*
 * Keeps a local SQLite store of form submission tasks and their linked submit-info records through
 * OrmLite. getHelper hands out one shared instance and counts its callers, and close shuts the
 * connection only when the last caller has closed. Schema version 13 is current. An upgrade from
 * 12 keeps the data: it moves the old task table aside, rebuilds it, copies the rows, and turns
 * each row's JSON submit info into a linked record. Callers add, update, count, fetch and delete
 * tasks, and unfinished tasks are fetched by the appDbId and branch of their submit info.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solrafen.snappii.utils.SubmitUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {
    
    /**
     * Shared instance, read and replaced only while holding the class lock in getHelper and close.
     */
    private static FormSubmitTaskHelper helper;
    private static AtomicInteger usageCounter = new AtomicInteger(0);
    /**
     * Both DAOs are created on first use by their getters and then reused.
     */
    private Dao<FormSubmitTaskRecord, Integer> formSubmitDao;
    private Dao<SubmitInfoRecord, Integer> submitInfoDao;

    public FormSubmitTaskHelper(Context context) {
        // The version number here drives onUpgrade, so raising it needs a matching migration
        // branch.
        super(context, "FormSubmitTasks", null, 13);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
            TableUtils.createTable(connectionSource, SubmitInfoRecord.class);
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int i, int i1) {
        try {
            // Only the 12 to 13 step keeps data; any other upgrade drops the task table and
            // rebuilds through onCreate, so stored tasks are lost.
            if (i == 12 && i1 == 13) {
                // The submit-info table must exist before the migration creates records in it.
                TableUtils.createTable(connectionSource, SubmitInfoRecord.class);
                migrateFrom12To13(database, connectionSource);
            } else {
                TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
                onCreate(database, connectionSource);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int i, int i1) {
        //ignore
    }

    private void migrateFrom12To13(SQLiteDatabase database, ConnectionSource connectionSource) {
        Timber.d("Start SubmitTasks migrations from 12 to 13");

        // The three steps share this temp table name and must run in this order: copy rows out,
        // then read the old JSON, then drop the temp table.
        String tmp = "SubmitTasksOld";
        changeTable(database, connectionSource, tmp);
        updateFieldSubmitInfo(database, tmp);
        dropTmpTable(database, tmp);
    }

    private void changeTable(SQLiteDatabase database, ConnectionSource connectionSource, String tmp) {
        // If any step throws, the transaction ends without being marked successful, so the rename
        // and copy are rolled back; the later steps then fail on the missing temp table and only
        // log.
        database.beginTransaction();
        try {
            database.execSQL("ALTER TABLE SubmitTasks RENAME TO " + tmp);
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
            // Every old column except submitInfo is copied, because that text is read back from
            // the temp table and stored as a separate linked record.
            database.execSQL("INSERT INTO SubmitTasks (id, formValue, actions, createdAt, lastUpdateAt, finished, universalFormControlType, universalFormControl, user_format) " +
                    "SELECT id, formValue, actions, createdAt, lastUpdateAt, finished, universalFormControlType, universalFormControl, user_format FROM " + tmp);
            database.setTransactionSuccessful();
            Timber.d("Finish SubmitTasks migrations from 11 to 12");
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            database.endTransaction();
        }
    }

    private void updateFieldSubmitInfo(SQLiteDatabase database, String tmp) {
        // Stays null if reading the temp table fails, so the loop is skipped.
        List<Todo> all = null;
        try {
            all = getAllToDos(database, tmp);
        } catch (Exception e) {
            Timber.e(e);
        }
        if (all != null) {
            for (Todo todo : all) {
                try {
                    // Looks the task up in the rebuilt table, so rows that did not copy are
                    // skipped.
                    FormSubmitTaskRecord record = selectFormSubmitOne(todo.id);
                    if (record != null) {
                        SubmitInfoRecord submitInfoRecord = SubmitUtils.submitInfoFromJson(todo.submitInfo);
                        // The submit info is stored before the task update so that the task refers
                        // to a saved record.
                        getSubmitInfoDao().create(submitInfoRecord);
                        record.setSubmitInfo(submitInfoRecord);
                        getFormSubmitDao().update(record);
                    }
                } catch (Exception e) {
                    Timber.e(e); // keep this record as is and continue
                }
            }
        }
    }

    private List<Todo> getAllToDos(SQLiteDatabase database, String tmp) {
        List<Todo> todos = new ArrayList<>();
        // Reads every old row but keeps only the id and the raw submitInfo text.
        Cursor cursor = database.rawQuery("SELECT  * FROM " + tmp, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Todo todo = new Todo();
                        todo.id = cursor.getInt(cursor.getColumnIndex("id"));
                        todo.submitInfo = cursor.getString(cursor.getColumnIndex("submitInfo"));
                        todos.add(todo);
                    } while (cursor.moveToNext());
                }
            } finally {
                // Runs even if a column lookup throws, so the cursor is never left open.
                cursor.close();
            }
        }
        return todos;
    }

    private void dropTmpTable(SQLiteDatabase database, String tmp) {
        try {
            database.execSQL("DROP TABLE " + tmp);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private Dao<FormSubmitTaskRecord, Integer> getFormSubmitDao() throws SQLException {
        if (formSubmitDao == null) {
            formSubmitDao = getDao(FormSubmitTaskRecord.class);
        }
        return formSubmitDao;
    }

    private Dao<SubmitInfoRecord, Integer> getSubmitInfoDao() throws SQLException {
        if (submitInfoDao == null) {
            submitInfoDao = getDao(SubmitInfoRecord.class);
        }
        return submitInfoDao;
    }

    public FormSubmitTaskRecord add(FormSubmitTaskRecord value) throws SQLException {
        int res = getFormSubmitDao().create(value);
        // create returns the number of rows inserted, so any count other than 1 is treated as a
        // failure.
        if (res != 1) throw new SQLException("Can`t add local record");
        return value;
    }

    public static FormSubmitTaskHelper getHelper(Context context) {
        synchronized (FormSubmitTaskHelper.class) {
            if (helper == null) {
                // Uses the application context so the shared instance does not hold on to the
                // caller's context.
                helper = new FormSubmitTaskHelper(context.getApplicationContext());
            }

            // Every call counts, including the first, so each getHelper call needs exactly one
            // matching close.
            usageCounter.incrementAndGet();
            return helper;
        }
    }

    @Override
    public void close() {
        synchronized (FormSubmitTaskHelper.class) {
            // Example: two getHelper calls and then two closes take the counter from 2 to 1, which
            // keeps the connection open, and then to 0, which closes it and clears helper so the
            // next getHelper builds a new instance.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public FormSubmitTaskRecord update(FormSubmitTaskRecord formSubmitTask) throws SQLException {
        // The timestamp is set before the write, and the batch query orders on it, so updated
        // tasks move to the end of the queue.
        formSubmitTask.setLastUpdateAt(Calendar.getInstance().getTime());
        getFormSubmitDao().update(formSubmitTask);
        return formSubmitTask;
    }

    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> deleteBuilder = getFormSubmitDao().deleteBuilder();
        // Deletes all unfinished tasks whatever their appDbId or branch.
        deleteBuilder.where().eq("finished", false);
        PreparedDelete<FormSubmitTaskRecord> prepare = deleteBuilder.prepare();
        getFormSubmitDao().delete(prepare);
    }

    public List<FormSubmitTaskRecord> getUnfinishedBatch(int appDbId, int branch, long limit) throws SQLException {
        QueryBuilder<FormSubmitTaskRecord, Integer> request = getQueryBuilder(appDbId, branch, limit);
        return request.query();
    }

    /**
     * Joins tasks to submit info whose appDbId and branch both match, keeps only unfinished tasks,
     * and orders them oldest lastUpdateAt first, up to limit rows.
     */
    private QueryBuilder<FormSubmitTaskRecord, Integer> getQueryBuilder(int appDbId, int branch, long limit) throws SQLException {
        QueryBuilder<SubmitInfoRecord, Integer> submitInfoQueryBuilder =
                getSubmitInfoDao().queryBuilder();
        submitInfoQueryBuilder.where()
                .eq("appDbId", appDbId)
                .and()
                .eq("branch", branch);

        QueryBuilder<FormSubmitTaskRecord, Integer> request = getFormSubmitDao().queryBuilder();
        request.where().eq("finished", false);
        request.limit(limit);
        request.orderBy("lastUpdateAt", true);
        return request.join(submitInfoQueryBuilder);
    }

    public long getUnfinishedCount(int appDbId, int branch) throws SQLException {
        // Uses the same filters as the batch query, with the limit fixed at 1000.
        QueryBuilder<FormSubmitTaskRecord, Integer> request = getQueryBuilder(appDbId, branch, 1000L);
        return request.countOf();
    }

    public FormSubmitTaskRecord selectFormSubmitOne(Integer id) throws SQLException {
        QueryBuilder<FormSubmitTaskRecord, Integer> qb = getFormSubmitDao().queryBuilder();
        qb.where().eq("id", id);

        // Returns null when no row has this id.
        return qb.queryForFirst();
    }

    public void removeFormSubmit(Integer id) throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> deleteQuery = getFormSubmitDao().deleteBuilder();
        deleteQuery.where().eq("id", id);
        deleteQuery.delete();
    }

    /**
     * Deleting a task here does not remove its submit-info record; this separate call does that.
     */
    public void removeSubmitInfo(Integer id) throws SQLException {
        DeleteBuilder<SubmitInfoRecord, Integer> deleteQuery = getSubmitInfoDao().deleteBuilder();
        deleteQuery.where().eq("id", id);
        deleteQuery.delete();
    }

    /**
     * Holds only what the migration needs from each old row: its id and the raw JSON text of its
     * submit info.
     */
    private static class Todo {
        Integer id;
        String submitInfo;
    }
}
