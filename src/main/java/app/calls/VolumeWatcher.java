/*
 * Reports volume changes for one audio stream by watching system settings. startWatching registers
 * a content observer on the calling thread's handler, and stopWatching unregisters it. The
 * observer remembers the last volume it saw and calls the listener only when the stream's volume
 * actually differs.
 */
package app.calls;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class VolumeWatcher {

    private final Context context;
    private VolumeContentObserver observer;

    public interface VolumeListener {
        void onVolumeChanged(int streamType, int volume);
    }

    public VolumeWatcher(Context context) {
        this.context = context;
    }

    public void startWatching(int streamType, VolumeListener listener) {
        // Unregisters any previous observer first, so at most one is registered per watcher.
        stopWatching();
        // The Handler binds to the calling thread's Looper. That thread must have one, and
        // onChange runs on it.
        Handler handler = new Handler();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        observer = new VolumeContentObserver(handler, audioManager, streamType, listener);
        // Watches all system settings and their descendants. The observer then filters out changes
        // that do not alter this stream's volume.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, observer);
    }

    public void stopWatching() {
        if (observer == null) return;
        context.getContentResolver().unregisterContentObserver(observer);
        // Clearing the field makes a repeated stopWatching a no-op.
        observer = null;
    }

    // Reports the stream volume whenever a system setting change alters it
    private static class VolumeContentObserver extends ContentObserver {
        private final AudioManager audioManager;
        private final int streamType;
        private final VolumeListener listener;
        /**
         * Seeded at construction, so the first callback fires only after a real change from the
         * starting volume.
         */
        private int lastVolume;

        public VolumeContentObserver(Handler handler, AudioManager audioManager, int streamType, VolumeListener listener) {
            super(handler);
            this.audioManager = audioManager;
            this.streamType = streamType;
            this.listener = listener;
            this.lastVolume = audioManager.getStreamVolume(streamType);
        }

        @Override
        public void onChange(boolean selfChange) {
            int currentVolume = audioManager.getStreamVolume(streamType);
            // For example, if lastVolume is 5, an unrelated setting change still reads 5 and is
            // ignored. A change to 7 updates lastVolume and reports 7.
            if (currentVolume != lastVolume) {
                lastVolume = currentVolume;
                listener.onVolumeChanged(streamType, currentVolume);
            }
        }
    }
}
