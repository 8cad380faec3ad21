/*
 * Stand-in for Google Analytics in Play services (not rebuilt here): a tracker keeps fields set on it and
 * sends each hit with them; a sent hit is written to the log with all its fields (tag Tracker).
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    public void enableAutoActivityTracking(boolean enabled) {
        set("&aat", enabled ? "1" : "0");
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(fields);
        sent.putAll(hit);
        Log.i("Tracker", sent.toString());
    }
}
