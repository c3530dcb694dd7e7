/*
 * Resolves a host name on whichever thread runs this object and reports the textual addresses, or
 * an error text, to a DnsListener along with the caller's reference. cancel() only drops the
 * listener, so a lookup in progress still finishes but its result is discarded. Each callback runs
 * inside CLock myLock and TraceGuard enter, released in reverse order.
 */
package net.selladex.voip;

import GarleLin.CLock;

import app.net.conn.DnsListener;
import app.log.TraceGuard;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolveThread implements Runnable {

	private int reference;
	private DnsListener listener;
	private String host;

	public HostResolveThread(int reference, DnsListener listener, String sHost) {
		this.reference = reference;
		this.listener = listener;
		this.host = sHost;
	}

	public void cancel() {
		TraceGuard.enter();
		try {
			this.listener = null;
		} finally {
			TraceGuard.exit();
		}
	}

	@Override
	public void run() {
		try {
			InetAddress[] itemArray = InetAddress.getAllByName(host);
			
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				if (listener != null) {
					if (itemArray != null) {
						String[] adresses = new String[itemArray.length];
						for (int i = 0; i < itemArray.length; i++) {
							adresses[i] = itemArray[i].getHostAddress();
						}
						listener.onDnsResult(reference, host, adresses);
					} else {
						listener.onDnsError(reference, host, "Could not resolve address");
					}
				}
			} finally {
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		} catch (UnknownHostException e) {
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				if (listener != null) {
					// A failed lookup reports the exception text, unless cancel() has already run.
					listener.onDnsError(reference, host, e.toString());
				}
			} finally {
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}
	}
}
