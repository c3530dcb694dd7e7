/*
 * Receives datagrams from a socket that AsyncUdpThread has connected and hands each non-empty one
 * to a UdpSocketCallback, reusing one 4096-byte buffer and packet for every receive. run() sets
 * running and loops in listen() until stop() clears it, the socket is closed, or receive throws a
 * SocketException. Any other IOException ends run() by calling the callback's onClosed. Deliveries
 * and trace logging happen between CLock myLock and myUnlock.
 */
package net.selladex.voip;

import GarleLin.CLock;

import app.core.CrashReporter;
import app.log.TraceGuard;
import app.log.TraceLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpListenThread implements Runnable {
	DatagramSocket socket;
	boolean running;
	UdpSocketCallback listener;
	DatagramPacket packet;
	byte[] buffer;
	
	
	UdpListenThread(UdpSocketCallback listener, DatagramSocket socket) {
		this.listener = listener;
		this.socket = socket;
		// Datagrams longer than 4096 bytes are truncated to the buffer size by receive.
		buffer = new byte[4096];
		packet = new DatagramPacket(buffer, buffer.length);
	}

	private void listen() throws IOException {
		while (running) {
			try {
				if (socket.isClosed()) { 
					running = false;
					break;
				}
				
	            socket.receive(packet);
	            
				CLock.getInstance().myLock();
				try {
					// running is checked again after receive returns, since stop() may have
					// cleared it while receive was blocked; empty datagrams are dropped.
					if (!running || listener == null || packet.getLength() <= 0) {
						TraceLog.verbose("UDP", "[CAsyncUdpThread::Talk()] RECIEVING IGNORED -> m_bKeepRunning: " + running + ", m_itfAsyncUdp: "
								+ listener + ", package length: " + packet.getLength());
					} else {
						listener.onData(packet.getData(), packet.getLength());
						
					}
				} finally {
					CLock.getInstance().myUnlock();
				}
			} catch (SocketException ex) {
				running = false;
				
				int clientReference = -1;
				if (listener != null) {
					// The callback must be an AsyncUdpThread, or this cast throws.
					clientReference = ((AsyncUdpThread) listener).getClientReference();
				}
				TraceLog.debug("UDP", "[CAsyncUdpListenThread::Listen()] -> ref: " + clientReference + ", Thread: " + this
						+ " (m_cDatagramSocket.receive) IOException occured: " + ex.toString());
				CrashReporter.log("[" + getClass().getName() + "::Listen()] (m_cDatagramSocket.receive) ref: " + clientReference
						+ ", IOException occured: " + ex.toString());
			}
		}
		
		
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			TraceGuard.logFormatted(this, "Listen - Stopped");
		} finally {
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Only clears the flag; a receive already blocked keeps waiting until a datagram arrives or
	 * the socket is closed, and AsyncUdpThread closes the socket right after calling this.
	 */
	public void stop() {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			running = false;
		} finally {
			TraceGuard.exit();
		}
		CLock.getInstance().myUnlock();
	}

	@Override
	public void run() {
		running = true;
		int clientReference;
		try {
			listen();
		} catch (IOException e) {
			running = false;
			clientReference = -1;
			if (listener != null) {
				clientReference = ((AsyncUdpThread) listener).getClientReference();
			}
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				TraceGuard.logFormatted(this, "[CAsyncUdpListenThread::Run()] ref: %d, Exception Caught: %s", 
						clientReference, TraceLog.stackTraceOf(e));

				if (listener != null) {
					listener.onClosed();
				}
			} finally {
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}
	}
}
