/*
 * Wraps the Android AudioManager as one shared controller for a VoIP call's audio: mode switching,
 * speakerphone, mute, audio focus, volume and gain, and probing of sample rates. init must run
 * first, since it stores the Context and AudioManager; until then the methods that touch the
 * AudioManager do nothing and the status queries return false. Most public methods take the global
 * CLock and open a TraceGuard scope, and release both in a finally block, so the lock is freed
 * even when a step throws. Gain and volume values go both to configStorage as user overrides and
 * to the media engine, while the mode saved by setCallAudioMode is what resetAudioMode restores.
 * Losing audio focus makes the listener call releaseAudioFocus, which also turns off Bluetooth SCO
 * and the speakerphone and returns the mode to normal.
 */
package audio;

import GarleLin.CLock;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.Media.Media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import app.core.CrashReporter;
import app.log.TraceGuard;
import app.log.TraceLog;

import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

/**
 * One process-wide controller, reached through getInstance; the constructor is private.
 */
public class AudioController
{
    /**
     * Get the singleton instance of the class.
     */
    public static AudioController getInstance()
    {
        // The instance is created on the first call and the same object is returned after that.
        if (instance == null)
        {
            instance = new AudioController();
        }
        return instance;
    }

    /**
     * Returns whether the VCCB echo canceller is used.
     *
     * @return true if the echo canceller is selected and the device has VFP support
     */
    public boolean useVccbEchoCanceller()
    {
        // Locking before the trace scope and unlocking after it in finally keeps each trace scope
        // inside the locked region on both return paths.
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // Both conditions must hold: an echo canceller mode value of 0 in AudioSettings and
            // VFP support reported by CDeviceInfo; any other mode returns false whatever the
            // device supports.
            if (AudioSettings.getInstance().getEchoCancellerMode() == 0 && CDeviceInfo.getInstance().HasVfpSupport())
            {
                TraceGuard.logFormatted(this, "Using VCCB Echo canceller");
                TraceLog.verbose("AUDIO_CTRL", "Using VCCB Echo Canceller");
                return true;
            }
            TraceGuard.logFormatted(this, "NOT using VCCB Echo canceller");
            TraceLog.verbose("AUDIO_CTRL", "NOT using VCCB Echo Canceller");
        }
        finally
        {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
        return false;
    }


