package javax.comm;

/**
 * Stand-in for javax.comm.UnsupportedCommOperationException of the Java Communications API (SNAP board),
 * thrown when the driver refused a port setting.
 * It extends Exception, not IOException: callers catch IOException first.
 */
public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException()
	{
		super();
	}

	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
