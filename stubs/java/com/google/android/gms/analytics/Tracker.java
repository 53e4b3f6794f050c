// A stand-in for Google Analytics' Tracker (play-services-analytics), not the real library: the
// served play-services-analytics can't resolve or run here. A hit is only logged; no network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void send(Map<String, String> params) {
        Log.d("Tracker", trackingId + " " + params);
    }
}
