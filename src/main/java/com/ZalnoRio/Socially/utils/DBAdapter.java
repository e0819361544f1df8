/*
 * Wraps one SQLite table of notification rows behind insert, read-all, update and delete calls.
 * open must run before any row method, because the database field is only set there, and close
 * shuts the helper's database. The nested helper creates the table on first use and rebuilds it on
 * a version change.
 */
package com.ZalnoRio.Socially.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the notifications PushService receives. Rows come back in insertion order with
 * the columns row id, type, objectId, username and read.
 */
public class DBAdapter {

    private static final String DATABASE_NAME = "notes.db";
    private static final String TABLE = "notes";
    /**
     * Raising this makes onUpgrade drop the table, which deletes every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ROWID = "_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_OBJECTID = "objectId";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_READ = "read";

    /**
     * The column order fixes the cursor indices: 0 row id, 1 type, 2 objectId, 3 username, 4 read.
     * Readers that use getInt(1) or getString(3) depend on it.
     */
    private static final String[] ALL_KEYS = {KEY_ROWID, KEY_TYPE, KEY_OBJECTID, KEY_USERNAME, KEY_READ};

    /**
     * AUTOINCREMENT keeps row ids rising, and a deleted row's id is not given out again.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_TYPE + " INTEGER NOT NULL, "
            + KEY_OBJECTID + " TEXT, "
            + KEY_USERNAME + " TEXT, "
            + KEY_READ + " INTEGER NOT NULL)";

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    public DBAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Must run before the row methods, because db stays null until it does.
     */
    public DBAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public long insertRow(int type, String objectId, String username, int read) {
        // Returns the new row's id, or -1 if SQLite could not insert it.
        return db.insert(TABLE, null, values(type, objectId, username, read));
    }

    public Cursor getAllRows() {
        // Sorting by the increasing row id returns rows in the order they were inserted.
        return db.query(TABLE, ALL_KEYS, null, null, null, null, KEY_ROWID);
    }

    public boolean updateRow(long rowId, int type, String objectId, String username, int read) {
        // Rewrites all four data columns of the row. The result is true only when a row with that
        // id existed.
        return db.update(TABLE, values(type, objectId, username, read), KEY_ROWID + " = ?",
                new String[]{String.valueOf(rowId)}) > 0;
    }

    public boolean deleteRow(long rowId) {
        return db.delete(TABLE, KEY_ROWID + " = ?", new String[]{String.valueOf(rowId)}) > 0;
    }

    public void deleteAll() {
        // A null where clause deletes every row, but row ids keep counting up from the last one
        // used.
        db.delete(TABLE, null, null);
    }

    private ContentValues values(int type, String objectId, String username, int read) {
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, type);
        values.put(KEY_OBJECTID, objectId);
        values.put(KEY_USERNAME, username);
        values.put(KEY_READ, read);
        return values;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade keeps no data: the table is dropped and created empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
