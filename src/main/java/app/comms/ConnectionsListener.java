package app.comms;

/**
 * Told by AppCommunicationControl when a call starts and ends, and when a UDP disruption during a
 * call starts (setEnabled(true)) and stops (setEnabled(false)).
 */
public interface ConnectionsListener {
    void onCallStarted();

    void onCallEnded();

    void setEnabled(boolean enabled);
}
