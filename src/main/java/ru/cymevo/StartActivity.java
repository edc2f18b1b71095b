/*
 * Base for start screens, with hooks that subclasses override. onCreate loads the push flag from
 * preferences, and pushEnable later updates the field and the preference together.
 * checkPermissions requests the location permission; the answer passes through
 * onRequestPermissionsResult to the onGetPermissionResult hook. readData fetches the latest
 * version on a worker thread and then calls onDataRead on the UI thread. initSplash installs the
 * splash layout and picks the city image for the orientation. The start and stop methods spin the
 * loading image and stop it, and they only have an effect once that layout is set.
 */
package ru.cymevo;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import ru.beldelix.PermissionsUtils;
import ru.cymevo.remote.server.api.ApplicationApi;
import ru.cymevo.utils.GlobalContext;

/**
 * @brief Базовый класс стартовых экранов
 * Разрешения, чтение стартовых данных, выбор push-уведомлений и заставка загрузки.
 */
public class StartActivity extends FragmentActivity {

    /**
     * Comes back as requestCode in onGetPermissionResult, so a subclass can tell this request from
     * others.
     */
    static final int PERMISSIONS_REQUEST_CODE = 1;

    protected boolean pushEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays false until pushEnable has stored a value.
        pushEnabled = Config.getSharedPreferences(this).getBoolean(Config.push_enable, false);
    }

    protected void pushEnable(boolean enable) {
        pushEnabled = enable;
        Config.putBoolean(Config.getSharedPreferences(this), Config.push_enable, enable);
    }

    /**
     * Asks for the location permission that LocationHelper needs when it isn't granted; the
     * answer reaches onGetPermissionResult.
     * @return true if it is granted already
     */
    protected boolean checkPermissions() {
        if (PermissionsUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        // The request is asynchronous: false only means the user is being asked now.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super runs first so the framework's own handling comes before the subclass hook.
        onGetPermissionResult(requestCode, permissions, grantResults);
    }

    protected void onGetPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    /**
     * Reads the start data off the UI thread, then calls onDataRead on the UI thread.
     */
    protected void readData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A network call, so it cannot run on the UI thread. The result is stored in the
                // shared root data before onDataRead runs, so onDataRead can read it there.
                GlobalContext.getRootData().lastApkVersion = ApplicationApi.getLastVersion();
                // Views may be touched only on the UI thread, so the hook is posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDataRead();
                    }
                });
            }
        }).start();
    }

    protected void onDataRead() {
    }

    protected void initSplash() {
        setContentView(R.layout.splash);
        // Sets the image for the current orientation once; subclasses can call
        // showCityOnChangeOrientation again when the configuration changes.
        showCityOnChangeOrientation(getResources().getConfiguration().orientation);
    }

    protected void startTimersAndAnimations() {
        // Pivots of 0.5 relative to the view put the centre at its middle. With 0 to 360 degrees
        // over 1000 ms and infinite repeats, the image turns once a second until cleared.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        ImageView loading = (ImageView) findViewById(R.id.splash_loading);
        // Null when the current layout has no such view, for example before initSplash; then
        // nothing animates.
        if (null != loading) {
            loading.startAnimation(rotation);
        }
    }

    protected void stopTimersAndAnimations() {
        ImageView loading = (ImageView) findViewById(R.id.splash_loading);
        if (null != loading) {
            loading.clearAnimation();
        }
    }

    protected void showCityOnChangeOrientation(int orientation) {
        ImageView city = (ImageView) findViewById(R.id.splash_city);
        if (null != city) {
            // Only landscape gets the wide image; portrait and an undefined orientation both use
            // the default one.
            city.setImageResource(Configuration.ORIENTATION_LANDSCAPE == orientation ? R.drawable.splash_city_land : R.drawable.splash_city);
        }
    }
}
