/*
 * Declares sending a byte buffer of a given length and stopping the sender.
 */
package net.selladex.voip;

public interface UdpDataSender {
	public void stop();

	void send(byte[] buffer, int aLength);
}
