/*
 * Captures 16-bit mono microphone audio on the thread that calls run and passes it to Media in 20
 * ms frames. run tries the voice-communication source first and then the plain microphone, each
 * through initRecorder. On success it enters readLoop, which paces reads and forwards samples
 * until running is cleared or an error ends it. stop may be called from another thread: it clears
 * running, then stops and releases the AudioRecord on a helper thread. That release happens under
 * the shared CLock, which also guards creation, reads and listener callbacks. The listener learns
 * through onError whether capture ended with an error and why.
 */
package app.audio.mic;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import app.log.TraceLog;
import app.core.CrashReporter;
import audio.AudioSettings;

import solredor.VoipBlast.R;

/**
 * Use one instance per capture run: stopRequested is never reset, so once stop() has found no
 * recorder, every later run starts with running false.
 */
public class MicRecorder implements Runnable {

    /**
     * Null until initRecorder creates it; stop, a failed start and run's error cleanup release it
     * and set it back to null.
     */
    AudioRecord audioRecord;
    Context context;
    ErrorListener listener;
    int sampleRate;

    /**
     * Written by run, readLoop and stop's helper thread without CLock; readLoop checks it on each
     * pass and again around the read and the forward.
     */
    boolean running;
    boolean stopRequested;
    String logTag;
    /**
     * Last failure text; run hands it to the listener, and initRecorder puts it in the statistics
     * Result when initialisation fails.
     */
    String errorMessage;
    /**
     * Set in initRecorder to sampleRate / 50, the sample count of one 20 ms frame, and used to
     * size readLoop's buffer.
     */
    int samplesPerFrame;

    /**
     * Only stores parameters; nothing is recorded until run is invoked.
     */
    public MicRecorder(int sampleRate, Context c, ErrorListener listener) {
        this.listener = listener;
        this.sampleRate = sampleRate;
        samplesPerFrame = 0;
        this.context = c;
        running = false;
        logTag = "media_recorder";
        errorMessage = "";
    }

    /**
     * Picks a buffer size, then creates and starts an AudioRecord for micSource, and returns true
     * only once recording has started. It refuses to create the recorder when running is already
     * false, so an earlier stop wins. Afterwards it sends one statistics message whatever the
     * outcome.
     */
    private boolean initRecorder(int micSource) {
        // Echo canceller mode depends on the microphone source
        if ( micSource ==  MediaRecorder.AudioSource.MIC) {
            // Mode 0 is used for the plain MIC source and 1 for any other source; run also resets
            // the mode to 1 after a failure.
            AudioSettings.getInstance().setEchoCancellerMode(0);
        } else {
            AudioSettings.getInstance().setEchoCancellerMode(1);
        }

        // Raises the priority of the calling thread, which is the capture thread, since run calls
        // this just before readLoop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        int iSampleFreq = sampleRate;

        // 20 ms frames
        samplesPerFrame = iSampleFreq / 50;
        // The result is either a size in bytes or a negative AudioRecord error code.
        int iAndroidMinBufferSize = AudioRecord.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        int iBufferSize;
        boolean bIsOk;

        // Example: at 16000 Hz samplesPerFrame is 320, and a reported minimum of 1280 bytes falls
        // in this range, so 6144 bytes is chosen instead.
        if (iAndroidMinBufferSize > 0 && iAndroidMinBufferSize <= 4096) {
            // Small minimum size: use a fixed, larger buffer
            bIsOk = true;
            iBufferSize = 6 * 1024;
        } else if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            errorMessage = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
            iBufferSize = iAndroidMinBufferSize;
            bIsOk = false;
        } else if (iAndroidMinBufferSize != AudioRecord.ERROR) {
            iBufferSize = iAndroidMinBufferSize;
            bIsOk = true;
        } else { // -1 - implementation error
            errorMessage = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
            iBufferSize = iAndroidMinBufferSize;
            bIsOk = false;
        }

        // Holding CLock keeps creation and start from overlapping with stop's helper thread, which
        // releases the recorder under the same lock.
        CLock.getInstance().myLock();
        if (bIsOk)
        {
            // running is false here only if stop() came first, so no recorder is created.
            if (running) {
                // Creating audio record
                int iRecordBufferSize = iBufferSize << 1;
                try {
                    // The recorder gets twice the chosen size; for example, 6144 becomes 12288
                    // bytes.
                    audioRecord = new AudioRecord(micSource, iSampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iRecordBufferSize);

                    // Checking if audio record object is properly initialized
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + micSource + ", iSampleFreq: " + iSampleFreq + " iBufferSize: " + iRecordBufferSize + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: AudioRecord.STATE_UNINITIALIZED [" + audioRecord.getState() + "]";
                        bIsOk = false;
                    }
                } catch (IllegalArgumentException e) {
                    errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + micSource + ", iSampleFreq: " + iSampleFreq + " iBufferSize: " + iRecordBufferSize + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: " + e.toString();
                    CrashReporter.log(getClass().getName() + ".Mic() ->" + errorMessage);
                    bIsOk = false;
                }
            }
            else
            {
                errorMessage = "[Recorder] ERROR: AudioRecorder already stopped before initialising, due to an error";
                bIsOk = false;
            }

