/*
 * Sends each trace line to Android logcat at verbose level with tag "trc".
 */
package app.log;

import android.util.Log;

class LogcatSink implements TraceSink
{
	@Override
	public void write(String line)
	{
		Log.v("trc",line);
	}

	@Override
	public void open()
	{

	}
	
	public void close()
	{
	
	}

}
