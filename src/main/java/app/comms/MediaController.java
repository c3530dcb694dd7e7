/*
 * Handles the media engine's callbacks: it starts and stops the microphone and speaker, reapplies
 * the user's mute and speaker choices, and turns playout quality into display strings sent by
 * broadcast. The UiFlags object holds those choices; its enabled flag is the speaker state and its
 * visible flag the mute state. setSpeakerOn and setMuted write a flag and apply it in the same
 * step. The active flag is set when the audio method switches and cleared on stop, and decides
 * whether a fresh microphone start reapplies routing and choices. context and connections come
 * only from setContext and setConnections, which must run before the callbacks that use them.
 */
package app.comms;

import GarleLin.CLock;
import GarleLin.Media.IMedia;
import GarleLin.Media.Media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.log.TraceGuard;
import app.log.TraceLog;
import audio.MicSpeakerController;
import audio.AudioSettings;

import solredor.VoipBlast.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class MediaController implements IMedia {

    /**
     * Keeps at most ten strings, seeded with the stored last microphone measurement result, or an
     * empty string when none is stored.
     */
    MeasurementHistory history;
    private UiFlags mediaState;
    private NetworkConnections connections;
    private boolean active;
    private Context context;

    public MediaController(Context context) {
        history = new MeasurementHistory();
        mediaState = new UiFlags();
        active = false;
    }

    /**
     * Marks media as active, reapplies the stored speaker and mute choices to the new path, and
     * uses echo canceller mode 0 for method 1 and mode 1 for any other method. It then requests
     * Bluetooth audio routing by broadcast.
     */
    @Override
    public void IMediaAudioMethodSwitched(int iMethod) {
        TraceGuard.enter();
        try {
            TraceGuard.logFormatted(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);

            active = true;

            setSpeakerOn(mediaState.enabled);
            setMuted(mediaState.visible);

            if (iMethod != 1) {
                AudioSettings.getInstance().setEchoCancellerMode(1);
            } else {
                AudioSettings.getInstance().setEchoCancellerMode(0);
            }

            Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(intent);
        } finally {
            TraceGuard.exit();
        }
    }

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iSampleRate, int iMode, boolean bEchoCanceller) {
        int api = Build.VERSION.SDK_INT;
        TraceGuard.logFormatted(this, "IMediaStartMicrophoneAndSpeaker api: " + api + ", max api: " + Build.VERSION_CODES.M);

        // On API 23 and above, a denied RECORD_AUDIO permission only writes a log entry and
        // nothing starts. A null context skips the permission check and goes on to start.
        if ((api >= Build.VERSION_CODES.M) &&
                (context != null) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)) {
            String className = getClass().getName();
            String message = "[" + className + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission";
            TraceLog.debug("PERMISSION", message);
        } else {
            MicSpeakerController.getInstance().start(iSampleRate, iMode, context);

            // Routing and the stored choices are reapplied only after a method switch has marked
            // media active; before that, the switch callback applies them itself.
            if (active) {
                Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
                context.sendBroadcast(intent);

                setSpeakerOn(mediaState.enabled);
                setMuted(mediaState.visible);
            }
        }
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        TraceGuard.logFormatted(this, "IMediaStopMicrophoneAndSpeaker");
        // Clearing active means the next start does not reapply the choices until another method
        // switch happens.
        MicSpeakerController.getInstance().stop();
        active = false;
    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality) {
        TraceGuard.logFormatted(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);

        String networkQuality;
        String callQuality;

        // Values 0 to 4 are poor, 5 and 6 fair, 7 to 9 good and 10 excellent; anything else is
        // unknown with an empty call-quality string. Example: 6 sends the fair strings with
        // QUALITY_INT 6.
        switch (iQuality) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);
                // On a poor cellular link the user is asked to switch to wifi. This needs
                // setConnections to have been called first.
                switch (connections.getConnectionType()) {
                    case connectionTypeCellular:
                        callQuality = context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;
                    default:
                        callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                        break;
                }
                break;
            case 5:
            case 6:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;
            case 7:
            case 8:
            case 9:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;
            case 10:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                callQuality = context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;
            default:
                networkQuality = context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                callQuality = "";
                break;
        }

        // The raw value is sent along with both strings, so receivers can use either.
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        intent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", networkQuality);
        intent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", callQuality);
        intent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);
        context.sendBroadcast(intent);
    }

    public UiFlags getMediaState() {
        return mediaState;
    }

    public void setConnections(NetworkConnections connections) {
        this.connections = connections;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Flips the mute flag while holding the CLock lock.
     */
    public void toggleMute() {
        CLock.getInstance().myLock();
        setMuted(!mediaState.visible);
        CLock.getInstance().myUnlock();
    }

    public void toggleSpeaker() {
        setSpeakerOn(!mediaState.enabled);
    }

    /**
     * The flag is stored before the engine is told, so a later method switch or microphone start
     * reapplies the same value.
     */
    public void setMuted(boolean isMuted) {
        mediaState.visible = isMuted;
        Media.getInstance().MuteMicrophone(isMuted);
    }

    public void setSpeakerOn(boolean isSpeakerOn) {
        mediaState.enabled = isSpeakerOn;
        AudioSettings.getInstance().applySpeakerPhoneSettings(isSpeakerOn);
    }

    public void reset() {
    }

    private class MeasurementHistory extends ArrayList<String> {
        public MeasurementHistory() {
            super();
            String lastResult = MobileApplication.instance.configStorage
                    .getString("LastMicrophoneMeasurementResult", "");
            add(lastResult);
        }

        /**
         * Caps the list at ten entries: when it is full, the oldest entry at index 0 is removed
         * before the new one is appended. Example: adding to a list of ten drops the first entry
         * and leaves ten.
         */
        @Override
        public boolean add(String newValue) {
            final int MAX_HISTORY_SIZE = 10;

            if (size() < MAX_HISTORY_SIZE) {
                return super.add(newValue);
            }

            //old element at top to be removed
            remove(0);

            return super.add(newValue);
        }
    }
}
