/*
 * Turns a TrackerEvent into a string map typed "event" and sends it through the event's own
 * tracker.
 */
package ru.cymevo.tracker;

import java.util.HashMap;
import java.util.Map;

public class TrackerEventHelper {

    public static void sendEventStatistics(TrackerEvent event) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "event");
        hit.put("category", event.category);
        hit.put("action", event.action);
        // A null label gets no entry.
        if (null != event.label) {
            hit.put("label", event.label);
        }
        event.tracker.send(hit);
    }
}
