package ru.cymevo.tracker;

import android.app.Application;

import analytics.Tracker;

public class TrackerHelper {

    private static Tracker tracker;

    /**
     * The app's one tracker, made on first use.
     */
    public static synchronized Tracker getTracker(Application application) {
        if (null == tracker) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
