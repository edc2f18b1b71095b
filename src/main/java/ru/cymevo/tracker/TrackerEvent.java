/*
 * Holds one analytics event for TrackerEventHelper: the tracker that sends it, its category and
 * action, and an optional label.
 */
package ru.cymevo.tracker;

import analytics.Tracker;

public class TrackerEvent {
    public final Tracker tracker;
    public final String category;
    public final String action;
    public final String label;

    public TrackerEvent(Tracker tracker, String category, String action) {
        // No label means null, which the helper leaves out of the hit.
        this(tracker, category, action, null);
    }

    public TrackerEvent(Tracker tracker, String category, String action, String label) {
        this.tracker = tracker;
        this.category = category;
        this.action = action;
        this.label = label;
    }
}
