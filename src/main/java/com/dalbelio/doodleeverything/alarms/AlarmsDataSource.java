/*
 * The constructor opens alarms.db read-only or writable, as asked, and creates the table on first
 * use. Writes replace by id, while reads and deletes filter on state or id. Callers close the
 * source when done with it.
 */
package com.dalbelio.doodleeverything.alarms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm rows, kept in one SQLite table so they outlive a reboot.
 */
public class AlarmsDataSource {

    private static final String TABLE = "alarms";
    /**
     * The order must match the indices readRows passes to the cursor getters: 0 is id and 5 is
     * state.
     */
    private static final String[] COLUMNS = {"id", "title", "text", "ticker", "triggerAtTimeMillis", "state"};

    private final SQLiteOpenHelper _helper;
    private final SQLiteDatabase _database;

    public AlarmsDataSource(Context context, boolean writable) {
        _helper = new SQLiteOpenHelper(context, "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, title TEXT, text TEXT, ticker TEXT, triggerAtTimeMillis INTEGER, state INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Writing and deleting need writable set to true.
        _database = writable ? _helper.getWritableDatabase() : _helper.getReadableDatabase();
    }

    // Inserts the row, or replaces the stored row with the same id.
    public void writeRow(AlarmRow row) {
        ContentValues values = new ContentValues();
        values.put("id", row.id);
        values.put("title", row.title);
        values.put("text", row.text);
        values.put("ticker", row.ticker);
        values.put("triggerAtTimeMillis", row.triggerAtTimeMillis);
        values.put("state", row.state);
        _database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<AlarmRow> getAllRows(int state) {
        return readRows("state = ?", state);
    }

    public AlarmRow readRowById(int id) {
        List<AlarmRow> rows = readRows("id = ?", id);
        // id is the primary key, so the query finds at most one row. null means no alarm has that
        // id.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void deleteRows(int state) {
        _database.delete(TABLE, "state = ?", new String[] {String.valueOf(state)});
    }

    public void close() {
        _helper.close();
    }

    private List<AlarmRow> readRows(String selection, int value) {
        List<AlarmRow> rows = new ArrayList<AlarmRow>();
        // The single int is bound as a string selection argument, filling the one "?" in
        // selection.
        Cursor cursor = _database.query(TABLE, COLUMNS, selection, new String[] {String.valueOf(value)}, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(new AlarmRow(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getInt(5)));
        }
        cursor.close();
        return rows;
    }
}
