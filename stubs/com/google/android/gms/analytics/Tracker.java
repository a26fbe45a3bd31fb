// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4, whose
// implementation is not served): sends each hit to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    public Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", trackingId + " screen=" + screenName + " " + hit);
    }
}
