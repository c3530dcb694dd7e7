package app.net.conn;

/**
 * Callbacks from an SSL connection thread, each tagged with the client reference given to connect.
 */
public interface SslListener {

    public void onSslConnectChanged(int clientReference, boolean connected);

    public void onSslData(int clientReference, byte[] data, int length);

    public void onSslStatus(int clientReference, String address,
                            boolean remote);

    public void onSslError(int clientReference, String address,
                           int error);

}
