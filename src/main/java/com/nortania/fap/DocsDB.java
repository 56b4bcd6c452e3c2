/*
 * Opens a SQLite file whose name the caller chooses, holding one document-text table whose name is
 * also set per instance.
 */
package com.nortania.fap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DocsDB extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "docsDB";

    // Name of table with text of document
    public String TableName;

    // Collumns
    public static final String KEY_ID = "_id";
    public static final String KEY_DOCTEXT = "doctext";

    /**
     * This DATABASE_NAME parameter shadows the static constant, so the file name always comes from
     * the caller.
     */
    public DocsDB(Context context, String TableName, String DATABASE_NAME) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.TableName = TableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file is first created, so only the creating instance's table
        // is made here.
        db.execSQL("create table " + TableName + "(" + KEY_ID
                + " integer primary key," + KEY_DOCTEXT + " text" + ")");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TableName);

        // создаем таблицу заново
        onCreate(db);
    }
}
