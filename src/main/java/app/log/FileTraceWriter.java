/*
 * Writes trace lines to an append-mode text file on its own background thread. The write method
 * queues a line and wakes the thread. The start method launches the thread, which creates the
 * trace directory, opens the file and drains the queue, then sleeps on the object monitor while
 * the queue is empty. The stop method clears the running flag and wakes the thread, so it leaves
 * its loop, flushes and closes the file.
 */
package app.log;

import GarleLin.CLock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import shared.MobileVoip.MobileApplication;

class FileTraceWriter implements TraceSink, Runnable
{
	private final String traceDir;
	private Thread writerThread;
	private String fileName = "";
	/**
	 * Shared between callers and the writer thread; each access to it is under this object's
	 * monitor.
	 */
	private final ArrayList<String> queue = new ArrayList<String>(1000);
	private boolean running = false;
	private final static byte[]NEWLINE = {'\r','\n'};

	public FileTraceWriter () {
		// The trace directory is the app's external files directory plus VoipClientApi/Trace/. It
		// ends with a separator, so a file name can be appended directly.
		traceDir = MobileApplication.instance.getBaseContext().getExternalFilesDir(null) + File.separator + "VoipClientApi" + File.separator + "Trace" + File.separator;
	}

	@Override  // Caller's thread
	public synchronized void write(String line)
	{
		queue.add(line);
		this.notify();
	}

	@Override
	public void open() {}

	public void start()
	{
		writerThread = new Thread(this);
		writerThread.setName("FileTrace");
		running = true;
		writerThread.start();
	}

	public synchronized void stop()
	{
		running = false;
		this.notify();
	}

	public String getFileName()
	{
		GregorianCalendar cal = new GregorianCalendar();
		// Always returns filetrace.txt inside the trace directory.
		return String.format(Locale.US, "%sfiletrace.txt", traceDir);
	}

	@Override  // Lokaler writerThread
	public void run()
	{
		
		FileOutputStream traceStream = null;
		if (running) {
			try {
				fileName = getFileName();
				CLock.getInstance().myLock();
				TraceGuard.enter();
				try {
					TraceGuard.logFormatted("Creating directories for file: %s", fileName);
				}
				finally {
					TraceGuard.exit();
					CLock.getInstance().myUnlock();
				}
				File traceDirObject = new File(traceDir);
				traceDirObject.mkdirs();
				
				TraceLog.verbose("TRACE", "[" + getClass().getName() + "] *** run() -> fileName: " + fileName);
				// Opened in append mode, so earlier traces in the same file are kept.
				traceStream = new FileOutputStream(fileName, true);
			}
			catch (FileNotFoundException e)
			{
				CLock.getInstance().myLock();
				TraceGuard.enter();
				try {
					TraceGuard.logFormatted("Could not create directories: %s", e.getMessage());
				}
				finally {
					TraceGuard.exit();
					CLock.getInstance().myUnlock();
				}
			}
		}
		
		if (traceStream != null)
		{
			int idx = 0;
			while (running)
			{
				try {
					// Each line is taken under the monitor; it is written outside it while write
					// may add to the queue concurrently.
					while (true) {
						String line;
						synchronized(this) {
							if (queue.isEmpty()) {
								break;
							}
							line = queue.remove(0);
						}
						// Once running is false, lines still taken from the queue are dropped
						// rather than written; null lines are dropped too.
						if (running && (line != null)) {
							traceStream.write(line.getBytes("UTF-8"));
							traceStream.write(NEWLINE);
							// Flushes on the first line and then on every 100th, as idx passes 0,
							// 100, 200 and so on.
							if ((idx++ % 100) == 0) {
								traceStream.flush();
							}
						}
						else {
							toString();
						}
					}
					synchronized(this) {
						// stop() may have been called while the queue was drained
						if (running && queue.isEmpty()) {
							this.wait();
						}
					}
				}
				catch (Exception e) {
					// Any I/O or interrupt error is printed, and the loop goes on while running is
					// true.
					e.printStackTrace();
				}

			}

			try
			{
				traceStream.flush();
				traceStream.close();
			}
			catch (IOException e)
			{
				TraceGuard.logError ("[FileTraceObserver] Error occured when calling functions traceStream.flush or traceStream.close");
				TraceGuard.logError ("[FileTraceObserver] " + e.toString());
			}

		}
		else {
			TraceGuard.logError("[FileTraceObserver] Could not start stream");
		}
	}
}
