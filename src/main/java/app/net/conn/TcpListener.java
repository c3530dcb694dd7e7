/*
 * Callbacks reporting a TCP connection's setup, incoming data, errors and closing, each tagged
 * with the caller's client reference.
 */
package app.net.conn;

public interface TcpListener {

  public void onTcpData(int clientReference, byte[] data, int length);

  public void onTcpConnected(int clientReference, String address,
                             int port);

  public void onTcpError(int clientReference, String reason);

  public void onTcpClosed(int clientReference);

}
