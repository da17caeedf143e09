// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics.GoogleAnalytics, from
// play-services-analytics). Why a stand-in: the only served version (play-services-analytics
// 8.4.0) needs play-services-basement 8.4.0, which clashes with play-services-basement 18 that the
// served firebase-messaging needs; newer versions are not served.
// It does the SDK's local part: trackers queue their hits here, and dispatching logs and clears
// the queue (there is no server to send to).
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app-wide analytics instance: makes trackers and holds the hits they sent until dispatch.
 */
public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> pendingHits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    /** Returns the single instance for the app. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Returns a new tracker that sends its hits with the given tracking id ("tid"). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * Marks an activity as started. Automatic activity tracking is not used by the app, so this
     * only logs.
     */
    public void reportActivityStart(Activity activity) {
        Log.d(TAG, "activity start: " + activity);
    }

    /** Marks an activity as stopped; only logs, like reportActivityStart. */
    public void reportActivityStop(Activity activity) {
        Log.d(TAG, "activity stop: " + activity);
    }

    /** Logs every queued hit and empties the queue. */
    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : pendingHits) {
            Log.i(TAG, "dispatch hit: " + hit);
        }
        pendingHits.clear();
    }

    /**
     * Returns a copy of the hits sent by this instance's trackers and not yet dispatched, oldest
     * first. Each hit holds the tracker's fields, the hit's parameters and "tid". Not part of the
     * real SDK; meant for tests.
     */
    public synchronized List<Map<String, String>> getPendingHits() {
        return new ArrayList<>(pendingHits);
    }

    synchronized void addHit(Map<String, String> hit) {
        pendingHits.add(hit);
    }
}
