/*
 * Bridges the native core's connection requests to Android. Each IConnections call hands work to
 * DnsResolver, to the TCP, SSL or UDP manager, or to a thread of its own for a web request or
 * mail. Results come back through the listener methods, which forward them to Connections. The
 * tables connections, webRequests and mails hold what is still in flight, and a result is reported
 * only if its entry can still be removed. So cancelling or release removes the entry first, and
 * any later callback stays silent. Network facts are read fresh from ConnectivityManager,
 * TelephonyManager and WifiManager on each call.
 */
package app.comms;

import GarleLin.CLock;
import GarleLin.Connections.Connections;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.calllog.ConnectionType;
import app.log.TraceGuard;
import app.net.conn.DnsResolver;
import app.net.conn.SslConnectionManager;
import app.net.conn.TcpConnectionManager;
import app.net.conn.UdpConnectionManager;

import solredor.MobileVoip.ui.activities.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The core's IConnections: opens the DNS lookups, TCP, SSL and UDP connections, web requests and
 * mails the core asks for, and reports their outcome back through Connections. Sockets are run by
 * the app.net.conn managers, whose threads call the listener methods here under CLock.
 */
public class ConnectionManager implements NetworkConnections, ConnectionsListener {

    /**
     * Records which manager owns a reference, so IConnectionsSendData and
     * IConnectionsCancelConnection can route to it without asking every manager.
     */
    private enum Kind { Tcp, Ssl, Udp }

    private final Context context;
    private final ConnectivityManager connectivity;
    private final TelephonyManager telephony;
    private final WifiManager wifi;
    /** Open connections by reference. SendData reads it without CLock, so it is concurrent. */
    private final Map<Integer, Kind> connections = new ConcurrentHashMap<Integer, Kind>();
    /** UDP connections whose socket has opened; later UDP errors are retried by the socket thread. */
    private final Set<Integer> openedUdp = new HashSet<Integer>();
    /**
     * Web requests in flight. A request reports its response only if it can still remove itself
     * from here.
     */
    private final Map<Integer, WebRequest> webRequests = new HashMap<Integer, WebRequest>();
    /**
     * Mail ids whose result is still pending. IConnectionsCancelMail or release removes an id so
     * that its result thread reports nothing.
     */
    private final Set<Integer> mails = new HashSet<Integer>();
    /** Set between onCallStarted and onCallEnded. */
    private volatile boolean inCall = false;

    public ConnectionManager(Context context) {
        // Only the application context is stored, never the caller's own context.
        this.context = context.getApplicationContext();
        connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    //region NetworkConnections

    /** Asks the core to connect (again). */
    @Override
    public void connect() {
        Connections.getInstance().ReconnectRequest();
    }

    /** Drops every open connection and has the core connect again. */
    @Override
    public void disconnect() {
        // Release comes first, so the old connections and their pending reports are dropped before
        // the core reconnects.
        release();
        connect();
    }

    /** Drops every open connection, web request and mail without reporting them. */
    @Override
    public void release() {
        // CLock is held so no web or mail result thread can report while the tables are emptied.
        CLock.getInstance().myLock();
        try {
            // A snapshot of the keys is walked because each cancel removes its own entry from
            // connections.
            for (Integer reference : new ArrayList<Integer>(connections.keySet())) {
                IConnectionsCancelConnection(reference, "release");
            }
            for (WebRequest request : webRequests.values()) {
                request.cancel();
            }
            // With the map cleared, each request's run finds nothing to remove and never reports,
            // even if it already has a response.
            webRequests.clear();
            // Clearing mails makes every pending mail result thread skip its report.
            mails.clear();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public String getDescription() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectionType.connectionTypeNoInternet.name();
        }
        // A connected mobile network whose subtype name is LTE gives "connectionTypeCellular LTE".
        // Without a connected network, only the no-internet name is returned.
        return getConnectionType().name() + " " + info.getSubtypeName();
    }

    /** Told when a UDP disruption of the call starts (true) and stops: on a start the core reconnects fast. */
    @Override
    public void setUdpDisrupted(boolean disrupted) {
        // Only the start of a disruption acts here; setUdpDisrupted(false) does nothing.
        if (disrupted) {
            Connections.getInstance().SetFastReconnect();
        }
    }

    /** The kind of the active network. */
    @Override
    public ConnectionType getConnectionType() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A network that is known but not connected counts as no internet, the same as having
        // none.
        if (info == null || !info.isConnected()) {
            return ConnectionType.connectionTypeNoInternet;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.connectionTypeWiFi;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.connectionTypeCellular;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.connectionTypeEthernet;
            default:
                return ConnectionType.connectionTypeUnknown;
        }
    }
    //endregion

