package ru.cymevo;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import ru.cymevo.data.Entity;
import ru.cymevo.network.HttpClient;
import ru.cymevo.utils.GlobalContext;
import server.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: a clean app state, the stand-in API server, waiting for background work.
 */
public class Fixtures {

    public static void reset() throws Exception {
        for (String name : new String[]{"preferences", "sortMode"}) {
            Field field = Config.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        GlobalContext.setUser(null, null);
        GlobalContext.getRootData().lastApkVersion = null;
    }

    /** Starts the stand-in server (the JVM's https proxy points at its port) on these records. */
    public static void server(String records) {
        ApiServer.start(Integer.getInteger("https.proxyPort"), records.replace('\'', '"'));
    }

    /** Runs the main looper until the condition holds: the app's background threads post to it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** The ids of the listed records, in their order. */
    public static String ids(HttpClient.Result result) {
        StringBuilder ids = new StringBuilder();
        for (Object record : (List<?>) result.parseData) {
            ids.append(' ').append(((Entity) record).id);
        }
        return ids.toString().trim();
    }
}
