package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.Queue;

public class MultiTechWavecom extends AT_Radio_Modem implements ADRadio, ADConstants {
	public static final String RADIO_NAME = "MultiTechWavecom"; 
	public static final String REVISION = "$Revision: 19 $";	
	static final String GPRS_PPP_DIAL = "*99***1#";
	static final String CDMA_PPP_DIAL = "#777";
	static final byte[] MODEM_EVENT_CODES = {(byte) 0x0D, (byte) 0x0A, (byte) '+'};
	String phoneNumber, serverIPAddress;
	int serverPortAddress;
	String carrierAPN;
	String carrierSMSC;
	String simSMSC;
	String serverSMSNumber;
	int registrationMode;
	String preferredCarrier;
	String serverHttpSendPage;
	boolean serverHttpUseHttp11;
	boolean serverHttpSendUserAgent;
	String serverHttpM2mxmlPollPage;
	long serverM2mxmlPollTime;
	ServerM2MXMLPollingThread serverM2MmxmlPollingThread;
	volatile boolean serverM2mxmlPollingEnabled;
	int udpShoulderTapPort;
	UdpShoulderTapThread udpShoulderTapThread;
	String connectionType;
	boolean useSMS, useHTTP;
	String defaultSMSStore;
	int newSmsMessageMode;
	String simPin1;
	String simPin2;
	public volatile int windStatus;
	boolean initializeRadio;
	public volatile int errorCMS, errorCME, errorCEER;
	public CellSiteData cellSiteData;
	public String[] modemStatusMessage;
	boolean gprsModem, cdmaModem;
	Queue receivedMsgQueue = new Queue(64);
	
	private volatile int eventCounter, infoEventCounter, errorEventCounter;
	
	/** Lock guarding access to the server */
	private Object serverSpinLock = new Object();
	Message lastSMSMessage;
	private volatile boolean newSIMInserted;
	String simCcid;
	String hardwareRevision;
	String softwareRevision;