            if (bIsOk)
            {
                try {
                    // All ok, until now ...
                    audioRecord.startRecording();
                } catch(IllegalStateException e)   {
                    errorMessage = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
                    CrashReporter.log(getClass().getName() + ".Mic() ->" + errorMessage);
                    // Released and nulled, so neither run's cleanup nor stop acts on a recorder
                    // that never started.
                    audioRecord.release();
                    audioRecord = null;
                    bIsOk = false;
                }
            }
            else
            {
                // Something went wrong ...
                TraceLog.error(logTag, "[" + this.getClass().getName() + ".InitRecorder()] " + errorMessage);

                // Clean up AudioRecord ...
                if (audioRecord != null) {
                    // Covers a recorder that was constructed but reported STATE_UNINITIALIZED.
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        }
        CLock.getInstance().myUnlock();

        // Statistics and initialisation logging ....
        CLock.getInstance().myLock();
        // Sent under its own lock section even when initialisation failed, in which case Result
        // carries errorMessage.
        KeyValueDataMessageBuilder statsActive = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
        statsActive.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioRecord");
        statsActive.Add(context.getResources().getString(R.string.StatisticsBuilderKey_MicSource), micSource);
        statsActive.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), iSampleFreq);
        statsActive.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
        // Reports the doubled size requested from AudioRecord; when the minimum-size query failed,
        // this is the doubled error code.
        statsActive.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), iBufferSize << 1);
        statsActive.Add(context.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), AudioSettings.getInstance().getEchoCancellerMode());
        statsActive.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), (bIsOk ? "[Recorder] Initialization successful" : errorMessage));
        statsActive.Send();
        statsActive.Release();
        CLock.getInstance().myUnlock();

        return bIsOk;
    }

    // This function is possible to run only if AudioRecorder is successfully initialised
   private boolean readLoop() {
        // Returns true when a read or forwarding error ended the loop, and false when running was
        // cleared; run uses the result as its error flag.
        errorMessage = "";
        boolean bDoNotContinue = false; // --> break loop and released resources
        int iReadSamplesCount = 0;
        // Holds exactly one frame, so each read asks for at most samplesPerFrame samples.
        short[] sBuffer = new short[samplesPerFrame];

        // timer
        long elapsed = 0;
        long timer = System.currentTimeMillis();
        // Target time per pass in milliseconds, one 20 ms frame.
        long MAX_ELAPSED = 20;

        try {
            // The first read comes one frame period after recording started.
            Thread.sleep(MAX_ELAPSED);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (!bDoNotContinue && running)
        {
            elapsed = System.currentTimeMillis() - timer;
            long wait = MAX_ELAPSED - (elapsed);

            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
                // Example: if a pass took 5 ms, wait is 15, so the thread sleeps 15 ms and elapsed
                // becomes 18; timer then advances by 18 rather than 20. When a pass overruns (wait
                // <= 0), timer advances by the full elapsed time and the next pass starts without
                // sleeping.
                elapsed = (elapsed + wait) - 2;
            }
            timer += elapsed;
            iReadSamplesCount = 0;

            // reading data from MIC-IN buffer
            if (running) {
                // Reading is skipped when stop() has already stopped or released the recorder,
                // leaving the count at 0.
                CLock.getInstance().myLock();
                try {
                    if (running && audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        // The read runs while CLock is held, so stop's helper thread waits for it
                        // to return before it stops the recorder.
                        iReadSamplesCount = audioRecord.read(sBuffer, 0, samplesPerFrame);
                    }
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
            // and put that data on CommonCodeItf-Media interface
            if (running && iReadSamplesCount > 0) {
                // Sending this data to VoIP service
                Integer error;
                CLock.getInstance().myLock();
                // Only the codes 1002 and 1999 end capture; any other return value is ignored and
                // reading continues.
                error = Media.getInstance().MicrophoneData(sBuffer, iReadSamplesCount);
                CLock.getInstance().myUnlock();
                if (error == 1002) {
                    errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlWrongState (" + error + ")";
                    bDoNotContinue = true;
                } else if (error == 1999) {
                    errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlUnknownError (" + error + ")";
                    bDoNotContinue = true;
                }

                if (bDoNotContinue) {
                    // something went wrong ...
                    TraceLog.debug(logTag, errorMessage);
                    // Clearing running ends the loop after this pass; run then reports
                    // errorMessage.
                    running = false;
                }
            } else if (iReadSamplesCount == AudioRecord.ERROR_INVALID_OPERATION) {
                // A negative count means the read failed; each error branch sets errorMessage and
                // ends the loop with an error result.
                errorMessage = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
                TraceLog.debug(logTag, "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION");
                audioRecord.release();
                bDoNotContinue = true;
            } else if (iReadSamplesCount == AudioRecord.ERROR_BAD_VALUE) {
                errorMessage = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
                TraceLog.debug(logTag, "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE");
                audioRecord.release();
                bDoNotContinue = true;
            } else if (iReadSamplesCount < 0) {
                errorMessage = "[Recorder] ERROR: Could not read bytes, Reason: " + iReadSamplesCount;
                TraceLog.debug(logTag, errorMessage);
                bDoNotContinue = true;
            } else {
                // Reached with a count of 0, including when stop cleared running during this pass;
                // the loop condition then decides whether to go on.
                TraceLog.verbose(logTag, "[" + this.getClass().getName() + "] > StartRecorder() -> READING 0 bytes???.");
            }
        }

        TraceLog.verbose(logTag, "[" + this.getClass().getName() + "] > StartRecorder() -> not running anymore, stopped.");

        return bDoNotContinue;
    }

    /**
     * Returns at once; when a recorder exists, stopping and releasing it happen on a new thread,
     * so the caller never waits for the recording state to change.
     */
    public void stop() {
        TraceLog.verbose(logTag, "["+this.getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) ("+ audioRecord+")");
        if (audioRecord != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cleared before taking the lock, so readLoop issues no further reads and ends
                    // after its current pass.
                    running = false; // stop
                    CLock.getInstance().myLock();
                    try {
                        if (audioRecord != null) {
                            // only if it still exists, otherwise it is already released
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                audioRecord.stop(); // stop the recording to avoid getting new buffers queued
                                TraceLog.verbose(logTag, "[" + this.getClass().getName() + "] > Stop() - Waiting");
                                // wait until we're not recording anymore
                                while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                    // Polls every 5 ms until the recorder leaves the RECORDING
                                    // state.
                                    SystemClock.sleep(5);
                                }
                            }

                            TraceLog.verbose(logTag, "[" + this.getClass().getName() + "] > Stop() - Releasing");
                            audioRecord.release();
                            audioRecord = null;

                            if (listener != null) {
                                TraceLog.verbose(logTag, "[" + this.getClass().getName() + "] > Stop()- Call IMicThread_Stopped");
                                // Reports a normal stop with no error; run's own callback may
                                // follow when its loop ends.
                                listener.onError(false, "");
                            }
                            TraceLog.verbose(logTag, "[" + this.getClass().getName() + "] > Stop() - Stopped");
                        }
                    } catch (Throwable t) {
                        // Failures during stopping are only logged, and the unlock below still
                        // runs because it sits outside the try.
                        TraceLog.error(logTag, "Exception while stopping player: " + t.toString());
                    }
                    CLock.getInstance().myUnlock();
                }
            })).start();
        } else {
            // With no recorder yet, recording the request and clearing running makes a pending
            // initRecorder refuse to create one.
            stopRequested = true;
            running = false;
            TraceLog.verbose(logTag, "["+this.getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: "+audioRecord);
        }
    }

    /**
     * Start capture loop, played in the current thread.
     */
    @Override
    public void run()
    {
        boolean mError = false;
        // A stop() that arrived before run started leaves running false, so initRecorder refuses
        // to create a recorder.
        running = !stopRequested;

        // Adds the thread id so that log lines from different capture threads can be told apart.
        logTag = "media_recorder ["+Thread.currentThread().getId()+"] ";
        errorMessage = "";

        try {
            // First try to initialise AudioRecord for voice communications
            mError = !initRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            if (!mError) {
                mError = readLoop();
            } else {
                // Second try to initialise AudioRecord for normal microphone
                mError = !initRecorder(MediaRecorder.AudioSource.MIC);
                if (!mError) {
                    mError = readLoop();
                } else {
                    // Both sources failed, so readLoop is skipped and the failure goes straight to
                    // the listener.
                    running = false;
                }
            }
        } catch (Throwable t) {
            TraceLog.debug(logTag, "[" + this.getClass().getName() + "] > run() Exception occured in Microphone thread: " + t.toString());
            // Keeps a more specific message already set by initRecorder or readLoop.
            if (errorMessage.isEmpty()) {
                errorMessage = t.getMessage();
            }
            running = false;
            mError = true;
        }

        if (mError) {
            // Something went wrong ... 
            // -> clean up variables, otherwise they might be use the second time the thread is started.
            TraceLog.debug(logTag, "[" + this.getClass().getName() + "] > run() Error occured, cleanup AudioRecord, error: "+errorMessage);
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }

            // Puts the echo canceller back to mode 1 after any failure, whichever source was
            // attempted.
            AudioSettings.getInstance().setEchoCancellerMode(1);
        }

        CLock.getInstance().myLock();
        if (listener != null) {
            TraceLog.verbose(logTag, "["+this.getClass().getName() + "] > run(), MicThread is STOPPED!!");
            // Reports the final outcome; after a stop(), the listener may already have received
            // onError(false, "") from the stop thread.
            listener.onError(mError, errorMessage);
        } else {
            TraceLog.debug(logTag, "["+this.getClass().getName() + "] > run(), No interface mic stopped!!");
        }
        CLock.getInstance().myUnlock();
    }

}
