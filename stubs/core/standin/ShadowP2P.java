package standin;

import GarleLin.P2P.P2P;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the native part of GarleLin.P2P (libGarleLin, which can't be had): app-to-app call
 * sessions to another user of the provider, who answers (the provider plays that side and echoes
 * the media), and from one (ProviderServer.ring). Session events reach the app on the core thread.
 */
@Implements(value = P2P.class, isInAndroidSdk = false)
public class ShadowP2P {
    static final int CALL = 1;
    @RealObject P2P real;
    static final Map<Integer, ShadowCallControl.Call> sessions = new ConcurrentHashMap<>();
    static final Map<Integer, String> parties = new ConcurrentHashMap<>();
    static final Map<Integer, String> callers = new ConcurrentHashMap<>();   // incoming sessions: the caller's name

    @Implementation
    protected int Init() {
        return 0;
    }

    @Implementation
    protected int StartCallSession(String sCaller, String sDestination) {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        ShadowCallControl.Call s = new ShadowCallControl.Call(Core.ref());
        real.m_iSystemReference = s.ref;
        sessions.put(s.ref, s);
        parties.put(s.ref, sDestination);
        Core.post(() -> Core.request("session", Core.j("to", sDestination), 0, a -> {
            if (a.optInt("error") != 0) {
                sessions.remove(s.ref);
                Core.cg().P2PSessionError(s.ref, CALL, sDestination, a.optInt("error"), a.optString("text"));
            } else s.id = a.optInt("session");
        }));
        return 0;
    }

    /** Provider events of a session. Core thread. */
    static void event(JSONObject ev) {
        if (ev.optString("state").equals("incoming")) {
            ShadowCallControl.Call s = new ShadowCallControl.Call(Core.ref());
            s.id = ev.optInt("session");
            sessions.put(s.ref, s);
            parties.put(s.ref, ev.optString("from"));
            callers.put(s.ref, ev.optString("name"));
            Core.cg().P2PIncommingSession(s.ref, CALL, ev.optString("from"), ev.optString("name"), "");
            return;
        }
        for (ShadowCallControl.Call s : sessions.values()) {
            if (s.id != ev.optInt("session")) continue;
            if (ev.optString("state").equals("alerting")) Core.cg().P2PSessionAlerting(s.ref, CALL, parties.get(s.ref), "");
            if (ev.optString("state").equals("accepted")) {
                s.connected = true;
                s.media = ShadowMedia.open(s.id, ev.optInt("media"));
                ShadowMedia.start(s);
                Core.cg().P2PSessionAccepted(s.ref, CALL, parties.get(s.ref), "");
            }
            if (ev.optString("state").equals("ended") && sessions.remove(s.ref) != null) {
                ShadowMedia.stop(s);
                Core.cg().P2PEndSession(s.ref, CALL, parties.get(s.ref), ev.optInt("result"), "");
                if (callers.containsKey(s.ref)) Core.cg().P2PCallStatistics(CALL, parties.get(s.ref), callers.remove(s.ref), ev.optInt("result"));
            }
        }
    }

    /** The link to the provider is gone, and the sessions with it. Core thread. */
    static void linkLost() {
        for (ShadowCallControl.Call s : sessions.values()) {
            sessions.remove(s.ref);
            ShadowMedia.stop(s);
            Core.cg().P2PSessionError(s.ref, CALL, parties.get(s.ref), Core.CONNECTION_LOST, "Connection lost");
        }
    }

    private static int end(int ref) {
        ShadowCallControl.Call s = sessions.remove(ref);
        if (s == null) return ProviderServer.NOT_FOUND;
        Core.post(() -> {
            ShadowMedia.stop(s);
            if (s.id != 0) Core.request("sessionEnd", Core.j("session", s.id), 0, a -> { });
        });
        return 0;
    }

    @Implementation
    protected int EndSessionWithResult(int iSessionID, int eCallResult, String sParams) {
        return end(iSessionID);
    }

    @Implementation
    protected int EndSession(int iSessionID, String sParams) {
        return end(iSessionID);
    }

    /** The app has no way to take an incoming session (nothing calls this), so taking one does nothing. */
    @Implementation
    protected int AcceptSession(int iSessionID, String sParams) {
        return sessions.containsKey(iSessionID) ? 0 : ProviderServer.NOT_FOUND;
    }

    @Implementation
    protected int RejectSession(int iSessionID, String sParams) {
        return end(iSessionID);
    }
}
