/*
 * Keeps one lazily created instance. On stop it cancels its timer and averages the float samples
 * it holds. It then publishes the start time, stop time, sample count and average to StateRegister
 * under "CPU", traces the same summary and empties the list.
 */
package app.log;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;

public final class CpuUsageMonitor
{
	private static CpuUsageMonitor	singleton	= null;
	private ArrayList<Float>	Values	= new ArrayList<Float>();
	private Timer				thread	= new Timer();
	private Date startTime = null;
										
	private CpuUsageMonitor()
	{
	
	}
	
	public static final CpuUsageMonitor getInstance()
	{
		if (singleton == null)
		{
			singleton = new CpuUsageMonitor();
		}
		return singleton;		
	}
	
	public final void setInterval(@SuppressWarnings( "unused" ) final int iInterval)
	{
	}

	public final void stop()
	{
		thread.cancel();
		float totalValue = 0.f;
		DateFormat df = null;

		// With no samples nothing is published, which also avoids dividing by zero.
		if (Values.size() > 0)
		{
			for (Iterator<Float> i = Values.iterator(); i.hasNext();)
			{
				totalValue += i.next();
			}
			CLock.getInstance().myLock();
			TraceGuard.enter();

			try
			{
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");				
				StateRegister.instance.Set("CPU", "Start", df.format(startTime));
				StateRegister.instance.Set("CPU", "Stop", df.format(new Date()));
				StateRegister.instance.Set("CPU", "Values", Values.size());
				// The average is the plain mean: samples 10, 20 and 30 sum to 60 and give 20.0,
				// traced as {20.0%}.
				StateRegister.instance.Set("CPU", "Average", (totalValue / Values.size()));
				TraceManager.getInstance().writeFormatted("Stop CPUUsage monitoring: Average CPUUsage between %s and %s = {%.1f%%}",
						df.format(startTime),df.format(new Date()), (totalValue / Values.size()));
				Values.clear();
			}
			finally
			{
				
				TraceGuard.exit();
				CLock.getInstance().myUnlock();

			}
		}		
	}
}
