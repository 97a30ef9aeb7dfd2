package com.brarobex.messages;

import com.brivonia.avidirector.Logger;

/**
 * <p>Description: This is the Local class containing the SetAnalogOutput Message definition.</p>
 */
public class SetAnalogOutput extends TelemetryMessage
{    
    private String  address  =  null;
    
    private double  setPoint = 0;

    /**                                           
     * Constructor for SetAnalogOutput
     * @param address - the target address
     * @param value - the set point value
     */
    public SetAnalogOutput(String address,String value) 
    {       
        this.address = address;        
        if(value != null)
        {
           setPoint = Double.valueOf(value).doubleValue();
        }
        else
        {
            Logger.log("SetAnalogOutput()", "value is null");
        }
    }
    					
    public String getAddress() 
    {
    	return address;
    }
    
    public double getSetPoint()
    {
        return setPoint;
    }
}
