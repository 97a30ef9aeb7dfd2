import com.brivonia.avidirector.ThreadStatus;

/**
 * Reports the thread status of the Modbus M2Mlet.
 */
class ModbusM2MletClosure extends ThreadStatus
{
	/** Reference to Modbus M2MLet */
	private final Modbus_M2Mlet m_mlet;

    /** Use this constructor to create the thread status object only
     * @param mlet The Modbus M2MLet that this status will relate to
     * @param thread The thread that will be run by this mlet  */
    ModbusM2MletClosure(Modbus_M2Mlet mlet, Runnable thread)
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
