package com.brivonia.avidirector;

import java.util.Hashtable;

/**
 * <P>Static access to the pins of the SNAP board: CPU port pins, the A/D and PWM values of
 * the IO ports, and the routing of the OS serial ports to the board's connectors.
 *
 * <P>Stand-in for the board's pins: this machine has none, so the pin levels and the analog
 * values are kept in memory, and what the code writes can be read back. A test sets an input with
 * writePortPin or writeAnalogValue; a person playing the sensors runs main from the board shell
 * stand-in se.imsys.system.Ish, in the VM of the running M2MApp.
 *
 * <P>Pins are addressed by port and pin number: port 20 holds the radio control pins
 * (pin 5 is radio power); M2M_IO keeps the TTL, EXT and HVC IO ports and its other
 * control pins on ports of its own.
 *
 * @see M2M_IO
 */
public class Hardware_API
{
	public static final String REVISION = "$Revision: 1 $";

	/// The hardware devices an OS serial port can be routed to
	static final String[] SERIAL_PORT_HARDWARE = { "RS232", "RJ12", "RADIO", "RADIO2", "RADIO3", "EXTA", "EXTB" };

	/// Pin levels (0 or 1), key port*256+pin
	private static Hashtable pinLevels = new Hashtable();

	/// Analog values (A/D readings of inputs, PWM values of outputs), key port*256+pin
	private static Hashtable analogValues = new Hashtable();

	/**
	 * Sets the level of a CPU port pin.
	 *
	 * @param port the port number
	 * @param pin the pin number in the port
	 * @param value 0 for low, anything else for high
	 */
	public static void writePortPin(int port, int pin, int value)
	{
		pinLevels.put(Integer.valueOf(port * 256 + pin), Integer.valueOf(value == 0 ? 0 : 1));
	}

	/**
	 * Reads the level of a CPU port pin.
	 *
	 * @param port the port number
	 * @param pin the pin number in the port
	 * @return 0 for low, 1 for high; 0 if the pin was never written
	 */
	public static int readPortPin(int port, int pin)
	{
		Integer level = (Integer) pinLevels.get(Integer.valueOf(port * 256 + pin));
		return level == null ? 0 : level.intValue();
	}

	/**
	 * Sets the analog value of a pin: the A/D reading of an input or the PWM value of an output.
	 *
	 * @param port the port number
	 * @param pin the pin number in the port
	 * @param value the analog value
	 */
	public static void writeAnalogValue(int port, int pin, int value)
	{
		analogValues.put(Integer.valueOf(port * 256 + pin), Integer.valueOf(value));
	}

	/**
	 * Reads the analog value of a pin.
	 *
	 * @param port the port number
	 * @param pin the pin number in the port
	 * @return the analog value; 0 if it was never set
	 */
	public static int readAnalogValue(int port, int pin)
	{
		Integer value = (Integer) analogValues.get(Integer.valueOf(port * 256 + pin));
		return value == null ? 0 : value.intValue();
	}

	/**
	 * Sets the input of an IO port, named as in the configuration file (TTL1, EXT2, HVC3, ...):
	 * its digital level (0 low, anything else high) and its A/D reading (the value itself).
	 *
	 * @param args the port name and the value
	 */
	public static void main(String[] args)
	{
		for (int i = 0; args.length == 2 && i < AVIDirectorApp.PORTS.length; i++)
		{
			M2M_IO.PortConfiguration port = AVIDirectorApp.PORTS[i];
			if (port.portName.equalsIgnoreCase(args[0]))
			{
				int value = Integer.parseInt(args[1]);
				writePortPin(M2M_IO.IO_PORT, port.pin, value);
				writeAnalogValue(M2M_IO.IO_PORT, port.pin, value);
				return;
			}
		}
		System.out.println("Usage: com.brivonia.avidirector.Hardware_API PORT VALUE (PORT as in the configuration file, VALUE 0 low, else high and the A/D reading)");
	}

	/**
	 * Routes an OS serial port to a hardware device of the board.
	 *
	 * @param osPort the OS serial port name, e.g. "serial3"
	 * @param hardwarePort RS232, RJ12, RADIO, RADIO2, RADIO3, EXTA or EXTB
	 * @param enable true to route the port to the device
	 * @return true when the routing is done
	 * @exception InvalidHardwareOperationException if the port or the device is unknown
	 */
	public static boolean mapSerialPortHardware(String osPort, String hardwarePort, boolean enable) throws InvalidHardwareOperationException
	{
		if (osPort == null || !osPort.startsWith("serial"))
			throw new InvalidHardwareOperationException("Unknown serial port " + osPort);
		for (int i = 0; i < SERIAL_PORT_HARDWARE.length; i++)
		{
			if (SERIAL_PORT_HARDWARE[i].equalsIgnoreCase(hardwarePort))
			{
				if (Logger.isDebug()) Logger.debugln("Hardware_API.mapSerialPortHardware", osPort + (enable ? " mapped to " : " unmapped from ") + SERIAL_PORT_HARDWARE[i]);
				return true;
			}
		}
		throw new InvalidHardwareOperationException("Unknown hardware port " + hardwarePort + " for " + osPort);
	}
}
