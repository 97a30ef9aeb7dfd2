package com.brarobex.messages;

/**
 * <p>
 * Description: This is the Local class containing the GetData Message
 * definition.
 * </p>
 */
public class PerceptRequest extends TelemetryMessage {

	static final String REVISION = "$Revision: 1 $";

	public static final String PERCEPT_TYPE_BIT 		= "bit";
	public static final String PERCEPT_TYPE_SIMPLE 		= "simple";
	public static final String PERCEPT_TYPE_LOCATION 	= "location";
	public static final String PERCEPT_TYPE_STRING 		= "string";
	
    String address = null;
    
    /**
     * Standard Constructor for Local GetData.
     * 
     */
    public PerceptRequest() {
        // nothing to do.
    }

    /**
     * Constructor for a remote getdata with an addressable name.
     * 
     * @param address -
     *            the target address
     */
    public PerceptRequest(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

}
