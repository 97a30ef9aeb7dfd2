package com.brarobex.messages;

import java.util.Properties;

public final class SetConfiguration extends TelemetryMessage      
{    
    String  address  =  null;
    
    Properties properties = null;

    /**                                           
     * Constructor for a local SetConfiguration
     * @param properties - the configuration properties
     */
    public SetConfiguration(Properties properties) 
    {       
        this.properties = properties;        
    }
    
    /**                                           
     * Constructor for an addressed SetConfiguration
     * @param address - the target address
     * @param properties - the configuration properties
     */
    public SetConfiguration(String address, Properties properties) 
    {       
        this.address = address;
        this.properties = properties;        
    }

    					
    public final Properties getProperties()
    {
        return properties;
    }  					
    public final String getAddress() 
    {
    	return address;
    }
}
