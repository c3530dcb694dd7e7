/*
 * Plays 16-bit mono PCM, pulled frame by frame from the Media singleton, through an AudioTrack on
 * the thread that runs this Runnable. run() calls InitPlayer first with the voice-call stream and
 * falls back to the music stream; each attempt sizes the buffer, requests focus, builds and starts
 * the track and sends init statistics. PlayLoop then fetches and writes 20 ms frames, paces each
 * pass to 20 ms and tops the track up to about five frames ahead of the playback head. stop() may
 * come from another thread; running, stopRequested and the track are shared with it, and most
 * track and Media calls hold CLock.
 */
package app.audio.mic;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import app.log.TraceLog;
import audio.AudioController;
import app.core.CrashReporter;

import solredor.VoipBlast.R;

public class SpeakerThread implements Runnable
{
    /**
     * Output rate in Hz, fixed at construction; InitPlayer derives the frame size and the buffer
     * size from it.
     */
    private int sampleRate;
    /**
     * Samples in one 20 ms frame, set by InitPlayer and 0 before that; PlayLoop uses it as the
     * buffer length, the write size and the unit of its fill checks.
     */
    private int samplesPerFrame;
    private Context context;
    /**
     * Cleared by stop() from another thread; run() sets it from stopRequested, and InitPlayer and
     * the PlayLoop steps check it before touching the track or Media.
     */
    private boolean running;
    private String logTag;
    private StopListener listener;
    /**
     * Created and started by InitPlayer; released and nulled by InitPlayer on failure, by run()
     * after an error, or by the thread that stop() spawns.
     */
    private AudioTrack audioTrack;
    /**
     * Text of the last failure, put into the init statistics and passed to the StopListener when
     * run() ends.
     */
    private String statusMessage;
    /**
     * Set only by stop() when no track exists yet, so a later run() starts with running false.
     */
    private boolean stopRequested;

    /**
     * Only stores settings; no audio resource is touched until run() executes.
     */
    public SpeakerThread(int sampleRate, Context context, StopListener onStopCall)
    {
        this.sampleRate = sampleRate;
        this.samplesPerFrame = 0;
        this.context = context;
        this.listener = onStopCall;
        this.running = false;
        this.logTag = "media_player";
        this.audioTrack = null;
        this.statusMessage = "";
    }

