/*
 * Callbacks reporting an SSL/TLS connection's setup, incoming data, errors and closing, each
 * tagged with the caller's client reference.
 */
package app.net.conn;

public interface SslListener {

    public void onSslClosed(int clientReference, boolean byError);

    public void onSslData(int clientReference, byte[] data, int length);

    public void onSslError(int clientReference, String reason,
                           boolean remote);

    public void onSslConnected(int clientReference, String address,
                               int port);

}
