package com.brivonia.avidirector;

import com.dalsemi.system.ArrayUtils;

/**
 * <P>This is a message class used by the Communicator class.
 * This can hold either a String or byte array of data.
 *
 * A retry counter associated with the object is incremented when it is used to send that message. If the
 * retry counter exceeds a certain limit, the message will be dropped from the
 * queue.
 *
 */
public class CommunicatorMessage
{
	static final String REVISION = "$Revision: 1 $";

	Object message;
	volatile int retryCounter = 0;

	/**
	 * Leaves message null, and the String and byte-array getters then throw NullPointerException.
	 */
	public CommunicatorMessage()
	{

	}

	public CommunicatorMessage(String message)
	{
		this.message = message;
	}

	public CommunicatorMessage(byte[] data)
	{
		this.message = data;
	}

	/**
	 * Returns the message as a String. A stored byte array is decoded
	 * into a new String; the stored message is not changed.
	 */
	public String getMessageString()
	{
		if (message instanceof String)
			return (String) message;
		else return new String((byte[]) message);
	}

	/**
	 * Returns the message as a String and increments the retry counter. A stored byte array
	 * is decoded into a new String; the stored message is not changed.
	 */
	public String getMessageStringIncrementRetryCounter()
	{
		// The count goes up before the conversion, so it still counts if the conversion throws.
		retryCounter++;
		return getMessageString();
	}

	public void setMessageString(String message)
	{
		this.message = message;
	}

	/**
	 * Returns the message as a byte array. A stored String is converted
	 * into a new byte array; the stored message is not changed.
	 */
	public byte[] getMessageByteArray()
	{
		if (message instanceof byte[])
			return (byte[]) message;
		else return ((String) message).getBytes();
	}

	/**
	 * Returns the message as a byte array and increments the retry counter. A stored String
	 * is converted into a new byte array; the stored message is not changed.
	 */
	public byte[] getMessageByteArrayIncrementRetryCounter()
	{
		retryCounter++;
		return getMessageByteArray();
	}

	public void setMessageByteArray(byte[] message)
	{
		this.message = message;
	}

	/**
	 * Stores a copy of the given part of the byte array as the message
	 */
	public void setMessageByteArray(byte[] message, int offset, int length)
	{
		// Because this is a copy, later changes to the source array do not affect the message.
		byte[] data = new byte[length];
		ArrayUtils.arraycopy(message, offset, data, 0, length);
		this.message = data;
	}

	/**
	 * Returns the message as the object that was originally stored.
	 */
	public Object getMessageObject()
	{
		return message;
	}

	/**
	 * Returns the message as the object that was originally stored. Increments the retry counter.
	 */
	public Object getMessageObjectIncrementRetryCounter()
	{
		retryCounter++;
		return message;
	}

	/**
	 * @return the retryCounter
	 */
	public int getRetryCounter()
	{
		return retryCounter;
	}

	public void incrementRetryCounter()
	{
		retryCounter++;
	}

	/**
	 * Checks if this message's retry counter has reached the limit
	 *
	 * @param maxValue the maximum allowed retryCount
	 * @return true if the maximum value has been reached for retryCounter
	 */
	public boolean isRetryCounterAtMaximum(int maxValue)
	{
		// With maxValue 3 this is true after the third increment, and with maxValue 0 it is always
		// true.
		return retryCounter >= maxValue;
	}

}
