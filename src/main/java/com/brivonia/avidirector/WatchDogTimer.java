package com.brivonia.avidirector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

/**
 * <P>Software watchdog. Each monitored item (a WatchDogMonitoredClass, usually the owner of a
 * thread) registers with a name and a timeout, then resets its timer each time its loop runs.
 * An item that is monitored and has not reset its timer within its timeout is reported in the
 * log and through the fatal error handling of the application, which then restarts it.
 *
 * The timeouts of the items (120 s) are shorter than the timeout of the SNAP hardware
 * watchdog (130 s), so that a hung thread is reported before the board reboots.
 *
 * Monitoring of an item can be suspended around long operations with stopMonitoringItem
 * and resumed with startMonitoringItem.
 *
 * @see WatchDogMonitoredClass
 */
public class WatchDogTimer extends java.util.Timer
{
	public static final String REVISION = "$Revision: 1 $";

	/// Fatal error code passed to AVIDirectorApp.fatalError when an item was not reset in time
	public static final int FATAL_ERROR_WATCHDOG_TIMEOUT = 3;

	/// How often the items are checked, in ms
	static final int CHECK_INTERVAL = 1000;

	/// The registered items, WatchDogMonitoredClass -> MonitoredItem
	Hashtable monitoredItems;

	/**
	 * The watchdog state of one registered item
	 */
	static class MonitoredItem
	{
		String name;
		int timeoutMs;
		long lastResetTime;
		boolean monitoring;
	}

	/**
	 * Creates the watchdog and starts checking the registered items.
	 */
	public WatchDogTimer()
	{
		super("WatchDogTimer", true);
		monitoredItems = new Hashtable();
		schedule(new TimerTask()
		{
			public void run()
			{
				checkMonitoredItems();
			}
		}, CHECK_INTERVAL, CHECK_INTERVAL);
	}

	/**
	 * Registers an item and starts monitoring it. Registering an item again replaces its name and timeout.
	 *
	 * @param item the monitored object
	 * @param name the name used to report it
	 * @param timeoutMs the time in ms within which the item must reset its timer
	 */
	public synchronized void registerWatchDogMonitoredItem(WatchDogMonitoredClass item, String name, int timeoutMs)
	{
		MonitoredItem monitoredItem = new MonitoredItem();
		monitoredItem.name = name;
		monitoredItem.timeoutMs = timeoutMs;
		monitoredItem.lastResetTime = System.currentTimeMillis();
		monitoredItem.monitoring = true;
		monitoredItems.put(item, monitoredItem);
		if (Logger.isDebug()) Logger.debugln("WatchDogTimer.registerWatchDogMonitoredItem", name + " registered, timeout " + timeoutMs + "ms");
	}

	/**
	 * Restarts the countdown of an item.
	 *
	 * @param item the monitored object
	 */
	public synchronized void resetWatchDogTimer(WatchDogMonitoredClass item)
	{
		MonitoredItem monitoredItem = (MonitoredItem) monitoredItems.get(item);
		if (monitoredItem != null) monitoredItem.lastResetTime = System.currentTimeMillis();
	}

	/**
	 * Unregisters an item.
	 *
	 * @param item the monitored object
	 */
	public synchronized void removeMonitoredItem(WatchDogMonitoredClass item)
	{
		monitoredItems.remove(item);
	}

	/**
	 * Resumes monitoring of a registered item, with a new countdown.
	 *
	 * @param item the monitored object
	 */
	public synchronized void startMonitoringItem(WatchDogMonitoredClass item)
	{
		MonitoredItem monitoredItem = (MonitoredItem) monitoredItems.get(item);
		if (monitoredItem != null)
		{
			monitoredItem.lastResetTime = System.currentTimeMillis();
			monitoredItem.monitoring = true;
		}
	}

	/**
	 * Suspends monitoring of a registered item.
	 *
	 * @param item the monitored object
	 */
	public synchronized void stopMonitoringItem(WatchDogMonitoredClass item)
	{
		MonitoredItem monitoredItem = (MonitoredItem) monitoredItems.get(item);
		if (monitoredItem != null) monitoredItem.monitoring = false;
	}

	/**
	 * @param item the monitored object
	 * @return true if the item is registered and currently monitored
	 */
	public synchronized boolean isMonitoringItem(WatchDogMonitoredClass item)
	{
		MonitoredItem monitoredItem = (MonitoredItem) monitoredItems.get(item);
		return monitoredItem != null && monitoredItem.monitoring;
	}

	/**
	 * Reports each monitored item whose timeout has passed since its last reset, and restarts its countdown,
	 * so that an item that stays hung is reported again after each timeout.
	 */
	void checkMonitoredItems()
	{
		Vector messages = new Vector();
		synchronized (this)
		{
			long now = System.currentTimeMillis();
			for (Enumeration e = monitoredItems.elements(); e.hasMoreElements();)
			{
				MonitoredItem monitoredItem = (MonitoredItem) e.nextElement();
				if (monitoredItem.monitoring && now - monitoredItem.lastResetTime > monitoredItem.timeoutMs)
				{
					messages.addElement(monitoredItem.name + " not reset for " + (now - monitoredItem.lastResetTime) + "ms, timeout " + monitoredItem.timeoutMs + "ms");
					monitoredItem.lastResetTime = now;
				}
			}
		}

		// Report outside the lock, the application may call back into the watchdog
		for (int i = 0; i < messages.size(); i++)
		{
			String message = "WatchDogTimer timeout: " + messages.elementAt(i);
			Logger.log("WatchDogTimer.checkMonitoredItems", message);
			AVIDirectorApp app = AVIDirectorApp.getInstance();
			if (app != null) app.fatalError(FATAL_ERROR_WATCHDOG_TIMEOUT, message);
		}
	}
}
