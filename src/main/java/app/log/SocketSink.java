/*
 * Streams trace lines over a socket to a host and port, and buffers them while not connected. The
 * open and connectIfEnabled methods start a connection. The socket callbacks change the connected
 * state, and ISocketConnected sends the buffered lines in order. A disconnect or an error
 * schedules a new connection attempt five seconds later.
 */
package app.log;

import GarleLin.CLock;
import GarleLin.Socket.ISocket;
import GarleLin.Socket.Socket;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

class SocketSink implements TraceSink, ISocket
{
	private boolean connected = false;
	private boolean started = false;
	private int socketHandle = 0;
	private String host;
	private int port;
	private final byte[]newline;
	/**
	 * Holds lines queued while not connected.
	 */
	private final LinkedList<String> pending = new LinkedList<String>();
	private Timer reconnectTimer;

	public SocketSink (String host, int port) {
		this.host = host;
		this.port = port;
		this.newline = new byte[] { '\n' };
	}

	private void connect() {
		int[] handle = new int[1];
		
		// Start fills handle[0] with the socket handle. The started flag is set only when Start
		// reports success; connected waits for the ISocketConnected callback.
		if (Socket.getInstance().Start(this, handle, 0, host, port)) {
			started = true;
			socketHandle = handle[0];
		}
	}

	private void scheduleReconnect() {
		TraceGuard.enter ();
		try {
			// Cancels any earlier pending attempt, so only one reconnect timer is live.
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
				reconnectTimer = null;
			}
			reconnectTimer = new Timer();
			reconnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own thread, so it takes CLock before reconnecting, as
					// write does.
					CLock.getInstance().myLock();
					TraceGuard.enter();
					try {
						connect();
					}
					finally {
						TraceGuard.exit();
						CLock.getInstance().myUnlock();
					}
				}
			}, 5000L);
		}
		finally {
			TraceGuard.exit();
		}
	}

	private void sendLine(String line) {
		try {
			byte[] bytes = line.getBytes("UTF-8");
			Socket.getInstance().Write(socketHandle, bytes, bytes.length);
			// A newline is added only when the line does not already end in one.
			if (bytes[(bytes.length - 1)] != '\n')
				Socket.getInstance().Write(socketHandle, newline, newline.length);
		}
		catch (UnsupportedEncodingException e)
		{

		}
	}

	@Override
	public void ISocketConnected(int handle) {
		connected = true;
		for (int i = 0; i < pending.size(); ++i)
			sendLine(pending.get(i));
		pending.clear();
	}

	@Override
	public void ISocketData(int handle, byte[] data, int len) {
		TraceGuard.enter();
		TraceGuard.exit();
	}

	@Override
	public void ISocketDisconnected(int handle, int bytesRead) {
		TraceGuard.enter();
		try {
			connected = false;
			started = false;
			scheduleReconnect ();
		}
		finally {
			TraceGuard.exit();
		}
	}

	@Override
	public void ISocketError(int handle, int nativeError, int commandId) {
		TraceGuard.enter();
		try {
			connected = false;
			started = false;
			scheduleReconnect ();
		}
		finally {
			TraceGuard.exit();
		}
	}

	@Override
	public void write(String line) {
		CLock.getInstance().myLock();
		if (connected) {
			sendLine (line);
		}
		else {
			pending.addLast(line);
			// The 10001st pending line pushes out the oldest, so at most 10000 are kept.
			if (pending.size() > 10000)
				pending.removeFirst ();
		}
		CLock.getInstance().myUnlock();
	}

	@Override
	public void open() {
		connect();
	}

	public void connectIfEnabled() {
		if (TraceManager.getInstance().isStarted())
			connect();
	}

	public void close() {
		if (started)
			Socket.getInstance().Cancel(socketHandle);
		started = false;
		connected = false;
	}
}
