// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics.Tracker); see
// GoogleAnalytics.java for why.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. Fields set on the tracker are added to every hit it sends.
 */
public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final Map<String, String> fields = new LinkedHashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** Sets a field sent with every later hit; a null value removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** Sets the screen name ("cd") sent with later hits; null clears it. */
    public void setScreenName(String screenName) {
        set("cd", screenName);
    }

    /**
     * Queues the hit on the GoogleAnalytics instance, merged with this tracker's fields (the hit's
     * own parameters win) and the tracking id.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(fields);
        hit.putAll(params);
        // The real tracker sends the tracking id under "&tid"; this stub uses "tid".
        hit.put("tid", trackingId);
        analytics.addHit(hit);
    }
}
