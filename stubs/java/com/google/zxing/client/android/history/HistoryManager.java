// Replacement for zxing's HistoryManager: stores scans in an SQLite table, newest first, with details per scan.
package com.google.zxing.client.android.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

public final class HistoryManager {
    private static final String TABLE = "history";
    private static final String ORDER = "timestamp DESC, id DESC";

    private final DBHelper helper;

    public HistoryManager(Activity activity) {
        helper = new DBHelper(activity.getApplicationContext());
    }

    /**
     * Each scan gets a new row here. No earlier scan of the same text is removed and the row count
     * has no cap, both of which the real manager may apply.
     */
    public void addHistoryItem(Result result) {
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        values.put("format", result.getBarcodeFormat().name());
        values.put("timestamp", result.getTimestamp());
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.insert(TABLE, null, values);
        } finally {
            db.close();
        }
    }

    public boolean hasHistoryItems() {
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{"COUNT(1)"}, null, null, null, null, null)) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            db.close();
        }
    }

    public List<HistoryItem> buildHistoryItems() {
        List<HistoryItem> items = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{"text", "format", "timestamp", "details"},
                null, null, null, null, ORDER)) {
            while (cursor.moveToNext()) {
                Result result = new Result(cursor.getString(0), null, null,
                        BarcodeFormat.valueOf(cursor.getString(1)), cursor.getLong(2));
                items.add(new HistoryItem(result, cursor.getString(3)));
            }
        } finally {
            db.close();
        }
        return items;
    }

    // position as in buildHistoryItems()
    public void deleteHistoryItem(int position) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{"id"}, null, null, null, null, ORDER)) {
            if (cursor.moveToPosition(position)) {
                db.delete(TABLE, "id = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            db.close();
        }
    }

    // Keeps the details with the newest scan of that text
    public void addHistoryItemDetails(String itemId, String itemDetails) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{"id"}, "text = ?", new String[]{itemId},
                null, null, ORDER, "1")) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("details", itemDetails);
                db.update(TABLE, values, "id = ?", new String[]{cursor.getString(0)});
            }
        } finally {
            db.close();
        }
    }

    private static final class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, "barcode_scanner_history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, "
                    + "format TEXT, timestamp INTEGER, details TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
