/*
 * Tones and ringing are separate: stopTone ends a tone and stopRinging ends ringing, so each stop
 * matches its own kind of start.
 */
package app.comms;

/**
 * The call tones, ringing and vibration that AppCommunicationControl plays as a call changes state.
 */
public interface ToneControl {
    void startRingbackTone();

    void playConfirmTone();

    void stopTone();

    void playBusyTone();

    void startRinging();

    void playErrorTone();

    void stopRinging();
}
