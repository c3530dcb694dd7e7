/*
 * Singleton that passes native-side log lines, keys and user details on to CrashReporter, and adds
 * a timestamp and thread id to each log line.
 */
package GarleLin.Crashlytics;

import app.core.CrashReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This class is the interface between the native code and the crash reporting mechanism.
 */
public class CCrashlyticsInterface
{
	public native int Init();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final CCrashlyticsInterface instance = new CCrashlyticsInterface();

	/**
	 * Singleton; use getInstance().
	 */
	private CCrashlyticsInterface()
	{
	}

	public static CCrashlyticsInterface getInstance()
	{
		return instance;
	}

	public void log(String message)
	{
		Calendar instance = new GregorianCalendar();

		int year = instance.get(Calendar.YEAR);
		int month = instance.get(Calendar.MONTH) + 1; // returns a zero based index
		int day = instance.get(Calendar.DAY_OF_MONTH);

		int hour = instance.get(Calendar.HOUR_OF_DAY);
		int minute = instance.get(Calendar.MINUTE);
		int second = instance.get(Calendar.SECOND);
		int millisecond = instance.get(Calendar.MILLISECOND);

		long threadId = Thread.currentThread().getId();

		String strTraceLine = "";

		// The prefix is local time in the default time zone, then the thread id zero-padded to at
		// least five digits, then the empty trace text, which leaves a space before the message;
		// thread 42 gives "[00042] ". Locale.US keeps the digits ASCII whatever the device locale.
		String time_formatted = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s",
				year, month, day,
				hour, minute, second, millisecond,
				threadId, strTraceLine);

		CrashReporter.log(time_formatted + message);
	}

	public void set(String key, String value)
	{
		CrashReporter.addTimestampedKey(key, value);
	}

	public void setUserEmail(String value)
	{
		CrashReporter.setEmail(value);
	}

	public void setUserIdentifier(String value)
	{
		CrashReporter.setUserId(value);
	}

	public void setUsername(String value)
	{
		CrashReporter.setUsername(value);
	}
}
