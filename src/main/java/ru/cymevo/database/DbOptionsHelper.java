package ru.cymevo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbOptionsHelper {

    /**
     * The option's value, or defaultValue while the options table has no row for it.
     */
    public static int getInt(SQLiteDatabase db, String name, int defaultValue) {
        Cursor cursor = db.rawQuery("SELECT value FROM options WHERE name = ?", new String[]{name});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }
}
