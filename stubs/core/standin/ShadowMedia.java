package standin;

import GarleLin.Media.Media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native media engine behind GarleLin.Media (libGarleLin, which can't be had):
 * 8 kHz 16-bit PCM in datagrams of [call id][samples] over a UDP connection the app opens for the
 * core; the provider echoes them, and what comes back is what the speaker plays. No codec, no
 * echo canceller.
 */
@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowMedia {
    static final int RATE = 8000, FRAME = 160;
    static volatile ShadowCallControl.Call active;
    static volatile boolean muted;
    public static volatile int gain = 100, volume = 100;   // the last percentages the app set
    static final ArrayDeque<Short> playout = new ArrayDeque<>();

    /** Opens the media connection for a call; returns its reference. Core thread. */
    static int open(int callId, int port) {
        int ref = Core.ref();
        Core.links.put(ref, new Core.Link() {
            public void connected() { }
            public void data(byte[] data) {
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (data.length < 4 || b.getInt() != callId) return;
                synchronized (playout) {
                    while (b.remaining() >= 2) playout.add(b.getShort());
                    while (playout.size() > RATE) playout.poll();   // keep at most a second
                }
            }
            public void closed(int code, String reason) { Core.links.remove(ref); }
        });
        Core.cg().ConnectionsStartUdpConnection(ref, "127.0.0.1", port, true);
        return ref;
    }

    static void start(ShadowCallControl.Call call) {
        active = call;
        Core.cg().MediaSetAndroidAudioManager();
        Core.cg().MediaStartMicrophoneAndSpeaker(RATE, RATE, true);
    }

    static void stop(ShadowCallControl.Call call) {
        if (call.media != 0 && Core.links.remove(call.media) != null) Core.cg().ConnectionsCancelConnection(call.media, "call ended");
        if (active != call) return;
        active = null;
        synchronized (playout) { playout.clear(); }
        Core.cg().MediaStopMicrophoneAndSpeaker();
    }

    /** Sends the samples to the far end; 1002 when no call is connected. */
    @Implementation
    protected int MicrophoneData(short[] sSamples, int iSamples) {
        ShadowCallControl.Call call = active;
        if (call == null) return 1002;
        ByteBuffer b = ByteBuffer.allocate(4 + 2 * iSamples).order(ByteOrder.LITTLE_ENDIAN).putInt(call.id);
        for (int i = 0; i < iSamples; i++) b.putShort(muted ? 0 : (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sSamples[i] * gain / 100)));
        Core.cg().ConnectionsSendData(call.media, b.array(), b.capacity());
        return 0;
    }

    @Implementation
    protected void GetSamplesForPlayer(int iSamples, short[] sSamples) {
        synchronized (playout) {
            for (int i = 0; i < iSamples; i++) {
                Short s = playout.poll();
                sSamples[i] = s == null ? 0 : (short) (s * volume / 100);
            }
        }
    }

    @Implementation
    protected void SpeakerBufferPlayedEmptyDetected() {
    }

    /** Audio that fails during a call ends the call. */
    @Implementation
    protected void JavaAudioStopped(boolean bErrorOccurred, String sErrorMessage) {
        ShadowCallControl.Call call = active;
        if (!bErrorOccurred || call == null) return;
        ShadowCallControl.calls.remove(call.ref);
        Core.post(() -> {
            ShadowCallControl.hangUp(call);
            Core.cg().CallcontrolEnd(call.ref, ShadowCallControl.SYSTEM_FAILURE, sErrorMessage);
        });
    }

    @Implementation
    protected void MuteMicrophone(boolean bMute) {
        muted = bMute;
    }

    @Implementation
    protected void SetMicrophoneGainPercentage(int iPercentage) {
        gain = iPercentage;
    }

    @Implementation
    protected void SetSpeakerVolumePercentage(int iPercentage) {
        volume = iPercentage;
    }

    @Implementation
    protected int GetEchoCancellerSamplesPerFrame() {
        return FRAME;
    }

    /** There is no echo canceller, so no traced frames. */
    @Implementation
    protected boolean GetEchoCancellerTraceFrame(short[] sReference, short[] sOutput) {
        return false;
    }

    @Implementation
    protected void SetEchoCancellerTraceMaxBufferSize(int iFrames) {
    }
}
