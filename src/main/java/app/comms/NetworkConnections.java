/*
 * Joins the core's IConnections with the DNS, TCP, UDP and SSL listener interfaces, and adds
 * app-side control: connecting, dropping everything, describing the network and reacting to UDP
 * disruption.
 */
package app.comms;

import GarleLin.Connections.IConnections;
import app.calllog.ConnectionType;
import app.net.conn.DnsListener;
import app.net.conn.SslListener;
import app.net.conn.TcpListener;
import app.net.conn.UdpListener;

/**
 * One object receives DNS, TCP, UDP and SSL listener callbacks as well as connection control.
 */
public interface NetworkConnections extends IConnections, DnsListener, TcpListener, UdpListener, SslListener {
    void release();

    void connect();

    void disconnect();

    String getDescription();

    void setUdpDisrupted(boolean disrupted);

    ConnectionType getConnectionType();
}
