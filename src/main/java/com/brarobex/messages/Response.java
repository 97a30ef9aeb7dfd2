package com.brarobex.messages;

/**
 * <p>
 * Description: This is the Local class containing the Response Message
 * definition.
 * </p>
 */
public class Response extends TelemetryMessage {

	static final String REVISION = "$Revision: 1 $";
	
    // Percept Result Codes
    public static final int SUCCESS_RESULT_CODE = 0;

    public static final int MESSAGE_RECEIVED_RESULT_CODE = 1;

    public static final int MESSAGE_SUBMITTED_RESULT_CODE = 2;

    public static final int DELIVERY_FAILED_RESULT_CODE = 3;

    public static final int EXECUTION_FAILED_RESULT_CODE = 4;

    public static final int UNRECOGNIZED_COMMAND_RESULT_CODE = 5;

    public static final int BAD_ARGUEMENT_RESULT_CODE = 6;
    
    public static final int EXECUTION_WARNING_RESULT_CODE = 7;
    
    private int resultCode;
    
    private String message = null;
    
    /**
     * Constructor for a Response
     * 
     * @param resultCode -
     *            the result code
     * @param message -
     *            optional message text
     * @param sequenceNumber -
     *            optional sequence number
     */
    public Response(int resultCode, String message, String sequenceNumber) {
        this.resultCode = resultCode;
        this.message = message;
        if(sequenceNumber != null) {
        	this.sequenceNumber = Integer.parseInt(sequenceNumber);
        }
    }

	public String getMessage() {
		return this.message;
	}

	public int getResultCode() {
		return this.resultCode;
	}

     
}
