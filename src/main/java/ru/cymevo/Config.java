/*
 * Keeps preference keys and gives access to one process-wide SharedPreferences file, named after
 * the package with an ".ini" suffix. getSharedPreferences caches the first instance it opens in a
 * static field. Each put or remove helper writes a single change asynchronously through apply().
 * The organization sort mode is also cached in memory, so repeated reads skip the preferences
 * lookup.
 */
package ru.cymevo;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

    /**
     * Encode data static key
     */
    public static final String eds = "YOUR_EDS_KEY";
    /**
     * Encode data local static key
     */
    public static final String edl = "YOUR_EDL_KEY";

    /**
     * Количество запусков приложения
     */
    public static final String run_count = "run_count";
    public static final String run_count2 = "run_count2";

    public static final String time_zone = "time_zone1";

    /**
     * Было произведено подключение ранее
     */
    public static final String social_network_auth = "sn_auth";

    public static final String intro_shown = "intro_shown";

    public static final String push_enable = "push_enable";

    public static final String push_token_hash = "pth21";
    public static final String push_device_id = "pdi";
    public static final String user_precendency = "usp";

    public static final String for_sale_checked = "for_sale_checked";

    public static final String read_organizations_operation_key = "roo";
    public static final String read_organizations_operation_category_key = "rcoo";

    private static final String organization_sort_mode = "org_sort_mode";
    private static SharedPreferences preferences;
    private static Integer sortMode;

    /**
     * Opens the private preferences file only on the first call. Later calls return the cached
     * instance whichever Context is passed.
     */
    public static SharedPreferences getSharedPreferences(Context context){
        if (null != preferences){
            return preferences;
        }
        // The file name comes from the application context's package, so every caller shares the
        // same file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getApplicationContext().getPackageName()+ ".ini", Context.MODE_PRIVATE);
        preferences = sharedPreferences;
        return sharedPreferences;
    }

    public static void putString(SharedPreferences sharedPreferences, String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static void removeKey(SharedPreferences sharedPreferences, String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    public static void putInt(SharedPreferences sharedPreferences, String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static void putLong(SharedPreferences sharedPreferences, String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public static void putBoolean(SharedPreferences sharedPreferences, String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Has the same effect as removeKey.
     */
    public static void remove(SharedPreferences sharedPreferences, String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    /**
     * Reads the stored mode once, defaulting to 0 when nothing is saved, and serves the cached
     * value after that.
     */
    public static Integer getSortMode(Context context){
        if (null == sortMode){
            sortMode = getSharedPreferences(context).getInt(organization_sort_mode, 0);
        }
        return sortMode;
    }

    /**
     * Skips the write when the cached value already equals the new one: setting 2 twice persists
     * only once. A still-null cache always leads to a write.
     */
    public static void setSortMode(Context context, int sort_mode){
        if (null != sortMode && sortMode == sort_mode){
            return;
        }
        sortMode = sort_mode;
        putInt(getSharedPreferences(context), organization_sort_mode, sortMode);
    }
}
