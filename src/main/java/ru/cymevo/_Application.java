/*
 * At process start, creates the one database helper and initialises the global context with the
 * build's version code and name; getDbHelper hands out that helper.
 */
package ru.cymevo;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;

import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.database.DbHelper;
import ru.cymevo.utils.GlobalContext;

public class _Application extends Application {

    private DbHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new DbHelper(this);
        GlobalContext.init(this, new ApplicationVersion(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME));
    }

    public SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }
}
