/*
 * Every method here has an empty body, so calls to enter, exit and the logging methods do nothing.
 */
package app.log;

public class TraceGuard
{
	public static final void enter() {};
	public static final void exit(){};
	public static final void reset(){};
	public static final void logFormatted( Object guard, String format, Object... args ){};
	public static final void logError( String line ){};
	public static final void logMessage( String line ){};
}
