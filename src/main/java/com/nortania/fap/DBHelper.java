/*
 * Creates and versions the SQLite file that stores bookmarks: one table with an integer key and
 * five text columns.
 */
package com.nortania.fap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper calls onUpgrade when the file's stored version is lower than this value;
     * the upgrade drops every saved bookmark.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "bookmarksDB";

    // Table with liked texts
    public static final String TABLE_LIKED = "bookmarks";

    // Collumns
    public static final String KEY_ID = "_id";
    /**
     * Stored as text; Bookmarks parses docnum, groupnum and scrollpos back into integers.
     */
    public static final String KEY_DOCNUM = "docnum";
    public static final String KEY_GROUPNUM = "groupnum";
    public static final String KEY_CHILDNUM = "childnum";
    public static final String KEY_GROUPTEXT = "grouptext";
    public static final String KEY_SCROLLPOS = "scrollpos";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because _id is an integer primary key, SQLite assigns it a value when an insert leaves
        // it out.
        db.execSQL("create table " + TABLE_LIKED + "(" + KEY_ID
                + " integer primary key," + KEY_DOCNUM + " text,"
                + KEY_GROUPNUM + " text," + KEY_CHILDNUM + " text,"
                + KEY_GROUPTEXT + " text," + KEY_SCROLLPOS + " text" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_LIKED);

        // создаем таблицу заново
        onCreate(db);
    }
}
