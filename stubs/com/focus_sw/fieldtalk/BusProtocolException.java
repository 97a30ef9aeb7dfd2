package com.focus_sw.fieldtalk;

/**
 * Stand-in for com.focus_sw.fieldtalk.BusProtocolException of the FieldTalk Modbus library:
 * a Modbus transaction failed (no reply, bad reply, exception reply from the slave).
 */
public class BusProtocolException extends Exception
{
	public BusProtocolException()
	{
		super();
	}

	public BusProtocolException(String message)
	{
		super(message);
	}
}