	public MultiTechWavecom() {
		super.radioName = RADIO_NAME;
		if (this instanceof  GPRSMultiTechWavecom){
			gprsModem = true;
			super.radioName = "MultiTechGPRS";
			super.radioDescription = "MultiTech GPRS Radio";
			super.pppPhoneNumber = GPRS_PPP_DIAL;
			defaultSMSStore = "SM";
		} else if (this instanceof  CDMAMultiTechWavecom) {
			cdmaModem = true;
			super.radioName = "MultiTechCDMA";
			super.radioDescription = "MultiTech CDMA Radio";
			super.pppPhoneNumber = CDMA_PPP_DIAL;
			defaultSMSStore = "MT";
		} else {
			super.radioDescription = "Unknown MultiTech Radio";

		}
		registrationMode = 0;
		useSMS = false;
		useHTTP = true;
		super.doATModemCommands = true;
		initializeRadio = false;
		newSmsMessageMode = 2;
	}
	/**
	 *  This function allows you to start the radio you can pass off parts of the initialization
	 *  to the radio by supplying a configuration file where the driver will look for configuration
	 *  parameters.
	 *
	 *   <pre>
	 *   Possible configuration items:
	 *   radioName.IP_ADDRESS=null or appropriate IP address
	 *   radioName.PHONE_NUMBER=phone number string
	 *   radioName.GPRS_APN=GPRS Access Point (GPRS only)
	 *   radioName.SMSC=sms center number (GPRS only)
	 *   radioName.SIM_PIN=If the SIM is PIN locked, set the PIN (GPRS only)
	 *   radioName.SIM_PIN2=If the SIM is PIN2 locked, set the SIMPIN2 (GPRS only)
	 *   radioName.REG_MODE=Mode of registration, defaults to 0
	 *   radioName.REG_CARRIER=String of carrier to try to connect to
	 *   radioName.SERVER_IP_ADDRESS=IP address of the remote server to connect to
	 *   radioName.SERVER_PORT=TCP port number of server to connect to
	 *   radioName.SERVER_SMS_NUMBER=Dial number of SMS modem
	 *   radioName.SMS_STORE= Default SMS Store
	 *   radioName.NEW_SMS_MESSAGE_MODE= mode for new SMS messages, defaults to 2
	 *   radioName.SERVER_HTTP_M2MXML_SEND_PAGE=web page at the server to send data to
	 *   radioName.SERVER_HTTP_USE_HTTP_11=use HTTP 1.1, defaults to false
	 *   radioName.SERVER_HTTP_SEND_USER_AGENT=send the User-Agent header, defaults to false
	 *   radioName.SERVER_HTTP_M2MXML_POLL_PAGE=if this exists we still need to poll the server to see if it has any pending messages
	 *   radioName.SERVER_M2MXML_POLL_TIME=if there is a poll page (above) this is the poll time in millliseconds
	 *   radioName.SERVER_M2MXML_UDP_PORT=If we are using UDP shoulder tap with the server we can setup the UDP port here
	 *   radioName.CONNECTION_TYPE=SMS to use SMS, otherwise HTTP is used
	 *
	 * </pre>
	 *  @param app - The AVIDirector Main application instance
	 *
	 *  @param communicator - The AVIDirector Communicator application instance
	 *
	 *  @return boolean if the radio was started OK
	 */
	public final boolean start(final AVIDirectorMain app, final Communicator communicator) {
		super.app = app;
		super.communicator = communicator;
		super.isDebug = Logger.isDebug();
		Logger.log("MultiTechWavecom.start","Initializing "+super.radioDescription +" Ver:"+ AvidUtil.getVersion(REVISION)+"."+AvidUtil.getVersion("$Revision: 27 $"));
		if (super.started) {
			Logger.log("MultiTechWavecom.start","WARNING-Radio has already been started");

		}
		try {
			setLed(3);//RGB LED indicating status
			if (super.app!=null) {
				readConfiguration(super.app.getConfiguration());
			}

			//we call parent to initialize
			super.started = super.start(app, communicator);
			if (super.started) {
				super.watchDogTimer.startMonitoringItem(this);
				receivedMsgQueue.empty();

				super.started = initializeRadio();
				if (!super.started){
					Logger.log("MultiTechWavecom.start","Failed initializng radio");
				}

				super.watchDogTimer.resetWatchDogTimer(this);

				if (AvidUtil.isSet(serverHttpM2mxmlPollPage)) serverM2mxmlPollingEnabled=true;

				// do we need to poll the server for new messages?
				if (serverM2mxmlPollTime>0 && serverM2mxmlPollingEnabled) {
					Logger.log("MultiTechWavecom.start","Scheduling to poll Server every "+(serverM2mxmlPollTime/1000)+" seconds");
					serverM2MmxmlPollingThread = new ServerM2MXMLPollingThread(this);
				}
				// do we listen for UDP shoulder taps from the server?
				if (udpShoulderTapPort>0 && AvidUtil.isSet(serverHttpM2mxmlPollPage) ){
					Logger.log("MultiTechWavecom.start","Creating UDP ShoulderTap listener thread for UDP port "+udpShoulderTapPort);
					udpShoulderTapThread = new UdpShoulderTapThread(this);
				}

				if (isKeepPPPUpSet()){
					Logger.log("MultiTechWavecom.start","Bringing up PPP to keep connection alive");
					if (startPPP(3, 10)){
						Logger.log("MultiTechWavecom.start","PPP Connection established");
					} else {
						Logger.log("MultiTechWavecom.start","Error starting PPP connection");
					}
				}
				
				// monitor status of UDP thread and poll thread
				if (udpShoulderTapThread!=null || serverM2MmxmlPollingThread!=null) {
					MultiTechWavecomClosure tsk = new MultiTechWavecomClosure(this);
					// check once after one minute
					super.timer.schedule(tsk,60000L);
				}
			}
			else {
				Logger.log("MultiTechWavecom.start","Error starting Radio in MultiTechWavecom");

			}


		} catch (final Exception e) {
			Logger.log("MultiTechWavecom.start",e);
		} finally {
			if (super.started){
				Logger.log("MultiTechWavecom.start","Finished successfully");
				setLed(2);//RGB LED indicating status
			} else {
				Logger.log("MultiTechWavecom.start","Finished but DID NOT initialize correctly");
				setLed(0);//RGB LED indicating status
				AvidUtil.waitHere(2);
				setLed(2);//RGB LED indicating status
				AvidUtil.waitHere(2);
				setLed(1);//RGB LED indicating status
				AvidUtil.waitHere(2);
				setLed(3);//RGB LED indicating status

			}
			Logger.log("MultiTechWavecom.start","Exit started="+super.started);
			super.watchDogTimer.stopMonitoringItem(this);
		}

		return super.started;
	}

	/**
	 *
	 * @return boolean if we started or not
	 */
	public boolean start() {
		return start(null,null);
	}

