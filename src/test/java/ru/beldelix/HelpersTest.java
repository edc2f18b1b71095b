/*
 * Robolectric tests for small helpers: hex and digest conversion, two-digit number formatting,
 * location status, last known location, permission result checks, and the preferences file with
 * its cached sort mode. Each test starts from Fixtures.reset, which clears Config's cached
 * preferences and sort mode, so caching seen in one test does not carry into the next.
 */
package ru.beldelix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings.Secure;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.cymevo.Config;
import ru.cymevo.Fixtures;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Shorthands for the platform's permission result codes used in the arrays below.
     */
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    static final int DENIED = PackageManager.PERMISSION_DENIED;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.reset();
    }

    @Test
    public void convertHexDigestsAndIv() {
        byte[] bytes = {0x0a, (byte) 0xff};
        // toHexString writes two lowercase digits per byte, 0x0a as "0a" and 0xff as "ff"; passing
        // true makes them uppercase.
        assertEquals("0aff", Convert.toHexString(bytes));
        assertEquals("0AFF", Convert.toHexString(bytes, true));
        // hexStringToBytes accepts mixed case and turns "0aFF" back into the same two bytes.
        assertArrayEquals(bytes, Convert.hexStringToBytes("0aFF"));
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        // The MD5 string is expected in lowercase and the SHA-256 string in uppercase, and each
        // byte form must equal its hex string decoded.
        assertEquals(md5, Convert.getMD5("abc"));
        assertEquals(sha, Convert.getSha256("abc"));
        assertArrayEquals(Convert.hexStringToBytes(md5), Convert.getMD5Bytes("abc"));
        assertArrayEquals(Convert.hexStringToBytes(sha), Convert.getSha256Bytes("abc"));
        assertNull(Convert.getMD5(null));
        byte[] iv = Convert.generateIv(16);
        assertEquals(16, iv.length);
        // Two 16-byte IVs must differ in content, so generateIv does not return fixed bytes.
        assertFalse(java.util.Arrays.equals(iv, Convert.generateIv(16)));
    }

    @Test
    public void twoDigitForms() {
        StringBuilder builder = new StringBuilder(":");
        for (int number : new int[]{0, 7, 44}) {
            // Zero-padded: 0 gives "00", 7 gives "07" and 44 gives "44", so after ":" the builder
            // holds ":000744".
            FormatHelper.zeroPaddingAppendTwoDigitNumber(number, builder);
        }
        assertEquals(":000744", builder.toString());
        builder.setLength(0);
        for (int number : new int[]{0, 7, 44}) {
            // appendTwoDigitNumber does not pad, and it returns the builder, which allows the
            // chained append.
            FormatHelper.appendTwoDigitNumber(number, builder).append(',');
        }
        assertEquals("0,7,44,", builder.toString());
    }

    String status(int mode) {
        // The mode is written to secure settings first, and the status read afterwards must follow
        // it.
        Secure.putInt(app.getContentResolver(), Secure.LOCATION_MODE, mode);
        LocationHelper.LocationEnabledStatus locationStatus = LocationHelper.getLocationStatus(app);
        // Four flags in a fixed order (gps, net, security, enabled), joined so that each case is a
        // single string compare.
        return "" + locationStatus.gpsEnabled + locationStatus.netEnabled + locationStatus.securityEnabled + locationStatus.isEnabled();
    }

    @Test
    public void locationModes() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // With the permission granted, each mode sets the two provider flags. All rows fit
        // isEnabled being true exactly when security is on and at least one provider is.
        assertEquals("truetruetruetrue", status(Secure.LOCATION_MODE_HIGH_ACCURACY));
        assertEquals("falsetruetruetrue", status(Secure.LOCATION_MODE_BATTERY_SAVING));
        assertEquals("truefalsetruetrue", status(Secure.LOCATION_MODE_SENSORS_ONLY));
        assertEquals("falsefalsetruefalse", status(Secure.LOCATION_MODE_OFF));
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        // Without the permission, high accuracy still reports both providers, but security and
        // enabled turn false.
        assertEquals("truetruefalsefalse", status(Secure.LOCATION_MODE_HIGH_ACCURACY));
    }

    @Test
    public void lastKnownLocation() {
        assertNull(LocationHelper.getLastKnownLocation(app));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(55.75);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // Both providers get the same fix, so the latitude is 55.75 whichever provider is picked;
        // a delta of 0 demands it exactly.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        assertEquals(55.75, LocationHelper.getLastKnownLocation(app).getLatitude(), 0);
    }

    @Test
    public void permissionChecks() {
        // "a" appears twice, at 0 and 2, to test duplicates.
        String[] permissions = {"a", "b", "a"};
        assertTrue(PermissionsUtils.isAllPermissionsGranted(permissions, new int[]{GRANTED, GRANTED, GRANTED}));
        assertFalse(PermissionsUtils.isAllPermissionsGranted(permissions, new int[]{GRANTED, DENIED, GRANTED}));
        // Fewer results than permissions, 2 for 3, counts as not all granted.
        assertFalse(PermissionsUtils.isAllPermissionsGranted(permissions, new int[]{GRANTED, GRANTED}));
        // The first "a" is denied and the second granted, and that is enough for true.
        assertTrue(PermissionsUtils.isPermissionGranted("a", permissions, new int[]{DENIED, DENIED, GRANTED}));
        assertFalse(PermissionsUtils.isPermissionGranted("b", permissions, new int[]{GRANTED, DENIED, GRANTED}));
        // Mismatched lengths give false even though the first "a" entry is granted.
        assertFalse(PermissionsUtils.isPermissionGranted("a", permissions, new int[]{GRANTED, GRANTED}));
        // checkPermission asks the app itself and turns true once the shadow grants the
        // permission.
        assertFalse(PermissionsUtils.checkPermission(app, ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertTrue(PermissionsUtils.checkPermission(app, ACCESS_FINE_LOCATION));
    }

    @Test
    public void preferencesFile() {
        SharedPreferences preferences = Config.getSharedPreferences(app);
        // The preferences file is named after the package plus ".ini" and opened in mode 0,
        // private.
        assertSame(preferences, app.getSharedPreferences(app.getPackageName() + ".ini", 0));
        // A null context still returns the same object, so the instance is cached after the first
        // call.
        assertSame(preferences, Config.getSharedPreferences(null));
        Config.putString(preferences, "s", "v");
        Config.putInt(preferences, "i", 3);
        Config.putLong(preferences, "l", 4L);
        Config.putBoolean(preferences, "b", true);
        // The expected "v34true" is "v", 3, 4 and true read back and joined.
        assertEquals("v3" + "4true", preferences.getString("s", null) + preferences.getInt("i", 0) + preferences.getLong("l", 0) + preferences.getBoolean("b", false));
        Config.removeKey(preferences, "s");
        Config.remove(preferences, "i");
        assertFalse(preferences.contains("s") || preferences.contains("i"));
    }

    @Test
    public void sortModeCache() throws Exception {
        SharedPreferences preferences = Config.getSharedPreferences(app);
        assertEquals(0, (int) Config.getSortMode(app));
        Config.putInt(preferences, "org_sort_mode", 2);
        // A value written straight to the preferences is not seen, because getSortMode keeps its
        // cached 0.
        assertEquals(0, (int) Config.getSortMode(app));
        Config.setSortMode(app, 5);
        assertEquals(5, (int) Config.getSortMode(app));
        // setSortMode updates both the cache and the stored "org_sort_mode" key.
        assertEquals(5, preferences.getInt("org_sort_mode", 0));
        // Calling setUp again clears the cache, so the 5 must now come back from the stored file.
        setUp();
        assertEquals(5, (int) Config.getSortMode(app));
    }
}
