package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.Queue;

/**
 * MultiTechWavecom radio class: server M2MXML polling over HTTP through PPP,
 * feature handling, and reading the radio's phone number.
 */
public class MultiTechWavecom extends AT_Radio_Modem
                              implements ADRadio, ADConstants
{

	//--- radio info variables
	String phoneNumber;                      //- radio phone number
	Queue receivedMsgQueue = new Queue(64);  //- received messages

	String serverIPAddress;         //- for server polling directly
	int    serverPortAddress;       //- port address to poll on

	//--- http vars
	String serverHttpM2mxmlPollPage;   //- string to request
	volatile boolean serverM2mxmlPollingEnabled; //- use to control server polling
	boolean        useHTTP;            //- if server should use HTTP posts (vs AT mode only)

	/**
	 * Checks the configured server for additional M2MXML messages
	 */
	public boolean pollM2mxmlServer(  )
	{
		//--- set info mode
		super.isDebug = Logger.isDebug();
		boolean isDebugLevel2 = Logger.isDebugLevel2();

		//--- polling not enabled, can't do anything
		if (!serverM2mxmlPollingEnabled)
		{
			Logger.log("MultiTechWavecom.pollM2mxmlServer",
					"Server M2MXML Polling is not enabled");
			return false;
		}
		else if (super.isDebug)
		{
			Logger.debugln("MultiTechWavecom.pollM2mxmlServer",
					"Polling server "+serverIPAddress+" for M2MXML messages");
		}

		boolean messageReceived = false;
		if (!useHTTP)
			Logger.log("MultiTechWavecom.pollM2mxmlServer",
					   "Server M2MXML polling only works with TCPIP");
		else {
			// figure out if we're already in use
			boolean pppAlreadyInUse=false;
			try {
				// Start PPP
				int MAX_TRIES = 3, PPP_WAIT = 10;

				pppAlreadyInUse = isPPPInUse();

				// Start PPP
				boolean pppIsUp = startPPP(MAX_TRIES, PPP_WAIT);


				if (pppIsUp) {
					// Get lock on shared resource
					synchronized(serverSpinLock) {

						super.isDebug = Logger.isDebug();
						isDebugLevel2 = Logger.isDebugLevel2();

						//--- keep polling while the server returns messages
						boolean keepChecking = false;
						do {
							keepChecking = false;

							String postData = serverHttpM2mxmlPollPage;

							//--- add UID if device instance is set
							if (super.app != null) {
								postData = postData + super.app.getUniqueDeviceID();
							}
							if (super.isDebug)
								Logger.debugln("MultiTechWavecom.pollM2mxmlServer",
											   "HTTP Request="+postData);

							String results = performHTTPGet(serverIPAddress,
															serverPortAddress,
															postData);

							if (results != null)
							{
								if (isDebugLevel2)
									Logger.debugln("MultiTechWavecom.pollM2mxmlServer",
												   "Server returned="+results);

								//--- parse parameters
								int startIndex = results.indexOf("<msg");
								if (startIndex < 0) {
									startIndex = results.indexOf("<M2MXML");
								}
								if (startIndex >= 0) {
									results = results.substring(startIndex);
									//--- unescape and log
									results = AvidUtil.unEscapeURLchars(results);

									if (super.isDebug)
										Logger.debugln("MultiTechWavecom.pollM2mxmlServer",
													   "Server returned="+results);
									else Logger.log("MultiTechWavecom.pollM2mxmlServer",
													"Server returned M2MXML message");

									//--- put the message on the queue and mark that
									//    one was received, so it can be processed
									Message m = new Message();
									m.setDataString(results);
									receivedMsgQueue.add(m);
									messageReceived = true;

									//--- a message was received, so try again
									keepChecking = true;
								}
								else {
									if (messageReceived)
									{
										if (super.isDebug)
										Logger.debugln("MultiTechWavecom.pollM2mxmlServer",
													   "No more M2MXML messages waiting");
									}
									else
									{
										if (super.isDebug)
										Logger.debugln("MultiTechWavecom.pollM2mxmlServer",
													   "No M2MXML messages waiting");
									}
								}
							}
							else
							{
								if (super.isDebug)
									Logger.debugln("MultiTechWavecom.pollM2mxmlServer",
												   "Nothing returned from server");
							}

							//update last communication timestamp since we have sent data.
							super.radioStatus.updateLastCommunicationsTimestamp();

						} while(keepChecking);

					}//--- end lock on servers
				} // ppp started
				else {
					Logger.log("MultiTechWavecom.pollM2mxmlServer",
							   "PPP didn't start");
				}
			}
			catch (RadioException re)
			{
				Logger.log("MultiTechWavecom.pollM2mxmlServer",
						   "RadioException sending",re);
			}
			catch (Exception e)
			{
				Logger.log("MultiTechWavecom.pollM2mxmlServer",
						   "Exception sending",e);
			}
			finally {
				//////////////////
				// Close PPP
				// if we started it only
				try {
					if (!pppAlreadyInUse)
						stopPPP(super.pppHangTime);
				} catch (Exception e) {
					Logger.log("MultiTechWavecom.pollM2mxmlServer",
							   "stopPPP", e);
				}
			}
		}

		return messageReceived;
	}

	/**
	 * Tells whether the server is configured for additional M2MXML messages
	 */
	public boolean isServerM2mxmlPollingEnabled(  )
	{
		return serverM2mxmlPollingEnabled;
	}

	/**
	 * Sets/Resets the specified Radio Feature
	 *
	 * @param feature   feature to change
	 * @param data      new value, if any, for feature
	 * @return true if feature was set properly (no features supported, always false)
	 */
	public boolean setRadioFeature( int feature, Object[] data)
	{
		boolean status = false;

		return status;
	}


	private Object serverSpinLock = new Object();     // for check server
	private volatile boolean newSIMInserted;


	//---------------------------------------------------------------------
	//--- Get the radio's mobile phone number (MSN), returns " " if not available
	//---------------------------------------------------------------------
	public String getRadioMSN()
	{
		//-- use saved value if we have it
		if (AvidUtil.isSet(phoneNumber))  return phoneNumber;
		if (AvidUtil.isSet(super.radioStatus.radioMSN)) return super.radioStatus.radioMSN;

		super.isDebug = Logger.isDebug();
		try {
			// if new SIM inserted, wait for up to 60 seconds for it to settle
			if (newSIMInserted)
				for (int i = 0; newSIMInserted && i < 60; i++)  AvidUtil.waitHere(1);

			//-- we cant get the Phone number if
			//-- a new SIM was inserted
			if (!newSIMInserted) {
				//-- make sure we default to a blank
				phoneNumber = " ";

				//-- now try to read from the radio
				if (sendRadioCommandToActiveRadio("MultiTechWavecom.getRadioMSN",
												  "AT+CNUM".getBytes(),
												  true, 10*1000, 1)) {
					if (AvidUtil.isSet(phoneNumber)) {
						if (super.isDebug)
							Logger.debugln("MultiTechWavecom.getRadioMSN",
										   super.radioName+" PhoneNumber = "+phoneNumber);
					} else if (super.isDebug) {
						Logger.debugln("MultiTechWavecom.getRadioMSN",
									   "Error reading Phone number for "+super.radioName);
					}
				}
				else {
					Logger.log("MultiTechWavecom.getRadioMSN",
							   "ERROR reading phone number from Radio");
				}
			}
			//-- the SIM is still not ready,
			//-- so give msg and return the current number
			else {
				Logger.log("MultiTechWavecom.getRadioMSN",
						   "ERROR SIM removed from radio, cannot read phone number");
			}
		} catch (Exception e) {
			Logger.log("MultiTechWavecom.getRadioMSN", e);
		}
		return phoneNumber;

	}
}