	/**
	 *  This function allows you read configuration items from a configuration file
	 *  passed in.
	 *
	 *   <pre>
	 *   Possible configuration items:
	 *   radioName.IP_ADDRESS=null or appropriate IP address
	 *   radioName.PHONE_NUMBER=phone number string
	 *   radioName.GPRS_APN=GPRS Access Point (GPRS only)
	 *   radioName.SMSC=sms center number (GPRS only)
	 *   radioName.SIM_PIN=If the SIM is PIN locked, set the PIN (GPRS only)
	 *   radioName.SIM_PIN2=If the SIM is PIN2 locked, set the SIMPIN2 (GPRS only)
	 *   radioName.REG_MODE=Mode of registration, defaults to 0
	 *   radioName.REG_CARRIER=String of carrier to try to connect to
	 *   radioName.SERVER_IP_ADDRESS=IP address of the remote server to connect to
	 *   radioName.SERVER_PORT=TCP port number of server to connect to
	 *   radioName.SERVER_SMS_NUMBER=Dial number of SMS modem
	 *   radioName.SMS_STORE= Default SMS Store
	 *   radioName.NEW_SMS_MESSAGE_MODE= mode for new SMS messages, defaults to 2
	 *   radioName.SERVER_HTTP_M2MXML_SEND_PAGE=web page at the server to send data to
	 *   radioName.SERVER_HTTP_USE_HTTP_11=use HTTP 1.1, defaults to false
	 *   radioName.SERVER_HTTP_SEND_USER_AGENT=send the User-Agent header, defaults to false
	 *   radioName.SERVER_HTTP_M2MXML_POLL_PAGE=if this exists we still need to poll the server to see if it has any pending messages
	 *   radioName.SERVER_M2MXML_POLL_TIME=if there is a poll page (above) this is the poll time in millliseconds
	 *   radioName.SERVER_M2MXML_UDP_PORT=If we are using UDP shoulder tap with the server we can setup the UDP port here
	 *   radioName.CONNECTION_TYPE=SMS to use SMS, otherwise HTTP is used
	 *
	 * </pre>
	 *
	 *  @param configuration - The AVIDirector Configuration instance
	 *
	 *  @return boolean if the configuration was read ok or not
	 */
	public boolean readConfiguration(final Configuration configuration) {
		boolean success = false;
		try {
			success = super.readConfiguration(configuration);
			if (Logger.isDebug()) Logger.debugln("MultiTechWavecom.readConfiguration","Reading configuration data");
			super.radioStatus.networkAddress= configuration.getItem(propertyKeyName+'.'+"IP_ADDRESS");
			phoneNumber = configuration.getItem(propertyKeyName+'.'+"PHONE_NUMBER");
			if (gprsModem){
				carrierAPN=configuration.getItem(propertyKeyName+'.'+"GPRS_APN");
				carrierSMSC=configuration.getItem(propertyKeyName+'.'+"SMSC");
				simPin1= configuration.getItem(propertyKeyName+'.'+"SIM_PIN");
				simPin2=configuration.getItem(propertyKeyName+'.'+"SIM_PIN2");
			}
			registrationMode = configuration.getItem(propertyKeyName+'.'+"REG_MODE",0);
			preferredCarrier= configuration.getItem(propertyKeyName+'.'+"REG_CARRIER");
			serverIPAddress= configuration.getItem(propertyKeyName+'.'+"SERVER_IP_ADDRESS");
			serverPortAddress= configuration.getItem(propertyKeyName+'.'+"SERVER_PORT",0);
			serverSMSNumber= configuration.getItem(propertyKeyName+'.'+"SERVER_SMS_NUMBER");
			defaultSMSStore=configuration.getItem(propertyKeyName+'.'+"SMS_STORE",defaultSMSStore);
			newSmsMessageMode=configuration.getItem(propertyKeyName+'.'+"NEW_SMS_MESSAGE_MODE",2);
			serverHttpSendPage = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_M2MXML_SEND_PAGE");
			// default to just do the HTTP1.0
			serverHttpUseHttp11 = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_USE_HTTP_11",false);

			// default to not send if there is none given
			serverHttpSendUserAgent = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_SEND_USER_AGENT",false);

			serverHttpM2mxmlPollPage = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_M2MXML_POLL_PAGE");
			if (AvidUtil.isSet(serverHttpM2mxmlPollPage)) {
				serverM2mxmlPollTime= configuration.getItem(propertyKeyName+'.'+"SERVER_M2MXML_POLL_TIME", 0L);
			}
			udpShoulderTapPort= configuration.getItem(propertyKeyName+'.'+"SERVER_M2MXML_UDP_PORT", 0);
			useSMS = false;
			useHTTP = true;
			connectionType= configuration.getItem(propertyKeyName+'.'+"CONNECTION_TYPE");
			if (connectionType!=null  && connectionType.equalsIgnoreCase("SMS")) {
				useSMS = true;
				useHTTP = false;
			}
			Logger.log("MultiTechWavecom.readConfiguration","Configuration read, initializing modem radio");
			success = true;
		} catch (Exception e) {
			Logger.log("MultiTechWavecom.readConfiguration",e);
		}
		return success;
	}

	/**
	 *  This function will stop all the internal threads that
	 *  this class has started. We will also try to turn off the radio.
	 *
	 *  @return boolean if the radio was stopped ok or not
	 */
	public final boolean stop() {
		Logger.log("MultiTechWavecom.stop","Stopping");
		try{
			if (serverM2MmxmlPollingThread!=null) {
				serverM2MmxmlPollingThread.stopThread();
				serverM2MmxmlPollingThread = null;
			}
			if (udpShoulderTapThread!=null) {
				udpShoulderTapThread.stopThread();
				udpShoulderTapThread = null;
			}

			disableInputStreamMonitor();
			receivedMsgQueue.empty();

			super.stop();
			setLed(0);//RGB LED indicating status
		} catch (Exception e) {
			Logger.log("MultiTechWavecom.stop",e);
		}
		Logger.log("MultiTechWavecom.stop","Stopped");

		return true;
	}

}