    //region ConnectionsListener

    @Override
    public void onCallStarted() {
        inCall = true;
    }

    @Override
    public void onCallEnded() {
        inCall = false;
    }
    //endregion

    //region IConnections: network information

    @Override
    public String IConnectionsGetCurrentSimCountryIso() {
        return telephony.getSimCountryIso();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {
        return telephony.getNetworkCountryIso();
    }

    /** The subtype name of the mobile network (e.g. LTE), or "" when not on a mobile network. */
    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Only the mobile type is checked, so Wi-Fi or Ethernet gives "" even when a SIM is
        // present.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? String.valueOf(info.getSubtypeName()) : "";
    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {
        return telephony.getSimOperator();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {
        return telephony.getNetworkOperator();
    }

    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        WifiInfo info = wifi.getConnectionInfo();
        // A missing connection info or SSID gives "" rather than null, so the core always gets a
        // string.
        return info != null && info.getSSID() != null ? info.getSSID() : "";
    }

    @Override
    public String IConnectionsGetCurrentWifiBssid() {
        WifiInfo info = wifi.getConnectionInfo();
        return info != null && info.getBSSID() != null ? info.getBSSID() : "";
    }

    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {
        // The core gets the numeric code of the same ConnectionType that getConnectionType picks.
        return getConnectionType().getCode();
    }

    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        // Wi-Fi, cellular, Ethernet and unknown networks all give true; only the no-internet type
        // gives false.
        return getConnectionType() != ConnectionType.connectionTypeNoInternet;
    }

    @Override
    public boolean IConnectionsIsAppInBackground() {
        // A call runs in a foreground service, so the app counts as in front while it lasts.
        return !inCall && !BaseActivity.isActive();
    }

    @Override
    public boolean IConnectionsIsRoaming() {
        return telephony.isNetworkRoaming();
    }

