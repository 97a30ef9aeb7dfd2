package com.brivonia.avidirector;

/**
 * <P>A Thread that can report on its own status. The application threads, the Communicator
 * threads and the radios' inner threads extend it, so that the thread list (command T)
 * can show for each of them a one line status and the time its loop last ran.
 *
 */
public abstract class ThreadStatus extends Thread
{
	public static final String REVISION = "$Revision: 1 $";

	/**
	 * Creates a thread whose subclass overrides run().
	 */
	public ThreadStatus()
	{
		super();
	}

	/**
	 * Creates a thread that runs the given Runnable.
	 *
	 * @param runnable the object whose run method is executed by this thread
	 */
	public ThreadStatus(Runnable runnable)
	{
		super(runnable);
	}

	/**
	 * Returns a one line description of the state of this thread.
	 *
	 * @return the status text
	 */
	public abstract String getThreadStatus();

	/**
	 * Returns the time the loop of this thread last ran.
	 *
	 * @return the time in ms (System.currentTimeMillis()), 0 if it never ran
	 */
	public abstract long getLastTimeThreadRan();
}
