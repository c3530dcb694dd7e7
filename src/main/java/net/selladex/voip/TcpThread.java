/*
 * Runs one plain TCP connection with the same command-loop design as the SSL thread. run() queues
 * eOpen, and processCommands() takes SslMessage commands one at a time to connect, write, cancel
 * or close. Once connected, a TcpListenThread reads the socket and calls send() for data and
 * stop() for end of stream or read errors. Both forward to the TcpListener sink under the shared
 * CLock. stop() reports onTcpClosed, then reset() detaches the sink and close handler and replaces
 * pending commands with eCancel, which closes the socket.
 */
package net.selladex.voip;

import GarleLin.CLock;

import app.log.TraceGuard;
import app.net.conn.TcpListener;

import java.io.DataOutputStream;
import java.net.Socket;

public class TcpThread implements Runnable, UdpDataSender {
	private Socket socket;
	private int ref;
	private TcpListenThread listenThread;
	private Thread thread;
	private TcpListener sink;
	private ReferenceHandler closeListener;
	private BlockingTaskQueue commands;
	private String host;
	private int port;
	private Boolean looping;
	/**
	 * Set after onTcpConnected; it decides how run() reports a failure and whether eCancel or
	 * eClose touch the socket.
	 */
	private Boolean connected;
	private TaskPool pool;


	public TcpThread(int ref, TcpListener sink, ReferenceHandler listener, String host, int port) {
		this.ref = ref;
		this.sink = sink;
		this.closeListener = listener;
		this.commands = new BlockingTaskQueue();
		this.host = host;
		this.port = port;
		this.connected = false;
		this.pool = new TaskPool();
	}

	/**
	 * Runs on the thread that called run(); exceptions from connecting, writing or shutting down
	 * propagate to run().
	 */
	private void processCommands() throws Exception {

		DataOutputStream os = null;
		SslMessage command;
		while(looping){
			try {
				command = commands.take();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				break;
			}
			int remotePort = 0;
			switch(command.op){
			case eOpen:
				
				// Blocks until the connection succeeds; on failure the exception goes to run(),
				// which reports it through onTcpError.
				socket = new Socket(host, port);
				socket.setTcpNoDelay(true);


				os = new DataOutputStream(socket.getOutputStream());

				String hostIp   = "";
				if(socket.getInetAddress() != null){
					hostIp   = socket.getInetAddress().getHostAddress();
					remotePort = socket.getPort();
				}

				listenThread = new TcpListenThread(this, socket);
				thread = new Thread(listenThread);
				// The reader starts before the sink hears about the connect, so data may arrive
				// before onTcpConnected.
				thread.start();


				CLock.getInstance().myLock();
				TraceGuard.enter();
				try {
					if(sink != null){
						sink.onTcpConnected(ref, hostIp, remotePort);
					}
					connected = true;
				}finally{
					TraceGuard.exit();
					CLock.getInstance().myUnlock();
				}
				
				break;
			// Only written messages return to the pool; a write taken before the socket exists is
			// dropped.
			case eWrite:
				if(os != null){
					os.write(command.data, 0, command.length);
					pool.add(command);
				}
				break;
			// eCancel is queued by reset() and reports nothing. The reader is cancelled first so
			// the IOException from shutdownInput does not reach stop(). Unlike the SSL version,
			// failures in these steps are not caught and go to run().
			case eCancel:{
				looping = false;
				if(connected){
					listenThread.cancel();
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
					connected = false;
				}
				break;
			}

			// The reader is detached before the socket closes so it does not also call stop().
			// Then onTcpClosed and the ref reach the sink and the close handler.
			case eClose:{
				if(connected){
					listenThread.cancel();
					socket.close();

					CLock.getInstance().myLock();
					TraceGuard.enter();
					try {
						if(sink != null){
							sink.onTcpClosed(ref);
						}
						if(closeListener != null){
							closeListener.handleReference(ref);
						}
						connected = false;
					}finally{
						TraceGuard.exit();
						CLock.getInstance().myUnlock();
					}
				}
				break;
			}
			}
		}
	}


	@Override
	public void stop() {

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			if (sink != null) {
				sink.onTcpClosed(ref);
			}
			reset();
		}finally{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	@Override
	public void send(byte[] data, int length) {

		CLock.getInstance().myLock();
		try {
			if(sink != null){
				sink.onTcpData(ref, data, length);
			}
		}finally{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Takes no lock itself; stop() calls it while holding the CLock. Pending commands, including
	 * unsent writes, are dropped.
	 */
	public void reset(){
		TraceGuard.enter();
		try{
			sink = null;
			closeListener = null;
			commands.clear();
			SslMessage m = new SslMessage();
			m.op = SslMessage.Operation.eCancel;
			try {
				commands.put(m);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}finally{
			TraceGuard.exit();
		}
	}

	/**
	 * Only queues eClose; onTcpClosed arrives later from the command thread.
	 */
	public void close(){
		TraceGuard.enter();
		try {
			SslMessage m = new SslMessage();
			m.op = SslMessage.Operation.eClose;
			try {
				commands.put(m);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}finally{
			TraceGuard.exit();
		}
	}
	

	/**
	 * The bytes are copied into a pooled or new message, so the caller may reuse its array as soon
	 * as this returns.
	 */
	public void write(byte[] data) {
		SslMessage m = null;
		if(pool.size() > 0){
			m = pool.remove();
		}
		if(m == null){
			m = new SslMessage();
		}
		m.op = SslMessage.Operation.eWrite;
		m.setData(data);
		
		try {
			commands.put(m);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void run() {
		// eOpen is queued first, so the connect runs before any command queued after run() starts.
		looping = true;
		try{
			SslMessage m = new SslMessage();
			m.op = SslMessage.Operation.eOpen;

			commands.put(m);

			processCommands();				
		} catch (Exception e) {

			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				// Any error after connect is reported as closed; before connect, the exception
				// message goes to onTcpError.
				if(connected){
					if(sink != null){
						sink.onTcpClosed(ref);
					}
					connected = false;
				}else{
					if(sink != null){
						sink.onTcpError(ref, e.getMessage());
					}
				}
				if(closeListener != null){
					closeListener.handleReference(ref);
				}
			}finally{
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}

	}
}
