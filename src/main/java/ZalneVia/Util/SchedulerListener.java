/*
 * Called by the Scheduler at each period.
 */
package ZalneVia.Util;

public interface SchedulerListener
{
	public void onSchedulerTick();
}
