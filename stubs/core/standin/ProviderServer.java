package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;

import jdk.security.jarsigner.JarSigner;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * STAND-IN for the provider's servers (VoIP/account/billing back end) that the native core
 * (libGarleLin) talks to. The real servers can't be had; this one listens on 127.0.0.1 only, on an
 * ephemeral port, and keeps in memory what a provider keeps: accounts and passwords, balance and
 * currency, own numbers with their verification codes, caller id, calls and their legs, SMS,
 * payments, feedback. The core stand-in (see {@link Core}) reaches it only through the app's own
 * connection layer (IConnections), over:
 * <ul>
 * <li>TCP, newline-delimited JSON. Request {"id":n,"op":"logon",...}; answer {"re":n,"error":0,...}
 *     (error 0 = ok, else one of the codes below); events pushed at any time {"ev":"call",...}.
 *     Ops: logon logoff account register providers forgotPassword setNumbers setCli verify validate autoVerify
 *     callEndVerify cancelVerify verifyTypes anonCli feedback url call hangup dtmf p2p p2pEnd
 *     session sessionEnd sms paymentMethods costs pay payGoogle localAccess contacts pushToken pushMessages stats ping.
 *     Events: account (fresh account snapshot), call (state ringing|connected|ended, cause, charge,
 *     duration), p2p (both legs), p2pEnd, session (incoming|alerting|accepted|ended), payment.</li>
 * <li>HTTP/1.1 on the same TCP port (told apart by the first line): the pages whose URLs the core
 *     hands out: /register?t= (activates a registration), /dashboard?t= (the account page: the
 *     auto-login lands on the dashboard), /topup?t=
 *     (mobile top-up; POST amount=cents), /pay?p= (payment page; POST result=ok|cancel redirects to
 *     the app's success/failed/cancel URL), /status, /api/Tests/Jars (the network test package for
 *     the app's dynamic test, signed with the stand-in's own key, which the app does not trust).</li>
 * <li>UDP on {@link #mediaPort()}: media; every datagram is echoed to its sender (the far end).</li>
 * </ul>
 * Seeding and inspection API for tests (the server starts with no accounts):
 * {@code ProviderServer s = ProviderServer.start();} {@code s.addAccount(user, password)} returns
 * the {@link Account} (set {@code balance} in micro-units, currency, country, features, numbers
 * with {@code addNumber(nr, verified)}, inbox messages with {@code addMessage(id, createdMs, title,
 * text)}); {@code s.account(user)}; {@code s.code(nr)} = the last
 * verification code sent to nr (by SMS or voice); {@code s.messagesTo(nr)} = SMS delivered to nr;
 * {@code s.feedback}, {@code s.statistics}, {@code s.payments}, {@code s.calls} (lists; a call keeps the DTMF digits
 * sent in it); {@code s.ring(user, fromUser, ringMs)} places an app-to-app call to user's app; {@code s.farEnd(nr, behaviour)}
 * with "answer" (default), "busy", "noanswer" or "hangup:&lt;ms&gt;"; {@code s.answerDelayMs};
 * {@code s.rate(prefix, setupMicro, tariffMicroPerMin, intervalSecs)}; {@code s.vatPercent},
 * {@code s.feeCents}, {@code s.welcomeCredit}; {@code s.dropConnections()} closes every client
 * connection; {@code s.close()}. Money is in micro-units of the account's currency
 * (1.00 = 1 000 000); payments are in cents.
 */
public class ProviderServer implements Closeable {
    // Error codes on the wire (also what the core hands to the app).
    public static final int OK = 0, BAD_CREDENTIALS = 113, USER_EXISTS = 133, NOT_LOGGED_ON = 120,
            BALANCE_TOO_LOW = 7, INVALID_NUMBER = 8, NOT_ALLOWED = 10, MISSING_PARAMETER = 11,
            NOT_FOUND = 404, NOT_VERIFIED = 140, INVALID_CODE = 100000, NO_CODE = 100001, ALREADY_VERIFIED = 3, MISSED = 9;

    public static class Account {
        public final String user;
        public String password, currency = "EUR", email = "", label = "program.example";
        public long balance;
        public int country, product = 1, brand = 1;
        public boolean anonymousAllowed = true;
        public final List<Integer> features = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6));
        public final Map<String, Boolean> numbers = new LinkedHashMap<>();   // number -> verified
        public final Map<String, Integer> numberTypes = new HashMap<>();
        public String cli = "", voipIn = "", pushToken = "";
        public final List<JSONObject> inbox = new CopyOnWriteArrayList<>();   // notibox messages: id, created, content (a push's JSON)
        public boolean cliRestricted, active = true;

        Account(String user, String password) { this.user = user; this.password = password; }

        public Account addNumber(String nr, boolean verified) { numbers.put(nr, verified); numberTypes.put(nr, 3); return this; }
        public Account addMessage(int id, long created, String title, String text) {
            inbox.add(j("id", id, "created", created, "content", j("title", title, "content", text).toString()));
            return this;
        }
    }

    public static class Call {
        public final int id; public final String user, from, to; public final long setup, tariff; public final int interval;
        public String state = "dialing", bState = "idle", dtmf = ""; public long connectedAt, bConnectedAt, charge; public int cause, durationMs;
        final boolean p2p; final Client client;
        Call(int id, Client c, String from, String to, long[] rate, boolean p2p) {
            this.id = id; this.client = c; this.user = c.account.user; this.from = from; this.to = to;
            setup = rate[0]; tariff = rate[1]; interval = (int) rate[2]; this.p2p = p2p;
        }
    }

    public static class Payment {
        public final int id; public final String user, method; public final long cents; public int status = 10; // 10 pending, 20 success, 30 cancelled
        final String okUrl, failUrl, cancelUrl;
        Payment(int id, String user, String method, long cents, String ok, String fail, String cancel) {
            this.id = id; this.user = user; this.method = method; this.cents = cents; okUrl = ok; failUrl = fail; cancelUrl = cancel;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>(), farEnds = new HashMap<>();
    final Map<String, Account> registrations = new HashMap<>();
    final Map<Integer, String> ringing = new java.util.concurrent.ConcurrentHashMap<>();   // incoming session -> called user
    final Map<String, List<String>> mailboxes = new HashMap<>();
    final Map<String, long[]> rates = new LinkedHashMap<>();
    final Map<String, Long> autoVerifyStarted = new HashMap<>();
    public final List<JSONObject> feedback = new CopyOnWriteArrayList<>(), statistics = new CopyOnWriteArrayList<>();
    public final List<Payment> payments = new CopyOnWriteArrayList<>();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final List<JSONObject> products = new CopyOnWriteArrayList<>();
    final List<Client> clients = new CopyOnWriteArrayList<>();
    public volatile long answerDelayMs = 300, welcomeCredit, smsRate = 70_000;
    public volatile int vatPercent = 21, feeCents, mediaPackets;
    public final String accessNumber;
    final SecureRandom random = new SecureRandom();
    final ServerSocket server;
    final DatagramSocket media;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "provider timer"));
    int nextId = 1;
    byte[] testJar;

    public static ProviderServer start() throws IOException { return new ProviderServer(); }

    ProviderServer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(0, 50, loopback);
        media = new DatagramSocket(new InetSocketAddress(loopback, 0));
        accessNumber = "+800" + port();
        rates.put("", new long[]{0, 20_000, 60});
        products.add(j("id", 1, "type", 0, "country", 0, "name", "Program"));
        daemon(this::accept, "provider accept").start();
        daemon(this::echo, "provider media").start();
    }

    public String address() { return "127.0.0.1"; }
    public int port() { return server.getLocalPort(); }
    public int mediaPort() { return media.getLocalPort(); }

    public synchronized Account addAccount(String user, String password) {
        Account a = new Account(user, password);
        accounts.put(user, a);
        return a;
    }
    public synchronized Account account(String user) { return accounts.get(user); }
    public synchronized String code(String nr) { return codes.get(nr); }
    public synchronized List<String> messagesTo(String nr) { return new ArrayList<>(mailboxes.getOrDefault(nr, List.of())); }
    public synchronized void farEnd(String nr, String behaviour) { farEnds.put(nr, behaviour); }
    public synchronized void rate(String prefix, long setup, long tariff, int interval) { rates.put(prefix, new long[]{setup, tariff, interval}); }

    /** Another app user (from) calls user's app; unless the app ends the session, the caller gives up after ringMs (missed). */
    public synchronized int ring(String user, String from, long ringMs) {
        Account to = accounts.get(user);
        int id = nextId++;
        ringing.put(id, user);
        event(to, j("ev", "session", "session", id, "state", "incoming", "from", from, "name", from));
        timer.schedule(() -> {
            if (ringing.remove(id) != null) event(to, j("ev", "session", "session", id, "state", "ended", "result", MISSED));
        }, ringMs, TimeUnit.MILLISECONDS);
        return id;
    }

    /** Closes every client connection, as a server restart or network loss would. */
    public void dropConnections() {
        for (Client c : clients) c.close();
    }

    @Override
    public void close() {
        try { server.close(); } catch (IOException ignored) { }
        media.close();
        dropConnections();
        timer.shutdownNow();
    }

    // ---- plumbing --------------------------------------------------------------------------

    static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }

    static JSONObject j(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s), "provider client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void echo() {
        byte[] buf = new byte[2048];
        while (!media.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                media.receive(p);
                mediaPackets++;
                media.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Client c = new Client(s);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line != null && (line.startsWith("GET ") || line.startsWith("POST "))) {
                http(line, in, s.getOutputStream());
                return;
            }
            clients.add(c);
            for (; line != null; line = in.readLine()) {
                if (line.isEmpty()) continue;
                JSONObject req = new JSONObject(line);
                JSONObject answer;
                try {
                    answer = handle(c, req.optString("op"), req);
                } catch (RuntimeException e) {
                    answer = j("error", MISSING_PARAMETER, "text", String.valueOf(e));
                }
                c.send(put(answer, "re", req.optInt("id")));
            }
        } catch (IOException | JSONException e) {
            // connection ends
        } finally {
            clients.remove(c);
            c.close();
        }
    }

    class Client {
        final Socket socket;
        Account account;
        Client(Socket s) { socket = s; }
        void send(JSONObject o) {
            byte[] b = (o.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            synchronized (this) {
                try { socket.getOutputStream().write(b); socket.getOutputStream().flush(); } catch (IOException e) { close(); }
            }
        }
        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }

    void event(Account a, JSONObject ev) {
        for (Client c : clients) if (c.account == a) c.send(ev);
    }

    JSONObject snapshot(Account a) {
        JSONArray nrs = new JSONArray();
        for (Map.Entry<String, Boolean> e : a.numbers.entrySet())
            nrs.put(j("nr", e.getKey(), "verified", e.getValue(), "type", a.numberTypes.getOrDefault(e.getKey(), 0)));
        return j("user", a.user, "balance", a.balance, "currency", a.currency, "country", a.country, "label", a.label,
                "product", a.product, "features", new JSONArray(a.features), "numbers", nrs, "cli", a.cli,
                "cliRestricted", a.cliRestricted, "voipIn", a.voipIn, "anonymousAllowed", a.anonymousAllowed);
    }

    void accountChanged(Account a) { event(a, j("ev", "account", "account", snapshot(a))); }

    static JSONObject error(int code, String text) { return j("error", code, "text", text); }

    static boolean validNumber(String nr) { return nr != null && nr.matches("\\+?[0-9]{6,15}"); }

    static String digits(String nr) { return nr.startsWith("+") ? nr.substring(1) : nr.startsWith("00") ? nr.substring(2) : nr; }

    long[] rateFor(String nr) {
        String d = digits(nr), best = "";
        for (String p : rates.keySet()) if (d.startsWith(p) && p.length() >= best.length()) best = p;
        return rates.get(best);
    }

    /** Charge in micro-units for a call leg connected for ms milliseconds: setup + started intervals. */
    static long charge(long setup, long tariff, int interval, long ms) {
        if (ms <= 0) return 0;
        long units = (ms / 1000 + interval - 1) / interval;
        if (units == 0) units = 1;
        return setup + units * interval * tariff / 60;
    }

    String newCode() { return String.format("%06d", random.nextInt(1_000_000)); }

    String token(Account a) { String t = Long.toHexString(random.nextLong()); tokens.put(t, a.user); return t; }

    String base() { return "http://127.0.0.1:" + port(); }

    // ---- requests ----------------------------------------------------------------------------

    synchronized JSONObject handle(Client c, String op, JSONObject r) {
        Account a = c.account;
        switch (op) {
            case "ping": return j("error", OK, "media", mediaPort());
            case "logon": {
                Account x = accounts.get(r.optString("user"));
                if (x == null || !x.active || !x.password.equals(r.optString("password")))
                    return error(BAD_CREDENTIALS, "Invalid user name or password");
                c.account = x;
                return j("error", OK, "account", snapshot(x));
            }
            case "register": {
                String user = r.optString("user"), pw = r.optString("password");
                if (user.isEmpty() || pw.isEmpty()) return error(MISSING_PARAMETER, "User name and password are required");
                if (accounts.containsKey(user)) return error(USER_EXISTS, "This user name is taken");
                Account x = new Account(user, pw);
                x.active = false; x.country = r.optInt("country"); x.email = r.optString("email");
                x.product = r.optInt("product", 1); x.brand = r.optInt("brand", 1); x.balance = welcomeCredit;
                if (validNumber(r.optString("phone"))) x.addNumber(r.optString("phone"), false);
                accounts.put(user, x);
                String t = Long.toHexString(random.nextLong());
                registrations.put(t, x);
                return j("error", OK, "url", base() + "/register?t=" + t);
            }
            case "providers": return j("error", OK, "providers", new JSONArray(products));
            case "forgotPassword": {   // the account details go by SMS to the account's number
                String nr = r.optString("nr");
                if (!validNumber(nr)) return error(INVALID_NUMBER, nr);
                for (Account x : accounts.values())
                    if (x.numbers.containsKey(nr)) {
                        mailboxes.computeIfAbsent(nr, k -> new ArrayList<>()).add("User name: " + x.user + ", password: " + x.password);
                        return j("error", OK);
                    }
                return error(NOT_FOUND, "No account has this number");
            }
        }
        if (a == null) return error(NOT_LOGGED_ON, "Not logged on");
        switch (op) {
            case "logoff": c.account = null; return j("error", OK);
            case "account": return j("error", OK, "account", snapshot(a));
            case "setNumbers": {
                JSONArray list = r.optJSONArray("numbers");
                Map<String, Boolean> old = new HashMap<>(a.numbers);
                a.numbers.clear();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject n = list.optJSONObject(i);
                    String nr = n.optString("nr");
                    if (!validNumber(nr)) return error(INVALID_NUMBER, nr);
                    a.numbers.put(nr, old.getOrDefault(nr, false));
                    a.numberTypes.put(nr, n.optInt("type"));
                }
                if (!a.numbers.containsKey(a.cli)) a.cli = "";
                accountChanged(a);
                return j("error", OK);
            }
            case "setCli": {
                String nr = r.optString("nr");
                boolean restricted = r.optBoolean("restricted");
                if (restricted && nr.isEmpty() && !a.anonymousAllowed) return error(NOT_ALLOWED, "Anonymous caller id is not allowed");
                if (!nr.isEmpty() && !Boolean.TRUE.equals(a.numbers.get(nr))) return error(NOT_VERIFIED, "Number is not verified");
                a.cli = nr; a.cliRestricted = restricted;
                accountChanged(a);
                return j("error", OK);
            }
            case "verify": {   // by "sms" or "voice": a fresh code goes to the number
                String nr = r.optString("nr");
                if (!validNumber(nr)) return error(INVALID_NUMBER, nr);
                if (Boolean.TRUE.equals(a.numbers.get(nr))) return error(ALREADY_VERIFIED, "Already verified");
                String code = newCode();
                codes.put(nr, code);
                if ("sms".equals(r.optString("by")))
                    mailboxes.computeIfAbsent(nr, k -> new ArrayList<>()).add("Your verification code is " + code);
                return j("error", OK, "regex", "(\\d{6})");
            }
            case "validate": {
                String nr = r.optString("nr"), code = codes.get(nr);
                if (Boolean.TRUE.equals(a.numbers.get(nr))) return error(ALREADY_VERIFIED, "Already verified");
                if (code == null) return error(NO_CODE, "No code was requested for this number");
                if (!code.equals(r.optString("code"))) return error(INVALID_CODE, "Invalid code");
                codes.remove(nr);
                verified(a, nr);
                return j("error", OK);
            }
            case "autoVerify": autoVerifyStarted.put(a.user, System.currentTimeMillis()); return j("error", OK, "dial", accessNumber);
            case "callEndVerify": {
                String nr = r.optString("nr");
                Long started = autoVerifyStarted.remove(a.user);
                if (started == null) return error(NO_CODE, "No automatic verification was started");
                if (!validNumber(nr)) return error(INVALID_NUMBER, nr);
                verified(a, nr);
                return j("error", OK, "nr", nr);
            }
            case "cancelVerify": {
                String nr = r.optString("nr");
                if (!a.numbers.containsKey(nr)) return error(NOT_FOUND, nr);
                a.numbers.put(nr, false);
                if (nr.equals(a.cli)) a.cli = "";
                accountChanged(a);
                return j("error", OK);
            }
            case "verifyTypes": {
                if (!validNumber(r.optString("nr"))) return error(INVALID_NUMBER, r.optString("nr"));
                return j("error", OK, "types", new JSONArray(List.of(1, 2, 7)));
            }
            case "anonCli": return j("error", OK, "allowed", a.anonymousAllowed);
            case "feedback": {
                int issue = r.optInt("issue", -1);
                if (issue < 0 || issue > 7 || (r.optString("text").isEmpty() && r.optString("email").isEmpty()))
                    return error(MISSING_PARAMETER, "Issue and text are required");
                feedback.add(put(r, "user", a.user));
                return j("error", OK);
            }
            case "url": {
                String kind = r.optString("kind");
                String url = base() + "/" + kind + "?t=" + token(a);
                if ("topup".equals(kind)) url += "&nr=" + URLEncoder.encode(r.optString("nr"), StandardCharsets.UTF_8);
                return j("error", OK, "url", url);
            }
            case "stats": statistics.add(put(r, "user", a.user)); return j("error", OK);
            case "pushToken": a.pushToken = r.optString("token"); return j("error", OK);
            case "pushMessages": {   // the inbox's messages created after "since"
                JSONArray m = new JSONArray();
                for (JSONObject x : a.inbox) if (x.optLong("created") > r.optLong("since")) m.put(x);
                return j("error", OK, "messages", m);
            }
            case "contacts": {
                JSONArray nrs = r.optJSONArray("numbers"), found = new JSONArray();
                for (int i = 0; nrs != null && i < nrs.length(); i++)
                    for (Account x : accounts.values())
                        if (x != a && Boolean.TRUE.equals(x.numbers.get(nrs.optString(i)))) found.put(j("nr", nrs.optString(i), "user", x.user));
                return j("error", OK, "accounts", found);
            }
            case "localAccess": {
                if (!a.features.contains(4)) return error(NOT_ALLOWED, "Local access is not enabled");
                if (!validNumber(r.optString("nr"))) return error(INVALID_NUMBER, r.optString("nr"));
                if (a.balance <= 0) return error(BALANCE_TOO_LOW, "Balance too low");
                return j("error", OK, "number", accessNumber);
            }
            case "call": return call(c, a, r.optString("to"));
            case "hangup": return hangup(a, r.optInt("call"));
            case "dtmf": {
                if (!r.optString("digits").matches("[0-9*#A-D]+")) return error(MISSING_PARAMETER, "digits");
                for (Call call : calls) if (call.id == r.optInt("call") && call.user.equals(a.user)) { call.dtmf += r.optString("digits"); return j("error", OK); }
                return error(NOT_FOUND, "No such call");
            }
            case "p2p": return p2p(c, a, r.optString("a"), r.optString("b"));
            case "p2pEnd": return hangup(a, r.optInt("call"));
            case "session": {
                String dest = r.optString("to");
                Account x = accounts.get(dest);
                if (x == null) for (Account y : accounts.values()) if (Boolean.TRUE.equals(y.numbers.get(dest))) x = y;
                if (x == null) return error(NOT_FOUND, "Not an app user");
                int id = nextId++;
                timer.schedule(() -> c.send(j("ev", "session", "session", id, "state", "alerting")), answerDelayMs / 2, TimeUnit.MILLISECONDS);
                timer.schedule(() -> c.send(j("ev", "session", "session", id, "state", "accepted", "media", mediaPort())), answerDelayMs, TimeUnit.MILLISECONDS);
                return j("error", OK, "session", id);
            }
            case "sessionEnd": ringing.remove(r.optInt("session")); return j("error", OK);
            case "sms": {
                String to = r.optString("to"), text = r.optString("text");
                if (!a.features.contains(1)) return error(NOT_ALLOWED, "SMS is not enabled");
                if (!validNumber(to)) return error(INVALID_NUMBER, to);
                long cost = smsParts(text)[0] * smsRate;
                if (a.balance < cost) return error(BALANCE_TOO_LOW, "Balance too low");
                a.balance -= cost;
                mailboxes.computeIfAbsent(to, k -> new ArrayList<>()).add(text);
                accountChanged(a);
                return j("error", OK, "reference", "sms" + nextId++, "cost", cost);
            }
            case "paymentMethods":
            {
                JSONArray methods = new JSONArray();   // Google Pay, Visa, Mastercard, iDEAL
                for (int m : new int[]{2015, 2000, 2001, 3026}) methods.put(j("method", m, "amounts", new JSONArray(List.of(500, 1000, 2000))));
                return j("error", OK, "currency", a.currency, "methods", methods);
            }
            case "costs": {
                long cents = r.optLong("cents");
                if (cents <= 0) return error(MISSING_PARAMETER, "amount");
                long fee = feeCents * 1000L, exclusive = cents * 1000L + fee, vat = exclusive * vatPercent / 100;
                return j("error", OK, "credit", cents, "fee", fee, "exclusive", exclusive, "vat", vat, "vatPct", vatPercent * 1000L,
                        "total", (exclusive + vat + 500) / 1000);
            }
            case "pay": {
                long cents = r.optLong("cents");
                if (cents <= 0) return error(MISSING_PARAMETER, "amount");
                Payment p = new Payment(nextId++, a.user, r.optString("method"), cents, r.optString("ok"), r.optString("fail"), r.optString("cancel"));
                payments.add(p);
                return j("error", OK, "payment", p.id, "url", base() + "/pay?p=" + p.id);
            }
            case "payGoogle": {
                long cents = r.optLong("cents");
                if (cents <= 0 || r.optString("token").isEmpty()) return error(MISSING_PARAMETER, "amount and token");
                Payment p = new Payment(nextId++, a.user, "googlepay", cents, "", "", "");
                payments.add(p);
                complete(p, true);
                return j("error", OK, "payment", p.id, "status", p.status);
            }
        }
        return error(MISSING_PARAMETER, "Unknown operation " + op);
    }

    void verified(Account a, String nr) {
        a.numbers.put(nr, true);
        a.numberTypes.putIfAbsent(nr, 3);
        accountChanged(a);
    }

    void complete(Payment p, boolean ok) {
        p.status = ok ? 20 : 30;
        Account a = accounts.get(p.user);
        if (ok) a.balance += p.cents * 10_000;
        event(a, j("ev", "payment", "payment", p.id, "status", p.status, "error", 0));
        accountChanged(a);
    }

    // ---- calls -------------------------------------------------------------------------------

    JSONObject call(Client c, Account a, String to) {
        if (!a.features.contains(0)) return error(NOT_ALLOWED, "Calls are not enabled");
        if (!validNumber(to)) return error(INVALID_NUMBER, "Invalid number " + to);
        long[] rate = rateFor(to);
        if (a.balance < rate[0] + charge(0, rate[1], (int) rate[2], 1)) return error(BALANCE_TOO_LOW, "Balance too low");
        Call call = new Call(nextId++, c, a.cli, to, rate, false);
        calls.add(call);
        String far = farEnds.getOrDefault(to, "answer");
        timer.schedule(() -> progress(call, "ringing"), answerDelayMs / 3, TimeUnit.MILLISECONDS);
        if (far.equals("busy")) timer.schedule(() -> end(call, 2), answerDelayMs, TimeUnit.MILLISECONDS);
        else if (far.equals("noanswer")) timer.schedule(() -> end(call, 3), answerDelayMs * 3, TimeUnit.MILLISECONDS);
        else timer.schedule(() -> connect(call, far), answerDelayMs, TimeUnit.MILLISECONDS);
        return j("error", OK, "call", call.id, "setup", rate[0], "tariff", rate[1], "interval", rate[2], "media", mediaPort());
    }

    synchronized void progress(Call call, String state) {
        if (call.state.equals("ended")) return;
        call.state = state;
        call.client.send(j("ev", "call", "call", call.id, "state", state));
    }

    synchronized void connect(Call call, String far) {
        if (call.state.equals("ended")) return;
        call.connectedAt = System.currentTimeMillis();
        progress(call, "connected");
        // the far end may hang up; the balance runs out after the intervals it pays for
        Account a = accounts.get(call.user);
        long perInterval = call.interval * call.tariff / 60;
        long affordable = perInterval <= 0 ? Long.MAX_VALUE : Math.max(1, (a.balance - call.setup) / perInterval) * call.interval * 1000L;
        long hangup = far.startsWith("hangup:") ? Long.parseLong(far.substring(7)) : Long.MAX_VALUE;
        if (hangup <= affordable) timer.schedule(() -> end(call, 1), hangup, TimeUnit.MILLISECONDS);
        else if (affordable < Long.MAX_VALUE) timer.schedule(() -> end(call, BALANCE_TOO_LOW), affordable, TimeUnit.MILLISECONDS);
    }

    /** The user ends a call (or both legs of a phone-to-phone call); it is charged. */
    JSONObject hangup(Account a, int id) {
        for (Call call : calls) if (call.id == id && call.user.equals(a.user)) return finish(call, 1);
        return error(NOT_FOUND, "No such call");
    }

    synchronized void end(Call call, int cause) {
        if (call.state.equals("ended")) return;
        JSONObject done = finish(call, cause);
        call.client.send(put(put(done, "ev", call.p2p ? "p2pEnd" : "call"), "call", call.id));
    }

    JSONObject finish(Call call, int cause) {
        if (call.state.equals("ended")) return error(NOT_FOUND, "Call has ended");
        long now = System.currentTimeMillis();
        call.durationMs = call.connectedAt == 0 ? 0 : (int) (now - call.connectedAt);
        call.charge = charge(call.setup, call.tariff, call.interval, call.durationMs)
                + (call.p2p && call.bConnectedAt > 0 ? charge(call.setup, call.tariff, call.interval, now - call.bConnectedAt) : 0);
        call.state = "ended"; call.cause = cause;
        Account a = accounts.get(call.user);
        a.balance -= call.charge;
        accountChanged(a);
        return j("error", OK, "state", "ended", "cause", cause, "charge", call.charge, "duration", call.durationMs);
    }

    /** Phone-to-phone: the provider calls leg A (the user's own phone), then leg B. */
    JSONObject p2p(Client c, Account a, String an, String bn) {
        if (!a.features.contains(3)) return error(NOT_ALLOWED, "Phone-to-phone calls are not enabled");
        if (!validNumber(an) || !validNumber(bn)) return error(INVALID_NUMBER, "Invalid number");
        long[] rate = rateFor(bn);
        if (a.balance < 2 * (rate[0] + charge(0, rate[1], (int) rate[2], 1))) return error(BALANCE_TOO_LOW, "Balance too low");
        Call call = new Call(nextId++, c, an, bn, rate, true);
        calls.add(call);
        long d = answerDelayMs;
        timer.schedule(() -> leg(call, "a", "ringing"), d / 3, TimeUnit.MILLISECONDS);
        timer.schedule(() -> leg(call, "a", "connected"), d, TimeUnit.MILLISECONDS);
        String far = farEnds.getOrDefault(bn, "answer");
        timer.schedule(() -> leg(call, "b", "dialing"), d + d / 3, TimeUnit.MILLISECONDS);
        timer.schedule(() -> leg(call, "b", "ringing"), d + 2 * d / 3, TimeUnit.MILLISECONDS);
        if (far.equals("busy")) timer.schedule(() -> end(call, 2), 2 * d, TimeUnit.MILLISECONDS);
        else if (far.equals("noanswer")) timer.schedule(() -> end(call, 3), 4 * d, TimeUnit.MILLISECONDS);
        else timer.schedule(() -> leg(call, "b", "connected"), 2 * d, TimeUnit.MILLISECONDS);
        if (far.startsWith("hangup:")) timer.schedule(() -> end(call, 1), 2 * d + Long.parseLong(far.substring(7)), TimeUnit.MILLISECONDS);
        return j("error", OK, "call", call.id, "setup", rate[0], "tariff", rate[1], "interval", rate[2]);
    }

    synchronized void leg(Call call, String leg, String state) {
        if (call.state.equals("ended")) return;
        long now = System.currentTimeMillis();
        if (leg.equals("a")) { call.state = state; if (state.equals("connected")) call.connectedAt = now; }
        else { call.bState = state; if (state.equals("connected")) call.bConnectedAt = now; }
        call.client.send(j("ev", "p2p", "call", call.id, "a", call.from, "aState", call.state,
                "aSecs", call.connectedAt == 0 ? 0 : (now - call.connectedAt) / 1000, "b", call.to, "bState", call.bState,
                "bSecs", call.bConnectedAt == 0 ? 0 : (now - call.bConnectedAt) / 1000,
                "setup", call.setup, "tariff", call.tariff, "interval", call.interval));
    }

    /** GSM 03.38 segmentation: {messages, characters, characters per message, characters left}. */
    public static int[] smsParts(String text) {
        String basic = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
        String ext = "^{}\\[~]|€\f";
        int septets = 0;
        boolean gsm = true;
        for (int i = 0; i < text.length() && gsm; i++) {
            char ch = text.charAt(i);
            if (basic.indexOf(ch) >= 0) septets++;
            else if (ext.indexOf(ch) >= 0) septets += 2;
            else gsm = false;
        }
        int length = gsm ? septets : text.length(), single = gsm ? 160 : 70, part = gsm ? 153 : 67;
        int per = length <= single ? single : part, count = Math.max(1, (length + per - 1) / per);
        return new int[]{count, length, per, count * per - length};
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void http(String requestLine, BufferedReader in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        int length = 0;
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        char[] body = new char[length];
        for (int n = 0; n < length; ) { int k = in.read(body, n, length - n); if (k < 0) break; n += k; }
        String path = parts[1], query = "";
        if (path.contains("?")) { query = path.substring(path.indexOf('?') + 1); path = path.substring(0, path.indexOf('?')); }
        Map<String, String> q = form(query);
        q.putAll(form(new String(body)));
        String[] answer = path.equals("/api/Tests/Jars") ? new String[]{"200 OK", null, null} : page(parts[0], path, q);
        String head = "HTTP/1.1 " + answer[0] + "\r\n" + (answer[1] != null ? "Location: " + answer[1] + "\r\n" : "")
                + "Content-Type: " + (answer[2] == null ? "application/java-archive" : "text/html; charset=utf-8") + "\r\nConnection: close\r\nContent-Length: ";
        byte[] content = answer[2] == null ? testJar() : answer[2].getBytes(StandardCharsets.UTF_8);
        out.write((head + content.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    /**
     * The provider's network test package for the app's dynamic test (/api/Tests/Jars): a JAR signed
     * with a key of this stand-in's own, made on first use with a self-signed certificate.
     */
    synchronized byte[] testJar() throws IOException {
        if (testJar != null) return testJar;
        Path unsigned = Files.createTempFile("test", ".jar");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair keys = generator.generateKeyPair();
            X500Principal name = new X500Principal("CN=Program provider stand-in test signer");
            X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
            certificate.setSerialNumber(BigInteger.valueOf(random.nextInt(Integer.MAX_VALUE)));
            certificate.setIssuerDN(name);
            certificate.setSubjectDN(name);
            certificate.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
            certificate.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
            certificate.setPublicKey(keys.getPublic());
            certificate.setSignatureAlgorithm("SHA256withECDSA");
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            CertPath signer = factory.generateCertPath(List.of(factory.generateCertificate(
                    new ByteArrayInputStream(certificate.generate(keys.getPrivate()).getEncoded()))));
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(unsigned), manifest)) {
                jar.putNextEntry(new JarEntry("test.properties"));
                jar.write("name=Connection test\nversion=1\n".getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(unsigned.toFile())) {
                new JarSigner.Builder(keys.getPrivate(), signer).build().sign(zip, signed);
            }
            return testJar = signed.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(unsigned);
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** {status, location or null, html} */
    synchronized String[] page(String method, String path, Map<String, String> q) {
        String notFound = "404 Not Found";
        switch (path) {
            case "/status": return new String[]{"200 OK", null, "ok"};
            case "/register": {
                Account a = registrations.remove(q.getOrDefault("t", ""));
                if (a == null) return new String[]{notFound, null, "Unknown registration"};
                a.active = true;
                return new String[]{"200 OK", null, "registered " + a.user};
            }
            case "/dashboard":
            case "/topup": {
                Account a = accounts.get(tokens.getOrDefault(q.getOrDefault("t", ""), ""));
                if (a == null) return new String[]{notFound, null, "Unknown session"};
                if (path.equals("/topup") && method.equals("POST")) {
                    long micro = Long.parseLong(q.getOrDefault("amount", "0")) * 10_000;
                    if (micro <= 0 || micro > a.balance || !validNumber(q.getOrDefault("nr", "")))
                        return new String[]{"400 Bad Request", null, "Top-up refused"};
                    a.balance -= micro;
                    mailboxes.computeIfAbsent(q.get("nr"), k -> new ArrayList<>()).add("Top-up " + micro / 1e6 + " " + a.currency);
                    accountChanged(a);
                }
                return new String[]{"200 OK", null, "<html><body><h1>" + a.user + "</h1><p>Balance " + a.balance / 1e6 + " " + a.currency
                        + "</p><p>Numbers " + a.numbers + "</p>" + (path.equals("/topup") ? "<form method=post><input name=amount></form>" : "") + "</body></html>"};
            }
            case "/pay": {
                Payment p = null;
                for (Payment x : payments) if (String.valueOf(x.id).equals(q.get("p"))) p = x;
                if (p == null) return new String[]{notFound, null, "Unknown payment"};
                if (method.equals("POST") && p.status == 10 && q.containsKey("result")) {
                    boolean ok = "ok".equals(q.get("result"));
                    complete(p, ok);
                    return new String[]{"302 Found", ok ? p.okUrl : p.cancelUrl, ""};
                }
                return new String[]{"200 OK", null, "<html><body>Pay " + p.cents / 100.0 + "<form method=post>"
                        + "<button name=result value=ok>Pay</button><button name=result value=cancel>Cancel</button></form></body></html>"};
            }
        }
        return new String[]{notFound, null, "Not found"};
    }
}
