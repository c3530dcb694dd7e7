/*
 * Receives datagram payloads and the close notice from UdpListenThread; AsyncUdpThread implements
 * it.
 */
package net.selladex.voip;

public interface UdpSocketCallback {
	void onData(byte[] data, int length);
	void onClosed();
}
