/*
 * A single instance is created when the class first loads and is returned by getInstance; the
 * private constructor prevents any other instances.
 */
package app.network;

/**
 * Process-wide monitor of the current call's quality, reset when a call's UDP disruption watch is
 * disarmed. Nothing records into it yet, so a reset has no state to clear.
 */
public class CallQualityMonitor {
    private static final CallQualityMonitor instance = new CallQualityMonitor();

    public static CallQualityMonitor getInstance() {
        return instance;
    }

    private CallQualityMonitor() {
    }

    public void reset() {
    }
}
