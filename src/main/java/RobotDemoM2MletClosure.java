import com.brivonia.avidirector.ThreadStatus;

/**
 * Reports the thread status of the Robot Demo M2Mlet.
 */
class RobotDemoM2MletClosure extends ThreadStatus
{
	/** Reference to Robot Demo M2MLet */
	private final Robot_Demo_M2Mlet m_mlet;

    /**
     * Use this constructor to create the thread status object only
     * @param mlet The Robot Demo M2MLet that this status will relate to
     * @param thread The thread that will be run by this mlet 
     */
    RobotDemoM2MletClosure(Robot_Demo_M2Mlet mlet, Runnable thread)
    {
        // Call the super class
        super(thread);
        m_mlet = mlet;
    }

	/* (non-Javadoc)
	 * @see com.brivonia.avidirector.ThreadStatus#getThreadStatus()
	 */
	public String getThreadStatus()
	{
		StringBuffer statusMessge = new StringBuffer(80);
		
		statusMessge.append("threadRunning=").append(m_mlet.threadRunning);
		if (m_mlet.sensors != null)
		{
			statusMessge.append(" Controlling ").append(m_mlet.sensors.length).append(" sensors.");
		}
		
		if (m_mlet.lastTimeRan > 0)
		{
			statusMessge.append(" Last ran ").append(System.currentTimeMillis()- m_mlet.lastTimeRan).append("ms ago ");
		}
		
		return statusMessge.toString();
	}

	/* (non-Javadoc)
	 * @see com.brivonia.avidirector.ThreadStatus#getLastTimeThreadRan()
	 */
	public long getLastTimeThreadRan()
	{
		return m_mlet.lastTimeRan;
	}
}
