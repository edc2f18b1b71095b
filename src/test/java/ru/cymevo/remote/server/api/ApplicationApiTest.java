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
        Fixtures.server("{'versions':[{'version_number':9},{'version_number':12,'version_name':'1.12'}]}");
        ApplicationVersion v = ApplicationApi.getLastVersion();
        assertEquals(12, v.version_number);
        assertEquals("1.12", v.version_name);
        Fixtures.server("{}");
        v = ApplicationApi.getLastVersion();
        assertEquals(BuildConfig.VERSION_CODE, v.version_number);
        assertEquals(BuildConfig.VERSION_NAME, v.version_name);
    }

    @Test
    public void queuesApkReplacingOldFile() throws Exception {
        var c = RuntimeEnvironment.getApplication();
        GlobalContext.getRootData().lastApkVersion = new ApplicationVersion(12, "1.12");
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Город_v1.12.apk");
        assertTrue(f.createNewFile());
        ApplicationApi.getApk(c);
        var r = shadowOf(shadowOf(c.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals(f.getPath(), r.getDestination().getPath());
        assertEquals("Город", r.getTitle());
        assertEquals("Загрузка новой версии приложения", r.getDescription());
        assertFalse(f.exists());
    }
}
