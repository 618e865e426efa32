// Stand-in for Google Analytics' Tracker, written for this project: each hit is written to the Android log (tag
// "Tracker") with the tracking id and the current screen name, and goes nowhere else.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sent with every later hit.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("&tid", trackingId);
        if (screenName != null) {
            fields.put("&cd", screenName);
        }
        fields.putAll(hit);
        Log.i("Tracker", "Hit " + fields);
    }
}
