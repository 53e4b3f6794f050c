// A stand-in for Google Analytics' GoogleAnalytics (play-services-analytics), not the real
// library: the served play-services-analytics can't resolve or run here. It sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // Hits are never queued here, so there is nothing to dispatch.
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
