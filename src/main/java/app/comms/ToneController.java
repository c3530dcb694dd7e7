/*
 * Plays call progress tones through one lazily created ToneGenerator on the system stream, and
 * runs the incoming-call ringtone and vibration. Timed tones go through playTone, which stops any
 * current tone, starts the new one and schedules its stop. A shared lock and a per-tone active
 * flag keep an older scheduled stop from cutting off a newer tone. Ringing replays the default
 * ringtone every half second through a self-reposting runnable until stopRinging removes it.
 */
package app.comms;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import app.core.CrashReporter;
import app.log.TraceLog;
import audio.AudioController;

public class ToneController implements ToneControl {
    private ToneGenerator toneGenerator = null;

    /**
     * Refreshed from the speaker volume on every ensureToneGenerator call, but it only takes
     * effect when the generator is created.
     */
    private int volume = 100;
    /**
     * Created at construction, so it posts to the looper of the thread that built this object.
     */
    private Handler handler = new Handler();
    private final Object lock = new Object();
    private ToneSpec currentTone = null;

    private Ringtone ringtone = null;
    private Context context;

    private Vibrator vibrator = null;

    private Handler ringHandler = new Handler();
    /**
     * Reposts itself every 500 ms while a ringtone exists and replays it whenever it has stopped,
     * so a short ringtone keeps looping.
     */
    private final Runnable repeatRingtone = new Runnable() {
        @Override
        public void run() {
            if (ringtone != null) {
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                }

                ringHandler.postDelayed(repeatRingtone, 500);
            }
        }
    };

    private class ToneSpec {
        public int toneCode;
        public int durationMs;
        /**
         * Cleared when a newer tone or the ringback tone replaces this one, which turns this
         * tone's pending stop into a no-op.
         */
        public boolean active;

        public ToneSpec(int toneCode, int durationMs) {
            this.toneCode = toneCode;
            this.durationMs = durationMs;
            this.active = true;
        }
    }

    public ToneController(Context context) {
        this.context = context;
        ensureToneGenerator();
    }

    /**
     * Returns true when a generator already exists or can be created. A failed creation is
     * reported and tried again on the next call. Example: a speaker volume of 50 is raised to 80,
     * while 95 stays 95.
     */
    private boolean ensureToneGenerator() {
        volume = AudioController.getInstance().getSpeakerVolumePercentage();

        // tones never play below 80%
        if (volume < 80) {
            volume = 80;
        }

        if (toneGenerator != null) {
            return true;
        }

        TraceLog.verbose("TONE",
                "InitToneGenerator() -> m_iVolume: " + volume +
                        ", audioType: " + AudioController.getInstance().getStreamType());

        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, volume);
        } catch (Exception e) {
            String className = getClass().getName();
            String message = className + ".InitToneGenerator() > Exception: " + e.toString();
            CrashReporter.log(message);
            TraceLog.debug("ToneGenerator", message);

            return false;
        }

        return true;
    }

    /**
     * Example: playBusyTone during a confirm tone stops the confirm tone and marks its spec
     * inactive, so that tone's 2000 ms stop is skipped; the busy tone's own stop is scheduled
     * after 3000 ms.
     */
    private void playTone(int toneCode, int durationMs) {
        synchronized (lock) {
            try {
                // Stop existing tone
                if (currentTone != null) {
                    if (ensureToneGenerator()) {
                        toneGenerator.stopTone();
                    }
                    currentTone.active = false;
                    currentTone = null;
                }

                final ToneSpec spec = new ToneSpec(toneCode, durationMs);

                if (ensureToneGenerator()) {
                    // Start new tone
                    toneGenerator.startTone(spec.toneCode);
                }

                // The stop is posted even when no generator could be made; in that case it only
                // clears currentTone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // Only stop this tone if it is still active
                            if (spec.active) {
                                stopCurrentTone();
                            }
                        }
                    }
                }, spec.durationMs);

                currentTone = spec;
            } catch (Exception ex) {
                TraceLog.debug("ToneGenerator", "Error: " + ex.getMessage());
            }
        }
    }

    /**
     * The posted runnable calls this while already holding lock; Java monitors are reentrant, so
     * the nested synchronized block does not wait.
     */
    private void stopCurrentTone() {
        synchronized (lock) {
            if (ensureToneGenerator()) {
                toneGenerator.stopTone();
            }
            currentTone = null;
        }
    }

    /**
     * Starts a tone with no scheduled stop, so it lasts until stopTone or a later tone. Any
     * pending stop of the previous tone is disarmed first.
     */
    @Override
    public void startRingbackTone() {
        synchronized (lock) {
            if (currentTone != null) {
                currentTone.active = false;
                currentTone = null;
            }
            if (ensureToneGenerator()) {
                toneGenerator.startTone(35);
            }
        }
    }

    @Override
    public void playConfirmTone() {
        playTone(32, 2000);
    }

    /**
     * Stops whatever the generator is playing but leaves currentTone alone, so a pending timed
     * stop still fires later.
     */
    @Override
    public void stopTone() {
        if (ensureToneGenerator()) {
            toneGenerator.stopTone();
        }
    }

    @Override
    public void playBusyTone() {
        playTone(40, 3000);
    }

    /**
     * Switches to call audio mode and vibrates with a repeating pattern in vibrate and normal
     * ringer modes. In every ringer mode, silent included, it then plays the default ringtone if
     * one exists.
     */
    @Override
    public void startRinging() {
        AudioController.getInstance().setCallAudioMode(context);

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int soundMode = audioManager.getRingerMode();
        switch (soundMode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    long[] pattern = { 500, 800, 400 };

                    // A repeat index of 1 loops the pattern from its second entry, so vibration
                    // continues until cancel is called.
                    vibrator.vibrate(pattern, 1);
                }

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    long[] pattern = { 500, 800, 400 };

                    vibrator.vibrate(pattern, 1);
                }

                break;
        }

        if (ringtone == null) {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri != null) {
                ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            }
        }
        if (ringtone != null) {
            if (!ringtone.isPlaying()) {
                ringtone.play();
            }

            // Starts the repeat loop; only stopRinging removes it, and until then the ringtone
            // keeps being replayed.
            ringHandler.postDelayed(repeatRingtone, 500);
        }
    }

    @Override
    public void playErrorTone() {
        playTone(21, 2000);
    }

    /**
     * Removes the repeat loop before stopping playback so the loop cannot restart the ringtone,
     * then cancels vibration and resets the audio mode. The ringtone object is kept for the next
     * startRinging.
     */
    @Override
    public void stopRinging() {
        if (ringtone != null) {
            ringHandler.removeCallbacks(repeatRingtone);

            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }

        if (vibrator != null) {
            vibrator.cancel();
        }

        AudioController.getInstance().resetAudioMode(context);
    }
}
