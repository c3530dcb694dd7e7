/*
 * Reads an SSL socket on its own thread and passes each chunk of up to 4096 bytes to a
 * UdpEventListener through onData. run() sets looping and calls Listen(), which opens the input
 * stream and loops until cancel() clears the flag, the stream ends or a read fails. End of stream
 * is reported as onStateChanged(false) and an SSLException as onStateChanged(true). Any other
 * IOException escapes to run(), which reports it through onError. cancel(), the end-of-stream
 * report and the error report all hold the shared CLock, so the owner's cancel() is ordered with
 * them.
 */
package net.selladex.voip;

import GarleLin.CLock;

import app.core.CrashReporter;
import app.log.TraceGuard;
import app.log.TraceLog;
import shared.MobileVoip.DebugTrace;
import shared.MobileVoip.DebugTrace.LogCategory;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public class SslListenThread implements Runnable {
	SSLSocket socket;
	DataInputStream in;
	/**
	 * One read buffer reused for every read and handed to onData as is, so its contents hold only
	 * until the next read.
	 */
	byte[] buffer;
	/**
	 * Receives data and state reports; cancel() sets it to null, after which end of stream and
	 * errors are no longer reported.
	 */
	UdpEventListener itf;
	/**
	 * Checked only between reads, so a cancel() takes effect once the blocked read returns or
	 * fails.
	 */
	boolean looping;

	SslListenThread(UdpEventListener adapter, SSLSocket socket) {
		this.itf = adapter;
		this.socket = socket;
		this.buffer = new byte[4096];
	}

	private void Listen() throws IOException{

		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			TraceGuard.logFormatted(this,"Listen - Started");
			DebugTrace.instance.addEvent(LogCategory.Connectivity,"Listen() -> Started");
		}finally{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
		in = new DataInputStream(socket.getInputStream());

		
		while (looping) {
			int length = -1;
			try{
				// Blocks until bytes arrive, the stream ends (-1) or the socket fails; a read of
				// 100 bytes passes length 100 to onData, not 4096.
				length = in.read(buffer, 0, buffer.length);
				if (length == -1) {
					
					// At end of stream the flag is cleared under the lock, so the check below
					// skips onData for length -1, and the listener is told the peer closed
					// normally (byError false).
					CLock.getInstance().myLock();
					TraceGuard.enter();
					try {
						looping = false;
						if (itf != null) {
							DebugTrace.instance.addEvent(LogCategory.Connectivity,"Listen() -> End of DataInputStream reached.");
							TraceLog.debug("SSL", "[CAsyncSslListenThread::Listen()] -> End of DataInputStream reached -> IAsyncSslThreadClosed (Close Connection, bExceptionOccured: false");
							itf.onStateChanged(false);
						}
					}finally{
						TraceGuard.exit();
						CLock.getInstance().myUnlock();
					}
				}
				// Checked again because a cancel() during the blocking read may have cleared
				// looping or itf.
				if (looping && itf != null) {
					itf.onData(buffer, length); // will manage it's own lock
				}
			}catch(SSLException e){

				looping = false;

				// The ref is used only for logging and is read by casting the listener to
				// SslThread; -1 means no listener is attached.
				int iRef = itf != null ? ((SslThread)(itf)).getRef(): -1;
				TraceLog.debug("SSL", "[CAsyncSslListenThread::Listen()] (m_cDataInputStream.read) ref: " + iRef + ", SSLException occurred: " + e.toString());
				CrashReporter.log("[" + this.getClass().getName() + "::Listen()] SSL -> ref: " + iRef + ", Exception occurred: " + e.toString());
				CrashReporter.addTimestampedKey("SslListenThread", "[Listen] (m_cDataInputStream.read) ref: " + iRef + ", Exception occurred: " + e.toString());


				DebugTrace.instance.addEvent(LogCategory.Connectivity,"Listen() -> (m_cDataInputStream.read) ref: " + iRef + ", SSLException occured: " + e.toString());
				
				// An SSL failure is reported as a close caused by error (byError true), unlike end
				// of stream.
				if (itf != null) {
					itf.onStateChanged(true);
				}
			}
		}//while loop

		
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			TraceGuard.logFormatted(this,"Listen - Stopped");
		}finally{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}


	/**
	 * Clearing itf under the lock stops later end-of-stream and error reports, because both check
	 * itf while holding the same lock.
	 */
	public void cancel() {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			TraceGuard.logFormatted(this,"Listen - Cancel => m_itfAsyncSsl: " + itf);
			looping = false;
			itf = null;
		}finally{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void run() {

		looping = true;

		try {
			Listen();
		} catch (IOException e) {
			// A non-SSL IOException ends up here, for example when the owner closes the socket
			// after cancel(); in that case itf is already null and the error is only logged.
			int iRef = -1;
			if (itf != null) {
				iRef = ((SslThread)(itf)).getRef();
			}
			
			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				TraceGuard.logFormatted(this, "[CAsyncSslListenThread::Run()] ref: %d, Exception Caught: %s", iRef, TraceLog.stackTraceOf(e));
				DebugTrace.instance.addEvent(LogCategory.Connectivity,"[CAsyncSslListenThread::run()] ref: " + iRef + ", Exception Caught: " + TraceLog.stackTraceOf(e));
				CrashReporter.log("[" + this.getClass().getName() + "::run()] SSL -> ref: " + iRef + ", Exception occured: " + e.toString());
				CrashReporter.addTimestampedKey("SslListenThread", "[Run] Exception occurred: " + e.toString());

				looping = false;
				if (itf != null) {
					itf.onError(e.getMessage()); // will manage it's own lock
				} else {
					TraceLog.debug("SSL","[CAsyncSslListenThread::Run()] SKIP IAsyncSslThreadError()? ->  m_itfAsyncSsl: " + itf);
				}
			}finally{
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}
	}
}
