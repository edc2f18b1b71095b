/*
 * Covers the update path in ApplicationApi. getLastVersion picks the highest version_number from
 * the server's versions and falls back to the installed BuildConfig values when there are none.
 * getApk queues a DownloadManager request for the version held in the root data, removing an
 * existing file at the target path first.
 */
package ru.cymevo.remote.server.api;

import android.app.DownloadManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.cymevo.BuildConfig;
import ru.cymevo.Fixtures;
import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationApiTest {

    @Test
    public void lastVersionIsHighestElseInstalled() {
        // Version 12 wins though listed second, and its version_name comes with it; the first
        // record has no name.
        Fixtures.server("{'versions':[{'version_number':9},{'version_number':12,'version_name':'1.12'}]}");
        ApplicationVersion version = ApplicationApi.getLastVersion();
        assertEquals(12, version.version_number);
        assertEquals("1.12", version.version_name);
        // An empty object means no versions list at all.
        Fixtures.server("{}");
        version = ApplicationApi.getLastVersion();
        assertEquals(BuildConfig.VERSION_CODE, version.version_number);
        assertEquals(BuildConfig.VERSION_NAME, version.version_name);
    }

    @Test
    public void queuesApkReplacingOldFile() throws Exception {
        var application = RuntimeEnvironment.getApplication();
        // getApk takes the version from the root data rather than the server, and the file name
        // below carries its version_name 1.12.
        GlobalContext.getRootData().lastApkVersion = new ApplicationVersion(12, "1.12");
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Город_v1.12.apk");
        assertTrue(apk.createNewFile());
        ApplicationApi.getApk(application);
        var request = shadowOf(shadowOf(application.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals(apk.getPath(), request.getDestination().getPath());
        assertEquals("Город", request.getTitle());
        assertEquals("Загрузка новой версии приложения", request.getDescription());
        // The file created above is deleted by getApk, so the queued download is the only thing at
        // that path.
        assertFalse(apk.exists());
    }
}
