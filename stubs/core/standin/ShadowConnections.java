package standin;

import GarleLin.Connections.Connections;

import org.json.JSONObject;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of GarleLin.Connections (libGarleLin, which can't be had): the core's
 * test-server settings, and the results of the sockets, DNS queries and web requests the app's
 * IConnections opened for the core. Results are copied and handed to the core thread.
 */
@Implements(value = Connections.class, isInAndroidSdk = false)
public class ShadowConnections {
    static String[] voipGateway = {"false", "", "false"}, serviceProcessor = {"false", "", "false"};

    @Implementation
    protected int Init() {
        return 0;
    }

    @Implementation
    protected void setTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port,
                                           String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp) {
        Core.setServerSetting(Core.j("use_custom_settings", use_custom_settings, "address", address, "overrule_address", overrule_address,
                "port", port, "overrule_port", overrule_port, "vtpProxy", vtpProxy, "overrule_vtpProxy", overrule_vtpProxy,
                "ssl", ssl, "vtp", vtp, "overrule_ssl_vtp", overrule_ssl_vtp).toString());
    }

    @Implementation
    protected void getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] port, boolean[] overrule_port,
                                           String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp) {
        JSONObject s = new JSONObject();
        try {
            if (Core.serverSetting != null) s = new JSONObject(Core.serverSetting);
        } catch (org.json.JSONException ignored) { }
        use_custom_settings[0] = s.optBoolean("use_custom_settings");
        address[0] = s.optString("address");
        overrule_address[0] = s.optBoolean("overrule_address");
        port[0] = s.optInt("port");
        overrule_port[0] = s.optBoolean("overrule_port");
        vtpProxy[0] = s.optString("vtpProxy");
        overrule_vtpProxy[0] = s.optBoolean("overrule_vtpProxy");
        ssl[0] = s.optBoolean("ssl");
        vtp[0] = s.optBoolean("vtp");
        overrule_ssl_vtp[0] = s.optBoolean("overrule_ssl_vtp");
    }

    @Implementation
    protected void setTestVoipGateway(boolean use_custom_settings, String address, boolean overrule_address) {
        voipGateway = new String[]{"" + use_custom_settings, address, "" + overrule_address};
    }

    @Implementation
    protected void getTestVoipGateway(boolean[] use_custom_settings, String[] address, boolean[] overrule_address) {
        use_custom_settings[0] = Boolean.parseBoolean(voipGateway[0]);
        address[0] = voipGateway[1];
        overrule_address[0] = Boolean.parseBoolean(voipGateway[2]);
    }

    @Implementation
    protected void setTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address) {
        serviceProcessor = new String[]{"" + use_custom_settings, address, "" + overrule_address};
    }

    @Implementation
    protected void getTestServiceProcessor(boolean[] use_custom_settings, String[] address, boolean[] overrule_address) {
        use_custom_settings[0] = Boolean.parseBoolean(serviceProcessor[0]);
        address[0] = serviceProcessor[1];
        overrule_address[0] = Boolean.parseBoolean(serviceProcessor[2]);
    }

    /** The stand-in always talks plain TCP (0). */
    @Implementation
    protected int getConnectionType() {
        return 0;
    }

    @Implementation
    protected void SetFastReconnect() {
    }

    @Implementation
    protected void ReconnectRequest() {
        Core.post(Core::reconnect);
    }

    @Implementation
    protected void ConnectionMailResultOk(int mail_id) {
    }

    @Implementation
    protected void ConnectionMailResultError(int mail_id, String reason) {
    }

    @Implementation
    protected void DnsQueryResultOk(int query_id, String host, String[] addresses, int count_addresses) {
        String[] found = Arrays.copyOf(addresses, count_addresses);
        Core.post(() -> { if (Core.dnsQueries.containsKey(query_id)) Core.dnsQueries.remove(query_id).accept(found); });
    }

    @Implementation
    protected void DnsQueryResultError(int query_id, String host, String reason) {
        DnsQueryResultOk(query_id, host, new String[0], 0);
    }

    @Implementation
    protected void ConnectionResultUdpConnectionData(int connection_id, byte[] data, int length) {
        ConnectionResultTcpSslConnectionData(connection_id, data, length);
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionConnected(int connection_id, String certificate_cn, int is_authorized) {
        Core.post(() -> { Core.Link l = Core.links.get(connection_id); if (l != null) l.connected(); });
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionError(int connection_id, int error_api_call, int error_code, String error_reason) {
        ConnectionResultTcpSslConnectionClosed(connection_id, error_code, error_reason);
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionClosed(int connection_id, int error_code, String error_reason) {
        Core.post(() -> { Core.Link l = Core.links.get(connection_id); if (l != null) l.closed(error_code, error_reason); });
    }

    @Implementation
    protected void ConnectionResultTcpSslConnectionData(int connection_id, byte[] data, int length) {
        byte[] copy = Arrays.copyOf(data, length);
        Core.post(() -> { Core.Link l = Core.links.get(connection_id); if (l != null) l.data(copy); });
    }

    @Implementation
    protected void ConnectionResultWebResponseData(int request_id, int status_code, byte[] data, int length, String cookies) {
        String body = status_code == 200 && data != null ? new String(data, 0, length, java.nio.charset.StandardCharsets.UTF_8) : null;
        Core.post(() -> { if (Core.webRequests.containsKey(request_id)) Core.webRequests.remove(request_id).accept(body); });
    }
}
