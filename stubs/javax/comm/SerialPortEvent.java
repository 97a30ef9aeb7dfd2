package javax.comm;

import java.util.EventObject;

/**
 * Stand-in for javax.comm.SerialPortEvent of the Java Communications API (SNAP board).
 * SerialPort sends DATA_AVAILABLE (standard value 1) to its listener when bytes wait at the port.
 */
public class SerialPortEvent extends EventObject
{
	/** Data is available at the serial port */
	public static final int DATA_AVAILABLE = 1;

	private int eventType;

	public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue)
	{
		super(source);
		this.eventType = eventType;
	}

	/**
	 * @return the event type, e.g. DATA_AVAILABLE
	 */
	public int getEventType()
	{
		return eventType;
	}
}
