/*
 * Runs one UDP conversation on a worker thread. The constructor queues an open task, and run()
 * drives talkLoop, which takes tasks from a BlockingTaskQueue one at a time to open the connected
 * DatagramSocket, send written data, and cancel or close. A successful open starts a
 * UdpListenThread on its own maximum-priority thread, which reports received datagrams and socket
 * loss back through onData and onClosed. Open and send failures report onUdpError and go through
 * reconnectSocket, which tears the socket down, pauses and queues a new open. Every UdpListener
 * call is made between CLock myLock and myUnlock.
 */
package net.selladex.voip;

import GarleLin.CLock;

import app.core.CrashReporter;
import solredor.MobileVoip.ui.activities.BaseActivity;
import app.net.conn.UdpListener;
import app.log.TraceLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Serves both as the worker thread's Runnable and as the callback its UdpListenThread reports to.
 */
public class AsyncUdpThread implements Runnable, UdpSocketCallback {

	private DatagramSocket socket;
	/**
	 * Set by run() and cleared only by an eCancel task; talkLoop reads it only between tasks, so
	 * it never interrupts a blocked take().
	 */
	private Boolean running;

	private InetAddress remoteAddress;
	InetAddress localAddress;
	private String closeReason;
	private int remotePort;
	int localPort;

	private int clientReference;

	private BlockingTaskQueue taskQueue;
	private Thread thread;

	private UdpListener listener;
	private ReferenceReleaseListener referenceListener;
	private Boolean vtp;
	private UdpListenThread listenThread;
	/**
	 * True only between a successful eOpen and the next cancel, close or run() failure; eCancel
	 * and eClose skip teardown and callbacks while it is false.
	 */
	private Boolean connected;
	private Boolean firstPacketSent;
	/**
	 * Lets onClosed swallow one close notice after reconnectSocket tears the socket down; cleared
	 * there or by the next successful open.
	 */
	private Boolean reconnecting;
	private TaskPool writePool;