    /**
     * Sets the recording volume
     *
     * @param volume - volume level
     */
    public void setMicrophoneGain(int volume)
    {
        // The value is stored as an override before the engine is told, so a later read of the
        // override gives the gain that was last requested even if the engine call throws.
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // Save the mic gain value to be able to control it
            MobileApplication.instance.configStorage.setUserOverrideInt("MicrophoneGainPercentage", volume);

            // Tell the system to set the gain
            Media.getInstance().SetMicrophoneGainPercentage(volume);

        }
        finally
        {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /***
     * Set the speaker volume value.
     *
     * @param volume - new volume value
     */
    public void setSpeakerVolume(int volume)
    {
        // Same pattern as setMicrophoneGain: the override key SpeakerVolumePercentage is what
        // getSpeakerVolumePercentage reads back, defaulting to 100.
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // Save speaker volume value to be able to control it
            MobileApplication.instance.configStorage.setUserOverrideInt("SpeakerVolumePercentage", volume);

            // Tell the system to set the volume
            Media.getInstance().SetSpeakerVolumePercentage(volume);
        }
        finally
        {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Init audio controller with default values
     */
    public void init(Context c)
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // Every other method that touches audioManager checks it for null, so calls made
            // before init are silent no-ops.
            context = c;

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // The -99 default is the marker for "no microphone gain stored yet"; only then are
            // defaults from AudioSettings written, so values the user set earlier survive a later
            // init.
            if (MobileApplication.instance.configStorage.getUserOverrideInt("MicrophoneGainPercentage", -99) == -99) {

                int speakerVolumePrc = AudioSettings.getInstance().getSpeakerVolumePercentage(true);

                // These setters take CLock again while init still holds it, and each writes its
                // value to configStorage as well as applying it.
                setMicrophoneGain(AudioSettings.getInstance().getMicGainPercentage(true));
                setSpeakerVolume(speakerVolumePrc);
                setBoostSpeakerVolume(AudioSettings.getInstance().isBoostSpeakerVolume(true));
                setBoostMicrophoneVolume(AudioSettings.getInstance().isBoostMicrophoneVolume(true));
            }
        }
        catch (Throwable e)
        {
            // Any failure here, including a missing system service or a config error, is logged
            // and swallowed; the lock is still released in finally.
            TraceLog.debug("AUDIO_CTRL", "Init Failed, unable to set stream volume");
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Change audio mode back to original.
     *
     * @param c Context
     */
    public void resetAudioMode(Context c)
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // Restores savedMode, which setCallAudioMode recorded, so the two calls are meant to
            // run as a pair, set first.
            if (audioManager!= null) {
                setAudioManagerMode(savedMode,false);
            }
        }
        catch (Throwable e)
        {
            TraceLog.debug("AUDIO_CTRL", "Failed, unable to reset audio mode");
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Change audio mode for full duplex call.
     *
     * @param c Context
     */
    public void setCallAudioMode(Context c)
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            if (audioManager!= null){
                // The mode in force before the call is captured here so resetAudioMode can put it
                // back afterwards.
                savedMode = audioManager.getMode();
                // The call mode comes from AudioSettings.getRingingMode rather than a fixed
                // constant, and the speaker flag passed on is false.
                setAudioManagerMode( AudioSettings.getInstance().getRingingMode(), false);
            }

        }
        catch (Throwable e)
        {
            TraceLog.debug("AUDIO_CTRL","Failed, unable to set audio mode");
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Switch speakphone audio output to on / off
     *
     * @param state  true for turn speakerphone on; false for turn speakerphone off
     */
    public void setSpeakerphoneOn(boolean state)
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // The trace line is written even when audioManager is null and nothing changes.
            TraceGuard.logFormatted(context, "Switch to Speaker: "+ state);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(state);
            }
        }
        catch(Throwable e)
        {
            TraceLog.debugWithCause("AUDIO_CTRL","Failed, unable to set speakerphone on", e);
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Returns speakerphone status
     *
     * @return true for turn speakerphone on; false for turn speakerphone off
     */
    public boolean isSpeakerphoneOn()
    {
        // Unlike the setters, this query takes no lock; it returns false before init.
        boolean result = false;
        if (audioManager != null) {
            result = audioManager.isSpeakerphoneOn();
        }
        return result;
    }

    /**
     * Returns if headset / headphones are connected
     *
     * @return true if headset / headphones is connected
     */
    public boolean isWiredHeadsetOn()
    {
        // Also lock-free, and false before init whatever the hardware state.
        boolean result = false;
        if (audioManager != null)
        {
            result = audioManager.isWiredHeadsetOn();
        }
        return result;
    }


    //Sets audio mode
    public void setAudioManagerMode(int mode, boolean speaker)
    {
        // The nested ternary maps 0, 1, 2 and 3 to the AudioManager mode names for the log and
        // prints any other value as MODE_UNKNOWN, for example mode 2 logs "MODE_IN_CALL (2)". This
        // method takes no lock of its own; most of its callers already hold CLock.
        TraceLog.verbose("AUDIO_CTRL","AudioController > setAudioManagerMode: "+(mode != 0
                ? mode != 1 ? mode != 2 ? mode != 3 ? "MODE_UNKNOWN" : "MODE_IN_COMMUNICATION" : "MODE_IN_CALL" : "MODE_RINGTONE"
                : "MODE_NORMAL")+" ("+mode+"), SpeakerOn: "+speaker+"("+isSpeakerphoneOn()+")");
        try {
            if (audioManager!= null) {
                // A failure of setMode is caught here, so callers never see it.
                audioManager.setMode(mode);
            }
        } catch(Throwable e)  {
            TraceLog.debugWithCause( "AUDIO_CTRL", "Failed, unable to set audio mode", e);
        }
    }

    /**
     * Switches the AudioManager to in-call mode and waits briefly.
     */
    public void switchToInCallMode()
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            TraceGuard.logFormatted(context,"switchAudioManagerModeInCall() Samsung mode");
            if (audioManager != null) {
                // Sets MODE_IN_CALL directly, bypassing the mode from AudioSettings that
                // setCallAudioMode uses.
                setAudioManagerMode(AudioManager.MODE_IN_CALL, false);
            }
            try {
                // The 200 ms pause happens while CLock is held, so other locked calls wait at
                // least that long; an interrupt only ends the pause early and is printed.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        catch (SecurityException e)
        {
            // Only SecurityException is caught here; other exceptions pass to the caller after
            // finally releases the lock.
            CrashReporter.log(AudioController.this.getClass().getName() + ".switchAudioManagerModeInCall() > Exception:" +e.toString());
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Mute / Unmute microphone.
     *
     * @param state  true for mute microphone; false for unmute microphone
     */
    public void setMicrophoneMute(boolean state)
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            TraceGuard.logFormatted(context, "Mute Microphone: " + state);
            if (audioManager != null) {
                // Mutes the device microphone through the AudioManager, separately from the gain
                // percentage set on the media engine.
                audioManager.setMicrophoneMute(state);
            }
        }
        catch (Throwable e)
        {
            TraceLog.debugWithCause("AUDIO_CTRL", "Failed, unable to set microphone mute", e);
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }



    /**
     * Enable system audio focus.
     *
     * @return - always AudioManager.AUDIOFOCUS_REQUEST_GRANTED; a refused request is only logged
     */
    public int requestAudioFocus(int streamType)
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try  {
            TraceGuard.logFormatted(context, "streamType: "+streamType);

            // The default method from DeviceAudioInfo chooses which AudioSettings rule decides
            // whether focus is requested at all.
            int audioFocus = DeviceAudioInfo.getInstance().getDefaultMethod();

            // When this check does not give GRANTED, no focus request is made and the method still
            // returns GRANTED.
            if (AudioSettings.getInstance().getAudioFocusRequest(audioFocus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                String sFocusType = "STREAM_MUSIC";
                // The label is used only in logs; every stream type other than STREAM_VOICE_CALL
                // is labelled STREAM_MUSIC.
                if (streamType == AudioManager.STREAM_VOICE_CALL) {
                    sFocusType = "STREAM_VOICE_CALL";
                }

                // Starts as GRANTED so that, with no audioManager, the outcome is logged as
                // granted without any request being made.
                int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

                if (audioManager != null) {

                    // From API 26 the request is built with AudioFocusRequest; older versions use
                    // the listener-and-stream-type overload, where streamType matters.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // On this path the passed streamType is not used; the usage and content
                        // type describe voice communication speech instead.
                        AudioAttributes audioAttributes = new AudioAttributes.Builder().
                                setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).
                                setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).
                                build();

                        // Transient focus with delayed gain allowed; a delayed answer from the
                        // system does not equal GRANTED and so is logged as not granted.
                        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).
                                setAudioAttributes(audioAttributes).
                                setAcceptsDelayedFocusGain(true).
                                setOnAudioFocusChangeListener( focusChangeListener ).
                                build();

                        result = audioManager.requestAudioFocus(focusRequest);
                    }
                    else {

                        // The same focusChangeListener is registered on both paths, which is what
                        // releaseAudioFocus later abandons.
                        result = audioManager.requestAudioFocus( focusChangeListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    }
                }

                // This flag only chooses between the success log and the failure log plus crash
                // report.
                boolean mResult = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (mResult)
                {
                    TraceGuard.logFormatted(null, "requestAudioFocus => GRANTED!! (result = "+sFocusType+")");
                    TraceLog.verbose("AUDIO_CTRL","AudioFocus granted for"+sFocusType+", mAfChangeListener: "+ focusChangeListener);
                }
                else
                {
                    TraceGuard.logFormatted(null, "requestAudioFocus => NOT GRANTED!! (result = "+sFocusType+")");
                    TraceLog.debug("AUDIO_CTRL", "AudioFocus NOT granted for"+sFocusType);
                    CrashReporter.log(AudioController.this.getClass().getName() + ".requestAudioFocus() > AudioFocus NOT granted for" + sFocusType);
                }
                // Both outcomes return GRANTED, so callers cannot tell from the return value
                // whether focus was obtained.
                return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }

            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        finally {

            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Release system audio focus.
     *
     */
    public void releaseAudioFocus()
    {
        CLock.getInstance().myLock();
        TraceGuard.enter();

        try
        {
            // Abandon audio focus and reset the audio routing
            if( audioManager != null && focusChangeListener != null) {
                // Abandoning focus is followed by a reset of routing: SCO off, speakerphone off
                // and mode back to normal.
                audioManager.abandonAudioFocus(focusChangeListener);

                // Turning SCO routing off before stopping the SCO link sends audio away from
                // Bluetooth first.
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();

                audioManager.setSpeakerphoneOn(false);

                // Unlike resetAudioMode this sets MODE_NORMAL rather than the mode saved at call
                // start.
                setAudioManagerMode(AudioManager.MODE_NORMAL , false);

            }
        }
        catch (Throwable e)
        {
            TraceLog.debugWithCause("AUDIO_CTRL", "Failed, unable to abandon audio focus", e);
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the stream type and applies it as the volume control stream of the current activity.
     */
    public void setAudioStreamType(int iType) {

        TraceLog.verbose("AUDIO_CTRL", "setAudioStreamType() -> type: "+iType);

        // The value is stored even when no activity is found, so getStreamType and onVolumeChanged
        // still use it.
        streamType = iType;

        // Prefers the current activity and falls back to the top activity; if both are null only
        // the field changes.
        Activity currentActivity = BaseActivity.currentActivity;

        if( currentActivity == null) {
            currentActivity = BaseActivity.topActivity;
        }

        if( currentActivity != null ) {
            TraceLog.verbose("AUDIO_CTRL", "setAudioStreamType() -> setVolumeControlStream: " + iType + ", activity: " + currentActivity);
            // Makes the hardware volume keys of that activity adjust this stream type.
            currentActivity.setVolumeControlStream(iType);
        }
    }

    /**
     * Listener for audio focus changes; releases the audio focus when it is lost.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        /**
         * Method executed when the audio focus state changes.
         *
         * @param focusChange - AUDIOFOCUS_LOSS, AUDIOFOCUS_GAIN, AUDIOFOCUS_LOSS_TRANSIENT, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
         *                    or another focus change value.
         */
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            TraceLog.verbose("AUDIO_CTRL", "onAudioFocusChange -> AUDIOFOCUS CHANGED");

            // Permanent loss and transient loss both release focus fully, including the mode and
            // routing reset done in releaseAudioFocus.
            if( focusChange == AudioManager.AUDIOFOCUS_LOSS )
            {
                TraceLog.verbose("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS");
                releaseAudioFocus();
            }

            else if( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )
            {
                TraceLog.verbose("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                releaseAudioFocus();
            }

            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            {
                // A duckable loss is only logged; audio keeps playing at the level it has.
                TraceLog.verbose("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            }

            else if( focusChange == AudioManager.AUDIOFOCUS_GAIN )
            {
                TraceLog.verbose("AUDIO_CTRL", "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_GAIN");
            }
            // Every callback ends with the raw focus change value logged, whichever branch ran.
            TraceLog.verbose("AUDIO_CTRL", "onAudioFocusChange -> focusChange: "+focusChange);
        }
    };


    /**
     * Chooses which probe isSampleRateSupported runs: AudioRecord for MICROPHONE, AudioTrack for
     * SPEAKER.
     */
    public enum AudioDevice
    {
        MICROPHONE,
        SPEAKER
    }

    // ----------------------------------------------------------------------------------------
    //  Class Locals
    // ----------------------------------------------------------------------------------------

    private Context                                         context;
    /**
     * Null until init, which is why the methods that use it guard against null.
     */
    private AudioManager                                   audioManager = null;                     // system audio manager
    /**
     * Holds the object that getInstance hands out.
     */
    private static AudioController instance = null;                 // class instance

    // save properties for audio playback and audio recordings
    private int preferredSampleRate = -1;
    /**
     * Together with preferredSampleRate, starts at -1.
     */
    private int preferredBufferSize = -1;

    /**
     * -1 until setCallAudioMode records the mode in force before the call.
     */
    private int savedMode = -1;

    /**
     * Defaults to the voice call stream until setAudioStreamType changes it; onVolumeChanged reads
     * it to find the maximum volume.
     */
    private int streamType = AudioManager.STREAM_VOICE_CALL;
    private boolean focusGranted = false;


    // ----------------------------------------------------------------------------------------
    //  Class Constructor
    // ----------------------------------------------------------------------------------------

    /**
     * Private constructor; use getInstance().
     */
    private AudioController()
    {
        // Field initializers run before this body, so the listener logged here is already created.
        TraceLog.verbose("AUDIO_CTRL", "AudioController -> mAfChangeListener: "+ focusChangeListener +" created.");
    }


    // Checks whether the given sample rate can be used for microphone recording or speaker playback.
    public boolean isSampleRateSupported(int sampleRate, AudioDevice audioDevice, int streamType) {

        CLock.getInstance().myLock();
        TraceGuard.enter();

        boolean supported = false;
        try {
            TraceGuard.logFormatted(context, "Indexing " + sampleRate + "Hz Sample Rate, device: " + audioDevice + ", streamType: " + streamType);

            int bufferSize;
            AudioRecord audioRecord;
            AudioTrack audioTrack;
            int source, channel, format;
            switch (audioDevice) {
                // AudioRecord input.
                case MICROPHONE:
                    // The microphone probe always uses the voice communication source with mono
                    // 16-bit PCM; only the sample rate varies.
                    source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    channel = AudioFormat.CHANNEL_IN_MONO;
                    format = AudioFormat.ENCODING_PCM_16BIT;
                    // Asking for the minimum buffer size first rejects rates the platform refuses
                    // outright without creating a recorder.
                    bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, format);
                    if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                        TraceGuard.logFormatted(context, "Incorrect buffer size detected.");
                        break;
                    }
                    // A recorder built with a rate the platform rejects may throw
                    // IllegalArgumentException, which the catch below turns into a false result.
                    audioRecord = new AudioRecord(source, sampleRate, channel, format, bufferSize);
                    // Only an initialized recorder counts as support; for example a 44100 Hz probe
                    // that reaches STATE_INITIALIZED sets supported to true.
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        String msg = "isSampleRateSupported() has found settings supported by the device:" +
                                "\nSource     = MICROPHONE" +
                                "\nsRate      = " + sampleRate + "Hz" +
                                "\nBufferSize = " + bufferSize +
                                "\nChannel    = MONO" +
                                "\nEncoding   = 16BIT";
                        TraceGuard.logFormatted(context, msg);
                        supported = true;
                    }
                    // The probe object is released on both the success and the failure branch, so
                    // no recorder stays open after the check.
                    audioRecord.release();

                    break;

                // AudioTrack input.
                case SPEAKER:
                    // For the speaker probe, the streamType argument stands in as the AudioTrack
                    // stream type, not the field of the same name.
                    source = streamType;
                    channel = AudioFormat.CHANNEL_OUT_MONO;
                    format = AudioFormat.ENCODING_PCM_16BIT;
                    // Same early rejection as the microphone case, using the AudioTrack minimum
                    // buffer size.
                    bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, format);
                    if (bufferSize == AudioTrack.ERROR_BAD_VALUE) {
                        TraceGuard.logFormatted(context, "Incorrect buffer size detected.");
                        break;
                    }
                    // Streaming mode with the minimum buffer; initialization success is the only
                    // test of support.
                    audioTrack = new AudioTrack(source, sampleRate, channel, format, bufferSize, AudioTrack.MODE_STREAM);
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        String msg = "isSampleRateSupported() has found settings supported by the device:" +
                                "\nSource     = SPEAKER" +
                                "\nStreamType = " + streamType +
                                "\nsRate      = " + sampleRate + "Hz" +
                                "\nBufferSize = " + bufferSize +
                                "\nChannel    = MONO" +
                                "\nEncoding   = 16BIT";
                        TraceGuard.logFormatted(context, msg);
                        supported = true;
                    }
                    // Released immediately, whether or not it initialized.
                    audioTrack.release();

                    break;

                default:
                    TraceGuard.logFormatted(context, "Not supported Device used.");
                    break;
            }

        }
        catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught; the result stays false.
            TraceGuard.logFormatted(context, "Exception caught, error: "+ e.toString());
        }
        finally {
            TraceGuard.exit();
            CLock.getInstance().myUnlock();
        }

