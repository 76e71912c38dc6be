/*
 * A daemon thread that calls its listener's onSchedulerTick every period seconds.
 */
package ZalneVia.Util;

public class Scheduler extends Thread
{
	private SchedulerListener listener;
	private int period;

	public void run()
	{
		try{
			while(true)
			{
				sleep(period*1000L);
				listener.onSchedulerTick();
			}
		}catch(InterruptedException e)
		{
		}
	}

	public Scheduler(SchedulerListener listener,int period,int priority)
	{
		this.listener=listener;
		this.period=period;
		setPriority(priority);
		setDaemon(true);
		start();
	}
}
