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
    static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.reset();
    }

    @Test
    public void convertHexDigestsAndIv() {
        byte[] b = {0x0a, (byte) 0xff};
        assertEquals("0aff", Convert.toHexString(b));
        assertEquals("0AFF", Convert.toHexString(b, true));
        assertArrayEquals(b, Convert.hexStringToBytes("0aFF"));
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        assertEquals(md5, Convert.getMD5("abc"));
        assertEquals(sha, Convert.getSha256("abc"));
        assertArrayEquals(Convert.hexStringToBytes(md5), Convert.getMD5Bytes("abc"));
        assertArrayEquals(Convert.hexStringToBytes(sha), Convert.getSha256Bytes("abc"));
        assertNull(Convert.getMD5(null));
        byte[] iv = Convert.generateIv(16);
        assertEquals(16, iv.length);
        assertFalse(java.util.Arrays.equals(iv, Convert.generateIv(16)));
    }

    @Test
    public void twoDigitForms() {
        StringBuilder sb = new StringBuilder(":");
        for (int t : new int[]{0, 7, 44}) FormatHelper.zeroPaddingAppendTwoDigitNumber(t, sb);
        assertEquals(":000744", sb.toString());
        sb.setLength(0);
        for (int t : new int[]{0, 7, 44}) FormatHelper.appendTwoDigitNumber(t, sb).append(',');
        assertEquals("0,7,44,", sb.toString());
    }

    String status(int mode) {
        Secure.putInt(app.getContentResolver(), Secure.LOCATION_MODE, mode);
        LocationHelper.LocationEnabledStatus s = LocationHelper.getLocationStatus(app);
        return "" + s.gpsEnabled + s.netEnabled + s.securityEnabled + s.isEnabled();
    }

    @Test
    public void locationModes() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals("truetruetruetrue", status(Secure.LOCATION_MODE_HIGH_ACCURACY));
        assertEquals("falsetruetruetrue", status(Secure.LOCATION_MODE_BATTERY_SAVING));
        assertEquals("truefalsetruetrue", status(Secure.LOCATION_MODE_SENSORS_ONLY));
        assertEquals("falsefalsetruefalse", status(Secure.LOCATION_MODE_OFF));
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        assertEquals("truetruefalsefalse", status(Secure.LOCATION_MODE_HIGH_ACCURACY));
    }

    @Test
    public void lastKnownLocation() {
        assertNull(LocationHelper.getLastKnownLocation(app));
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(55.75);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        assertEquals(55.75, LocationHelper.getLastKnownLocation(app).getLatitude(), 0);
    }

    @Test
    public void permissionChecks() {
        String[] p = {"a", "b", "a"};
        assertTrue(PermissionsUtils.isAllPermissionsGranted(p, new int[]{G, G, G}));
        assertFalse(PermissionsUtils.isAllPermissionsGranted(p, new int[]{G, D, G}));
        assertFalse(PermissionsUtils.isAllPermissionsGranted(p, new int[]{G, G}));
        assertTrue(PermissionsUtils.isPermissionGranted("a", p, new int[]{D, D, G}));
        assertFalse(PermissionsUtils.isPermissionGranted("b", p, new int[]{G, D, G}));
        assertFalse(PermissionsUtils.isPermissionGranted("a", p, new int[]{G, G}));
        assertFalse(PermissionsUtils.checkPermission(app, ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertTrue(PermissionsUtils.checkPermission(app, ACCESS_FINE_LOCATION));
    }

    @Test
    public void preferencesFile() {
        SharedPreferences p = Config.getSharedPreferences(app);
        assertSame(p, app.getSharedPreferences(app.getPackageName() + ".ini", 0));
        assertSame(p, Config.getSharedPreferences(null));
        Config.putString(p, "s", "v");
        Config.putInt(p, "i", 3);
        Config.putLong(p, "l", 4L);
        Config.putBoolean(p, "b", true);
        assertEquals("v3" + "4true", p.getString("s", null) + p.getInt("i", 0) + p.getLong("l", 0) + p.getBoolean("b", false));
        Config.removeKey(p, "s");
        Config.remove(p, "i");
        assertFalse(p.contains("s") || p.contains("i"));
    }

    @Test
    public void sortModeCache() throws Exception {
        SharedPreferences p = Config.getSharedPreferences(app);
        assertEquals(0, (int) Config.getSortMode(app));
        Config.putInt(p, "org_sort_mode", 2);
        assertEquals(0, (int) Config.getSortMode(app));
        Config.setSortMode(app, 5);
        assertEquals(5, (int) Config.getSortMode(app));
        assertEquals(5, p.getInt("org_sort_mode", 0));
        setUp();
        assertEquals(5, (int) Config.getSortMode(app));
    }
}
