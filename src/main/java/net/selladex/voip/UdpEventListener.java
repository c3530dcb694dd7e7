/*
 * Declares callbacks for received data, error messages and state changes flagged by error.
 */
package net.selladex.voip;

public interface UdpEventListener {
	
	public void onError(String errorMessage);
	
	public void onData(byte[] data, int length);
	
	public void onStateChanged(boolean byError);
}
