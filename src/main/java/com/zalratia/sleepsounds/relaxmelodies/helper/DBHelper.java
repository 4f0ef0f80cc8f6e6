/*
 * Stores sound keys and a text favorite flag in one SQLite table and offers insert, list, delete,
 * update and lookup by key. Rows are matched by the key column, not the row id. Inserts do not
 * check for an existing key, so one key can occupy several rows; deletes and updates then touch
 * all of them, while isFavorite reports the last row read.
 */
package com.zalratia.sleepsounds.relaxmelodies.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.SleepySoundContract.SleepSound;

import java.util.ArrayList;

/**
 * DBHelper class for operations with
 * the mobile database
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The favorite column holds text, which isFavorite compares against Constants.TRUE, rather
     * than a boolean.
     */
    private static final String SQL_CREATE_SLEEPYSOUND = "CREATE TABLE "
            + SleepSound.TABLE_NAME + " ("
            + SleepSound._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SleepSound.COLUMN_NAME_KEY + " TEXT,"
            + SleepSound.COLUMN_NAME_FAVORITE + " TEXT )";

    private static final String SQL_DELETE_SLEEPYSOUND = "DROP TABLE IF EXISTS " + SleepSound.TABLE_NAME;

    public DBHelper(Context context) {
        super(context, Constants.DATABASE_SLEEPYSOUND_NAME, null, Constants.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SLEEPYSOUND);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all stored keys and
        // favorites are lost.
        db.execSQL(SQL_DELETE_SLEEPYSOUND);
        onCreate(db);
    }

    private String populateModel(Cursor c) {
        return c.getString(c.getColumnIndex(SleepSound.COLUMN_NAME_KEY));
    }

    private ContentValues populateContent(String key, String isFavorite) {
        ContentValues values = new ContentValues();
        values.put(SleepSound.COLUMN_NAME_KEY, key);
        values.put(SleepSound.COLUMN_NAME_FAVORITE, isFavorite);
        return values;
    }

    public long createSleepySoundKey(String key, String isFavorite) {
        ContentValues values = populateContent(key, isFavorite);
        // Returns the new row id, or -1 if SQLite could not insert the row.
        return getWritableDatabase().insert(SleepSound.TABLE_NAME, null, values);
    }

    public ArrayList<String> getSleepySoundKeys() {
        SQLiteDatabase db = this.getReadableDatabase();
        String select = "SELECT * FROM " + SleepSound.TABLE_NAME;
        Cursor c = db.rawQuery(select, null);
        ArrayList<String> sleepysoundKeyList = new ArrayList<String>();
        while (c.moveToNext())
            sleepysoundKeyList.add(populateModel(c));
        c.close();
        // Callers must test for null, not for an empty list, when the table has no rows.
        if (sleepysoundKeyList.isEmpty())
            sleepysoundKeyList = null;
        return sleepysoundKeyList;
    }

    public int deleteSleepySoundKey(String key) {
        return getWritableDatabase().delete(SleepSound.TABLE_NAME,
                SleepSound.COLUMN_NAME_KEY + " = ?", new String[]{String.valueOf(key)});
    }

    public long setFavoriteForSleepySound(String key, String isFavorite) {
        ContentValues values = populateContent(key, isFavorite);
        // Rewrites both columns, leaving the key unchanged, and returns the number of rows
        // updated.
        return getWritableDatabase().update(SleepSound.TABLE_NAME, values,
                SleepSound.COLUMN_NAME_KEY + " = ?",
                new String[]{String.valueOf(key)});
    }

    public boolean isFavorite(String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        String select = "SELECT * FROM " + SleepSound.TABLE_NAME + " WHERE " + SleepSound.COLUMN_NAME_KEY + " =?";
        Cursor c = db.rawQuery(select, new String[]{String.valueOf(key)});
        try {
            String result = "";
            // With no matching row, result stays empty and the method returns false; with several
            // rows, the value in the last row decides.
            while (c.moveToNext())
                result = c.getString(c.getColumnIndex(SleepSound.COLUMN_NAME_FAVORITE));
            return Constants.TRUE.equals(result);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return false;
    }
}
