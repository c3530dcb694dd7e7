package standin;

import GarleLin.CGarleLin;
import GarleLin.Overview.StateRegister;
import GarleLin.UserAccount.IUserAccount.UserState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * STAND-IN for the native core (libGarleLin), which can't be had: the engine behind the Robolectric
 * shadows of the GarleLin classes in this folder. It runs one core thread; every event reaches the
 * app on that thread, after the native call that caused it has returned, through CGarleLin's public
 * callback methods. It holds no lock of its own while calling back (CGarleLin takes CLock).
 * <p>
 * It talks to the provider (here {@link ProviderServer}) the way the real core does: it asks the
 * app for connections through CGarleLin's Connections* callbacks (the app's IConnections opens the
 * sockets) and hears back through the GarleLin.Connections natives ({@code ShadowConnections}).
 * Wire protocol: one JSON object a line (see ProviderServer). The server's address is the core's
 * test-server setting (Connections.SetTestConnectionServer), persisted under
 * {@value #SERVER_SETTING} through the app's ConfigurationStorage* callbacks and read at Init.
 * Only 127.0.0.1 is ever contacted: without that setting there is no server, and a name that does
 * not resolve to 127.0.0.1 is refused. Credentials are persisted the same way, for auto-log-on.
 */
public final class Core {
    static final byte[] KEY = new byte[0];          // PhoneConfigStorage: an empty key stores plain text
    public static final String SERVER_SETTING = "TestConnectionServer";
    public static final int NO_SERVER = 1000, CONNECTION_LOST = 2;   // 2: the app's ErrorCode.connectionLostError
    // IUserAccount.UserState ids
    static final int CONNECTING = 0, DISCONNECTED = 1, LOGGED_OFF = 2, LOGGING_ON = 3, LOGGED_ON = 5, LOGON_FAILED = 6, CONNECTED = 11;

    /** A connection the app opened for the core (TCP or UDP), by reference. */
    interface Link {
        void connected();
        void data(byte[] data);
        void closed(int code, String reason);
    }

    private static volatile ScheduledExecutorService thread;
    static final AtomicInteger refs = new AtomicInteger(100);
    static final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
    static final Map<Integer, Link> links = new ConcurrentHashMap<>();
    static final Map<Integer, Consumer<String[]>> dnsQueries = new ConcurrentHashMap<>();
    static final Map<Integer, Consumer<String>> webRequests = new ConcurrentHashMap<>();

    static volatile String serverSetting;            // the test-server setting (JSON), read at Init
    static volatile boolean serverSettingUnsaved;    // set before Init: persisted at Init
    static volatile String user, password;           // the credentials the core logs on with
    static volatile JSONObject account;              // the provider's account while logged on
    static volatile int state = LOGGED_OFF;
    static volatile boolean wantLoggedOn;

    // written during ConfigurationStorage* callbacks (set...Result natives); core thread
    static String settingResult, deviceId = "", appName = "";
    static String[] storedAccount;

    // the link to the provider; core thread only
    static int link;
    static boolean linkUp, retrying;
    static int nextId;
    static ByteArrayOutputStream inbuf = new ByteArrayOutputStream();
    static List<JSONObject> waiting = new ArrayList<>();
    static Map<Integer, Consumer<JSONObject>> pending = new HashMap<>();

    static CGarleLin cg() { return CGarleLin.getInstance(); }

    static int ref() { return refs.incrementAndGet(); }

    /** Runs on the core thread, after the current native call returns. */
    static void post(Runnable r) { later(0, r); }

    static void later(long ms, Runnable r) {
        ScheduledExecutorService t = thread;
        if (t == null || t.isShutdown()) return;   // core not started or stopped: nothing happens
        t.schedule(() -> {
            try { r.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }, ms, TimeUnit.MILLISECONDS);
    }

    static JSONObject j(Object... kv) { return ProviderServer.j(kv); }

    // ---- life cycle ----------------------------------------------------------------------------

    /** CGarleLin.Init: a fresh core; reads its settings and stored account, logs on if it has one, else tells the app it is logged off. */
    static void start() {
        stop();
        thread = Executors.newSingleThreadScheduledExecutor(r -> ProviderServer.daemon(r, "GarleLin core"));
        post(() -> {
            cg().ConfigurationStorageGetApplicationInfo();
            cg().ConfigurationStorageGetUniqueNr();
            if (serverSettingUnsaved) saveServerSetting();
            else serverSetting = setting(SERVER_SETTING);
            storedAccount = null;
            if (cg().ConfigurationStorageGetUserAccount(KEY) && !storedAccount[0].isEmpty()) {
                user = storedAccount[0];
                password = storedAccount[1];
                logon();
            } else report(LOGGED_OFF, 0, "");
        });
    }

    /** CGarleLin.Exit: ends calls, logs off (keeping the stored account) and stops the core thread. */
    static void exit() {
        post(() -> {
            wantLoggedOn = false;
            ShadowCallControl.linkLost();
            if (linkUp) write(j("op", "logoff", "id", 0));
            if (link != 0) cg().ConnectionsCancelConnection(link, "exit");
            link = 0; linkUp = false;
            if (state != LOGGED_OFF) report(LOGGED_OFF, 0, "");
        });
        ScheduledExecutorService t = thread;
        if (t != null) t.shutdown();
    }

    /** A new Init (or the end of a test): forgets everything of the previous core. */
    static void stop() {
        ScheduledExecutorService t = thread;
        thread = null;
        if (t != null) t.shutdownNow();
        links.clear(); dnsQueries.clear(); webRequests.clear(); cancelled.clear(); pending.clear(); waiting.clear();
        link = 0; linkUp = false; retrying = false; inbuf.reset();
        user = password = null; account = null; state = LOGGED_OFF; wantLoggedOn = false; ShadowUserAccount.pushToken = null;
        ShadowCallControl.calls.clear(); ShadowPhone2PhoneControl.calls.clear(); ShadowP2P.sessions.clear(); ShadowMedia.active = null;
    }

    /** Connections.SetTestConnectionServer: the core keeps the setting and persists it. */
    static void setServerSetting(String json) {
        serverSetting = json;
        serverSettingUnsaved = true;
        post(Core::saveServerSetting);
    }

    static void saveServerSetting() {
        serverSettingUnsaved = false;
        cg().ConfigurationStorageSettingSet(KEY, SERVER_SETTING, serverSetting);
    }

    /** Connections.ReconnectRequest: drops the link; the session comes back by itself. */
    static void reconnect() {
        int l = link;
        Link k = links.get(l);
        if (l != 0) cg().ConnectionsCancelConnection(l, "reconnect");
        if (k != null) k.closed(0, "Reconnect");
        else if (wantLoggedOn && state != LOGGED_ON) logon();
    }

    static int serverPort() {
        try {
            return new JSONObject(serverSetting).optInt("port");
        } catch (JSONException | NullPointerException e) {
            return 0;
        }
    }

    static String setting(String key) {
        settingResult = null;
        return cg().ConfigurationStorageSettingGet(KEY, key) ? settingResult : null;
    }

    // ---- the link to the provider ---------------------------------------------------------------

    /** Sends a request; reply gets the answer, or {"error":NO_SERVER|CONNECTION_LOST} if the link fails. Core thread. */
    static void request(String op, JSONObject args, int ref, Consumer<JSONObject> reply) {
        ProviderServer.put(args, "op", op);
        ProviderServer.put(args, "id", ++nextId);
        pending.put(nextId, answer -> {
            if (ref == 0 || !cancelled.remove(ref)) reply.accept(answer);
        });
        if (linkUp) write(args);
        else { waiting.add(args); connect(); }
    }

    static void write(JSONObject msg) {
        byte[] b = (msg + "\n").getBytes(StandardCharsets.UTF_8);
        cg().ConnectionsSendData(link, b, b.length);
    }

    private static void connect() {
        if (link != 0) return;
        JSONObject server = null;
        try {
            String s = serverSetting;
            if (s != null && !s.isEmpty()) server = new JSONObject(s);
        } catch (JSONException ignored) { }
        if (server == null || !server.optBoolean("use_custom_settings")) {
            fail(NO_SERVER, "No server configured");
            return;
        }
        String host = server.optString("address");
        int port = server.optInt("port");
        link = ref();
        if (host.matches("[0-9.]+")) { open(host, port); return; }
        int query = link;
        dnsQueries.put(query, addresses -> open(addresses.length > 0 ? addresses[0] : "", port));
        if (!cg().ConnectionsDnsQuery(query, host)) { dnsQueries.remove(query); open("", port); }
    }

    private static void open(String ip, int port) {
        int ref = link;
        if (!ip.equals("127.0.0.1")) { link = 0; fail(NO_SERVER, "Refused server address " + ip); return; }
        links.put(ref, new Link() {
            public void connected() {
                linkUp = true;
                StateRegister.instance.Set("Connection", "Server", ip + ":" + port);
                if (wantLoggedOn && state != LOGGED_ON) { report(CONNECTED, 0, ""); report(LOGGING_ON, 0, ""); }
                for (JSONObject w : waiting) write(w);
                waiting.clear();
            }
            public void data(byte[] data) {
                inbuf.write(data, 0, data.length);
                byte[] all = inbuf.toByteArray();
                int start = 0;
                for (int i = 0; i < all.length; i++) {
                    if (all[i] != '\n') continue;
                    String line = new String(all, start, i - start, StandardCharsets.UTF_8);
                    start = i + 1;
                    try { dispatch(new JSONObject(line)); } catch (JSONException e) { e.printStackTrace(); }
                }
                inbuf.reset();
                inbuf.write(all, start, all.length - start);
            }
            public void closed(int code, String reason) {
                links.remove(ref);
                link = 0; linkUp = false; inbuf.reset();
                StateRegister.instance.Set("Connection", "Server", "closed");
                fail(CONNECTION_LOST, reason == null || reason.isEmpty() ? "Connection lost" : reason);
                ShadowCallControl.linkLost();
                ShadowPhone2PhoneControl.linkLost();
                ShadowP2P.linkLost();
                if (state == LOGGED_ON) lost(CONNECTION_LOST, "Connection lost");
            }
        });
        if (!cg().ConnectionsStartTcpConnection(ref, ip, port)) {
            links.remove(ref);
            link = 0;
            fail(NO_SERVER, "Connection refused");
        }
    }

    /** Answers every open request with an error (its handler decides what that means). */
    private static void fail(int code, String text) {
        List<Consumer<JSONObject>> handlers = new ArrayList<>(pending.values());
        pending.clear(); waiting.clear();
        for (Consumer<JSONObject> h : handlers) h.accept(j("error", code, "text", text));
    }

    private static void dispatch(JSONObject msg) {
        if (msg.has("re")) {
            Consumer<JSONObject> h = pending.remove(msg.optInt("re"));
            if (h != null) h.accept(msg);
            return;
        }
        switch (msg.optString("ev")) {
            case "account": setAccount(msg.optJSONObject("account")); break;
            case "call": ShadowCallControl.event(msg); break;
            case "p2p": case "p2pEnd": ShadowPhone2PhoneControl.event(msg); break;
            case "session": ShadowP2P.event(msg); break;
            case "payment": ShadowPayment.event(msg); break;
        }
    }

    // ---- session --------------------------------------------------------------------------------

    static void report(int newState, int error, String text) {
        state = newState;
        StateRegister.instance.Set("UserAccount", "State", UserState.parse(newState));   // the core's state, for the app's overview
        cg().UserAccountUserLogonResult(0, newState, error, text);
    }

    /** Logs on with the current credentials. Core thread. */
    static void logon() {
        String u = user, p = password;
        if (u == null) return;
        wantLoggedOn = true;
        report(linkUp ? LOGGING_ON : CONNECTING, 0, "");
        request("logon", j("user", u, "password", p, "device", deviceId, "app", appName), 0, r -> {
            int error = r.optInt("error");
            if (error == 0) {
                cg().ConfigurationStorageStoreUserAccount(KEY, u, p);
                account = r.optJSONObject("account");    // the app reads it while it takes the new state
                report(LOGGED_ON, 0, "");
                setAccount(account);
                ShadowUserAccount.sendPushToken();
                cg().UserAccountGetContactList();    // which of the phone's numbers are the provider's users
            } else if (error == CONNECTION_LOST || error == NO_SERVER) {
                lost(error, r.optString("text"));
            } else {
                wantLoggedOn = false;
                account = null;
                report(LOGON_FAILED, error, r.optString("text"));
            }
        });
    }

    /** The link is gone: report it and, while a log-on is wanted and a server is set, try again. */
    static void lost(int error, String text) {
        account = null;
        report(DISCONNECTED, error, text);
        if (error == CONNECTION_LOST && wantLoggedOn && !retrying) {
            retrying = true;
            later(2000, () -> { retrying = false; if (wantLoggedOn && state != LOGGED_ON) logon(); });
        }
    }

    static void logoff() {
        wantLoggedOn = false;
        cg().ConfigurationStorageStoreUserAccount(KEY, "", "");
        Runnable done = () -> { account = null; report(LOGGED_OFF, 0, ""); };
        if (linkUp) request("logoff", j(), 0, r -> done.run());
        else done.run();
    }

    /** A new account snapshot from the provider: balance and number list go to the app. */
    static void setAccount(JSONObject a) {
        if (a == null) return;
        JSONObject old = account;
        account = a;
        cg().UserAccountUserBalanceInformationString(a.optLong("balance") / 1e6f, a.optString("currency"));
        if (old != null && !String.valueOf(old.optJSONArray("numbers")).equals(String.valueOf(a.optJSONArray("numbers"))))
            cg().UserAccountPhoneNumberListUpdated();
    }

    static boolean loggedOn() { return state == LOGGED_ON && account != null; }

    static boolean feature(int id) {
        JSONObject a = account;
        if (!loggedOn() || a.optJSONArray("features") == null) return false;
        for (int i = 0; i < a.optJSONArray("features").length(); i++) if (a.optJSONArray("features").optInt(i) == id) return true;
        return false;
    }
}
