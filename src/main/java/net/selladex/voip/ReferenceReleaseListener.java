/*
 * AsyncUdpThread calls this with its client reference when its connection is released.
 */
package net.selladex.voip;

public interface ReferenceReleaseListener {
	public void onReleased(int clientReference);
}
