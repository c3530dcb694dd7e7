/*
 * Declares one callback that takes a start-error flag and a message string.
 */
package app.audio.mic;

public interface ErrorListener
{
    public abstract void onError(boolean startError, String message);
}
