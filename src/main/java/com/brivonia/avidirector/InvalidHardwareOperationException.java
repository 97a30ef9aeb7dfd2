package com.brivonia.avidirector;

/**
 * <P>Thrown when an operation is not supported by the hardware device or port it is asked of,
 * for example an analog read on a port that has no A/D converter.
 *
 */
public class InvalidHardwareOperationException extends Exception
{
	public static final String REVISION = "$Revision: 1 $";

	/**
	 * @param message the detail message
	 */
	public InvalidHardwareOperationException(String message)
	{
		super(message);
	}
}
