package com.brivonia.radio;

/**
 * Represents the Radio listener interface
 */
public interface RadioModemListener {
	static final String REVISION = "$Revision: 1 $";
	public static final int PACKET_NOT_RECEIVED = 0;
	public static final int PACKET_RECEIVED = 1;
	
	/**
	 * Radio is now connected to the network
	 * 
	 * @par ipAddress the address of the radio
	 */
	public void networkConnected(byte[] ipAddress);
	
	
	/**
	 * Radio has now disconnected from the network
	 */
	public void networkDisconnected();
	
	
	/**
	 * Radio status information has been updated
	 * 
	 * @par radioStatus the radioStatus object
	 * @par statusUpdateCode the StatusUpdateCode
	 */
	public void radioStatusUpdated(RadioStatus radioStatus, int statusUpdateCode);
	
	
	/**
	 * Callback for receiving modem status messages
	 * 
	 * @par topic origin of message
	 * @par data message
	 */
	public void modemStatus( String topic, String data );
	
	
	/**
	 * Found an AvidNet send data message
	 * 
	 * @par packetID the id of the packet that was acknowledged
	 * @par responseCode the response code
	 */
	public void sendDataAcknowledgement(int packetID, byte[] responseCode);	
	
	
	/**
	 * Found an SMS message
	 * 
	 * @par message from radio
	 */
	public void smsMessage( Message message );
	
	
	/**
	 * Radio indicator value reported
	 */
	public void radioIndicator( int radioIndicator, String value );
}
