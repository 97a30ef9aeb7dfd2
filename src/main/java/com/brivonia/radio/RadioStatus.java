package com.brivonia.radio;

import com.brivonia.avidirector.AvidUtil;

/**
 * Represents the radio status structure.
 */
public final class RadioStatus {
	static final String REVISION = "$Revision: 1 $";

	/** Status Update types used to distinguish kind of update is being requested by the radio */
	public static final int UPDATED_INCOMING_CALL_TYPE = 1,		// Used to indicate the radio is being called
							UPDATED_SIM_INFORMATION = 2,
							UPDATED_RSSI = 3,
							UPDATED_INCOMING_CALLER_ID = 4,		// Used to indicate caller ID has changed
							UPDATED_RADIO_ENABLED = 5,
							UPDATED_REGISTRATION_INFORMATION = 6,
							UPDATED_RADIO_INFORMATION = 7,
							UPDATED_LAST_STATUS = 8,
							UPDATED_CALL_IN_PROGRESS = 9;
	
	
	public String radioModelString,
				  // inRange info
				  networkAddress,		// IP address	
				  carrierName,			// Network operator's name
				  radioMSN,				// Short MSN (Mobile Station Number)
				  imsi,					// International Mobile Subscriber Identity
				  esn,					// Electronic Serial Number
				  lastStatus;
	
	public volatile int carrierNumber;
	
	public volatile boolean radioTurnedOn,
							radioEnabled,
							callInProgress,
							messageWaiting,
							smsFull,
							dataNetworkAvailable,
							inRange,
							roaming;
	
	public volatile int rssi = -1,
						batteryCharge,
						registrationStatus = -1,
						packetRegistrationStatus = -1,
						lastSMSMessageReceivedNum,
						lastSMSMessageSentNum,
						openCommunicationsChannels;
	
	
	public volatile long lastCommunicationsTimestamp;				// Time of the latest communication with the radio
	
	
	public String incomingCallType,
				  callingPhoneNumber;
	
	public boolean isInNetworkContact(){
		return(inRange);
	}
	
	
	public boolean isRadioEnabled(){
		return(radioEnabled && radioTurnedOn);
	}	
	
	
	
	public String getNetworkAddress(){
		return networkAddress;
	}
	
	
	public String getRadioMSN(){
		return radioMSN;
	}
	
	
	public int getRSSI(){
		return rssi;
	}
	
	
	public void updateLastCommunicationsTimestamp(){
		lastCommunicationsTimestamp = System.currentTimeMillis();
	}
	
	
	/********************************************************************************************
	 * Return Radio status in a formatted string
	 * 
	 * @return radio status as a string that can be shown in status screen
	 * 
	 */
	public String getStatusMessage(){
		StringBuffer sb = new StringBuffer(128);
		if(networkAddress != null){
			sb.append("Addr=").append(networkAddress);
			sb.append(' ');
		}
		
		if(carrierName != null){
			sb.append("Carrier=").append(carrierName);
			sb.append(' ');
		}
		
		if(radioMSN != null){
			sb.append("MSN=").append(radioMSN);
			sb.append(' ');
		}
		
		// Add in-range status message
		if(inRange == true){
			sb.append("InRange");
		}else{
			sb.append("OutRange");
		}
		sb.append(' ');
		
		// Add RSSI
		sb.append("RSSI=").append(rssi);
		sb.append(' ');
		
		if(radioEnabled == true){
			sb.append("Enabled");
		}else{
			sb.append("Disabled");
		}
		sb.append(' ');
		
		if(radioTurnedOn == true){
			sb.append("Turned_On");
		}else{
			sb.append("Turned_Off");
		}
		sb.append(' ');
		
		// Only include last comm Date and time in string if we ever communicated with the radio
		if(lastCommunicationsTimestamp > 0){
			sb.append("Last Comm @ ");
			sb.append(AvidUtil.getDateTimeString(lastCommunicationsTimestamp));
		}
		
		return sb.toString();
	}
	
	
	/********************************************************************************************
	 * Update radio status
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void update(){
		synchronized(this){
			notifyAll();
		}
	}
}
