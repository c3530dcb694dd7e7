/*
 * An eagerly created singleton that passes each trace line to a list of sinks. writeLine prefixes
 * every line with a timestamp, thread id and the current indent, and indent and unindent change
 * that indent. The apply methods read flags from configStorage and replace or remove the logcat,
 * network and file sinks. The start method marks tracing as started and opens each sink, so a
 * socket sink added later connects at once.
 */
package app.log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

import shared.MobileVoip.MobileApplication;

public final class TraceManager
{
	private final static TraceManager			instance		= new TraceManager();
	/**
	 * writeLine copies this list to an array before writing. A sink added or removed while a line
	 * is being written therefore does not disturb its loop.
	 */
	private final Vector<TraceSink>		sinks			= new Vector<TraceSink>();

	private int									indentLevel		= 0;
	private String								indentString	= "";

	private boolean								started			= false;
	/**
	 * Id of the thread that last changed the indent, or -1 once the indent is back at zero.
	 */
	private long								lastIndentThreadId	= -1;

	private String currentFileName = "";

	public final static TraceManager getInstance() {
		return instance;
	}

	private TraceManager() {
		// Setup logcat sink
		sinks.add(new LogcatSink());
	}

	public final void indent (int inc) {
		Thread currThread = Thread.currentThread();
		
		// A call from another thread while an indent is open is reported in the trace, but the
		// level still changes.
		if (lastIndentThreadId != -1 && lastIndentThreadId != currThread.getId())
		{
			writeLine("=================================");
			writeLine("==PUSH INDENT FROM WRONG THREAD==, iCount: " + inc + ", lastPushThreadID: " + lastIndentThreadId + ", currentThread:" + currThread.getId());
			writeLine("=================================");
		}
		else {
			lastIndentThreadId = currThread.getId();
		}
		
		indentLevel += inc;
		// One space per level: indent(2) followed by indent(1) gives three spaces.
		char[] array = new char[indentLevel];
		for (int idx = 0; idx < indentLevel; idx++) {
			array[idx] = ' ';
		}
		indentString = new String(array);
		System.gc();
	}

	public final void unindent(int dec) 
	{
		indentLevel -= dec;
		// Clamped at zero, so unindenting more than was indented leaves no indent.
		if (indentLevel < 0)
			indentLevel = 0;
		
		char[] array = new char[indentLevel];
		for (int idx = 0; idx < indentLevel; idx++) {
			array[idx] = ' ';
		}
		indentString = new String(array);
		// Returning to zero writes a line that is only the prefix and frees the indent for any
		// thread.
		if (indentLevel == 0) {
			writeLine("");
			lastIndentThreadId=-1;
		}
		else if (indentLevel + dec >= 0) {
			if (indentLevel < 0) {
				writeLine("======================");
				writeLine("==NEGATIVE INDENTING==");
				writeLine("======================");
			}
		}
		System.gc();
	}


	public final void start() {
		started = true;
		for (int idx = 0; idx < sinks.size(); idx++) {
			// Each sink present now is opened; for SocketSink that starts a connection.
			sinks.elementAt(idx).open();
		}
	}

	boolean isStarted()
	{
		return started;
	}
	
