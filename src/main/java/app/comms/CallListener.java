package app.comms;

/**
 * Listener slot for call events in AppCommunicationControl; nothing is registered on it.
 */
public interface CallListener {
}
