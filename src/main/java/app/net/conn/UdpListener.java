package app.net.conn;

import java.net.InetAddress;

/**
 * UDP callbacks. Each one also reports the remote address and port, and the vtp flag given to
 * connect.
 */
public interface UdpListener {

    void onUdpClosed(int clientReference, InetAddress remoteAddress,
                     int remotePort, String reason, boolean vtp);

    void onUdpData(int clientReference, byte[] data, int length,
                InetAddress remoteAddress, int remotePort, boolean vtp);

    void onUdpCancelled(int clientReference, InetAddress remoteAddress,
                int remotePort, boolean vtp, String reason);

    void onUdpSent(int clientReference, int length, InetAddress remoteAddress,
                   int remotePort, boolean vtp);

    void onUdpOpened(int clientReference, InetAddress remoteAddress, int remotePort,
                    boolean vtp);

    void onUdpError(int clientReference, InetAddress remoteAddress,
                    int remotePort, String reason, boolean vtp);

}
