package com.brivonia.avidirector;

/**
 * <P>This is the thread-safe FIFO queue of the messages received by a radio.
 *
 * The reader threads add the messages, the radio's receive methods take them out with
 * waitUntilGet. The queue holds at most its capacity: when it is full, the oldest message
 * is dropped to make room for the new one.
 *
 */
public class Queue
{
	public static final String REVISION = "$Revision: 1 $";

	private final Object[] items;
	private int head;
	private int count;

	/**
	 * @param capacity the maximum number of items held
	 */
	public Queue(int capacity)
	{
		items = new Object[capacity > 0 ? capacity : 1];
	}

	/**
	 * Append the item and wake up a waiting reader. When the queue is full the oldest
	 * item is dropped.
	 */
	public synchronized void add(Object item)
	{
		if (count == items.length)
		{
			items[head] = null;
			head = (head + 1) % items.length;
			count--;
			Logger.log("Queue.add", "Queue full, oldest item dropped");
		}
		items[(head + count) % items.length] = item;
		count++;
		notifyAll();
	}

	/**
	 * Remove all the items
	 */
	public synchronized void empty()
	{
		for (int i = 0; i < items.length; i++)
			items[i] = null;
		head = 0;
		count = 0;
	}

	/**
	 * Remove and return the first item, waiting for one if the queue is empty.
	 *
	 * @param timeoutMs the longest time to wait in milliseconds; 0 waits until an item arrives
	 * @return the first item, or null if none came within the timeout
	 */
	public synchronized Object waitUntilGet(int timeoutMs)
	{
		long endTime = System.currentTimeMillis() + timeoutMs;
		while (count == 0)
		{
			long remaining = endTime - System.currentTimeMillis();
			if (timeoutMs != 0 && remaining <= 0) return null;
			try
			{
				wait(timeoutMs == 0 ? 0 : remaining);
			}
			catch (InterruptedException e)
			{
				return null;
			}
		}
		Object item = items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		count--;
		return item;
	}
}
