/*
 * A logging facade whose methods all ignore their arguments: each int method returns 0 and
 * stackTraceOf returns null.
 */
package app.log;

public class TraceLog
{
	public static int verbose (String tag, String msg)
	{
		return 0;
	}
	
	public static int verboseWithCause (String tag, String msg, Throwable e)
	{
		return 0;
	}
	
	public static int debug (String tag, String msg)
	{
		return 0;
	}
	
	public static int debugWithCause (String tag, String msg, Throwable e)
	{
		return 0;
	}
	
	/**
	 * Returns null for any throwable, so callers that use the result must allow for null.
	 */
	public static String stackTraceOf(Throwable e)
	{
		return null;
	}
	
	public static int info (String tag, String msg)
	{
		return 0;
	}
	
	public static int warn (String tag, String msg)
	{
		return 0;
	}
	
	public static int warnWithCause (String tag, String msg, Throwable e)
	{
		return 0;
	}
	
	public static int warnCause (String msg, Throwable e)
	{
		return 0;
	}
	
	public static int error (String tag, String msg)
	{
		return 0;
	}
	
	public static int errorCause (String msg, Throwable e)
	{
		return 0;
	}
}
