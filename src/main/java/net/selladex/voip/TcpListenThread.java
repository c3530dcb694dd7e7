/*
 * Plain-TCP reader: on its own thread it reads the socket in chunks of up to 4096 bytes and passes
 * each to a UdpDataSender through send(). End of stream, or an IOException while the sender is
 * still attached, is reported through stop(). running is set by run() and cleared by cancel() or
 * end of stream, and itf is checked and called under the shared CLock.
 */
package net.selladex.voip;

import GarleLin.CLock;

import app.log.TraceGuard;
import app.log.TraceLog;
import shared.MobileVoip.DebugTrace;
import shared.MobileVoip.DebugTrace.LogCategory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpListenThread implements Runnable {
	Socket socket;
	DataInputStream in;
	byte[] buffer;
	UdpDataSender itf;
	boolean running;

	TcpListenThread(UdpDataSender adapter, Socket socket) {
		this.itf = adapter;
		this.socket = socket;
		this.buffer = new byte[4096];
	}

	private void listen() throws IOException{

		in = new DataInputStream(socket.getInputStream());

		while (running) {
			// Blocks until data arrives, the stream ends (-1) or the read fails. An IOException,
			// such as the one after TcpThread shuts the socket down, leaves the loop and goes to
			// run().
			int length = in.read(buffer, 0, buffer.length);
			if (length == -1) {
				
				CLock.getInstance().myLock();
				TraceGuard.enter();
				try {
					// stop() reports the close to the owner, which also resets itself.
					if(itf != null){
						itf.stop();
					}
				}finally{
					TraceGuard.exit();
					CLock.getInstance().myUnlock();
				}
				running = false;
			}

			// After cancel() itf is null, so the chunk is dropped.
			CLock.getInstance().myLock();
			try {
				if(itf != null){
					itf.send(buffer, length); // will manage it's own lock
				}
			}finally{
				CLock.getInstance().myUnlock();
			}
		}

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
	 * Callbacks check itf under the same lock, so after this returns no send or stop reaches the
	 * owner.
	 */
	public void cancel() {
		CLock.getInstance().myLock();
		TraceGuard.enter();
		try {
			running = false;
			itf = null;
		}finally{
			TraceGuard.exit();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void run() {

		running = true;

		try {
			listen();
		} catch (IOException e) {

			CLock.getInstance().myLock();
			TraceGuard.enter();
			try {
				TraceGuard.logFormatted(this, "[CAsyncTcpListenThread::Run()] Exception Caught: %s", TraceLog.stackTraceOf(e));
				DebugTrace.instance.addEvent(LogCategory.Connectivity,"[CAsyncTcpListenThread::Run()] Exception Caught: " + TraceLog.stackTraceOf(e));

				// The failure is reported as a close only while the sender is attached; after
				// cancel() it is only logged.
				if (itf != null) {
					itf.stop(); // will manage it's own lock
				}
			}finally{
				TraceGuard.exit();
				CLock.getInstance().myUnlock();
			}
		}

	}
}