        // Runs after the lock is released, so this log line is written outside CLock.
        if( supported == false ) {
            TraceGuard.logFormatted(context, "The "+sampleRate+"Hz Sampling Rate is not supported on this device");
        }

        return supported;
    }


    /**
     * Returns the last value given to setAudioStreamType, or STREAM_VOICE_CALL if none was.
     */
    public int getStreamType() {
        return streamType;
    }


    public int getSpeakerVolumePercentage()
    {
        // Returns 100 when no speaker volume has ever been stored.
        return MobileApplication.instance.configStorage.getUserOverrideInt("SpeakerVolumePercentage",100);
    }

    public void initAudioManager() {

        TraceLog.verbose("AUDIO_CTRL", ">>>>>>>>>>>>>>>>>>> initAudioManager() <<<<<<< using "
                + "m_iAudioStreamType: " + streamType + " <<<<<<<<<<< ");

        // The call settings themselves are applied by AudioSettings; this method only logs the
        // current stream type first.
        AudioSettings.getInstance().applyCallSettings();
    }

    public void setBoostMicrophoneVolume(boolean value)
    {
        // The flag is written twice: once as a boolean and once as a 1 or 0 integer override.
        MobileApplication.instance.configStorage.putBoolean("BoostMicrophoneVolume", value);
        MobileApplication.instance.configStorage.setUserOverrideInt("BoostMicrophoneVolume",value ? 1 : 0);
    }

    public void setBoostSpeakerVolume(boolean value)
    {
        // Same double write as setBoostMicrophoneVolume, under the BoostSpeakerVolume key.
        MobileApplication.instance.configStorage.putBoolean("BoostSpeakerVolume", value);
        MobileApplication.instance.configStorage.setUserOverrideInt("BoostSpeakerVolume",value ? 1 : 0);
    }

    public void onVolumeChanged(int iCurrVolume) {
        if (audioManager != null) {

            // The maximum is read for the stream type stored by setAudioStreamType, so the
            // percentage depends on which stream is current.
            int maxVolume = audioManager.getStreamMaxVolume(AudioController.getInstance().getStreamType());
            // Converts a volume step into a percentage, for example step 7 of a maximum of 15
            // gives 46.67.
            double currPercentageStep =  (double) iCurrVolume / maxVolume * 100.0;

            TraceLog.verbose("AUDIO_CTRL", "AudioController -> volumeChanged(), maxVolume: " + maxVolume +
                                            ", volume: "+iCurrVolume+" ("+currPercentageStep+"%)");
            // The cast drops the fraction, so 46.67 is stored and applied as 46 through the locked
            // setSpeakerVolume.
            AudioController.getInstance().setSpeakerVolume((int) currPercentageStep);
        }
    }
}
