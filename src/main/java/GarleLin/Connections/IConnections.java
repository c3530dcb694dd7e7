/*
 * Declares what a platform layer must provide. It has queries for the current SIM, network,
 * cellular, Wi-Fi, roaming, background and signal state. It also has operations started under an
 * int id: DNS queries, mail, TCP, SSL and UDP connections, and web requests. Each kind has a
 * cancel method that takes the same id, and data goes out over a started connection through
 * IConnectionsSendData by connection_id.
 */
package GarleLin.Connections;

import java.util.List;

/**
 * Available IConnections api's.
 */
public interface IConnections
{
	String IConnectionsGetCurrentSimCountryIso();
	String IConnectionsGetCurrentNetworkCountryIso();
	String IConnectionsGetCurrentNativeCellularNetworkType();
	String IConnectionsGetCurrentSimCountryOperator();
	String IConnectionsGetCurrentNetworkCountryOperator();
	String IConnectionsGetCurrentWifiSsid();
	String IConnectionsGetCurrentWifiBssid();
	int IConnectionsGetCurrentInternetConnectionType();
	boolean IConnectionsDnsQuery(int query_id, String host);
	boolean IConnectionsIsDataConnectionAvailable();
	boolean IConnectionsIsAppInBackground();
	boolean IConnectionsIsRoaming();
	int IConnectionsGetSignalStrength();
	String IConnectionsDnsSystemGetDnsServerIpAddresses();
	void IConnectionsCancelDnsQuery(int query_id);
	boolean IConnectionsStartMail(int mail_id, String to, String subject, String body);
	void IConnectionsCancelMail(int mail_id);
	boolean IConnectionsStartTcpConnection(int connection_id, String host, int port);
	boolean IConnectionsStartSslConnection(int connection_id, String host, int port, String sni);
	boolean IConnectionsStartUdpConnection(int connection_id, String host, int port, boolean vtp);
	/**
	 * Unlike the other cancel methods, this one takes the host along with the id.
	 */
	boolean IConnectionsCancelConnection(int connection_id, String host);
	int IConnectionsSendData(int connection_id, byte[] buffer, int length);
	boolean IConnectionsStartWebRequest(int request_id, String url);
	boolean IConnectionsStartWebRequestDomainFrontPost(int request_id, boolean trust_system_certificate_store, List<String> headers, String domain_fronting_host, byte[] cookies);
	boolean IConnectionsStartWebRequestPost(int request_id, String url, byte[] cookies);
	void IConnectionsCancelWebRequest(int request_id);
}
