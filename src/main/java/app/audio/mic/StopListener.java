/*
 * Callback that SpeakerThread.run calls at its end, passing the error flag and status text.
 */
package app.audio.mic;

public interface StopListener
{
    public abstract void onStopped(boolean startError, String message);
}
