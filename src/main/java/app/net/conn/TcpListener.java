package app.net.conn;

/**
 * Callbacks for TCP connections, keyed by the client reference passed to connect.
 */
public interface TcpListener {

  public void onTcpData(int clientReference, byte[] data, int length);

  public void onTcpConnectChanged(int clientReference, String address,
                                  int port);

  public void onTcpStatus(int clientReference, String address);

  public void onTcpClosed(int clientReference);

}