	public AsyncUdpThread(int clientReference, UdpListener listener, ReferenceReleaseListener referenceListener,
			String sAddress, int iPort, boolean vtp) {

		this.clientReference = clientReference;
		this.listener = listener;
		this.referenceListener = referenceListener;
		this.taskQueue = new BlockingTaskQueue();
		this.writePool = new TaskPool();
		this.reconnecting = false;
		this.vtp = vtp;
		this.closeReason = "";

		try {
			// If the lookup fails, remoteAddress stays null, so the first eOpen fails at connect
			// and falls into the error and reconnect path.
			this.remoteAddress = InetAddress.getByName(sAddress);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		this.remotePort = iPort;

		connected = false;
		// Queuing the first eOpen here means the socket opens as soon as run() starts, and writes
		// queued before then are served after it.
		SslMessage task = new SslMessage();
		task.op = SslMessage.Operation.eOpen;
		try {
			taskQueue.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void talkLoop() throws IOException {
		SslMessage nextRequest;
		byte[] job = new byte[1];
		// One packet object is reused for all sends; setData swaps in each message's bytes, and no
		// address is set because the connected socket supplies it.
		DatagramPacket packet = new DatagramPacket(job, 1);
		while (running) {
			try {
				nextRequest = taskQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}

			switch (nextRequest.op) {

			case eOpen:

				try {
					socket = new DatagramSocket();
					TraceLog.verbose("UDP", "[CAsyncUdpThread::Talk()] <Task eOpen> Connect to IpAddress: " + remoteAddress + ", port: "
							+ remotePort);
					// Connecting fixes the peer, so sends go to it and the listener thread
					// receives datagrams only from it.
					socket.connect(remoteAddress, remotePort);

					localAddress = socket.getLocalAddress();
					localPort = socket.getLocalPort();

					CrashReporter.log("[" + this.getClass().getName() + "::Talk()] UDP socket CONNECTED, m_sSourceBindAddress: " + localAddress
							+ ", m_sSourceBindPort: " + localPort + ", m_iClientReference: " + clientReference);

					listenThread = new UdpListenThread(this, socket);
					thread = new Thread(listenThread);
					thread.setPriority(Thread.MAX_PRIORITY);
					thread.start();

					CLock.getInstance().myLock();
					if (listener != null) {
						listener.onUdpOpened(clientReference, remoteAddress, remotePort, vtp);
					}
					connected = true;
					reconnecting = false;
					CLock.getInstance().myUnlock();

				} catch (Exception exception) {
					// signal open failure to listener
					TraceLog.debug("UDP", "[CAsyncUdpThread::Talk()] <Task eOpen> Exception occured - > ReConnect UDP Socket, ref: "
							+ clientReference + ", exception: " + exception.toString());

					CLock.getInstance().myLock();
					if (listener != null) {
						listener.onUdpError(clientReference, remoteAddress, remotePort, exception.getMessage(), vtp);
					}
					CLock.getInstance().myUnlock();

					// A failing open is retried about once a second, since each reconnect queues a
					// new eOpen behind any pending tasks.
					reconnectSocket();
				}
				break;

			case eWrite:
				try {
					// A write taken while the socket is closed is dropped without a callback, and
					// its message is not returned to the pool.
					if (!socket.isClosed()) {

						packet.setData(nextRequest.data, 0, nextRequest.length);
						socket.send(packet);
						writePool.add(nextRequest);

						// signal first package sent to listener
						if (BaseActivity.isActive() && !firstPacketSent) {
							firstPacketSent = true;
							TraceLog.verbose("UDP", "[CAsyncUdpThread::Talk() First package send] lenght: " + nextRequest.length);
							CLock.getInstance().myLock();
							if (listener != null) {
								listener.onUdpSent(clientReference, nextRequest.length, remoteAddress, remotePort, vtp);
							} else {
								TraceLog.verbose("UDP", "[CAsyncUdpThread::Talk()] Sending IGNORED -> m_itfAsyncUdp is not (yet) available, length: "
										+ nextRequest.length);
							}
							CLock.getInstance().myUnlock();
						}
					}
				} catch (IOException exception) {
					TraceLog.debug("UDP", "[CAsyncUdpThread::Talk()] ref: " + clientReference + ", Exception occured: " + exception.toString());
					CrashReporter.log("[" + this.getClass().getName() + "::Talk()] <Task eWrite> ref: " + clientReference + ", IOException occured: "
							+ exception.toString());
					CLock.getInstance().myLock();
					if (listener != null) {
						listener.onUdpError(clientReference, remoteAddress, remotePort, exception.getMessage(), vtp);
					}
					CLock.getInstance().myUnlock();

					reconnectSocket();
				} catch (Exception exception) {
					TraceLog.debug("UDP", "[CAsyncUdpThread::Talk()] ref: " + clientReference + ", Exception occured: " + exception.toString());
					CrashReporter.log("[" + this.getClass().getName() + "::Talk()] <Task eWrite> ref: " + clientReference + ", Exception occured: "
							+ exception.toString());
					reconnectSocket();
				}
				break;

			case eCancel:

				running = false;
				TraceLog.verbose("UDP", "[CAsyncUdpThread::Talk()] Cancel ref: " + clientReference + ", address: " + remoteAddress + ", port: "
						+ remotePort + ", m_itfAsyncUdp: " + listener);

				if (!connected) {
					break;
				}
				listenThread.stop();
				socket.close();
				CLock.getInstance().myLock();
				if (listener != null) {
					listener.onUdpCancelled(clientReference, remoteAddress, remotePort, vtp, closeReason);
				}
				connected = false;
				firstPacketSent = false;
				// Dropping both listeners means no further callbacks reach the owner; onData and
				// onClosed check for null before calling.
				listener = null;
				referenceListener = null;
				CLock.getInstance().myUnlock();
				break;

			case eClose:

				// Unlike eCancel, eClose leaves running set, reports onReleased and passes an
				// empty reason, so the loop keeps waiting for further tasks.
				if (!connected) {
					break;
				}
				listenThread.stop();
				socket.close();
				CLock.getInstance().myLock();
				if (listener != null) {
					listener.onUdpClosed(clientReference, remoteAddress, remotePort, "", vtp);
				}
				if (referenceListener != null) {
					referenceListener.onReleased(clientReference);
				}
				connected = false;
				firstPacketSent = false;
				listener = null;
				referenceListener = null;
				CLock.getInstance().myUnlock();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs on the worker thread, so no queued task is served during the pause; the stop and close
	 * end the current listener loop before the next eOpen starts a new one.
	 */
	private void reconnectSocket() {
		TraceLog.verbose("UDP", "[CAsyncUdpThread::reConnectSocket()] TRY to reconnect the UDP socket, m_sSourceBindAddress: " + localAddress
				+ ", m_sSourceBindPort: " + localPort);
		CrashReporter.log("[" + this.getClass().getName() + "::reConnectSocket()] TRY to reconnect the UDP socket, ref: " + clientReference 
			+ ", m_sSourceBindAddress: " + localAddress + ", m_sSourceBindPort: " + localPort);

		// On the first open failure listenThread and thread are still null, so they are skipped.
		if (listenThread != null) {
			listenThread.stop();
		}
		if (socket != null) {
			socket.close();
		}
		if (thread != null) {
			thread.interrupt();
		}

		reconnecting = true;
		firstPacketSent = false;
		try {
			synchronized (this) {
				// Only a delay: nothing in this class notifies this object, so the wait lasts 1000
				// ms unless interrupted, and the new eOpen is queued either way.
				this.wait(1000);
			}
		} catch (InterruptedException exception) {
			TraceLog.debug("UDP", "[CAsyncUdpThread::reConnectSocket()] Wait(100) failed");
			CrashReporter.log("[" + this.getClass().getName() + "::reConnectSocket()]  Wait(100) failed, ref: " + clientReference + ", Exception occured: " + exception.toString());
		}
		SslMessage task = new SslMessage();
		task.op = SslMessage.Operation.eOpen;
		try {
			taskQueue.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the listener thread; data is that thread's reused receive buffer, so its contents
	 * are valid only up to length and only until the next datagram.
	 */
	@Override
	public void onData(byte[] data, int length) {
		CLock.getInstance().myLock();
		if (listener != null) {
			listener.onUdpData(clientReference, data, length, remoteAddress, remotePort, vtp);
		}
		CLock.getInstance().myUnlock();
	}

	@Override
	public void onClosed() {
		
		// The first close notice after a reconnect is treated as part of that reconnect and
		// suppressed.
		if(reconnecting) {
			reconnecting = false;
			return;
		}
		
		CLock.getInstance().myLock();
		if (listener != null) {
			listener.onUdpClosed(clientReference, remoteAddress, remotePort, "", vtp);
		}
		cancel("Connection closed");
		CLock.getInstance().myUnlock();
	}

	public void cancel(String reason) {
		// Drops pending writes and opens so the cancel task runs next. The cancel task clears the
		// running flag, so the loop ends after this task.
		taskQueue.clear();
		closeReason = reason;
		SslMessage task = new SslMessage();
		task.op = SslMessage.Operation.eCancel;
		try {
			taskQueue.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int getClientReference() {
		return clientReference;
	}

	public void write(byte[] data) {
		SslMessage task = null;
		// Reuses a sent message when the pool has one; a new message is allocated otherwise.
		if (writePool.size() > 0) {
			task = writePool.remove();
		}
		if (task == null) {
			task = new SslMessage();
		}
		task.op = SslMessage.Operation.eWrite;
		task.setData(data);

		try {
			taskQueue.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		running = true;
		firstPacketSent = false;
		try {
			talkLoop();
		} catch (IOException exception) {
			running = false;
			firstPacketSent = false;
			TraceLog.debug("UDP", "[CAsyncUdpThread::run()] ref: " + clientReference + ", IOException occured: " + exception);
			CrashReporter.log("[" + this.getClass().getName() + "::run()] ref: " + clientReference + ", IOException occured: " + exception);
			CLock.getInstance().myLock();
			// Reported as a close when the socket had opened and as an error otherwise; onReleased
			// follows in both cases.
			if (connected){
				if (listener != null) {
					listener.onUdpClosed(clientReference, remoteAddress, remotePort, exception.getMessage(), vtp);
				}
				connected = false;
			} else {
				if (listener != null) {
					listener.onUdpError(clientReference, remoteAddress, remotePort, exception.getMessage(), vtp);
				}
			}
			if (referenceListener != null) {
				referenceListener.onReleased(clientReference);
			}
			CLock.getInstance().myUnlock();
		}
	}
}
