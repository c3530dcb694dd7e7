/*
 * Runs one TLS client connection, identified by ref, from a single command loop. run() queues
 * eOpen, and processCommands() then takes SslMessage commands one at a time on that same thread to
 * connect, write, cancel or close. Opening builds a TLS context, sets SNI when a hostname is
 * given, completes the handshake and checks the certificate. It then starts an SslListenThread,
 * whose onData, onStateChanged and onError callbacks return here on the reader's thread. Reports
 * to the sink and the close listener are made under the shared CLock. reset() detaches both and
 * replaces the pending commands with one eCancel, which ends the loop.
 */
package net.selladex.voip;

import GarleLin.CLock;

import app.core.CrashReporter;
import app.log.TraceGuard;
import app.log.TraceLog;
import app.calls.TrustManagers;
import app.net.conn.SslListener;

import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class SslThread implements Runnable, UdpEventListener {
	private SSLSocket socket;
	private int ref;
	private SslListenThread listenThread;
	private Thread thread;
	private SslListener sink;
	private ReferenceListener closeListener;
	private BlockingTaskQueue commands;
	private String host;
	private int port;
	private String hostname;
	/**
	 * Read and written only on the thread that runs run(), by run() itself and by the eCancel and
	 * eClose branches.
	 */
	private Boolean looping;
	/**
	 * Set once eOpen has reported onSslConnected. It decides whether run() reports a failure as a
	 * close or as a connect error, and whether eCancel or eClose have a socket to tear down.
	 */
	private Boolean connected;
	/**
	 * Recycles write messages: eWrite puts a message back after sending it, and write() takes one
	 * out before allocating a new one.
	 */
	private TaskPool pool;


	public SslThread(int ref, SslListener sink, ReferenceListener listener, String host, int port, String hostname) {
		this.ref = ref;
		this.sink = sink;
		this.closeListener = listener;
		this.commands = new BlockingTaskQueue();
		this.host = host;
		this.port = port;
		this.connected = false;
		this.pool = new TaskPool();
		this.hostname = hostname;
	}

	/**
	 * Loops until eCancel or eClose clears looping, or until take() is interrupted. Exceptions
	 * from opening or writing propagate to run(), which reports them.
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
				
				// The new object is not kept; only the static TrustManagers.trustManagers array is
				// passed to init below.
				new TrustManagers(host);
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				sslcontext.init(null, TrustManagers.trustManagers , new SecureRandom());
				SocketFactory sf = sslcontext.getSocketFactory();
				// Connects at once; a failure here propagates to run(), which reports onSslError
				// because connected is still false.
				socket = (SSLSocket) sf.createSocket(host, port);

				// enable SNI
				try {
					if (hostname != null) {
						// The platform factory sets SNI directly; otherwise the socket's public
						// setHostname is found by reflection. Any failure is only logged, and the
						// handshake then proceeds without SNI.
						if (sf instanceof android.net.SSLCertificateSocketFactory) {
							android.net.SSLCertificateSocketFactory oSSLSocketFactory = (android.net.SSLCertificateSocketFactory)sf;
							oSSLSocketFactory.setHostname(socket, hostname);
							TraceGuard.logFormatted(this, "[CAsyncSslThread::Talk()] setHostname: %s, ipaddress: %s", hostname, host);
						} else {
							Method setHostnameMethod = socket.getClass().getMethod("setHostname", String.class);
							if(setHostnameMethod != null){
								setHostnameMethod.invoke(socket, hostname);
								TraceGuard.logFormatted(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s, ipaddress: %s", hostname, host);
							} else {
								TraceGuard.logFormatted(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s, ipaddress: %s, failed", hostname, host);
							}
						}
					}
				} catch (Throwable t) {
					TraceGuard.logFormatted(this, "[CAsyncSslThread::Talk()] Exception caught while settings hostname (%s): %s", hostname, t.toString());
				}


				try {
					socket.setTcpNoDelay(true);
					// The handshake is started explicitly so certificate errors appear here, and
					// the socket is closed before the rethrow so a failed open leaves no socket
					// behind.
					socket.startHandshake(); 
				} catch (Exception e) {
					try {
						socket.close();
					} catch (Throwable t) {
					}
					throw e;
				}

				String expectedHost = hostname != null ? hostname : host;
				// The handshake alone does not match the certificate to a name, so the default
				// HTTPS verifier checks the session against hostname (the SNI name) when set, and
				// against host otherwise.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(expectedHost, socket.getSession())) {
					try {
						socket.close();
					} catch (Throwable e) {
					}
					throw new SSLPeerUnverifiedException("Server certificate does not match host name: " + expectedHost);
				}


				// Stays empty, and remotePort stays 0, when the socket reports no remote address.
				String hostIp   = "";
				if(socket.getInetAddress() != null){
					hostIp   = socket.getInetAddress().getHostAddress();
					remotePort = socket.getPort();
				}

				os = new DataOutputStream(socket.getOutputStream());

				// The reader starts before onSslConnected is sent, so the sink can get onData
				// before the connect report.
				listenThread = new SslListenThread(this, socket);
				thread = new Thread(listenThread);
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();


				CLock.getInstance().myLock();
				TraceGuard.enter();
				try {
					if(sink != null){
						// Successful connects are reported through onSslConnected carrying the peer
						// address and port.
						sink.onSslConnected(ref, hostIp, remotePort);
					}
					connected = true;
				}finally{
					TraceGuard.exit();
					CLock.getInstance().myUnlock();
				}
				
				break;
			// A write taken before a stream exists is dropped, not pooled; for example, a write()
			// made before run() queued eOpen.
			case eWrite:
				if(os != null){
					os.write(command.data, 0, command.length);

					pool.add(command);
				}
				break;
			// eCancel is queued by reset() after a close or an error, and reports nothing because
			// sink and closeListener are already detached. The reader is cancelled first, so the
			// IOException caused by the shutdown is not reported. Each step ignores its own
			// failure so that close() still runs.
			case eCancel:{
				looping = false;
				if(connected){
					TraceLog.verbose("SSL", "[CAsyncSslThread::Talk()], eCancel, cancel ListenTread -> ref: " + ref);
					listenThread.cancel();
					try {
						socket.shutdownInput();

					} catch (Throwable e) {

					}
					try {
						socket.shutdownOutput();

					} catch (Throwable e1) {
					}
					try {
						socket.close();

					} catch (Throwable e) {

					}
					CLock.getInstance().myLock();
					try {
						connected = false;
					}finally{
						CLock.getInstance().myUnlock();
					}
				}
				break;
			}

			// Orderly close requested through close(). The reader is detached first, then the sink
			// gets onSslClosed(ref, false) and the close listener gets the ref. If socket.close()
			// throws, run() reports onSslClosed(ref, true) instead, because connected is still
			// true.
			case eClose:{
				looping = false;
				if(connected){
					TraceLog.verbose("SSL", "[CAsyncSslThread::Talk()], Close, eCancel ListenTread -> ref: " + ref);
					
					listenThread.cancel();

					socket.close();

					CLock.getInstance().myLock();
					TraceGuard.enter();
					try {
						if(sink != null){
							sink.onSslClosed(ref, false);
						}
						if(closeListener != null){
							closeListener.onReference(ref);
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
	public void onError(String msg){

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			if (sink != null) {
				String sLocalAddress = socket != null && socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : "";
				sink.onSslError(ref, "Address: " + sLocalAddress + " -> " + msg, true);
			}
			reset();
		}finally{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}

	}

	@Override
	public void onData(byte[] data, int length) {

		CLock.getInstance().myLock();
		if(sink != null){
			sink.onSslData(ref, data, length);
		}
		CLock.getInstance().myUnlock();
	}

	@Override
	public void onStateChanged(boolean byError) {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			if(sink != null){
				sink.onSslClosed(ref, byError);
			}
			reset();
		}finally{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Clears sink and closeListener so that no later path reports again, and drops pending
	 * commands, including unsent writes. It takes no lock itself: onError and onStateChanged call
	 * it while holding the CLock, and run() calls it after releasing the lock.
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
	 * Only queues eClose; onSslClosed arrives later from the command thread.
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
	
    public int getRef(){
    	return this.ref;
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
				TraceGuard.logFormatted(this,"[CAsyncSslThread::Run()] m_bConnected: %b, ref: %d, Caught: %s", connected, ref, e.toString());
				// After a successful open, a failure is reported as a close by error. Before it,
				// the failure goes to onSslError with the address, or "?" if none is known. The
				// close listener gets the ref in both cases.
				if(connected){
					if(sink != null){
						CrashReporter.addTimestampedKey("SslThread", "[Run] Connected -> Error: " + e.toString());
						sink.onSslClosed(ref, true);
					}
					connected = false;
				}else{
					if(sink != null){
						String hostIp   = "?";
						if(socket != null && socket.getInetAddress() != null){
							hostIp   = socket.getInetAddress().getHostAddress();
						}
						CrashReporter.addTimestampedKey("SslThread", "[Run] Not Connected to address: " + hostIp + " -> Error: " + e.toString());
						sink.onSslError(ref, "Address: " + hostIp + " -> " + e.getMessage(), true);
					}
				}
				if(closeListener != null){
					closeListener.onReference(ref);
				}
			}finally{
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
			reset();
		}

	}
}
