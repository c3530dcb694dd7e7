// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (not served by any registry). No
// network, no reports: what the app hands it (log lines, user id, custom keys, the collection switch)
// is kept in memory, where a test can read it.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public volatile String userId;
    /**
     * Starts false and lasts only for the process; the real setting persists across launches and
     * is on unless the manifest turns it off.
     */
    public volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        logs.add(message);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
