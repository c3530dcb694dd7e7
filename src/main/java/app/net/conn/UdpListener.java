package app.net.conn;

import java.net.InetAddress;

/**
 * UDP callbacks. Each one also reports the local bind address and port, and whether the originally
 * requested port was used.
 */
public interface UdpListener {

    void onUdpConnected(int clientReference, InetAddress bindAddress,
                        int bindPort, String targetIpAddressPort, boolean originalPort);

    void onUdpData(int clientReference, byte[] data, int length,
                InetAddress bindAddress, int bindPort, boolean originalPort);

    void onUdpSent(int clientReference, InetAddress bindAddress,
                int bindPort, boolean originalPort, String bindIp4Address);

    void onUdpError(int clientReference, int error, InetAddress bindAddress,
                    int bindPort, boolean originalPort);

    void onUdpClosed(int clientReference, InetAddress bindAddress, int bindPort,
                    boolean originalPort);

    void onUdpStatus(int clientReference, InetAddress bindAddress,
                    int bindPort, String address, boolean originalPort);

}
