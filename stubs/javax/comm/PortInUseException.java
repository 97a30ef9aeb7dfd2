package javax.comm;

/**
 * Stand-in for javax.comm.PortInUseException of the Java Communications API (SNAP board),
 * thrown when the port could not be opened (another owner has it).
 * It extends Exception, not IOException: callers catch IOException first.
 */
public class PortInUseException extends Exception
{
	public PortInUseException()
	{
		super();
	}

	public PortInUseException(String message)
	{
		super(message);
	}
}
