package se.imsys.system;

/**
 * Stand-in for se.imsys.system.SNAP, the SNAP board's hardware switches.
 * This machine has no watchdog, ethernet switch or serial line drivers to set,
 * so the settings are only kept in fields.
 */
public class SNAP
{
	/// Watchdog timeout in ms, 0 = disabled
	static int watchdogTimeout;

	static boolean ethernetEnabled = true;

	/// Per serial port number 0..3
	static boolean[] rtsCtsFlowControlEnabled = new boolean[4];
	static boolean[] externalSerialPortEnabled = new boolean[4];

	public static void setWatchdogTimeout(int timeoutMs)
	{
		watchdogTimeout = timeoutMs;
	}

	public static void ethernetEnable(boolean enable)
	{
		ethernetEnabled = enable;
	}

	public static void setRTSCTSFlowControlEnable(int serialPortNum, boolean enable)
	{
		rtsCtsFlowControlEnabled[serialPortNum] = enable;
	}

	public static void setExternalSerialPortEnable(int serialPortNum, boolean enable)
	{
		externalSerialPortEnabled[serialPortNum] = enable;
	}
}
