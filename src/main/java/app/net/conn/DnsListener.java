/*
 * Callbacks for a lookup, each tagged with the caller's client reference.
 */
package app.net.conn;

public interface DnsListener {

  public void onDnsError(int clientReference, String address, String error);

  public void onDnsResult(int clientReference, String address,
                          String[] addresses);
}
