/*
 * Opens the app's database file at schema version 1. When the file is first created, it builds the
 * options table that DbOptionsHelper queries.
 */
package ru.cymevo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the options table of named settings.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "cymevo.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With name as the primary key, each option has at most one row.
        db.execSQL("CREATE TABLE options (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
