/*
 * Lets the connection layer know whether a call is running and react to call UDP trouble.
 */
package app.comms;

/**
 * Told by AppCommunicationControl when a call starts and ends, and when a UDP disruption during a
 * call starts (setUdpDisrupted(true)) and stops (setUdpDisrupted(false)).
 */
public interface ConnectionsListener {
    void onCallStarted();

    void onCallEnded();

    void setUdpDisrupted(boolean disrupted);
}
