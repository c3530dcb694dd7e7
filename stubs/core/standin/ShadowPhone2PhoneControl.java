package standin;

import GarleLin.Phone2PhoneControl.Phone2PhoneControl;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the native part of GarleLin.Phone2PhoneControl (libGarleLin, which can't be had):
 * call-back calls, where the provider rings the user's own phone (leg A) and then the destination
 * (leg B). Leg updates and the end reach the app on the core thread.
 */
@Implements(value = Phone2PhoneControl.class, isInAndroidSdk = false)
public class ShadowPhone2PhoneControl {
    @RealObject Phone2PhoneControl real;
    static final Map<Integer, JSONObject> calls = new ConcurrentHashMap<>();   // app reference -> last leg update

    static int state(String s) {
        switch (s) {
            case "dialing": return 1;
            case "ringing": return 2;
            case "connected": return 3;
            default: return 0;
        }
    }

    static Integer refOf(int id) {
        for (Map.Entry<Integer, JSONObject> e : calls.entrySet()) if (e.getValue().optInt("call") == id) return e.getKey();
        return null;
    }

    @Implementation
    protected void Init() {
    }

    @Implementation
    protected int StartCall(int[] iSystemReference, String aNumber, String bNumber) {
        if (!Core.loggedOn()) return ProviderServer.NOT_LOGGED_ON;
        int ref = Core.ref();
        iSystemReference[0] = ref;
        calls.put(ref, Core.j("a", aNumber, "b", bNumber, "aState", "dialing", "bState", "idle"));
        Core.post(() -> Core.request("p2p", Core.j("a", aNumber, "b", bNumber), 0, a -> {
            if (a.optInt("error") != 0) {
                calls.remove(ref);
                Core.cg().Phone2PhoneControlCallEnd(ref, ShadowCallControl.cause(a.optInt("error")), 0);
                return;
            }
            if (!calls.containsKey(ref)) { Core.request("p2pEnd", Core.j("call", a.optInt("call")), 0, x -> { }); return; }
            ProviderServer.put(calls.get(ref), "call", a.optInt("call"));
        }));
        return 0;
    }

    /** Provider events: a leg changed, or the call ended. Core thread. */
    static void event(JSONObject ev) {
        Integer ref = refOf(ev.optInt("call"));
        if (ref == null) return;
        if (ev.optString("ev").equals("p2pEnd")) {
            calls.remove(ref);
            int cause = ev.optInt("cause");
            Core.cg().Phone2PhoneControlCallEnd(ref, cause, cause == 2 || cause == 3 ? 2 : 3);
            return;
        }
        calls.put(ref, ev);
        Core.cg().Phone2PhoneControlCallUpdate(ref, ev.optString("a"), state(ev.optString("aState")), ev.optInt("aSecs"), true, ev.optLong("setup"), ev.optLong("tariff"), ev.optInt("interval"),
                ev.optString("b"), state(ev.optString("bState")), ev.optInt("bSecs"), true, ev.optLong("setup"), ev.optLong("tariff"), ev.optInt("interval"));
    }

    /** The link to the provider is gone, and the provider's call with it. Core thread. */
    static void linkLost() {
        for (Integer ref : calls.keySet()) if (calls.remove(ref) != null) Core.cg().Phone2PhoneControlCallEnd(ref, ShadowCallControl.SYSTEM_FAILURE, 0);
    }

    @Implementation
    protected int EndCall(int iSystemReference) {
        JSONObject call = calls.remove(iSystemReference);
        if (call == null) return ProviderServer.NOT_FOUND;
        Core.post(() -> {
            if (call.has("call")) Core.request("p2pEnd", Core.j("call", call.optInt("call")), 0, a -> { });
            Core.cg().Phone2PhoneControlCallEnd(iSystemReference, ShadowCallControl.NORMAL, 3);
        });
        return 0;
    }

    @Implementation
    protected boolean IsPhone2PhoneAllowed() {
        return Core.feature(3);
    }

    @Implementation
    protected int GetCallInformation(int iSystemReference) {
        JSONObject c = calls.get(iSystemReference);
        if (c == null) return ProviderServer.NOT_FOUND;
        boolean charged = c.has("tariff");
        real.SetCallInformation(c.optString("a"), state(c.optString("aState")), c.optInt("aSecs"), charged, c.optLong("setup"), c.optLong("tariff"), c.optInt("interval"),
                c.optString("b"), state(c.optString("bState")), c.optInt("bSecs"), charged, c.optLong("setup"), c.optLong("tariff"), c.optInt("interval"));
        return 0;
    }
}
