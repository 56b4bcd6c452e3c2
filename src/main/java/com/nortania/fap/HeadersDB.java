/*
 * SQLite helper for the headersDB database, which holds one table of two JSON text columns keyed
 * by an integer id.
 */
package com.nortania.fap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HeadersDB extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "headersDB";

    public static String TableName ="headers";
    public static final String KEY_ID = "_id";
    public static final String KEY_HEADERS ="json_headers";
    public static final String KEY_CHAPTERS ="json_chapters";

    public HeadersDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate (SQLiteDatabase db){
        // An integer primary key in SQLite aliases the rowid, so an insert without _id gets one
        // assigned.
        db.execSQL("create table " + TableName + "(" + KEY_ID + " integer primary key," + KEY_HEADERS + " text," + KEY_CHAPTERS + " text" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump drops the table and every stored row before recreating it empty.
        db.execSQL("drop table if exists " + TableName);
        onCreate(db);
    }
}