	public final void writeLine(String line) {
		if (sinks.size() > 0) {
			Calendar cal = new GregorianCalendar();
			// For thread id 42 the prefix reads yyyy-MM-dd HH:mm:ss.SSS [00042] followed by the
			// indent. The month adds 1 because Calendar months start at 0.
			String debugTimePrefix = String
					.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s", cal
							.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal
							.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal
							.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal
							.get(Calendar.MILLISECOND), Thread.currentThread().getId(), indentString);
			TraceSink[] currentSinks = this.sinks.toArray(new TraceSink[0]);
			// An empty line still goes out as the bare prefix, since Scanner would yield no lines
			// for it.
			if (line.length() == 0) {
				for (int idx = 0; idx < currentSinks.length; idx++)
					currentSinks[idx].write(debugTimePrefix);
			}
			else {
				// Multi-line text is split so each line gets its own prefix: "a\nb" becomes two
				// prefixed writes to every sink.
				Scanner scanner = new Scanner(line);
				while (scanner.hasNextLine()) { 
					String prefixedLine = String.format(Locale.US, "%s%s", debugTimePrefix, scanner.nextLine()); 
					for (int idx = 0; idx < currentSinks.length; idx++) 
						currentSinks[idx].write(prefixedLine); 
				}
				scanner.close();
			}
		}
	}

	public final void writeFormatted(String format, Object... args) {
		// Formatting is skipped when there are no sinks; Locale.US keeps decimal points as dots.
		if (sinks.size() > 0) {
			String line = String.format(Locale.US, format, args);
			writeLine(line);
		}
	}
	
	private final void startFileTrace() {
		TraceLog.verbose("TRACE", "[" + TraceManager.class.getName() + "] *** StartFileTrace() ***");
		TraceGuard.enter();
		try {
			FileTraceWriter fileTraceObserver = new FileTraceWriter();
			currentFileName = fileTraceObserver.getFileName ();
			sinks.add(fileTraceObserver);
			fileTraceObserver.start();
		}
		finally {
			TraceGuard.exit();
		}
	}
	
	private final void startLogcatTrace() {
		TraceGuard.enter();
		try {
			LogcatSink logcatTraceObserver = new LogcatSink();
			sinks.add(logcatTraceObserver);
		}
		finally {
			TraceGuard.exit();
		}
	}
	
	private final void startNetworkTrace(String ip, int port) {
		TraceGuard.enter();
		try {
			SocketSink socketTrace = new SocketSink(ip, port);
			sinks.add(socketTrace);
			socketTrace.connectIfEnabled();
		}
		finally {
			TraceGuard.exit();
		}
	}
	
	private final void stopFileTrace() {
		TraceGuard.enter();
		try {
			FileTraceWriter fileTraceObserver = null;
			// Only the first sink of this type is stopped and removed; the logcat and network stop
			// methods follow the same pattern.
			for (int i = 0; i < sinks.size(); i++)
			{
				if (sinks.elementAt(i) instanceof FileTraceWriter)
				{
					fileTraceObserver = (FileTraceWriter) sinks.elementAt(i);
					break;
				}
			}
			if (fileTraceObserver != null) {
				fileTraceObserver.stop();
				sinks.remove(fileTraceObserver);
			}
		}
		finally {
			TraceGuard.exit();
		}
	}
	
	private final void stopLogcatTrace() {
		TraceGuard.enter();
		try {
			LogcatSink logcatTraceObserver = null;
			for (int i = 0; i < sinks.size(); i++)
			{
				if (sinks.elementAt(i) instanceof LogcatSink)
				{
					logcatTraceObserver = (LogcatSink)sinks.elementAt(i);
					break;
				}
			}
			if (logcatTraceObserver != null) {
				logcatTraceObserver.close();
				sinks.remove(logcatTraceObserver);
			}
		}
		finally {
			TraceGuard.exit();
		}
	}
	
	private final void stopNetworkTrace() {
		TraceGuard.enter();
		try {
			SocketSink networkTrace = null;

			for (int i = 0; i < sinks.size(); i++)
			{
				if (sinks.elementAt(i) instanceof SocketSink)
				{
					networkTrace = (SocketSink)sinks.elementAt(i);
					break;
				}
			}
			if (networkTrace != null) {
				networkTrace.close();
				sinks.remove(networkTrace);
			}
		}
		finally {
			TraceGuard.exit();
		}
	}
	
	
	public void applyFileTraceSetting() {
		TraceGuard.enter();
		try {
			boolean enableFileTrace = MobileApplication.instance.configStorage.getBoolean("FileTraces_enabled", false);
			if (enableFileTrace) 
			{
				// Stopping first means that applying the setting again replaces the file writer
				// instead of adding a second one.
				stopFileTrace();
				startFileTrace();	
			} 
			else 
			{
				stopFileTrace();
			}
		}		
		finally {
			TraceGuard.exit();
		}	
	}
	
	public void applyLogcatSetting() {
		TraceGuard.enter();
		try {
			// Logcat tracing defaults to on, and the logcat sink made in the constructor is
			// swapped for a fresh one.
			boolean enableLogcatTraceStr = MobileApplication.instance.configStorage.getBoolean("LogCatTraces_enabled", true);
			if (enableLogcatTraceStr) 
			{
				stopLogcatTrace();
				startLogcatTrace();	
			} 
			else 
			{
				stopLogcatTrace();
			}
		}		
		finally {
			TraceGuard.exit();
		}	
	}
	
	public void applyNetworkSetting() {
		TraceGuard.enter();
		try {
			boolean enableNetworkTraceStr = MobileApplication.instance.configStorage.getBoolean("NetworkTraces_enabled", false); 
			if (enableNetworkTraceStr) 
			{
				String ip = MobileApplication.instance.configStorage.getString("NetworkTraces_IP", null);
				int port = MobileApplication.instance.configStorage.getUserOverrideInt("NetworkTraces_port", 7600);
				// With a missing IP or a port outside 1..65535, any current network sink is left
				// unchanged. The default port is 7600.
				if (ip != null && port > 0 && port <= 65535)
				{
					stopNetworkTrace();
					startNetworkTrace (ip, port);	
				}
			} 
			else 
			{
				stopNetworkTrace();
			}
		}		
		finally {
			TraceGuard.exit();
		}	
	}
	
	public void applySettings() {
		TraceGuard.enter();
		try {
			// Each setting removes its old sink and appends a new one, so this order decides the
			// order in which sinks receive each line.
			applyLogcatSetting();
			applyNetworkSetting();
			applyFileTraceSetting();
		}
		finally {
			TraceGuard.exit();
		}
	}
}
