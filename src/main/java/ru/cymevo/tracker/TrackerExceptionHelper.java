/*
 * Sends a throwable to the tracker as a string map typed "exception", with the fatal flag stored
 * as "true" or "false".
 */
package ru.cymevo.tracker;

import java.util.HashMap;
import java.util.Map;

import analytics.Tracker;

public class TrackerExceptionHelper {

    public static void sendExceptionStatistics(Tracker tracker, Throwable e, boolean fatal) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "exception");
        // String.valueOf gives "null" for a null throwable instead of throwing.
        hit.put("description", String.valueOf(e));
        hit.put("fatal", String.valueOf(fatal));
        tracker.send(hit);
    }
}