    /** Signal level 0 to 4 of the Wi-Fi or mobile network in use. */
    @Override
    public int IConnectionsGetSignalStrength() {
        if (getConnectionType() == ConnectionType.connectionTypeWiFi) {
            // Asking for 5 levels makes calculateSignalLevel map the RSSI to 0 through 4.
            return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
        }
        // Everything that is not Wi-Fi takes this path, including Ethernet and no network.
        // TelephonyManager.getSignalStrength exists from Android P on, so older devices and a null
        // reading give 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SignalStrength strength = telephony.getSignalStrength();
            return strength != null ? strength.getLevel() : 0;
        }
        return 0;
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        return DnsResolver.getInstance().getDnsServers();
    }
    //endregion

    //region IConnections: DNS

    @Override
    public boolean IConnectionsDnsQuery(int query_id, String host) {
        // The lookup is handed off, and true means only that. The outcome arrives later through
        // onDnsResult or onDnsError.
        DnsResolver.getInstance().dnsQuery(query_id, host, this);
        return true;
    }

    @Override
    public void IConnectionsCancelDnsQuery(int query_id) {
        DnsResolver.getInstance().cancel(query_id);
    }

    /** HostResolveThread reports a failed lookup here. */
    @Override
    public void onDnsError(int clientReference, String address, String error) {
        Connections.getInstance().DnsQueryResultError(clientReference, address, error);
    }

    /** HostResolveThread reports the resolved addresses here. */
    @Override
    public void onDnsResult(int clientReference, String address, String[] addresses) {
        // The count passed is always the full length of the address array.
        Connections.getInstance().DnsQueryResultOk(clientReference, address, addresses, addresses.length);
    }
    //endregion

    //region IConnections: connections

    @Override
    public boolean IConnectionsStartTcpConnection(int connection_id, String host, int port) {
        // The reference is entered before connect, so IConnectionsSendData can route and
        // reportClosed or reportError find the entry even for callbacks that come at once.
        connections.put(connection_id, Kind.Tcp);
        TcpConnectionManager.getInstance().connect(connection_id, host, port, this);
        return true;
    }

    @Override
    public boolean IConnectionsStartSslConnection(int connection_id, String host, int port, String sni) {
        connections.put(connection_id, Kind.Ssl);
        SslConnectionManager.getInstance().connect(connection_id, host, port, sni, this);
        return true;
    }

    @Override
    public boolean IConnectionsStartUdpConnection(int connection_id, String host, int port, boolean vtp) {
        connections.put(connection_id, Kind.Udp);
        UdpConnectionManager.getInstance().connect(connection_id, host, port, this, vtp);
        return true;
    }

    /** Returns the number of bytes queued, or -1 for a connection that is not open. */
    @Override
    public int IConnectionsSendData(int connection_id, byte[] buffer, int length) {
        // A reference that was never started, was cancelled, or was already reported closed has no
        // entry and gets -1.
        Kind kind = connections.get(connection_id);
        if (kind == null) {
            return -1;
        }
        // Copying the first length bytes detaches the payload from the caller's buffer. With a
        // 100-byte buffer and length 20, the manager gets a 20-byte array and 20 is returned.
        byte[] payload = Arrays.copyOf(buffer, length);
        switch (kind) {
            case Tcp:
                TcpConnectionManager.getInstance().send(connection_id, payload);
                break;
            case Ssl:
                SslConnectionManager.getInstance().send(connection_id, payload);
                break;
            // Only UDP is left to reach this branch.
            default:
                UdpConnectionManager.getInstance().send(connection_id, payload);
                break;
        }
        // The full length is returned as soon as the bytes are handed over, before anything has
        // been sent.
        return length;
    }

    /** Closes the connection without a report back; false when it is not open. */
    @Override
    public boolean IConnectionsCancelConnection(int connection_id, String host) {
        // Removing first means a close or error callback that later arrives for this reference
        // finds no entry and reports nothing.
        Kind kind = connections.remove(connection_id);
        if (kind == null) {
            return false;
        }
        switch (kind) {
            case Tcp:
                TcpConnectionManager.getInstance().cancel(connection_id);
                break;
            case Ssl:
                SslConnectionManager.getInstance().cancel(connection_id);
                break;
            default:
                // The UDP reference is also taken out of openedUdp, so it is not left marked as
                // opened.
                openedUdp.remove(connection_id);
                UdpConnectionManager.getInstance().cancel(connection_id, host);
                break;
        }
        return true;
    }

    /**
     * Reports a close at most once, because only the caller that removes the entry sends it. A
     * connection the core already cancelled is never reported.
     */
    private void reportClosed(int reference, String reason) {
        if (connections.remove(reference) != null) {
            openedUdp.remove(reference);
            Connections.getInstance().ConnectionResultConnectionClosed(reference, 0, reason, false);
        }
    }

    private void reportError(int reference, String reason) {
        // Works like reportClosed: the report goes out only if the entry is still present, and
        // once it is gone a later close for the same reference is not reported.
        if (connections.remove(reference) != null) {
            Connections.getInstance().ConnectionResultTcpSslConnectionError(reference, 0, -1, reason);
        }
    }

    @Override
    public void onTcpConnected(int clientReference, String address, int port) {
        // TCP passes 0 here, where onSslConnected passes 1.
        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(clientReference, "", 0);
    }

    @Override
    public void onTcpData(int clientReference, byte[] data, int length) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(clientReference, data, length);
    }

    /** The connect failed. */
    @Override
    public void onTcpError(int clientReference, String reason) {
        reportError(clientReference, reason);
    }

    @Override
    public void onTcpClosed(int clientReference) {
        reportClosed(clientReference, "");
    }

    /** SslThread reports a verified connect here; the peer certificate passed TrustManagers. */
    @Override
    public void onSslConnected(int clientReference, String address, int port) {
        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(clientReference, "", 1);
    }

    @Override
    public void onSslData(int clientReference, byte[] data, int length) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(clientReference, data, length);
    }

    /** The connection closed; byError is true when an error closed it. */
    @Override
    public void onSslClosed(int clientReference, boolean byError) {
        // A close caused by an error gets the fixed reason "SSL error"; a normal close gets an
        // empty reason.
        reportClosed(clientReference, byError ? "SSL error" : "");
    }

    /** The connect or a read failed. */
    @Override
    public void onSslError(int clientReference, String reason, boolean remote) {
        // The remote flag is not used, so every SSL error ends the connection the same way.
        reportError(clientReference, reason);
    }

    /** AsyncUdpThread reports the opened socket here. */
    @Override
    public void onUdpOpened(int clientReference, InetAddress remoteAddress, int remotePort, boolean vtp) {
        // From this point on, onUdpError leaves the connection open.
        openedUdp.add(clientReference);
    }

    @Override
    public void onUdpData(int clientReference, byte[] data, int length, InetAddress remoteAddress, int remotePort, boolean vtp) {
        Connections.getInstance().ConnectionResultUdpConnectionData(clientReference, data, length);
    }

    /** AsyncUdpThread reports the first datagram sent here. */
    @Override
    public void onUdpSent(int clientReference, int length, InetAddress remoteAddress, int remotePort, boolean vtp) {
        // This is only traced; the core gets no report of sends.
        TraceGuard.logFormatted(this, "UDP %d: first datagram sent (%d bytes)", clientReference, length);
    }

    /** AsyncUdpThread confirms a cancel here. */
    @Override
    public void onUdpCancelled(int clientReference, InetAddress remoteAddress, int remotePort, boolean vtp, String reason) {
    }

    /** A socket error before the socket opened ends the connection. */
    @Override
    public void onUdpError(int clientReference, InetAddress remoteAddress, int remotePort, String reason, boolean vtp) {
        // Once the socket has opened, an error is left alone and nothing is reported. Before that,
        // reportClosed ends the connection once and drops its entry.
        if (!openedUdp.contains(clientReference)) {
            reportClosed(clientReference, reason);
        }
    }

    /** AsyncUdpThread reports the closed socket here. */
    @Override
    public void onUdpClosed(int clientReference, InetAddress remoteAddress, int remotePort, String reason, boolean vtp) {
        reportClosed(clientReference, reason);
    }
    //endregion

    //region IConnections: web requests and mail

    @Override
    public boolean IConnectionsStartWebRequest(int request_id, String url) {
        return startWebRequest(request_id, url, null);
    }

    @Override
    public boolean IConnectionsStartWebRequestPost(int request_id, String url, byte[] cookies) {
        return startWebRequest(request_id, url, cookies);
    }

    /** Domain fronting is off (CGarleLin.isDomainFrontingEnabled), so this is never asked for. */
    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(int request_id, boolean trust_system_certificate_store, List<String> headers, String domain_fronting_host, byte[] cookies) {
        return false;
    }

    @Override
    public void IConnectionsCancelWebRequest(int request_id) {
        // Removing before cancel means the request's run finds no entry, so a cancelled request
        // never reports, even one that already had its response.
        WebRequest request = webRequests.remove(request_id);
        if (request != null) {
            request.cancel();
        }
    }

    private boolean startWebRequest(int requestId, String url, byte[] postData) {
        WebRequest request = new WebRequest(requestId, url, postData);
        // The entry goes in before the thread starts, so run finds itself when it finishes unless
        // it was cancelled.
        webRequests.put(requestId, request);
        // Each request gets its own thread, and nothing limits how many run at once.
        new Thread(request).start();
        return true;
    }

    /**
     * One GET or POST on its own thread. The response (status, body, cookies) is reported unless
     * the request was cancelled; a request that got no response reports status 0.
     */
    private class WebRequest implements Runnable {
        private final int requestId;
        private final String url;
        private final byte[] postData;
        /**
         * Volatile because cancel reads it from another thread while run sets it. It stays null
         * until openConnection returns, so a cancel before that does nothing.
         */
        private volatile HttpURLConnection connection;

        WebRequest(int requestId, String url, byte[] postData) {
            this.requestId = requestId;
            this.url = url;
            this.postData = postData;
        }

        void cancel() {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            // These defaults are what a failed request reports: status 0, an empty body and empty
            // cookies.
            int status = 0;
            byte[] data = new byte[0];
            String cookies = "";
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Any non-null body, even an empty one, turns the request into a POST through
                // setDoOutput; null keeps the default GET.
                if (postData != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(postData);
                    out.close();
                }
                status = connection.getResponseCode();
                // For status 400 and above, the body is read from the error stream because
                // getInputStream throws for those codes. The error stream can be null when there
                // is no body, which leaves data empty.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The body is read in 4096-byte chunks until end of stream. For example, a
                    // 10000-byte body takes reads of 4096, 4096 and 1808 bytes.
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        body.write(buffer, 0, length);
                    }
                    in.close();
                    data = body.toByteArray();
                }
                // All values of Set-Cookie are joined with "; ", so headers a=1 and b=2 give "a=1;
                // b=2". The case-blind check never matches the status line, whose key is null.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        cookies = TextUtils.join("; ", header.getValue());
                    }
                }
            } catch (IOException e) {
                // data and cookies are set only after the body has been read in full, so after any
                // I/O failure both stay empty and the status is 0.
                status = 0;
                TraceGuard.logFormatted(this, "WebRequest %d failed: %s", requestId, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // The report is sent under CLock, the same lock release takes, so it cannot interleave
            // with the tables being emptied.
            CLock.getInstance().myLock();
            try {
                // Reports only if the entry is still this request. After a cancel or release the
                // entry is gone, and the response is dropped.
                if (webRequests.remove(requestId) == this) {
                    Connections.getInstance().ConnectionResultWebResponseData(requestId, status, data, data.length, cookies);
                }
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    }

    /** Hands the mail to the device's mail app; the result follows from another thread. */
    @Override
    public boolean IConnectionsStartMail(final int mail_id, String to, String subject, String body) {
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("plain/text");
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, body);
        // FLAG_ACTIVITY_NEW_TASK is required because an application context, not an activity,
        // starts the activity.
        mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String error = null;
        try {
            // Success here means only that a mail app was opened; whether the mail is ever sent is
            // not known.
            context.startActivity(mail);
        } catch (ActivityNotFoundException e) {
            error = e.toString();
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final String reason = error;
        // The id is added before the thread starts, so the thread's remove finds it unless the
        // core cancels in between.
        mails.add(mail_id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result comes from a separate thread that must take CLock first, and a cancel
                // that removes the id before then keeps it silent.
                CLock.getInstance().myLock();
                try {
                    if (mails.remove(mail_id)) {
                        if (reason == null) {
                            Connections.getInstance().ConnectionMailResultOk(mail_id);
                        } else {
                            Connections.getInstance().ConnectionMailResultError(mail_id, reason);
                        }
                    }
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        }).start();
        return true;
    }

    @Override
    public void IConnectionsCancelMail(int mail_id) {
        // This only stops the pending report; a mail app that is already open is unaffected.
        mails.remove(mail_id);
    }
    //endregion
}
