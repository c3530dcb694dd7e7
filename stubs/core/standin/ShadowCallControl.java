package standin;

import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.CallControl (libGarleLin, which can't be had): VoIP
 * calls through the provider, which plays the far end. Call progress, charges and the end reach
 * the app on the core thread through CGarleLin's Callcontrol* callbacks; media runs over a UDP
 * connection the app opens for the core (see {@link ShadowMedia}).
 */
@Implements(value = CallControl.class, isInAndroidSdk = false)
public class ShadowCallControl {
    // end causes as the app reads them
    static final int NORMAL = 1, SYSTEM_FAILURE = 4, NETWORK = 17;

    /** A call: the app's reference, the provider's call id, the media connection. */
    static class Call {
        final int ref;
        int id, media;
        boolean connected;
        Call(int ref) { this.ref = ref; }
    }

    static final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    static volatile Media.TCodec enforcedCodec;

    static Call byId(int id) {
        for (Call c : calls.values()) if (c.id == id) return c;
        return null;
    }

    static int cause(int error) {
        switch (error) {
            case ProviderServer.BALANCE_TOO_LOW:
            case ProviderServer.INVALID_NUMBER:
            case ProviderServer.NOT_ALLOWED: return error;
            case Core.CONNECTION_LOST:
            case Core.NO_SERVER: return NETWORK;
            default: return SYSTEM_FAILURE;
        }
    }

    /** The app passes a one-slot array as codecs and reads the call reference from it. */
    @Implementation
    protected int StartCall(int[] codecs, String number, int callbackCallId, int composeMessageId, int accessNumberId, int accessNumberEntry) {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        Call call = new Call(Core.ref());
        codecs[0] = call.ref;
        calls.put(call.ref, call);
        Core.post(() -> Core.request("call", Core.j("to", number), 0, a -> {
            if (!calls.containsKey(call.ref)) {   // ended before the provider answered
                if (a.optInt("error") == 0) Core.request("hangup", Core.j("call", a.optInt("call")), 0, x -> { });
                return;
            }
            if (a.optInt("error") != 0) {
                calls.remove(call.ref);
                Core.cg().CallcontrolEnd(call.ref, cause(a.optInt("error")), a.optString("text"));
                return;
            }
            call.id = a.optInt("call");
            call.media = ShadowMedia.open(call.id, a.optInt("media"));
            Core.cg().CallControlCharge(call.ref, a.optLong("setup"), a.optLong("tariff"), a.optInt("interval"));
        }));
        return 0;
    }

    /** Provider events of a call. Core thread. */
    static void event(JSONObject ev) {
        Call call = byId(ev.optInt("call"));
        if (call == null) return;
        switch (ev.optString("state")) {
            case "ringing":
                Core.cg().CallcontrolRinging(call.ref);
                break;
            case "connected":
                call.connected = true;
                ShadowMedia.start(call);
                Core.cg().CallcontrolConnected(call.ref);
                break;
            case "ended":
                calls.remove(call.ref);
                ShadowMedia.stop(call);
                Core.cg().CallcontrolEnd(call.ref, ev.optInt("cause"), ev.optString("text"));   // the app logs the call, then its charge
                Core.cg().CallControlTotalCharge(call.ref, true, ev.optLong("charge") * 100, ev.optInt("duration"));
                break;
        }
    }

    /** Ends a call the app or the audio device gave up: the provider charges it. Core thread. */
    static void hangUp(Call call) {
        ShadowMedia.stop(call);
        if (call.id == 0) return;   // the provider never knew it; StartCall's answer hangs up
        Core.request("hangup", Core.j("call", call.id), 0, a -> {
            if (a.optInt("error") == 0)
                Core.cg().CallControlTotalCharge(call.ref, true, a.optLong("charge") * 100, a.optInt("duration"));
        });
    }

    /** The link to the provider is gone: its calls are gone too. Core thread. */
    static void linkLost() {
        for (Call call : calls.values()) {
            calls.remove(call.ref);
            ShadowMedia.stop(call);
            Core.cg().CallcontrolEnd(call.ref, NETWORK, "Connection lost");
        }
    }

    @Implementation
    protected int EndCall(int callId) {
        Call call = calls.remove(callId);
        if (call == null) return ProviderServer.NOT_FOUND;
        Core.post(() -> hangUp(call));
        return 0;
    }

    @Implementation
    protected void AudioDeviceStopped(int config, String audioStreamType) {
        EndCall(config);
    }

    @Implementation
    protected int SendDtmf(int callId, String digits) {
        Call call = calls.get(callId);
        if (call == null || !call.connected) return ProviderServer.NOT_FOUND;
        if (digits == null || !digits.matches("[0-9*#A-D]+")) return ProviderServer.MISSING_PARAMETER;
        Core.post(() -> Core.request("dtmf", Core.j("call", call.id, "digits", digits), 0, a -> { }));
        return 0;
    }

    /** The provider's permission; the balance is checked when the call starts (it ends with cause 7). */
    @Implementation
    protected boolean IsVoipCallAllowed() {
        return Core.feature(0);
    }

    @Implementation
    protected void SetEnforcedCodec(Media.TCodec codec) {
        enforcedCodec = codec;
    }

    @Implementation
    protected void ResetEnforcedCodec() {
        enforcedCodec = null;
    }

    @Implementation
    protected Media.TCodec GetEnforcedCodec() {
        return enforcedCodec;
    }
}
