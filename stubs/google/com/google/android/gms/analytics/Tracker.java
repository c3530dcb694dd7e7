// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android, not served by
// any registry). No network: each hit sent is kept in memory, in order, where a test can read it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** The hits sent so far, oldest first; each holds the tracking id ("&tid") and the screen ("&cd"). */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public volatile boolean autoActivityTracking;
    public volatile boolean exceptionReporting;

    private final String trackingId;
    private volatile String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only the flag is stored; unlike the real tracker, no screen hits are sent when activities
     * start.
     */
    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /**
     * Only the flag is stored; unlike the real tracker, no uncaught-exception handler is
     * installed, so crashes produce no hits.
     */
    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
    }
}
