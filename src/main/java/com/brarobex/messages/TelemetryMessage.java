package com.brarobex.messages;

import com.brivonia.avidirector.AvidUtil;

/**
 * <p>Description: This is the generic class for a telemetry message definition object. All the other telemetry message
 *                 types should derive from this core class
 * </p>
 */
public class TelemetryMessage 
{

	protected int sequenceNumber 	= 0;  // so we can easy compare its value
	
	protected String sequenceNumberStr = null;

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}
	
	public String getSequenceNumberStr()
	{
		return sequenceNumberStr;
	}
	
	public void setSequenceNumber(int sequenceNumber) 
	{ 
		this.sequenceNumber = sequenceNumber;
        this.sequenceNumberStr = String.valueOf(sequenceNumber);
	}
	
	public void setSequenceNumber(String sequenceNumberStr) 
	{
		this.sequenceNumberStr = sequenceNumberStr;
        if(sequenceNumberStr != null) {
        	this.sequenceNumber = AvidUtil.parseInt(sequenceNumberStr);
        }
	}
}
