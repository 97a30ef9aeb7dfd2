package com.brivonia.avidirector;

/**
 * <P>Thrown when a hardware pin or port address is illegal, that is when it names no pin of the board.
 *
 */
public class IllegalHardwareAddressException extends Exception
{
	public static final String REVISION = "$Revision: 1 $";

	/**
	 * @param message the detail message
	 */
	public IllegalHardwareAddressException(String message)
	{
		super(message);
	}
}
