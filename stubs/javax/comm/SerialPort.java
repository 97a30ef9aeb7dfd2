package javax.comm;

import java.util.TooManyListenersException;

/**
 * Stand-in for javax.comm.SerialPort of the Java Communications API (SNAP board),
 * handing the port work on to jSerialComm (com.fazecast.jSerialComm.SerialPort).
 * The constants have their standard javax.comm values, since callers also pass literals.
 * <P>On a pseudo-terminal (socat) RTS and DTR have no line to drive; setting them then does nothing.
 */
public class SerialPort extends CommPort
{
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;

	public static final int STOPBITS_1 = 1;

	public static final int PARITY_NONE = 0;
	public static final int PARITY_EVEN = 2;

	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;

	private SerialPortEventListener listener;
	private volatile boolean notifyDataAvailable;

	SerialPort(CommPortIdentifier identifier, String name, com.fazecast.jSerialComm.SerialPort port)
	{
		super(identifier, name, port);
	}

	/**
	 * Set baud rate, data bits (5..8), stop bits (1, 2, 3 = 1.5) and parity (0 none, 1 odd, 2 even, 3 mark, 4 space)
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
	{
		// javax.comm: STOPBITS_2 = 2, STOPBITS_1_5 = 3; jSerialComm: TWO_STOP_BITS = 3, ONE_POINT_FIVE_STOP_BITS = 2
		int stop = (stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: stopBits == 3 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
				: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT);

		if (!port.setComPortParameters(baudRate, dataBits, stop, parity))
			throw new UnsupportedCommOperationException("Port " + name + " refused " + baudRate + " baud " + dataBits + "/" + stopBits + "/" + parity);
	}

	/**
	 * Set the flow control: FLOWCONTROL_NONE or FLOWCONTROL_RTSCTS_IN and/or FLOWCONTROL_RTSCTS_OUT
	 */
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException
	{
		int flow = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
		if ((flowcontrol & FLOWCONTROL_RTSCTS_IN) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((flowcontrol & FLOWCONTROL_RTSCTS_OUT) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;

		if (!port.setFlowControl(flow) && !isPseudoTerminal())
			throw new UnsupportedCommOperationException("Port " + name + " refused flow control " + flowcontrol);
	}

	public void setDTR(boolean dtr)
	{
		if (dtr)
			port.setDTR();
		else
			port.clearDTR();
	}

	public void setRTS(boolean rts)
	{
		if (rts)
			port.setRTS();
		else
			port.clearRTS();
	}

	/**
	 * Set the one listener of this port; it gets SerialPortEvent.DATA_AVAILABLE (after
	 * notifyOnDataAvailable(true)) on jSerialComm's event thread while bytes wait at the port
	 */
	public void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException
	{
		if (listener != null)
			throw new TooManyListenersException("Port " + name + " has a listener");
		listener = lsnr;

		port.addDataListener(new com.fazecast.jSerialComm.SerialPortDataListener()
		{
			public int getListeningEvents()
			{
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event)
			{
				SerialPortEventListener l = listener;
				if (notifyDataAvailable && l != null)
					l.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE, false, true));
			}
		});
	}

	public void removeEventListener()
	{
		port.removeDataListener();
		listener = null;
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		notifyDataAvailable = enable;
	}

	/**
	 * Overrun errors are not reported here; the setting is accepted
	 */
	public void notifyOnOverrunError(boolean enable)
	{
	}

	/**
	 * Close the port (and stop its listener)
	 */
	public void close()
	{
		removeEventListener();
		super.close();
	}
}
