package javax.comm;

/**
 * Stand-in for javax.comm.NoSuchPortException of the Java Communications API (SNAP board),
 * thrown when the port name maps to no device.
 * It extends Exception, not IOException: callers catch IOException first.
 */
public class NoSuchPortException extends Exception
{
	public NoSuchPortException()
	{
		super();
	}

	public NoSuchPortException(String message)
	{
		super(message);
	}
}