    /**
     * Returns true only when the buffer size is usable, focus is granted, running is still true,
     * the track initialises and play() succeeds. On failure it releases any track and focus taken
     * in this call and leaves the reason in statusMessage. Statistics are sent on every call,
     * whether it succeeded or not.
     */
    private boolean InitPlayer(int streamType)
    {
        int iAndroidMinBufferSize;
        int iBufferSizeToUse = 0;
        int iSampleFreq;
        boolean result = true;

        // InitPlayer runs on the speaker thread itself, so the playback loop that follows keeps
        // this urgent-audio priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        iSampleFreq = this.sampleRate;

        // One frame holds 20 ms of samples
        iAndroidMinBufferSize = AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Example: 8000 Hz gives 160 samples per frame, 48000 Hz gives 960.
        samplesPerFrame = iSampleFreq / 50;

        // 320 bytes is 160 16-bit samples; any smaller value, including the negative error codes,
        // counts as failure.
        if(iAndroidMinBufferSize >= 320)
        {
            // Calculate the buffersize in samples !!!
            iBufferSizeToUse = (((iAndroidMinBufferSize >> 1) + samplesPerFrame) / samplesPerFrame) * samplesPerFrame;

            int iMinimumBuffersizeMs = 6 * 20; // 120 ms minimal

            // go for at least 120 ms buffer
            int MinimumBuffersize = (iSampleFreq * iMinimumBuffersizeMs) / 1000;

            if(iBufferSizeToUse < MinimumBuffersize)
            {
                iBufferSizeToUse = MinimumBuffersize;
            }

            // The value logged is the sample count, and the ms figure is samples * 1000 / rate,
            // which is 120 in the 8000 Hz example.
            TraceLog.verbose(logTag, "<<+++ Speakerbuffersize @" + iSampleFreq + " Hz = " + iBufferSizeToUse + " bytes " + iBufferSizeToUse * 1000 / iSampleFreq + " ms +++>>");
        }
        else
        {
            result = false;

            if(iAndroidMinBufferSize == AudioTrack.ERROR_BAD_VALUE)
            {
                statusMessage = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
            }
            else if(iAndroidMinBufferSize == AudioTrack.ERROR)
            {
                statusMessage = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
            }
            else
            {
                statusMessage = "[Player] ERROR: Buffer size too small, size: " + iAndroidMinBufferSize;
                TraceLog.warn(logTag, statusMessage);
            }

            // Kept so the statistics below have a value; no track is built on this path because
            // result is already false.
            iBufferSizeToUse = iAndroidMinBufferSize;
        }

        // Focus, track creation and start happen under CLock, so they do not interleave with the
        // teardown thread of stop(), which takes the same lock.
        CLock.getInstance().myLock();
        if(result)
        {
            int iResult = AudioController.getInstance().requestAudioFocus(streamType);

            // Any return value other than 1 from requestAudioFocus is treated as a refusal.
            if(1 != iResult)
            {
                result = false;

                statusMessage = "[Player] ERROR: Request AudioFocus [" + streamType + "] NOT GRANTED!";
                TraceLog.error(logTag, "[" + getClass().getName() + ".Speaker()] " + statusMessage);
            }

            // The else branch covers both a refused focus and a stop() that arrived before the
            // track existed.
            if(result && running)
            {
                try
                {
                    // The size is passed in bytes, twice the sample count, because each 16-bit
                    // sample takes two bytes.
                    audioTrack = new AudioTrack(streamType, iSampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSizeToUse << 1, AudioTrack.MODE_STREAM);

                    // The constructor can return a track that failed to initialise without
                    // throwing, so the state is checked as well as the exception below.
                    if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                    {
                        statusMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + streamType + ", iSampleFreq = "
                                        + iSampleFreq + ", iBufferSize = " + (iBufferSizeToUse << 1) + " (iAndroidMinBufferSize: "
                                        + iAndroidMinBufferSize + ") , Reason: AudioTrack.STATE_UNINITIALIZED [" + audioTrack.getState() + "]";

                        result = false;
                    }
                }
                catch(IllegalArgumentException e)
                {
                    statusMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + streamType + ", iSampleFreq = "
                                    + iSampleFreq + ", iBufferSize = " + (iBufferSizeToUse << 1) + " (iAndroidMinBufferSize: "
                                    + iAndroidMinBufferSize + ") , Reason: " + e.toString();
                    result = false;
                }
            }
            else
            {
                statusMessage = "[Player] ERROR: AudioTrack already stopped before initialising, due to an error";
                result = false;
            }

            if(result)
            {
                TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Speaker() Android API: " + Build.VERSION.SDK_INT);

                TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Speaker() -> call setVolumeLvl21()");
                setFullVolume();

                AudioController.getInstance().setAudioStreamType(streamType);

                try
                {
                    // If play() throws, the track and focus are released right here, because the
                    // cleanup in the else branch below is not reached on this path.
                    audioTrack.play();
                } catch(IllegalStateException e)
                {
                    statusMessage = "[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString();
                    result = false;

                    audioTrack.release();
                    audioTrack = null;

                    AudioController.getInstance().releaseAudioFocus();
                }
            }
            else
            {
                TraceLog.error(logTag, "[" + getClass().getName() + ".InitPlayer()] " + statusMessage);

                if(null != audioTrack)
                {
                    audioTrack.release();
                    audioTrack = null;
                }

                AudioController.getInstance().releaseAudioFocus();
            }
        }
        CLock.getInstance().myUnlock();

        // Statistics are sent whether or not initialisation worked, so a voice-call failure
        // followed by the music fallback produces two messages.
        CLock.getInstance().myLock();
        //Write player init statistics
        KeyValueDataMessageBuilder clKVDMBuilderStatistic = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));

        clKVDMBuilderStatistic.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioTrack");
        clKVDMBuilderStatistic.Add(context.getResources().getString(R.string.StatisticsBuilderKey_StreamType), streamType);
        clKVDMBuilderStatistic.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), iSampleFreq);
        clKVDMBuilderStatistic.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
        // Reported in bytes; on the failure path this is twice the raw getMinBufferSize result.
        clKVDMBuilderStatistic.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), iBufferSizeToUse << 1);
        clKVDMBuilderStatistic.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), ((result) ? (("[Player] Initialization successful")) : (statusMessage)));

        clKVDMBuilderStatistic.Send();
        clKVDMBuilderStatistic.Release();
        CLock.getInstance().myUnlock();

        return result;
    }

    /**
     * Feeds the started track until running is cleared or a write falls short. Returns true only
     * for the three AudioTrack write error codes or a head-position exception, and false for a
     * normal stop or a short write without an error code.
     */
    private boolean PlayLoop()
    {
        boolean bReturn = false;
        TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples");

        System.gc();

        // One reusable frame buffer; every Media fetch overwrites it.
        short[] pSampleBuffer = new short[samplesPerFrame];
        // Pull a few frames from the media core before playing
        for(int i = 0; i < 5 && running; i++)
        {
            CLock.getInstance().myLock();
            Media.getInstance().GetSamplesForPlayer(samplesPerFrame, pSampleBuffer);
            CLock.getInstance().myUnlock();
        }

        // Both totals hold samples: write with a short array returns the number of shorts written,
        // and the playback head counts frames, which equal samples for mono.
        long lTotalBytesPlayed = 0;
        long lTotalBytesWriten = 0;

        // Starting at 0 makes the first pacing step see a huge elapsed time, so the first pass
        // does not sleep.
        long lTimeMsStart = 0;
        int iWriteResult;
        int iCurrentPlayPos = 0;
        int iPrevPlayPos = iCurrentPlayPos;
        long iBytesBehind;

        while(!bReturn && running)
        {
            iWriteResult = 0;

            CLock.getInstance().myLock();
            Media.getInstance().GetSamplesForPlayer(samplesPerFrame, pSampleBuffer);
            CLock.getInstance().myUnlock();

            if(running)
            {
                CLock.getInstance().myLock();
                // Checked under the lock because the thread of stop() may have stopped, released
                // and nulled the track since the last pass; in that case iWriteResult stays 0.
                if((null != audioTrack) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
                {
                    iWriteResult = audioTrack.write(pSampleBuffer, 0, samplesPerFrame);
                }
                else
                {
                    TraceLog.verbose(logTag, "[" + getClass().getName() + "]Not playing anymore -> stop");
                }
                CLock.getInstance().myUnlock();

                // Any short write ends the loop, but only the three listed codes mark it as an
                // error, so a 0 from a stopped or missing track ends playback without an error.
                if(iWriteResult != samplesPerFrame)
                {
                    if(iWriteResult == AudioTrack.ERROR_INVALID_OPERATION)
                    {
                        statusMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                        bReturn = true;
                    }
                    else if(iWriteResult == AudioTrack.ERROR_BAD_VALUE)
                    {
                        statusMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                        bReturn = true;
                    }
                    else if(iWriteResult == AudioTrack.ERROR_DEAD_OBJECT)
                    {
                        statusMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                        bReturn = true;
                    }
                    else
                    {
                        statusMessage = "[Player] ERROR: No bytes are written?";
                    }

                    TraceLog.warn(logTag, "AudioTrack.write -> " + statusMessage);
                    break;
                }
                else if(iWriteResult > 0)
                {
                    lTotalBytesWriten += iWriteResult;
                }
            }

            // 20 ms
            {
                long lTimeMsEnd = System.currentTimeMillis();
                // Sleeps for whatever remains of 20 ms since the last mark; example: a pass that
                // took 7 ms sleeps 13 ms, and one that took 25 ms does not sleep.
                long lTimeToSleep = 20 - (lTimeMsEnd - lTimeMsStart);
                if((false == bReturn) && (lTimeToSleep > 0))
                {
                    try
                    {
                        Thread.sleep(lTimeToSleep);
                    }
                    catch(InterruptedException e)
                    {
                    }

                    // The mark moves to the planned wake time rather than to a fresh clock read,
                    // so any oversleep shortens the next pass's sleep.
                    lTimeMsEnd += (lTimeToSleep - 0);
                }
                lTimeMsStart = lTimeMsEnd;
            }

            if((false == bReturn) && running)
            {
                CLock.getInstance().myLock();
                try
                {
                    if(null != audioTrack)
                    {
                        // Read under the lock for the same reason as the write; the value stays
                        // unchanged if the track is gone.
                        iCurrentPlayPos = audioTrack.getPlaybackHeadPosition();
                    }
                }
                catch(IllegalStateException e)
                {
                    statusMessage = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e.toString();
                    bReturn = true;

                    TraceLog.warn(logTag, statusMessage);
                    break;
                }
                finally
                {
                    CLock.getInstance().myUnlock();
                }
            }

            if(false == bReturn)
            {
                // Refilling is driven only by head movement; while the head stands still, no extra
                // frames are written.
                if(iCurrentPlayPos != iPrevPlayPos)
                {
                    // The head position is cumulative, so the difference since the last read is
                    // what played since then.
                    lTotalBytesPlayed += (iCurrentPlayPos - iPrevPlayPos);
                    iPrevPlayPos = iCurrentPlayPos;

                    iBytesBehind = (lTotalBytesWriten - lTotalBytesPlayed);

                    // Integer division counts whole queued frames; example with 160-sample frames:
                    // 480 queued gives 3, so 2 extra frames are written to bring the queue to 5.
                    if((iBytesBehind / samplesPerFrame) < 5)
                    {
                        int iExtraFramesRequired = 5 - (int) (iBytesBehind / samplesPerFrame);

                        // A zero difference means every written sample has played, and this is
                        // reported to Media before refilling.
                        if(running && iBytesBehind == 0)
                        {
                            TraceLog.warn(logTag, "<* Speaker played empty detected *>" + (float) iBytesBehind / (float) samplesPerFrame + " frames ahead PlayPos =" + iCurrentPlayPos);
                            CLock.getInstance().myLock();
                            Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                            CLock.getInstance().myUnlock();
                        }

                        // Uses the same write and error handling as the main pass; break leaves
                        // only this for loop, and the while loop ends only once bReturn is set or
                        // running is cleared.
                        for(int i = 0; i < iExtraFramesRequired; i++)
                        {
                            if(running)
                            {
                                CLock.getInstance().myLock();
                                Media.getInstance().GetSamplesForPlayer(samplesPerFrame, pSampleBuffer);
                                CLock.getInstance().myUnlock();
                            }

                            if(running)
                            {
                                CLock.getInstance().myLock();
                                if((null != audioTrack) && (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
                                {
                                    iWriteResult = audioTrack.write(pSampleBuffer, 0, samplesPerFrame);
                                }
                                else
                                {
                                    TraceLog.verbose(logTag, "[" + getClass().getName() + "]Not playing anymore -> stop");
                                    iWriteResult = 0;
                                }
                                CLock.getInstance().myUnlock();

                                if(iWriteResult != samplesPerFrame)
                                {
                                    if(iWriteResult == AudioTrack.ERROR_INVALID_OPERATION)
                                    {
                                        statusMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                                        bReturn = true;
                                    }
                                    else if(iWriteResult == AudioTrack.ERROR_BAD_VALUE)
                                    {
                                        statusMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                                        bReturn = true;
                                    }
                                    else if(iWriteResult == AudioTrack.ERROR_DEAD_OBJECT)
                                    {
                                        statusMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                                        bReturn = true;
                                    }
                                    else
                                    {
                                        statusMessage = "[Player] ERROR: No bytes are written?";
                                    }

                                    TraceLog.warn(logTag, "AudioTrack.write -> " + statusMessage);
                                    break;
                                }
                                else if(iWriteResult > 0)
                                {
                                    lTotalBytesWriten += iWriteResult;
                                }
                            }
                        }
                    }
                    else if((false == bReturn) && (iBytesBehind > (samplesPerFrame * 7)) && running)
                    {
                        // Far enough ahead: wait another 20 ms
                        {
                            long lTimeMsEnd = System.currentTimeMillis();
                            long lTimeToSleep = 20 - (lTimeMsEnd - lTimeMsStart);
                            if(lTimeToSleep > 0)
                            {
                                try
                                {
                                    Thread.sleep(lTimeToSleep);
                                }
                                catch(InterruptedException e)
                                {
                                }

                                lTimeMsEnd += (lTimeToSleep - 0);
                            }
                            lTimeMsStart = lTimeMsEnd;
                        }
                    }
                }
            }
        }

        TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Speaker() -> not running anymore, stopped.");
        return bReturn;
    }

    /**
     * Sets the track gain to 1.0; only ERROR_INVALID_OPERATION is logged, and other results are
     * ignored.
     */
    private void setFullVolume()
    {
        TraceLog.verbose(logTag, "[" + getClass().getName() + "] > setVolumeLvl21() -> call setVolume() to: " + Float.toString(1.0f));

        if((null != audioTrack) && (audioTrack.setVolume(1.0f) == AudioTrack.ERROR_INVALID_OPERATION))
        {
            TraceLog.debug(logTag, "[" + getClass().getName() + "] > Speaker() -> setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
        }
    }

    /**
     * Returns at once: when a track exists, teardown runs on a new thread, so the caller never
     * waits for it.
     */
    public void stop()
    {
        TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) (" + audioTrack + ")");
        if(null != audioTrack)
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before taking the lock, so the play loop stops fetching and writing
                    // at its next check of running.
                    running = false;

                    CLock.getInstance().myLock();
                    try
                    {
                        if(null != audioTrack)
                        {
                            TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Stop() - Flushing");

                            if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                // Pause and flush discard the queued audio instead of letting it
                                // play out; the loop below then polls every 5 ms until the track
                                // leaves the playing state.
                                audioTrack.pause();
                                audioTrack.flush();
                                audioTrack.stop();

                                TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Stop() - Waiting");
                                while(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                {
                                    SystemClock.sleep(5);
                                }
                            }

                            TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Stop() - Releasing");
                            // Release happens even when the track never initialised, and the field
                            // is nulled so that PlayLoop and run() see it gone.
                            audioTrack.release();
                            audioTrack = null;

                            TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Stop() - Stopped");
                        }
                    } catch(Throwable e)
                    {
                        // Any failure during teardown is logged and sent to CrashReporter, and the
                        // track is still released and nulled.
                        TraceLog.error(logTag, "[" + getClass().getName() + "] > Exception while stopping player: " + e.toString());
                        CrashReporter.log(getClass().getName() + ".run() > Exception while stopping player: " + e.toString());

                        if(null != audioTrack)
                        {
                            audioTrack.release();
                            audioTrack = null;
                        }
                    }
                    // The lock is held from the state check to here, so the locked write and head
                    // read in PlayLoop wait until teardown completes.
                    CLock.getInstance().myUnlock();
                }
            });

            thread.start();
        }
        else
        {
            // With no track yet, recording the request and clearing running is enough: InitPlayer
            // refuses to build one afterwards.
            stopRequested = true;
            running = false;

            TraceLog.verbose(logTag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + audioTrack);
        }
    }

    /**
     * error starts true and becomes false only when PlayLoop returns false; init failures and
     * exceptions leave it true.
     */
    @Override
    public void run()
    {
        // Adding the thread id to the log tag lets messages from separate speaker threads be told
        // apart.
        logTag = "media_player" + " [" + Thread.currentThread().getId() + "] ";

        boolean error = true;
        // A stop() that arrived earlier, while there was no track, left stopRequested set, so both
        // InitPlayer attempts skip creating the track.
        running = !stopRequested;
        statusMessage = "";

        TraceLog.verbose(logTag, "[" + getClass().getName() + "] > run() - Start the Speaker thread");

        try
        {
            if(InitPlayer(AudioManager.STREAM_VOICE_CALL))
            {
                error = PlayLoop();
            }
            else if(InitPlayer(AudioManager.STREAM_MUSIC))
            {
                error = PlayLoop();
            }
            else
            {
                // Both attempts failed; error stays true, and statusMessage holds the second
                // attempt's reason.
                running = false;
            }
        } catch(Throwable e)
        {
            TraceLog.debug(logTag, "[" + getClass().getName() + "] > run() Exception occured in Speaker thread: " + e.toString());
            // A message already set by InitPlayer or PlayLoop is kept in preference to the
            // exception's own text.
            if(statusMessage.isEmpty())
            {
                statusMessage = e.getMessage();
            }

            running = false;
        }

        // Only error exits release the track here; a normal exit leaves it to the release done by
        // the thread of stop().
        if(error)
        {
            TraceLog.debug(logTag, "[" + getClass().getName() + "] > run() Error occured, cleanup AudioTrack, error: " + statusMessage);

            if(null != audioTrack)
            {
                audioTrack.release();
                audioTrack = null;
            }
        }

        // The listener is called while holding CLock, so it runs only once any teardown by stop()
        // has let go of the lock.
        CLock.getInstance().myLock();

        //notify the listener that the speaker stopped
        if(null != listener)
        {
            TraceLog.verbose(logTag, "[" + getClass().getName() + "] > run(), SpeakerThread is STOPPED!!");
            // Called once per run() when a listener was given, with error true for init failures,
            // exceptions and PlayLoop errors.
            listener.onStopped(error, statusMessage);
        }
        else
        {
            TraceLog.debug(logTag, "[" + getClass().getName() + "] > run(), No interface speaker stopped!!");
        }

        CLock.getInstance().myUnlock();
    }
}
