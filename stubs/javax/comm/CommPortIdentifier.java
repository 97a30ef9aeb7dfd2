package javax.comm;

import java.io.File;
import java.util.Hashtable;

/**
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API (SNAP board).
 * <P>A port name the code uses (serial0 .. serial3, COM1, ...) is mapped to a device path by the
 * system property <code>javax.comm.&lt;name&gt;</code>, e.g. -Djavax.comm.serial3=/tmp/m2m-radio;
 * an unmapped name is taken as a device path itself. The port is opened with jSerialComm
 * (see SerialPort). One identifier exists per name and tracks who owns the port.
 */
public class CommPortIdentifier
{
	/// One identifier per port name, so that ownership is shared
	private static Hashtable identifiers = new Hashtable();

	private String name;
	private String path;

	/// Owner name given to open(), null while the port is free
	private String owner;

	private CommPortIdentifier(String name, String path)
	{
		this.name = name;
		this.path = path;
	}

	/**
	 * Get the identifier of a port
	 *
	 * @param name is the port name (mapped by the property javax.comm.name) or a device path
	 * @return the identifier
	 * @throws NoSuchPortException when no device exists at the mapped path
	 */
	public static synchronized CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
	{
		String path = getDevicePath(name);
		if (!new File(path).exists())
			throw new NoSuchPortException("No serial port " + name + " (device " + path + ")");

		CommPortIdentifier id = (CommPortIdentifier) identifiers.get(name);
		if (id == null)
		{
			id = new CommPortIdentifier(name, path);
			identifiers.put(name, id);
		}
		return id;
	}

	/**
	 * @return the device path of a port name: the property javax.comm.name, else the name itself
	 */
	public static String getDevicePath(String name)
	{
		return System.getProperty("javax.comm." + name, name);
	}

	/**
	 * @return true when the device path leads to a pseudo-terminal (socat), which takes no parity:
	 * it refuses the settings, while the bytes still pass
	 */
	public static boolean isPseudoTerminal(String path)
	{
		try
		{
			return new File(path).getCanonicalPath().startsWith("/dev/pts/");
		}
		catch (java.io.IOException e)
		{
			return false;
		}
	}

	/**
	 * Open the port, waiting up to timeoutMs for the present owner to close it
	 *
	 * @param appName is the name of the new owner
	 * @param timeoutMs is the time to wait for the port
	 * @return the open port (a SerialPort)
	 * @throws PortInUseException when the port stays owned or the device cannot be opened
	 */
	public synchronized CommPort open(String appName, int timeoutMs) throws PortInUseException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (owner != null && System.currentTimeMillis() < end)
		{
			try
			{
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		if (owner != null)
			throw new PortInUseException("Port " + name + " is owned by " + owner);

		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
		if (!port.openPort())
			throw new PortInUseException("Cannot open port " + name + " (device " + path + "), error " + port.getLastErrorCode());

		owner = appName;
		return new SerialPort(this, name, port);
	}

	/**
	 * Close the port (if still open) and give up its ownership
	 *
	 * @param port is the port opened through this identifier
	 */
	public void close(CommPort port)
	{
		port.close();
	}

	/**
	 * Called by CommPort.close(): the port is free again
	 */
	synchronized void portClosed()
	{
		owner = null;
		notifyAll();
	}
}
