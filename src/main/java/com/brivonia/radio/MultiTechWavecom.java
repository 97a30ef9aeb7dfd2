/*
 * Drives a cellular modem over AT commands in one of two variants, GPRS or CDMA, chosen by the
 * runtime subclass in the constructor, and delivers application data to a server as HTTP requests
 * over a PPP link or as SMS. start reads the configuration, lets the superclass start, runs the
 * long AT bring-up in initializeRadio, and then creates a server-polling thread and a UDP listener
 * thread when they are configured; stop takes these down in reverse order. modemStatus decodes
 * each status line from the modem and writes the shared state that other methods wait on:
 * radioStatus flags, windStatus, errorCME, phoneNumber, newSIMInserted and cell data. Server
 * replies, polled messages, UDP taps and incoming SMS all go into receivedMsgQueue, which
 * receiveDataString and receiveDataByteArray drain. sendDataString and pollM2mxmlServer both hold
 * serverSpinLock, so their HTTP requests never overlap.
 */
package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.Queue;
import com.brivonia.avidirector.ThreadStatus;
import com.dalsemi.system.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * RADIO DRIVER FOR MULTITECH CELLULAR MODEM, WAVECOM CHIPSET
 * MultiTechWavecom radio class: server M2MXML polling over HTTP through PPP,
 * feature handling, and reading the radio's phone number.
 */
public class MultiTechWavecom extends AT_Radio_Modem implements ADRadio, ADConstants {
	public static final String RADIO_NAME = "MultiTechWavecom"; 
	/**
	 * start passes this through AvidUtil.getVersion, so the start log shows this revision next to
	 * a second fixed revision string.
	 */
	public static final String REVISION = "$Revision: 19 $";	
	/**
	 * Copied into pppPhoneNumber by the constructor for the GPRS variant; dialPPPConnectionToRadio
	 * sends it after ATD, which gives ATD*99***1#.
	 */
	static final String GPRS_PPP_DIAL = "*99***1#";
	/**
	 * Copied into pppPhoneNumber by the constructor for the CDMA variant; dialPPPConnectionToRadio
	 * sends it after ATD.
	 */
	static final String CDMA_PPP_DIAL = "#777";
	/**
	 * Carriage return, line feed and '+'. These are the only marker bytes this class passes to
	 * enableInputStreamMonitor, through the no-argument overload.
	 */
	static final byte[] MODEM_EVENT_CODES = {(byte) 0x0D, (byte) 0x0A, (byte) '+'};

	// Member Variables

	//--- radio info variables
	/**
	 * Modem phone number
	 */
	String phoneNumber;                      //- radio phone number

	/**
	 * Server IP address configured for cellular modem
	 */
	String serverIPAddress;         //- for server polling directly

	/**
	 * Server PORT configured for cellular modem
	 */
	int    serverPortAddress;       //- port address to poll on

	/**
	 * APN - Carrier APN
	 */
	String carrierAPN;     // AT+CGDCONT=1,"IP","apn_name",,0,0

	/**
	 * CSCA - Carrier SMS service center
	 */
	String carrierSMSC;    // AT+CSCA="+1xxxxxxxxxx"
	/**
	 * SMS centre address the modem reports in a +CSCA line. modemStatus stores it only when it is
	 * longer than four characters and copies it into carrierSMSC only when no centre was
	 * configured. The new-SIM thread clears it before it reads the SIM again.
	 */
	String simSMSC;

	/**
	 * Server SMS number
	 */
	String serverSMSNumber;
	/**
	 * Holds the normalised value after setRegistrationMode runs: 1 stays 1, 2 and 4 become 4, and
	 * any other value becomes 0. It is read from REG_MODE with a default of 0 and passed back into
	 * setRegistrationMode during initializeRadio.
	 */
	int registrationMode;
	/**
	 * Carrier used for manual registration, either a number (sent in numeric format) or a name
	 * (sent quoted). setRegistrationMode stores it trimmed, or stores an empty string when
	 * registration is automatic.
	 */
	String preferredCarrier;

	/**
	 * HTTP page used for sending messages to server
	 */
	String serverHttpSendPage;

	/**
	 * Configuration flag for HTTP1.1 usage
	 */
	boolean serverHttpUseHttp11;

	/**
	 * Configuration flag indicating HTTP USER-AGENT should be sent in HTTP header
	 */
	boolean serverHttpSendUserAgent;

	//--- http vars
	/**
	 * HTTP page used to poll server for messages (M2MXML format)
	 */
	String serverHttpM2mxmlPollPage;   //- string to request

	/**
	 * Milliseconds between server polls
	 */
	long serverM2mxmlPollTime;

	/**
	 * Server M2MXML Polling thread
	 */
	ServerM2MXMLPollingThread serverM2MmxmlPollingThread;

	/**
	 * Server M2MXML Polling enabled
	 */
	volatile boolean serverM2mxmlPollingEnabled; //- use to control server polling

	/**
	 * Shoulder tap UDP port
	 */
	int udpShoulderTapPort;
	/**
	 * Created in start only when a positive UDP port and a poll page are both configured. run sets
	 * it back to null when it ends, and stop also nulls it after stopThread returns.
	 */
	UdpShoulderTapThread udpShoulderTapThread;
	/**
	 * Raw CONNECTION_TYPE value. Only a case-insensitive "SMS" turns useSMS on and useHTTP off;
	 * any other value, or no value, keeps HTTP.
	 */
	String connectionType;

	/**
	 * Configuration flag to use SMS messages
	 */
	boolean useSMS;

	/**
	 * Configuration flag to use HTTP messages
	 */
	boolean        useHTTP;            //- if server should use HTTP posts (vs AT mode only)
	/**
	 * Message store named in AT+CPMS. The constructor sets a default per variant ("SM" for GPRS,
	 * "MT" for CDMA), SMS_STORE can replace it, and modemStatus replaces it again when a +CMTI
	 * event names another store.
	 */
	String defaultSMSStore;
	/**
	 * Second number of AT+CNMI=2,<mode>,2,0,0. When it equals 2, modemStatus acknowledges each
	 * +CMT delivery with AT+CNMA.
	 */
	int newSmsMessageMode;

	/**
	 * SIM Card PIN1
	 */
	String simPin1;

	/**
	 * SIM Card PIN2
	 */
	String simPin2;

	/**
	 * WIND status of the radio
	 */
	public volatile int windStatus;      // Last WIND update
	/**
	 * True only while initializeRadio runs. The WIND 11 handler checks it so that a new SIM
	 * reported during initialisation does not start the background SIM-reading thread while
	 * initializeRadio is already reading the SIM.
	 */
	boolean initializeRadio;
	/**
	 * Last +CMS ERROR code parsed by modemStatus; the same value also goes into modemError.
	 */
	public volatile int errorCMS;

	/**
	 * Last CME error code
	 */
	public volatile int errorCME;
	/**
	 * Last numeric cause parsed from a +CEER line that contains the word Error.
	 */
	public volatile int errorCEER;

	/**
	 * Collected cell site DATA
	 */
	public CellSiteData cellSiteData;

	/**
	 * Modem status messages
	 */
	public String[] modemStatusMessage;  // Last status message  <command, argument>
	/**
	 * Set by the constructor from the runtime class, and at most one is true. With neither set,
	 * initializeRadio and initializeSIM skip their variant-specific commands, setRegistrationMode
	 * sends nothing, and dialPPPConnectionToRadio refuses to dial.
	 */
	boolean gprsModem, cdmaModem;

	/**
	 * Queue containing pending received messages
	 */
	Queue receivedMsgQueue = new Queue(64);  //- received messages
	
	/**
	 * Counts every status line with a colon at a position above 0 that modemStatus handles.
	 * initializeRadio resets it to zero together with the info and error counters.
	 */
	private volatile int eventCounter;

	/**
	 * Event counter of non-error events
	 */
	private volatile int infoEventCounter;

	/**
	 * Event counter of error events
	 */
	private volatile int errorEventCounter;
	
	/** Lock guarding access to the server */
	private Object serverSpinLock = new Object();     // for check server

	/**
	 * Last message received
	 */
	Message lastSMSMessage;
	/**
	 * Raised by WIND codes 1, 3 and 4 on GPRS modems and lowered by WIND 11. While it is raised,
	 * isRadioReady returns false and getRadioMSN waits up to 60 seconds before asking for the
	 * number.
	 */
	private volatile boolean newSIMInserted;
	/**
	 * Filled from a +CCID line; initializeSIM requests it on GPRS.
	 */
	String simCcid;
	/**
	 * Reply to AT+CGMI on GPRS or AT+WGMI on CDMA. It is read only when level-2 debug logging is
	 * on.
	 */
	String hardwareRevision;
	/**
	 * Set from a +CGMR line by modemStatus. initializeRadio clears it first and falls back to the
	 * raw reply when no such line arrived.
	 */
	String softwareRevision;

	public MultiTechWavecom() {
		// The variant comes from instanceof on this object, so a GPRSMultiTechWavecom or
		// CDMAMultiTechWavecom subclass gets its name, description, PPP dial string and default
		// SMS store here. Any other class keeps the base name with neither flag set.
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
		// Defaults that apply before configuration: automatic registration, HTTP delivery with SMS
		// off, AT modem commands enabled, and new-SMS mode 2. readConfiguration and the setters
		// override most of them.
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
		// The steps run in a fixed order: read the configuration, let the superclass start,
		// initialise the modem, then create the helpers. The returned value is whatever started
		// holds once the finally block has run, and an exception anywhere leaves it at its last
		// assignment.
		super.app = app;
		super.communicator = communicator;
		super.isDebug = Logger.isDebug();
		Logger.log("MultiTechWavecom.start","Initializing "+super.radioDescription +" Ver:"+ AvidUtil.getVersion(REVISION)+"."+AvidUtil.getVersion("$Revision: 27 $"));
		// A second call only logs this warning and then goes through the whole sequence again,
		// including the full modem initialisation.
		if (super.started) {
			Logger.log("MultiTechWavecom.start","WARNING-Radio has already been started");

		}
		try {
			// LED code 3 marks start in progress. Success ends on 2, and failure ends on 3 after a
			// blink pattern.
			setLed(3);//RGB LED indicating status
			// The no-argument start passes a null application, so no configuration is read and the
			// fields keep the constructor defaults or earlier setter values.
			if (super.app!=null) {
				readConfiguration(super.app.getConfiguration());
			}

			//we call parent to initialize
			super.started = super.start(app, communicator);
			// The watchdog starts watching this radio before the long initialisation.
			// initializeRadio resets it at intervals, and the finally block stops the monitoring.
			if (super.started) {
				super.watchDogTimer.startMonitoringItem(this);
				// Drops replies left over from an earlier run, so receiveDataString cannot return
				// stale data from before this start.
				receivedMsgQueue.empty();

				// started now reflects the initialisation result. A false result is only logged,
				// and the polling and thread setup below still runs.
				super.started = initializeRadio();
				if (!super.started){
					Logger.log("MultiTechWavecom.start","Failed initializng radio");
				}

				super.watchDogTimer.resetWatchDogTimer(this);

				// Polling is switched on only here, from a configured poll page. A page set later
				// with setServerHttpM2mxmlPollPage does not enable polling until start runs again.
				if (AvidUtil.isSet(serverHttpM2mxmlPollPage)) serverM2mxmlPollingEnabled=true;

				// do we need to poll the server for new messages?
				if (serverM2mxmlPollTime>0 && serverM2mxmlPollingEnabled) {
					// Example: a poll time of 120000 logs polling every 120 seconds. A poll time
					// of 0 creates no polling thread, even when a page exists.
					Logger.log("MultiTechWavecom.start","Scheduling to poll Server every "+(serverM2mxmlPollTime/1000)+" seconds");
					serverM2MmxmlPollingThread = new ServerM2MXMLPollingThread(this);
				}
				// do we listen for UDP shoulder taps from the server?
				if (udpShoulderTapPort>0 && AvidUtil.isSet(serverHttpM2mxmlPollPage) ){
					// The UDP listener needs only the poll page and a positive port; it does not
					// depend on a poll time or on the polling thread.
					Logger.log("MultiTechWavecom.start","Creating UDP ShoulderTap listener thread for UDP port "+udpShoulderTapPort);
					udpShoulderTapThread = new UdpShoulderTapThread(this);
				}

				// With keep-PPP-up set, the link is raised during start through startPPP(3, 10). A
				// failure is only logged and does not change started.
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
					// The closure is scheduled only when at least one helper object exists, and it
					// is handed to the timer with a 60000 ms delay.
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
			// On failure the LED steps through codes 0, 2, 1 and 3 with 2-second pauses between
			// them, which adds about 6 seconds before start returns.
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
			// Monitoring stops on every outcome, including after a caught exception, so the
			// watchdog no longer tracks this radio once start has returned.
			super.watchDogTimer.stopMonitoringItem(this);
		}

		return super.started;
	}

	/**
	 *
	 * @return boolean if we started or not
	 */
	public boolean start() {
		// Without an application or communicator, start skips readConfiguration and relies on
		// values set through the setters.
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
		// Every key is the property prefix, a '.', and a suffix; a prefix radio gives
		// radio.SERVER_PORT. Numeric and boolean keys that are absent take the defaults passed to
		// getItem.
		boolean success = false;
		try {
			// The superclass result survives only if an exception is thrown later in this try.
			// Normal completion sets success to true whatever the superclass returned.
			success = super.readConfiguration(configuration);
			if (Logger.isDebug()) Logger.debugln("MultiTechWavecom.readConfiguration","Reading configuration data");
			super.radioStatus.networkAddress= configuration.getItem(propertyKeyName+'.'+"IP_ADDRESS");
			phoneNumber = configuration.getItem(propertyKeyName+'.'+"PHONE_NUMBER");
			// APN, SMSC and both PINs are read only for the GPRS variant, so a CDMA instance keeps
			// whatever earlier values it had.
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
			// The fallback is the variant default set by the constructor, or the store a previous
			// configuration selected.
			defaultSMSStore=configuration.getItem(propertyKeyName+'.'+"SMS_STORE",defaultSMSStore);
			newSmsMessageMode=configuration.getItem(propertyKeyName+'.'+"NEW_SMS_MESSAGE_MODE",2);
			serverHttpSendPage = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_M2MXML_SEND_PAGE");
			// default to just do the HTTP1.0
			serverHttpUseHttp11 = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_USE_HTTP_11",false);

			// default to not send if there is none given
			serverHttpSendUserAgent = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_SEND_USER_AGENT",false);

			serverHttpM2mxmlPollPage = configuration.getItem(propertyKeyName+'.'+"SERVER_HTTP_M2MXML_POLL_PAGE");
			// The poll time is read only when a poll page is set. Otherwise serverM2mxmlPollTime
			// keeps its current value, which is zero unless a setter or an earlier read changed
			// it.
			if (AvidUtil.isSet(serverHttpM2mxmlPollPage)) {
				serverM2mxmlPollTime= configuration.getItem(propertyKeyName+'.'+"SERVER_M2MXML_POLL_TIME", 0L);
			}
			udpShoulderTapPort= configuration.getItem(propertyKeyName+'.'+"SERVER_M2MXML_UDP_PORT", 0);
			// Both flags are reset before CONNECTION_TYPE is looked at, so re-reading a
			// configuration without that key returns to HTTP.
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
			// The poll thread stops first, then the UDP listener. Each stopThread can block for up
			// to 30 seconds while it waits for its thread to finish.
			if (serverM2MmxmlPollingThread!=null) {
				serverM2MmxmlPollingThread.stopThread();
				serverM2MmxmlPollingThread = null;
			}
			if (udpShoulderTapThread!=null) {
				udpShoulderTapThread.stopThread();
				udpShoulderTapThread = null;
			}

			disableInputStreamMonitor();
			// Replies still queued are discarded, so a caller of receiveDataString after stop gets
			// nothing from the previous session.
			receivedMsgQueue.empty();

			super.stop();
			setLed(0);//RGB LED indicating status
		} catch (Exception e) {
			Logger.log("MultiTechWavecom.stop",e);
		}
		Logger.log("MultiTechWavecom.stop","Stopped");

		// Returns true even when an exception was logged during shutdown.
		return true;
	}

    public final boolean initializeRadio() {
        // Runs the whole AT bring-up and returns true whenever it reaches the end, whatever the
        // individual commands returned. Only when an exception cuts the sequence short does the
        // last command result become the return value.
        final String CLASS_METHOD = "MultiTechWavecom.initializeRadio";
        boolean success = false;
        int nCount = 0;
        int i = 0;
        isDebug = Logger.isDebug();
        boolean isDebug2 = Logger.isDebugLevel2();
        // Kept true for the whole method and cleared in finally. While it is true, the WIND 11
        // handler in modemStatus only lowers newSIMInserted and does not start its SIM thread.
        initializeRadio = true;
        try {
            // The counters restart so that the closing log line reports only the errors and events
            // seen during this run.
            eventCounter = infoEventCounter = errorEventCounter = 0;
            windStatus = 0;
            if (gprsModem) {
            } else if (cdmaModem) {
            }
            // The monitor must be on before the first command. The wait loops below poll
            // windStatus, radioEnabled and dataNetworkAvailable, and only modemStatus changes
            // those fields as status lines arrive.
            enableInputStreamMonitor();
            success = resetRadio();
            // Baseline port settings. Each result overwrites success, so a failed command here
            // does not stop the sequence.
            success = sendRadioCommand(CLASS_METHOD, "ATE0".getBytes());
            success = sendRadioCommand(CLASS_METHOD, "AT&D2".getBytes());
            success = sendRadioCommand(CLASS_METHOD, "AT+IFC=2,2".getBytes());
            // The rate comes from serialPortBaudRate; for example, 115200 gives AT+IPR=115200.
            success = sendRadioCommand(CLASS_METHOD, ("AT+IPR=" + serialPortBaudRate).getBytes());
            if (gprsModem) {
                success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,4".getBytes());
            } else {
                success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,3".getBytes());
            }
            // With the reset flag set, the modem's network side is restarted. radioEnabled is
            // cleared first, so the CDMA wait below ends only on a fresh enable.
            if (resetRadio) {
                i = 0;
                if (isDebug) {
                    Logger.debugln(CLASS_METHOD, "Restarting the Radio's network software");
                }
                watchDogTimer.resetWatchDogTimer(this);
                radioStatus.radioEnabled = false;
                // CFUN=0 gets up to 30000 ms. CFUN=1 is written without waiting for a reply, and 5
                // seconds pass before the modem is probed.
                success = sendRadioCommand(CLASS_METHOD, "AT+CFUN=0".getBytes(), 30000);
                sendByteswithEOL(CLASS_METHOD, "AT+CFUN=1".getBytes());
                AvidUtil.waitHere(5);
                nCount = 0;
                // Probes with AT up to 6 times at 3000 ms each, so a silent modem costs about 18
                // seconds on top of the 5-second pause. The sequence then continues whether the
                // probes succeeded or not.
                do {
                    success = sendRadioCommand(CLASS_METHOD, "AT".getBytes(), 3000);
                } while (!success && ++nCount < 6);
                // The echo, DTR, rate, flow-control and framing settings are sent again because
                // the restart may have reset them; error reporting (AT+CMEE=1) is enabled
                // afterwards.
                success = sendRadioCommand(CLASS_METHOD, "ATE0".getBytes());
                success = sendRadioCommand(CLASS_METHOD, "AT&D2".getBytes());
                success = sendRadioCommand(CLASS_METHOD, ("AT+IPR=" + serialPortBaudRate).getBytes());
                success = sendRadioCommand(CLASS_METHOD, "AT+IFC=2,2".getBytes());
                if (gprsModem) {
                    success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,4".getBytes());
                } else {
                    success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,3".getBytes());
                }
                success = sendRadioCommand(CLASS_METHOD, new byte[]{'A', 'T', '+', 'C', 'M', 'E', 'E', '=', '1'});
                watchDogTimer.resetWatchDogTimer(this);
                if (gprsModem) {
                    // GPRS waits up to 120 one-second steps for windStatus 11, which the WIND
                    // handler stores, and then pauses another 5 seconds.
                    if (windStatus != 11) {
                        if (isDebug) {
                            Logger.debugln(CLASS_METHOD, "Waiting for SIM to initialize. (WIND=11)");
                        }
                        i = 0;
                        while (windStatus != 11 && i < 120) {
                            AvidUtil.waitHere(1);
                            i++;
                        }
                        AvidUtil.waitHere(5);
                    }
                } else if (cdmaModem && !radioStatus.radioEnabled) {
                    // CDMA waits up to 60 one-second steps for radioEnabled, then pauses 5
                    // seconds.
                    if (isDebug) {
                        Logger.debugln(CLASS_METHOD, "Waiting for Radio to be enabled.");
                    }
                    i = 0;
                    while (!radioStatus.radioEnabled && i < 60) {
                        AvidUtil.waitHere(1);
                        i++;
                    }
                    AvidUtil.waitHere(5);
                }
                // Events counted during the restart are discarded, so they do not appear in the
                // final report.
                infoEventCounter = errorEventCounter = 0;
            } else {
                success = sendRadioCommand(CLASS_METHOD, new byte[]{'A', 'T', '+', 'C', 'M', 'E', 'E', '=', '1'});
            }
            // i still holds the wait loop's count. On GPRS, 60 or more seconds of waiting counts
            // as one error even if WIND 11 arrived later. On CDMA, only a full 60-second timeout
            // reaches 60, and without a reset i stays 0.
            if (i >= 60) {
                errorEventCounter++;
            }
            watchDogTimer.resetWatchDogTimer(this);
            // The PINs are sent only when configured, through the retrying send, so a not-ready
            // reply (CME 515) leads to a wait and another attempt.
            if (AvidUtil.isSet(simPin1)) {
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPIN=" + simPin1).getBytes());
            }
            if (AvidUtil.isSet(simPin2)) {
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPIN2=" + simPin2).getBytes());
            }
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'W', 'A', 'I', 'P', '=', '0'});
            // At level-2 debug the model is read. Bypass is turned on around AT+GMM and its reply
            // is read with getLastRadioCommandResponse; the finally block turns bypass off again.
            if (isDebug2) {
                inputStreamMonitor.setBypass(true);
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'G', 'M', 'M'});
                if (success) {
                    // The model string gets a variant prefix, for example "GPRS: " followed by the
                    // reply, and is logged and stored in radioStatus.radioModelString.
                    String radioModelString = getLastRadioCommandResponse();
                    if (AvidUtil.isSet(radioModelString)) {
                        if (gprsModem) {
                            radioModelString = "GPRS: " + radioModelString;
                        } else if (cdmaModem) {
                            radioModelString = "CDMA: " + radioModelString;
                        }
                        Logger.log(CLASS_METHOD, radioModelString);
                        radioStatus.radioModelString = radioModelString;
                    }
                }
                inputStreamMonitor.setBypass(false);
            }
            if (gprsModem) {
                if (isDebug2) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'G', 'M', 'I'});
                    if (success) {
                        hardwareRevision = getLastRadioCommandResponse();
                    }
                    // Cleared so that a +CGMR line handled by modemStatus can be told apart from
                    // no line at all; the raw reply is used only in the second case.
                    softwareRevision = null;
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'G', 'M', 'R'});
                    if (success) {
                        if (softwareRevision == null) {
                            softwareRevision = getLastRadioCommandResponse();
                        }
                        if (isDebug) {
                            Logger.debugln(CLASS_METHOD, "Software Revision=" + softwareRevision);
                        }
                    }
                }
                // The WIND event mask differs per variant and is sent as the literal value shown.
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'W', 'I', 'N', 'D', '=', '4', '0', '9', '5'});
            } else if (cdmaModem) {
                if (isDebug2) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'W', 'G', 'M', 'I'});
                    if (success) {
                        hardwareRevision = getLastRadioCommandResponse();
                    }
                    softwareRevision = null;
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'G', 'M', 'R'});
                    if (success) {
                        if (softwareRevision == null) {
                            softwareRevision = getLastRadioCommandResponse();
                        }
                        if (isDebug) {
                            Logger.debugln(CLASS_METHOD, "Software Revision=" + softwareRevision);
                        }
                    }
                }
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'W', 'I', 'N', 'D', '=', '1', '0', '2', '3'});
            }
            watchDogTimer.resetWatchDogTimer(this);

            // Set GSM registration status reports
            radioStatus.radioEnabled = false;
            // radioEnabled was cleared just above, so the 45-second wait below ends only on a
            // registration line that arrives from here on. CREG=1 gets a 5000 ms reply timeout.
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'R', 'E', 'G', '=', '1'}, 5000);
            // Called with wait false, so any AT+COPS command it sends uses a 10000 ms timeout. The
            // configured mode and carrier are normalised and stored again.
            success = setRegistrationMode(registrationMode, preferredCarrier, false);
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'R', 'E', 'G', '?'});
            // Counts down 45 one-second steps. i reaching 0 means no status line set radioEnabled
            // in time; this is only logged, and initialisation continues.
            i = 45;
            while (!radioStatus.radioEnabled && i > 0) {
                AvidUtil.waitHere(1);
                i--;
            }
            if (i == 0) {
                Logger.log(CLASS_METHOD, "Radio is not registered on the network");
            }
            watchDogTimer.resetWatchDogTimer(this);
            // SIM details are read after registration. initializeSIM's result is overwritten by
            // the next command.
            success = initializeSIM();
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'R', 'C', '=', '1'}); // Enable ringing extended messages
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'L', 'I', 'P', '=', '1'}); // Enable caller ID messages
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'V', 'T', 'D', '=', '3'}); // Sets the DTMF tone length to 300ms
            // Extra commands come from sendAdditionalATCommands, and their result is overwritten
            // like the rest.
            success = sendAdditionalATCommands();
            if (gprsModem) {
                // Cleared so that the 60-second wait below depends on a +CGREG line with status 1
                // or 5.
                radioStatus.dataNetworkAvailable = false;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'E', 'R', 'E', 'P', '=', '2'}); // Enable extended packet domain messages to +CGEV:
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'R', 'E', 'G', '=', '1'}); // Set GPRS registration messages to +CGREG:
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'C', 'L', 'A', 'S', 'S', '=', '\"', 'B', '\"'});  // Set GPRS to act as a Class B
                // A missing APN becomes an empty string, so the context is defined as
                // AT+CGDCONT=1,"IP","",,0,0 rather than failing on null.
                if (carrierAPN == null) {
                    carrierAPN = "";
                }
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CGDCONT=1,\"IP\",\""
                        + carrierAPN + "\",,0,0").getBytes(), 30000);
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[] { 'A', 'T', '+',
                			'C', 'G', 'S', 'M', 'S', '=', '2' });
                watchDogTimer.resetWatchDogTimer(this);
                // The network attach gets 45000 ms; the watchdog was reset just before it.
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'A', 'T', 'T', '=', '1'}, 45000); // Attach to network
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'R', 'E', 'G', '?'});
                // Waits up to 60 one-second steps for dataNetworkAvailable. A timeout is only
                // logged.
                i = 60;
                while (!radioStatus.dataNetworkAvailable && i > 0) {
                    AvidUtil.waitHere(1);
                    i--;
                }
                if (i == 0) {
                    Logger.log(CLASS_METHOD, "Radio is not registered for GPRS data on the network");
                }
                watchDogTimer.resetWatchDogTimer(this);
            } else if (cdmaModem) {
            }
            // Signal query; the +CSQ line updates radioStatus.rssi through modemStatus.
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'S', 'Q'});
            // Status is forced to in range, enabled and turned on whatever the waits above found,
            // and windStatus returns to 0.
            radioStatus.inRange = true;
            radioStatus.radioEnabled = true;
            radioStatus.radioTurnedOn = true;
            windStatus = 0;
            Logger.log(CLASS_METHOD, "Finished but encountered " + errorEventCounter + " errors, " + infoEventCounter + " information messages");
            return (true);
        } catch (IOException ioException) {
            Logger.log(CLASS_METHOD, "IOException", ioException);
        } catch (Exception exception) {
            Logger.log(CLASS_METHOD, "Exception", exception);
        } finally {
            // Bypass goes off even when an exception struck between the level-2 bypass on and off.
            inputStreamMonitor.setBypass(false);
            initializeRadio = false;
        }
        return (success);
    }

    private boolean initializeSIM() {
        // Sends the SIM-related AT sequence for the current variant and then publishes
        // UPDATED_SIM_INFORMATION. It returns true on normal completion and the last command
        // result after an IOException; other exceptions pass to the caller.
        final String CLASS_METHOD = "MultiTechWavecom.initializeSIM";
        boolean success = false;
        try {
            // Kept true for the whole sequence and cleared in finally, on every exit path.
            performingCriticalATCommand = true;
            if (gprsModem) {
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'R', 'E', 'S'});
                // The number is requested only when none is known. The +CNUM handler in
                // modemStatus fills phoneNumber during the command, which is why the second check
                // can see the answer.
                if (!AvidUtil.isSet(phoneNumber)) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'N', 'U', 'M'});
                }
                if (!AvidUtil.isSet(phoneNumber)) {
                    Logger.log(CLASS_METHOD, "ERROR-No phone number set or in SIM");
                }
                // Cleared so that a +CIMI line can fill it. If no such line came, the raw last
                // response is used, but only when it is set.
                radioStatus.imsi = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'I', 'M', 'I'});
                if (success) {
                    if (radioStatus.imsi == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.imsi = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "IMSI=" + radioStatus.imsi);
                }
                // Same pattern for the serial number: the +CGSN handler stores values longer than
                // four characters, and otherwise the raw reply is used.
                radioStatus.esn = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'S', 'N'});
                if (success) {
                    if (radioStatus.esn == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.esn = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "ESN=" + radioStatus.esn);
                }
                // The reply arrives as a +CCID line, which sets simCcid.
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'C', 'I', 'D'});
                // The operator is queried twice, numeric format first and then text. In
                // modemStatus a numeric answer sets carrierNumber and fills carrierName only while
                // it is null, so when both replies have three fields, carrierName ends up as the
                // text name.
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '=', '3', ',', '2'}); // Set operator report format to numeric
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '?'}); // Query current operator
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '=', '3', ',', '0'}); // Set operator report format to alpha numeric
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '?'}); // Query current operator
                // A configured centre without a leading '+' gets one (123 becomes +123) and is
                // written with AT+CSCA. Without a configured centre the modem is asked, and the
                // +CSCA handler records its answer.
                if (AvidUtil.isSet(carrierSMSC)) {
                    if (!carrierSMSC.startsWith("+")) {
                        carrierSMSC = "+" + carrierSMSC;
                    }
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CSCA=\"" + carrierSMSC
                            + "\"").getBytes());
                } else {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'S', 'C', 'A', '?'});
                }
                // Selects defaultSMSStore; "SM" gives AT+CPMS="SM".
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPMS=\"" + defaultSMSStore + '\"').getBytes());

                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'S', 'D', 'H', '=', '1'}); // Show SMS text mode header details
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'S', 'M', 'S', '=', '1'}); // Use phase 2 of SMS protocols when available
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'M', 'G', 'F', '=', '1'}); // Set SMS to text mode
                // With newSmsMessageMode 2 the command is AT+CNMI=2,2,2,0,0.
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CNMI=2," + newSmsMessageMode + ",2,0,0").getBytes()); // enables SMS event codes.
                watchDogTimer.resetWatchDogTimer(this);
                // Deletes the stored messages with 15000 ms allowed; the watchdog was reset just
                // before.
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'M', 'G', 'D', '=', '1', ',', '4'}, 15000); // Delete all stored SMS
            } else if (cdmaModem) {
                // CDMA runs a shorter list: it sends no CRES, CCID, operator, SMSC, text-mode or
                // delete commands, only number, IMSI and serial queries plus store and
                // notification setup.
                if (!AvidUtil.isSet(phoneNumber)) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'N', 'U', 'M'});
                }
                if (!AvidUtil.isSet(phoneNumber)) {
                    Logger.log(CLASS_METHOD, "ERROR-No phone number set or in SIM");
                }
                radioStatus.imsi = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'I', 'M', 'I'});
                if (success) {
                    if (radioStatus.imsi == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.imsi = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "IMSI=" + radioStatus.imsi);
                }
                radioStatus.esn = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'S', 'N'});
                if (success) {
                    if (radioStatus.esn == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.esn = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "ESN=" + radioStatus.esn);
                }
				success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPMS=\"" + defaultSMSStore + '\"').getBytes());
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CNMI=2," + newSmsMessageMode + ",2,0,0").getBytes()); // enables SMS event codes.
                watchDogTimer.resetWatchDogTimer(this);
            }
            // Listeners hear about new SIM data only when the sequence finished without an
            // IOException.
            updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_SIM_INFORMATION);
            return (true);
        } catch (IOException ioException) {
            Logger.log(CLASS_METHOD, ioException);
        } finally {
            performingCriticalATCommand = false;
        }
        return (success);
    }

	public void enableInputStreamMonitor() {
		// Supplies the fixed marker bytes, so callers need no argument.
		enableInputStreamMonitor(MODEM_EVENT_CODES);
	}

    /////
    //
    //  Setting Registration / Network
    //
    /////

    public boolean setRegistrationMode(int mode, String carrier, boolean wait)
    {
        // Returns true only when an AT+COPS command was sent and accepted. Paths that only log
        // return false.
        boolean result = false;

        try
        {
            String preferred = "";

            // Only the GPRS variant sends anything. Other variants skip to the end and store the
            // given mode with an empty carrier.
            if (!gprsModem)
            {
                if (cdmaModem && !isStarted())
                {
                    Logger.log("MultiTechWavecom.setRegistrationMode", "Cannot set Registration status until Radio has been started");
                }
            }
            else
            {
                // automatic registration uses no preferred carrier
                boolean automatic = false;

                // Mode 1 is kept, 2 and 4 both become 4, and every other value means automatic
                // registration.
                switch (mode)
                {
                    case 1:
                        break;

                    case 2:
                    case 4:
                        mode = 4;
                        break;

                    default:
                        if (isStarted())
                        {
                            // Only mode 5 sends AT+COPS=0. Other automatic values just log, and
                            // all of them are stored as 0 with no carrier.
                            if (mode == 5)
                            {
                                result = sendRadioCommandToActiveRadio("MultiTechWavecom.setRegistrationMode", "AT+COPS=0".getBytes(), wait, (wait ? 30000 : 10000), 1);
                                Logger.log("MultiTechWavecom.setRegistrationMode", "Set automatic network registration");
                            }
                            else
                            {
                                Logger.log("MultiTechWavecom.setRegistrationMode", "Using automatic registration (default)");
                            }
                        }
                        else
                        {
                            Logger.log("MultiTechWavecom.setRegistrationMode", "Cannot set Registration status until Radio has been started");
                        }

                        mode = 0;
                        automatic = true;
                        break;
                }

                if (!automatic)
                {
                    preferred = carrier.trim();

                    if (isStarted())
                    {
                        // A carrier that parses to a number (anything other than
                        // Integer.MAX_VALUE) is sent in numeric format: mode 2 with "12345"
                        // becomes AT+COPS=4,2,12345. A name such as "Net" becomes
                        // AT+COPS=4,0,"Net".
                        int carrierNum = AvidUtil.parseInt(preferred);

                        if (carrierNum == Integer.MAX_VALUE)
                        {
                            result = sendRadioCommandToActiveRadio("MultiTechWavecom.setRegistrationMode", ("AT+COPS=" + mode + ",0,\"" + preferred + '\"').getBytes(), wait, (wait ? 30000 : 10000), 1);
                        }
                        else
                        {
                            result = sendRadioCommandToActiveRadio("MultiTechWavecom.setRegistrationMode", ("AT+COPS=" + mode + ",2," + carrierNum).getBytes(), wait, (wait ? 30000 : 10000), 1);
                        }

                        if (mode == 1)
                        {
                            Logger.log("MultiTechWavecom.setRegistrationMode", "Set manual registration on carrier " + preferred);
                        }
                        else
                        {
                            Logger.log("MultiTechWavecom.setRegistrationMode", "Set manual/automatic registration on carrier " + preferred);
                        }
                    }
                    else
                    {
                        Logger.log("MultiTechWavecom.setRegistrationMode", "Cannot set Registration status until Radio has been started");
                    }
                }
            }

            // The stored values are the normalised ones, so a requested mode 2 is remembered as 4.
            this.registrationMode = mode;
            this.preferredCarrier = preferred;
        }
        catch (Exception ex)
        {
            // Exceptions are logged at debug level only, and the stored mode and carrier stay
            // unchanged because the assignments above were skipped.
            Logger.debugln("MultiTechWavecom.setRegistrationMode", "Exception setting mode to " + mode + " for carrier " + carrier, ex);
        }

        return result;
    }

    /////
    //
    // Network Connection Methods
    //
    /////
    public boolean isRadioReady()
    {
        // A freshly inserted SIM blocks readiness until WIND 11 clears newSIMInserted, whatever
        // the superclass reports.
        return !newSIMInserted && super.isRadioReady();
    }

    public boolean startNetworkConnection()
    {
        // An existing PPP link is reused. Otherwise the radio is started if needed, which runs the
        // full start sequence, and then startPPP is called with its defaults.
        boolean result = false;
        isDebug = Logger.isDebug();

        if (isPPPUp())
        {
            result = true;
        }
        else
        {
            if (!isStarted())
            {
                if (start(app, communicator))
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.startNetworkConnection", "Started Correctly");
                    }
                }
                else
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.startNetworkConnection", "Start Failed");
                    }
                }
            }

            // Checked again because start can fail; a radio that is still not started leaves
            // result false.
            if (isStarted())
            {
                result = startPPP();
            }
        }

        return result;
    }

    public boolean stopNetworkConnection()
    {
        // Closes an open socket before the PPP link. A RadioException from closing is logged and
        // PPP is still stopped. Always returns true.
        isDebug = Logger.isDebug();

        if (socketOpen)
        {
            try
            {
                closeSocket();
            }
            catch (RadioException ex)
            {
                Logger.log("MultiTechWavecom.stopNetworkConnection", ex);
            }
        }

        if (isPPPUp())
        {
            stopPPP();
        }

        return true;
    }

    public boolean isNetworkActive()
    {
        return isPPPUp();
    }

    /////
    //
    // Network Connection SMS Methods
    //
    /////
    public Message getLastSMSMessage()
    {
        // Read-once: the message is handed back and the field cleared, so a second call returns
        // null until modemStatus or the UDP listener stores a new message.
        Message msg = lastSMSMessage;
        lastSMSMessage = null;
        return msg;
    }

    public boolean sendSMSMessage(String phoneNum, String msgStr) throws IOException
    {
        isDebug = Logger.isDebug();

        boolean sendStatus = false;

        if (isDebug)
        {
            Logger.debugln("MultiTechWavecom.sendSMSMessage", "SMS to " + phoneNum + " Msg=" + msgStr);
        }

        // Text longer than 160 characters is cut; a 200-character text keeps its first 160 and
        // logs a warning. A null msgStr throws here, before the try.
        int length = msgStr.length();

        // Shorten SMS Message.
        if (length > 160)
        {
            msgStr = msgStr.substring(0, 160);
            Logger.log("MultiTechWavecom.sendSMSMessage", "WARNING, SMS shortened from " + length + " to 160 chars. Msg=" + msgStr);
        }

        // Builds the text-mode send as one write: AT+CMGS="number", a carriage return, the text,
        // then '\32', character code 26 (Ctrl-Z), which ends the text.
        StringBuffer AtCommand = new StringBuffer(240);

        AtCommand.append("AT+CMGS=\"");
        AtCommand.append(phoneNum).append('\"').append('\r');
        AtCommand.append(msgStr);
        AtCommand.append('\32');

        try
        {
            // Exceptions from the send are logged and leave sendStatus false. The +CMGS line
            // handled in modemStatus stores the message number that the debug line below prints.
            sendStatus = sendRadioCommandToActiveRadio("MultiTechWavecom.sendSMSMessage", AtCommand.toString().getBytes(), true, 15000, 3);

            if (isDebug)
            {
                if (sendStatus)
                {
                    Logger.debugln("MultiTechWavecom.sendSMSMessage", "SMS send successfully, SMS#=" + radioStatus.lastSMSMessageSentNum);
                }
                else
                {
                    Logger.debugln("MultiTechWavecom.sendSMSMessage", "ERROR, SMS not sent successfully");
                }
            }
        }
        catch (Exception ex)
        {
            Logger.log("MultiTechWavecom.sendSMSMessage", ex);
        }

        AtCommand = null;
        return sendStatus;
    }

    /////
    //
    // RSSI Method Signal Strength
    //
    /////
    public synchronized int getRSSI()
    {
        // synchronized on this radio, so concurrent callers take turns and each sees the rssi from
        // its own query.
        isDebug = Logger.isDebug();

        // Default to -1.
        radioStatus.rssi = -1;

        try
        {
            // rssi is set to -1 before the query. The +CSQ handler writes the converted value
            // during the command, so -1 after an accepted command means no usable reading. For
            // example, +CSQ: 20,99 gives 60, and listeners receive UPDATED_RSSI.
            if (sendRadioCommandToActiveRadio("MultiTechWavecom.getRSSI", "AT+CSQ".getBytes(), true, 10000, 2))
            {
                if (radioStatus.rssi != -1)
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.getRSSI", radioName + " RSSI=" + radioStatus.rssi);
                    }

                    // call the Status observers with new RSSI value
                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_RSSI);
                }
                else
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.getRSSI", "Error reading RSSI for " + radioName);
                    }
                }
            }
            else
            {
                Logger.log("MultiTechWavecom.getRSSI", "ERROR sending command to Radio to read RSSI");
            }
        }
        catch (Exception ex)
        {
            Logger.log("MultiTechWavecom.getRSSI", ex);
        }

        // Returns -1 on any failure, including a logged exception.
        return radioStatus.rssi;
    }

    public String getStatusString()
    {
        // Always an empty string.
        return "";
    }

    public boolean dialPPPConnectionToRadio()
    {
        boolean dialStatus = false;
        isDebug = Logger.isDebug();

        // Only the two known variants dial; any other class returns false.
        if (gprsModem || cdmaModem)
        {
            // isRadioReady also includes the new-SIM check, so no dial happens until WIND 11 has
            // been seen after a SIM change.
            if (isRadioReady())
            {
                try
                {
                    // enter command mode before dialing
                    dialStatus = enterCommandMode(true);

                    // Dialling starts only when command mode was entered and no PPP abort is
                    // pending.
                    if (dialStatus && !isPPPAbort())
                    {
                        int dialCount = 0;

                        // Up to 3 dial attempts. From the second attempt on, each waits
                        // pppConnectTime first. Example: fail, wait, fail, wait, connect gives
                        // dialCount 3 and returns true.
                        do
                        {
                        	if(dialCount > 0){
                        		AvidUtil.waitHere(pppConnectTime);	
                        	}
                        	
                            if (gprsModem)
                            {
                                // Sends ATD plus pppPhoneNumber and looks for
                                // RADIO_CONNECT_RESPONSE within pppDialTime. Both branches send
                                // the same command.
                                dialStatus = sendRadioCommand("MultiTechWavecom.dialPPPConnectionToRadio", ("ATD" + pppPhoneNumber).getBytes(), RADIO_CONNECT_RESPONSE, pppDialTime);
                            }
                            else // cdma
                            {
                                // dial and hope for a connect response
                            	dialStatus = sendRadioCommand("MultiTechWavecom.dialPPPConnectionToRadio", ("ATD" + pppPhoneNumber).getBytes(), RADIO_CONNECT_RESPONSE, pppDialTime);
                            }

                            dialCount++;
                            // pppStartTimer is reset after every attempt, successful or not.
                            pppStartTimer = 0;                        	
                            
                            if (isDebug)
                            {
                                Logger.debugln("MultiTechWavecom.dialPPPConnectionToRadio", "Connect Status=" + dialStatus + " attempt #" + dialCount);
                            }

                            // keep on trying unless we get an abort signal,
                            // we made the connection, or we tried enough times.
                        }
                        while (!dialStatus && !isPPPAbort() && dialCount < 3);
                    }
                    else
                    {
                        Logger.log("MultiTechWavecom.dialPPPConnectionToRadio", "Modem not responding, cannot connect");
                    }
                }
                catch (IOException ex)
                {
                    Logger.log("MultiTechWavecom.dialPPPConnectionToRadio", ex);
                }

            }

            else
            {
                if (isDebug)
                {
                    Logger.debugln("MultiTechWavecom.dialPPPConnectionToRadio", "Not in range or radio not enabled - Cannot connect");
                }
            }
        }
        else
        {
            if (isDebug)
            {
                Logger.debugln("MultiTechWavecom.dialPPPConnectionToRadio", "Not GPRS or CDMA modem - don't know how to dial");
            }
        }

        return dialStatus;
    }

    /* 
     * (non-Javadoc)
     * @see com.brivonia.radio.ADRadio#receiveDataString()
     */
    public final String receiveDataString()
    {
        return receiveDataString(0);
    }

    public final String receiveDataString(int timeout)
    {
        String dataStr = null;

        // Takes the next queued reply, whether it came from an HTTP send, a poll, the UDP
        // listener, an SMS or a supplemental service message. Returns null when the wait yields
        // nothing.
        Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
        if (message != null)
        {
            dataStr = message.getDataString();
        }

        return dataStr;
    }

    public final int receiveDataByteArray(byte[] bytes, int offset, int maxLength)
    {
        return receiveDataByteArray(bytes, offset, maxLength, 0);
    }

    public final int receiveDataByteArray(byte[] bytes, int offset, int maxLength, int timeout)
    {
        int len = 0;
        // The message leaves the queue here, before its size is compared with maxLength.
        Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
        if (message != null)
        {
            byte[] sourceBytes = message.getDataBuffer();

            if (sourceBytes != null)
            {
                len = sourceBytes.length;

                // Copies at most maxLength bytes into bytes starting at offset. A 300-byte reply
                // with maxLength 256 returns 256, and the remaining 44 bytes are lost.
                if (len <= maxLength)
                {
                    ArrayUtils.arraycopy(sourceBytes, 0, bytes, offset, len);
                }
                else
                /* len > maxLength */
                {
                    ArrayUtils.arraycopy(sourceBytes, 0, bytes, offset, maxLength);
                    len = maxLength;
                }
            }
        }
        // Returns 0 when nothing was queued or the message had no byte buffer.
        return len;
    }

    public final boolean sendDataString(String dataStr)
    {
        isDebug = Logger.isDebug();

        boolean sendStatus = false;

        // LED 1 during the send, back to 2 before returning on every path.
        setLed(1);

        // HTTP takes precedence. SMS is used only when useHTTP is false and useSMS is true; with
        // both false, nothing is sent and false is returned.
        if (useHTTP)
        {
            String responseStr = null;

            try
            {
                if (isDebug)
                {
                    Logger.debugln("MultiTechWavecom.sendDataString", "Using TCPIP Server=" + serverIPAddress + ':' + serverPortAddress + serverHttpSendPage + " dataStr=" + dataStr);

                }

                // A radio that is not ready costs a 15-second pause before false is returned.
                if (isRadioReady())
                {
                    // Start PPP Network.
                    sendStatus = startPPP(3, 10);

                    // startPPP(3, 10) must succeed first. sendStatus is then reset so that it
                    // reports only the HTTP result.
                    if (sendStatus)
                    {
                        sendStatus = false;

                        // START ACTIVE SOCKET ---
                        synchronized (serverSpinLock)
                        {

                            // Runs under serverSpinLock, which pollM2mxmlServer also takes. The
                            // payload is trimmed and URL-escaped and sent to the send page with
                            // the configured HTTP/1.1 and User-Agent choices.
                            responseStr = performHTTPGet(serverIPAddress, serverPortAddress, serverHttpSendPage, AvidUtil.escapeURLchars(dataStr.trim()), null, serverHttpUseHttp11,
                                    serverHttpSendUserAgent);

                            // Any non-null reply counts as success and is queued, so the caller
                            // reads the server's answer through receiveDataString.
                            if (responseStr != null)
                            {
                                if (isDebug)
                                {
                                    Logger.debugln("MultiTechWavecom.sendDataString", "Server returned=" + responseStr);
                                }

                                Message message = new Message();
                                message.setDataString(responseStr);
                                receivedMsgQueue.add(message);
                                sendStatus = true;
                            }
                            else
                            {
                                if (isDebug)
                                {
                                    Logger.debugln("MultiTechWavecom.sendDataString", "Nothing returned");
                                }
                                sendStatus = false;
                            }

                            // send complete
                            radioStatus.updateLastCommunicationsTimestamp();
                        }
                    }
                    else
                    {
                        if (isDebug)
                        {
                            Logger.debugln("MultiTechWavecom.sendDataString", "PPP didn't start");
                        }
                    }
                }
                else
                {
                    if (isDebug)
                    {
                        Logger.debug("MultiTechWavecom.sendDataString", "Cannot start PPP Network connection ");
                        if (newSIMInserted)
                            Logger.debug("New SIM inserted; ");

                        if (!radioStatus.radioEnabled)
                            Logger.debugln("Radio not enabled; ");
                        if (!radioStatus.inRange)
                            Logger.debugln("Out of range; ");
                        Logger.debugln();
                    }
                    AvidUtil.waitHere(15);
                }
            }
            catch (RadioException ex)
            {
                Logger.log("MultiTechWavecom.sendDataString", "RadioException sending", ex);
            }
            catch (Exception ex)
            {
                Logger.log("MultiTechWavecom.sendDataString", "Exception sending", ex);
            }
            finally
            {
                try
                {
                    // With a communicator, PPP stays up while more than one message waits to be
                    // sent, so back-to-back sends share the link. At one or none, the server is
                    // polled after 5 seconds when polling is enabled, and then stopPPP is called
                    // with pppHangTime.
                    if (communicator != null)
                    {
                        // only stop the PPP Connection if there's no messages left to send...

                        if (communicator.getSendQueueSize() <= 1)
                        {
                            if (isServerM2mxmlPollingEnabled())
                            {
                                AvidUtil.waitHere(5);
                                pollM2mxmlServer();
                            }

                            // The poll above runs before the hang-up, so the link just used for
                            // the send also serves the poll.
                            stopPPP(pppHangTime);
                        }
                    }
                    else
                    {
                        // Shutdown the PPP network after a delay.
                        stopPPP(pppHangTime);
                    }
                }
                catch (Exception ex)
                {
                    Logger.log("MultiTechWavecom.sendDataString", "Closing socket", ex);
                }
            }
        }
        else if (useSMS)
        {
            if (isDebug)
            {
                Logger.debugln("MultiTechWavecom.sendDataString", "Using SMS Server#=" + serverSMSNumber + " dataStr=" + dataStr);
            }

            try
            {
                // One SMS per call; sendSMSMessage cuts the text to 160 characters.
                sendStatus = sendSMSMessage(serverSMSNumber, dataStr);
                // The timestamp is updated after any SMS attempt that did not throw, even when
                // sendStatus is false.
                radioStatus.updateLastCommunicationsTimestamp();
            }
            catch (Exception ex)
            {
                Logger.log("MultiTechWavecom.sendDataString", "Sending SMS", ex);
            }
        }

        setLed(2);
        return sendStatus;

    }

    /* 
     * (non-Javadoc)
     * @see com.brivonia.radio.ADRadio#sendDataByteArray(byte[])
     */
    public final boolean sendDataByteArray(byte[] bytes)
    {
        // Byte arrays are not sent; the result is always false.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.brivonia.radio.ADRadio#getMaximumMessageSize()
     */
    public int getMaximumMessageSize()
    {
        // SMS limits are 160 for GPRS, 120 for CDMA and 140 otherwise. When SMS is off the result
        // is -1.
        if (useSMS)
        {
            if (gprsModem)
            {
                return 160;
            }
            else if (cdmaModem)
            {
                return 120;
            }
            else
            {
                return 140;
            }
        }

        return -1;
    }

	/**
	 * Checks the configured server for additional M2MXML messages
	 */
	public boolean pollM2mxmlServer(  )
	{
		//--- set info mode
		super.isDebug = Logger.isDebug();
		// Returns true when at least one M2MXML message was queued during this call.
		boolean isDebugLevel2 = Logger.isDebugLevel2();

		//--- polling not enabled, can't do anything
		if (!serverM2mxmlPollingEnabled)
		{
			// With polling disabled, it returns false at once without touching PPP.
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
		// Without HTTP the call only logs and returns false.
		if (!useHTTP)
			Logger.log("MultiTechWavecom.pollM2mxmlServer",
					   "Server M2MXML polling only works with TCPIP");
		else {
			// figure out if we're already in use
			boolean pppAlreadyInUse=false;
			try {
				// Start PPP
				int MAX_TRIES = 3, PPP_WAIT = 10;

				// Records whether PPP was already in use before this call. The finally block calls
				// stopPPP only when it was not.
				pppAlreadyInUse = isPPPInUse();

				// Start PPP
				boolean pppIsUp = startPPP(MAX_TRIES, PPP_WAIT);


				// A failed startPPP is only logged, and the finally block still runs its stopPPP
				// check.
				if (pppIsUp) {
					// Get lock on shared resource
					synchronized(serverSpinLock) {

						// Debug flags are re-read after the lock is taken, since the lock may have
						// been held by a send for some time.
						super.isDebug = Logger.isDebug();
						isDebugLevel2 = Logger.isDebugLevel2();

						//--- keep polling while the server returns messages
						boolean keepChecking = false;
						// Repeats while each reply carries a message, so several waiting server
						// messages are drained in one call. A reply without one, or no reply, ends
						// the loop.
						do {
							keepChecking = false;

							// The request is the poll page with the device ID appended: page P and
							// ID 42 give P42. Without an application the bare page is requested.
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
								// Looks for "<msg" first and falls back to "<M2MXML". Text before
								// the tag is dropped, so "xx<msg a/>" becomes "<msg a/>", which is
								// then URL-unescaped and queued.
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
									// messageReceived tells apart the end of a drain from an empty
									// first poll, for the debug text only.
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
					// Errors from stopPPP are logged and do not change the return value.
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
		// Reflects only the flag that start sets from the poll page. The polling thread's loop
		// also ends when this becomes false.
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
		// No features are handled; always false.
		return false;
	}




	//---------------------------------------------------------------------
	//--- Get the radio's mobile phone number (MSN), returns " " if not available
	//---------------------------------------------------------------------
	public String getRadioMSN()
	{
		//-- use saved value if we have it
		if (AvidUtil.isSet(phoneNumber))  return phoneNumber;
		// Stored values come first: a configured or earlier read phoneNumber, then
		// radioStatus.radioMSN. The modem is asked only when both are unset.
		if (AvidUtil.isSet(super.radioStatus.radioMSN)) return super.radioStatus.radioMSN;

		super.isDebug = Logger.isDebug();
		// A new SIM gets up to 60 one-second checks to settle before the number is requested.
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
					// phoneNumber was set to a single space beforehand. A +CNUM line handled in
					// modemStatus replaces it during the command, so when no line arrives the
					// space is returned.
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
				// When the SIM has still not settled, no command is sent and phoneNumber keeps the
				// unset value it had on entry.
				Logger.log("MultiTechWavecom.getRadioMSN",
						   "ERROR SIM removed from radio, cannot read phone number");
			}
		} catch (Exception e) {
			Logger.log("MultiTechWavecom.getRadioMSN", e);
		}
		// Returned on every path, including after a logged exception.
		return phoneNumber;

	}

    public int modemStatus(String statusLine, final InputStream input) {
        // This routine is started from the AT_Radio_Modem read loop.
        // When an AT command produces multiple lines of output or
        // when the modem spawns a spurious message to the AT response port,
        // we can process those extra messages here.
        // This method must be quick and exit as soon as is possible.
        // The read loop here has a high-level of BLOCKING and cannot be
        // relied upon for critical operations.

        isDebug = Logger.isDebug();
        // Decodes one status line of the form NAME: arguments. It updates fields and radioStatus,
        // wakes threads waiting on radioStatus or on the last message, and informs listeners. It
        // returns the number of extra bytes it consumed from input, which only the SMS body read
        // adds to.
        final boolean detailedStatus = Logger.isDebugLevel2();
        final String cmdName = "MultiTechWavecom.modemStatus";
        int returnBytes = 0;
        int colon = 0;
        int lastQuote = 0;
        String cmd = null;
        String arg = null;
        String[] svars = null;
        int messageNumber = 0;

        try {
            // A line with no colon, or with the colon at position 0, is skipped, and
            // modemStatusMessage is still replaced with a pair of nulls at the end.
            colon = statusLine.indexOf(':');
            if (colon > 0) {
                eventCounter++;
                // The name is the text before the first colon, trimmed and upper-cased, and the
                // argument is the trimmed rest. "CME ERROR: 515" gives cmd "CME ERROR" and arg
                // "515".
                cmd = statusLine.substring(0, colon).trim().toUpperCase();
                arg = (colon < statusLine.length()) ? statusLine.substring(colon + 1).trim() : "";

                // For these four names the message body follows on the next line, so it is read
                // straight from input here.
                if ((cmd.equals("CMT") || cmd.equals("CMGR") || cmd.equals("CBM") || cmd.equals("CMGL"))) {
                    try {
                        // Raised for the body read and the deletion, and cleared in finally
                        // together with the LED.
                        performingCriticalATCommand = true;
                        setLed(1);

                        // Sender position differs by name. CMGR takes field 1, after a leading
                        // status field. CMGL with three or more fields takes field 2 and its
                        // message number from field 0. CMT, CBM and shorter CMGL lines take field
                        // 0.
                        svars = AvidUtil.parseCSVString(arg);
                        Message message = new Message();
                        // If it is a message from CMGL, the message number will be the first field in arg
                        if (cmd.equals("CMGR")) {
                            // CMGR has an empty field in front of the arguments
                            message.setSender(AvidUtil.unquoteString(svars[1]));
                        } else if (cmd.equals("CMGL") && svars.length >= 3) {
                            messageNumber = AvidUtil.parseInt(AvidUtil.unquoteString(svars[0]));
                            message.setSender(AvidUtil.unquoteString(svars[2])); //phone number
                        } else {
                            message.setSender(AvidUtil.unquoteString(svars[0]));  //first one is phone number
                        }


                        // Read the rest of the line to get the message.
                        byte[] buf = new byte[256];
                        // Reads up to the next carriage return within 3000 ms into a 256-byte
                        // buffer. returnBytes grows by bytesRead plus one.
                        int bytesRead = AvidUtil.readBytesUntilChar(input, buf, '\r', 3000);
                        returnBytes += bytesRead + 1;
                        // Only a read of more than one byte counts as a message, and bytesRead - 1
                        // bytes are stored: 12 bytes read store 11.
                        if (bytesRead > 1) {
                            message.setDataBuffer(buf, 0, bytesRead - 1); // we're not checking for null terminator

                            if (isDebug) Logger.debugln();
                            if (isDebug) {
                                Logger.debugln(cmdName, "STATUS " + cmd + " =" + arg + " sender=" + message.getSender() + " message=" + message.getDataString());
                            } else {
                                Logger.log(cmdName, "SMS Received from " + message.getSender() + " message=" + message.getDataString());
                            }

                            // CBM lines are logged but not queued or passed to listeners as SMS.
                            if (cmd.equals("CMT") || cmd.equals("CMGR") || cmd.equals("CMGL")) {
                                // Place the message in an internal queue for later processing
                                receivedMsgQueue.add(message);
                                lastSMSMessage = message;
                                radioStatus.updateLastCommunicationsTimestamp();
                                // notifyAll on the message object wakes any thread waiting on that
                                // object.
                                synchronized (lastSMSMessage) {
                                    lastSMSMessage.notifyAll();
                                }

                                if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                                    for (int n = 0; n < radioModemListenerList.size(); ++n) {
                                        RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                                        l.smsMessage(message);
                                    }
                                }
                            }

                            if ((input.available() > 0)) { //remove the 0x0a (linefeed) byte from the input stream
                                input.read();
                            }

                            // Only CMT deliveries are acknowledged, and only in new-message mode
                            // 2.
                            if (newSmsMessageMode == 2) {
                                if (cmd.equals("CMT")) {
                                    if (isDebug) Logger.debugln(cmdName, "Acknowledging SMS");
                                    sendByteswithEOL(cmdName, "AT+CNMA".getBytes());
                                }
                            }

                        } else {
                            // No Message.
                            if (isDebug) {
                                Logger.debugln();
                                Logger.debugln(cmdName, "STATUS CMT New SMS =" + arg + " but no message");
                            } else {
                                Logger.log(cmdName, "SMS Received from " + message.getSender() + " but no data received");
                            }
                        }

                        // Need to delete the SMS message.
                        if (messageNumber > 0) {
                            // A CMGL line with a positive number deletes that index. Every other
                            // case sends AT+CMGD=1,1, including CMT, CMGR and CBM.
                            sendByteswithEOL(cmdName, ("AT+CMGD=" + messageNumber).getBytes());
                        } else {
                            sendByteswithEOL(cmdName, "AT+CMGD=1,1".getBytes());
                        }
                    } finally { // Unlock PPP
                        performingCriticalATCommand = false;
                        setLed(2);
                    }

                } else  if (cmd.equals("CMGS")) { // message has been sent to cellular carrier
                    if (isDebug) Logger.debugln(cmdName, "CMGS SMS Message #" + arg);
                    // Integer.MAX_VALUE from parseInt is treated as not a number, and nothing is
                    // stored or woken.
                    int num = AvidUtil.parseInt(arg);
                    if (num != Integer.MAX_VALUE) {
                        synchronized (radioStatus) {
                            radioStatus.lastSMSMessageSentNum = num;
                            radioStatus.notifyAll();
                        }
                    }

                } else  if (cmd.equals("CDS")) { // SMS has been received by destination
                    if (isDebug) Logger.debugln(cmdName, "CDS SMS Status = "+arg);

                } else  if (cmd.equals("CDSI")) { // SMS has a status report
                    if (isDebug) Logger.debugln(cmdName, "CDSI SMS Status Report = "+arg);

                } else  if (cmd.equals("CIMI")) { // Requested IMSI
                    // Stored as received. initializeSIM falls back to the raw reply when no such
                    // line arrives.
                    radioStatus.imsi = arg;
                    if (isDebug) Logger.debugln(cmdName, "CIMI IMSI = " + radioStatus.imsi);
                    synchronized (radioStatus) {
                        radioStatus.notifyAll();
                    }

                } else  if (cmd.equals("CSMP")) {
                    if (isDebug) Logger.debugln(cmdName, "CSMP Status = " + arg);

                } else  if (cmd.equals("CMTI")) { // New SMS Message Received

                    try {
                        performingCriticalATCommand = true;
                        Logger.log(cmdName, "CMTI Status = " + arg);
                        // The string looks like:  +CMTI: "SM1",15,KB
                        //                     or   +CMTI: "SM",3
                        // Find the '"'
                        lastQuote = arg.indexOf("\",");

                        // For "SM",3 the quote-comma sits at index 3, the number is parsed from
                        // index 5 and gives 3, and the first quote at 0 gives store SM. Without a
                        // quote-comma nothing is done.
                        if (lastQuote >= 0) {
                            try {
                                // The message number is the last number
                                messageNumber = Integer.parseInt(arg.substring(lastQuote + 2));
                                int lastStart = arg.indexOf("\"");
                                if ((lastStart >= 0) && (lastStart < lastQuote)) {
                                    // The store is selected again when it differs from
                                    // defaultSMSStore or the index is 3 or more. "SM",3 with store
                                    // SM re-sends AT+CPMS="SM"; "SM",1 does not.
                                    String store = arg.substring(lastStart + 1, lastQuote);

                                    // store is the message store that received the message
                                    if (AvidUtil.isSet(store) && (!defaultSMSStore.equals(store) || (messageNumber >= 3))) {
                                        if (isDebug) {
                                            Logger.debugln(cmdName, "Changing default SMS message store to " + store);
                                        }

                                        defaultSMSStore = store;
                                        // AT+CMGL="ALL" follows; the CMGL lines it produces come
                                        // back through this method, which stores and deletes each
                                        // message.
                                        sendByteswithEOL(cmdName, ("AT+CPMS=\"" + defaultSMSStore + '\"').getBytes());
                                    }
                                }

                                // List all the new messages
                                sendByteswithEOL(cmdName, "AT+CMGL=\"ALL\"".getBytes());
                            } catch (NumberFormatException nfe) {
                                Logger.log(cmdName, "Cannot read message number in " +
                                                        arg.substring(lastQuote + 4));
                            } catch (Exception e) {
                                Logger.log(cmdName, "Handling SMS message "+arg);
                            }
                        }

                    } finally { // Unlock PPP
                        performingCriticalATCommand = false;
                    }

                } else if (cmd.equals("CCID")) {
                    simCcid = arg;
                    Logger.log(cmdName, "SIM CCID = "+simCcid);

                } else  if (cmd.equals("CSMS")) { // Message Service State
                    if (isDebug) Logger.debugln(cmdName, "CSMS SMS Message Status = " + arg);

                } else  if (cmd.equals("CPMS")) { // Select SMS Message Storage
                    if (isDebug) Logger.debugln(cmdName, "CPMS SIM Message Store = " + arg);

                } else  if (cmd.equals("CSQ")) {

                    // Maps the first field: 0 to 31 is multiplied by 3 (20 gives 60), 75 to 105
                    // becomes 3 × (105 − value) (80 gives 75), and other values are kept. -1 and
                    // 99 store -1. A non-numeric field changes nothing and wakes no one.
                    String rssi[] = AvidUtil.parseCSVString(arg);
                    if (rssi.length >= 1) {
                        int csqValue = AvidUtil.parseInt(rssi[0]);
                        if (csqValue != Integer.MAX_VALUE) {
                            if ((csqValue != -1) && (csqValue != 99)) {
                                if ((csqValue >= 0) && (csqValue <= 31)) {
                                    radioStatus.rssi = (csqValue * 3);

                                } else if ((csqValue >= 75) && (csqValue <= 105)) {
                                    radioStatus.rssi = 3 * (105 - csqValue);

                                } else {
                                    radioStatus.rssi = csqValue;
                                }

                                if (isDebug) {
                                    Logger.debugln(cmdName, "RSSI/CSQ=" + csqValue + " (" + arg + ")");
                                }

                            } else {
                                if (isDebug) {
                                    Logger.debugln(cmdName, "Error reading RSSI. CSQ=" + csqValue + "  " + arg);
                                }
                                radioStatus.rssi = -1; // means error
                            }

                            synchronized (radioStatus) {
                                radioStatus.notifyAll();
                            }
                        }
                    }

                } else  if (cmd.startsWith("CGM") || cmd.startsWith("WGM") || cmd.equals("GM")) {
                    // All CGM*, WGM* and GM replies are logged; only CGMR is stored, as
                    // softwareRevision.
                    Logger.log(cmdName, cmd + ": " + arg);
                    if (cmd.equals("CGMR")) {
                        softwareRevision = arg;
                    }

                } else  if (cmd.equals("CR")) {
                    if (isDebug) Logger.debugln(cmdName, "CR Status = " + arg);

                } else  if (cmd.equals("CNUM")) { // Subscriber Number
                    // Needs two or more fields. The chosen number becomes phoneNumber and
                    // radioStatus.radioMSN, which is how initializeSIM and getRadioMSN learn it.
                    svars = AvidUtil.parseCSVString(arg);

                    // Two fields take the first one, and three or more take the second;
                    // "Line","+123",129 takes the second field.
                    if (svars.length >= 2) {
                        String num = null;

                        // With three or more fields the number is the second field,
                        // otherwise it is the first
                        if (svars.length >= 3) {
                            if (svars[0].trim().equalsIgnoreCase("\"Phone\"") || num == null) {
                                num = AvidUtil.unquoteString(svars[1]);
                            }
                        } else {
                            num = AvidUtil.unquoteString(svars[0]);
                        }

                        if (num != null) {
                            phoneNumber = num;
                            Logger.log(cmdName, "CNUM Phone number = " + phoneNumber);
                            synchronized (radioStatus) {
                                radioStatus.radioMSN = phoneNumber;
                                radioStatus.notifyAll();
                            }
                        }

                    } else {
                        Logger.log(cmdName, "Unknown CNUM = " + arg);
                    }

                } else  if (cmd.equals("CLIP")) { // Calling Line ID Presentation
                    svars = AvidUtil.parseCSVString(arg);

                    if (svars.length >= 1) {
                        // The first field, unquoted, becomes callingPhoneNumber; if unquoting
                        // yields null, the raw field is kept.
                        String num = AvidUtil.unquoteString(svars[0]);

                        if (num == null) {
                            num = svars[0];
                        }

                        synchronized (radioStatus) {
                            radioStatus.callingPhoneNumber = num;
                            radioStatus.notifyAll();
                        }
                        Logger.log(cmdName, "CLIP Calling number = " + num);
                        updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_INCOMING_CALLER_ID);

                    } else {
                        Logger.log(cmdName, "Unknown CLIP = " + arg);
                    }

                } else  if (cmd.equals("CRING") || cmd.equals("RING")) { // Modem has an incoming call
                    // The call type is the argument text; "RING: VOICE" stores VOICE. Listeners
                    // receive UPDATED_INCOMING_CALL_TYPE.
                    String callType = "Unknown Call";
                    if (arg != null) {
                        callType = arg;
                        Logger.log(cmdName, cmd + " Incoming " + callType + " call");
                    } else {
                        Logger.log(cmdName, cmd + " Incoming CALL");
                    }

                    synchronized (radioStatus) {
                        radioStatus.incomingCallType = callType;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_INCOMING_CALL_TYPE);

                } else  if (cmd.equals("WORG")) {
                    if (isDebug) Logger.debugln(cmdName, "WORG Calling Phone# " + arg);
                    // Stores the dialled number without waking waiters or informing status
                    // listeners.
                    radioStatus.callingPhoneNumber = arg;
                    infoEventCounter++;

                } else  if (cmd.equals("WCNT")) {
                    // WCNT Call Connected to <argument>

                    if (arg != null) {
                        // The codes only pick the log text; every WCNT line marks a call in
                        // progress and notifies listeners.
                        int rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 2:
                            case 9:
                            case 55:
                                Logger.log(cmdName, "WCNT Loopback call in progress. " + rx);
                                break;

                            case 3:
                            case 17:
                            case 32768:
                                Logger.log(cmdName, "WCNT Voice call in progress. " + rx);
                                break;

                            default:
                                Logger.log(cmdName, "WCNT Call in progress. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WCNT Call Connected");
                    }

                    synchronized (radioStatus) {
                        radioStatus.callInProgress = true;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);

                    infoEventCounter++;

                } else  if (cmd.equals("WANS")) {

                    if (arg != null) {
                        int rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 0: // Normal Incoming Answer
                                Logger.log(cmdName, "WANS Incoming call answered");
                                break;

                            case 1: // Normal Outgoing Answer
                                Logger.log(cmdName, "WANS Outgoing call answered");
                                break;

                            default:
                                Logger.log(cmdName, "WANS Call Answered. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WANS Call Answered");
                    }

                    synchronized (radioStatus) {
                        radioStatus.callInProgress = true;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);

                    infoEventCounter++;

                } else  if (cmd.equals("WEND")) {

                    // The codes only pick the log text. Every WEND line ends the call state,
                    // clearing callInProgress and incomingCallType.
                    if (arg != null) {
                        int rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 0:
                                Logger.log(cmdName, "WEND:0 Phone is offline");
                                break;

                            case 20:
                                Logger.log(cmdName, "WEND:20 Phone is CDMA locked");
                                break;

                            case 21:
                                Logger.log(cmdName, "WEND:21 Phone has no service");
                                break;

                            case 22:
                                Logger.log(cmdName, "WEND:22 Call Faded/Dropped");
                                break;

                            case 23:
                                Logger.log(cmdName, "WEND:23 Received Intercept from Base Station");
                                break;

                            case 24:
                                Logger.log(cmdName, "WEND:24 Received Reorder from Base Station");
                                break;

                            case 25:
                                Logger.log(cmdName, "WEND:25 Received a Release from Base Station (This is a normal call termination)");
                                break;

                            case 26:
                                Logger.log(cmdName, "WEND:26 Service Option rejected by Base Station");
                                break;

                            case 27:
                                Logger.log(cmdName, "WEND:27 Received Incoming Call");
                                break;

                            case 28:
                                Logger.log(cmdName, "WEND:28 Received an alert stop from Base Station");
                                break;

                            case 29:
                                Logger.log(cmdName, "WEND:29 Software ended the call (Normal release)");
                                break;

                            case 30:
                                Logger.log(cmdName, "WEND:30 Received End Activation \u2013 OTASP calls only");
                                break;

                            case 31:
                                Logger.log(cmdName, "WEND:31 Internal Software aborted the origination/call");
                                break;

                            case 32:
                                Logger.log(cmdName, "WEND:32 Maximum Access probes exhausted (The modem failed to contact the Base Station)");
                                break;

                            case 34:
                                Logger.log(cmdName, "WEND:34 RUIM not present");
                                break;

                            case 35:
                                Logger.log(cmdName, "WEND:35 Origination already in progress");
                                break;

                            case 36:
                                Logger.log(cmdName, "WEND:36 General Access Failure");
                                break;

                            case 37:
                                Logger.log(cmdName, "WEND:37 Received retry order (IS-2000 only)");
                                break;

                            default:
                                Logger.log(cmdName, "WEND Call Ended. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WEND Call Ended");
                    }

                    synchronized (radioStatus) {
                        radioStatus.callInProgress = false;
                        radioStatus.incomingCallType = null;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);

                    infoEventCounter++;

                } else  if (cmd.equals("COPS")) {
                    // Only three-field GPRS replies are decoded: mode, format and operator. Format
                    // 2 stores carrierNumber and fills carrierName only when it is null; other
                    // formats overwrite carrierName with the unquoted text.
                    if (gprsModem) {
                        svars = AvidUtil.parseCSVString(arg);
                        if (svars.length == 3) {
                            int index = 0;
                            String op = null;
                            int radio = AvidUtil.parseInt(svars[index++]);
                            int oper =  AvidUtil.parseInt(svars[index++]);
                            if (oper == 2) {
                                int opnum = AvidUtil.parseInt(svars[index++]);
                                op = String.valueOf(opnum);
                                radioStatus.carrierNumber = opnum;
                                if (radioStatus.carrierName == null) {
                                    radioStatus.carrierName = op;
                                }
                            } else {
                                op = AvidUtil.unquoteString(svars[index++]);
                                radioStatus.carrierName = op;
                            }
                            Logger.log(cmdName, "COPS Operator = " + op);

                            synchronized (radioStatus) {
                                radioStatus.notifyAll();
                            }

                        } else {
                            Logger.log(cmdName, "COPS GPRS Status = " + arg);
                        }

                    } else {
                        Logger.log(cmdName, "COPS CDMA Status = " + arg);
                    }

                } else  if (cmd.equals("CSCA")) {
                    svars = AvidUtil.parseCSVString(arg);
                    // Grab the carrier's short message service center (SMSC) address
                    if (svars.length >= 1) {
                        String sca = AvidUtil.unquoteString(svars[0].trim());
                        // Only addresses longer than four characters count. The SIM centre
                        // replaces carrierSMSC only when none is configured.
                        if (sca.length() > 4) { // Didn't want to store an empty string
                            simSMSC = sca;
                            if (!AvidUtil.isSet(carrierSMSC)) {
                                carrierSMSC = simSMSC;
                            }
                            Logger.log(cmdName, "SMS Center = "+simSMSC);
                        } else if (isDebug) {
                            Logger.debugln(cmdName, "Unknown CSCA = "+arg);
                        }
                    } else if (isDebug) {
                        Logger.debugln(cmdName, "Unknown CSCA = "+arg);
                    }

                } else  if (cmd.equals("CPOL")) {
                    // Preferred-operator entries are only logged, numeric when the format field is
                    // 2 and as text otherwise.
                    svars = AvidUtil.parseCSVString(arg);
                    // Index, Format, Oper
                    if (svars.length == 3) {
                        int index = AvidUtil.parseInt(svars[0]);
                        int format = AvidUtil.parseInt(svars[1]);
                        if (format == 2) {
                            int opnum = AvidUtil.parseInt(svars[2]);
                            Logger.log(cmdName, "Preferred Operator List[" + index + "] = " + opnum);

                        } else {
                            String opstr = AvidUtil.unquoteString(svars[2].trim());
                            Logger.log(cmdName, "Preferred Operator List[" + index + "] = " + opstr);
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "CPOL = "+arg);
                    }

                } else  if (cmd.equals("CGSN")) {
                    svars = AvidUtil.parseCSVString(arg);
                    if (svars.length >= 1) {
                        String esn = AvidUtil.unquoteString(svars[0].trim());
                        // Only values longer than four characters are stored as the ESN.
                        if (esn.length() > 4) {
                            radioStatus.esn = esn;
                            Logger.log(cmdName, "Radio ESN = "+esn);
                        } else if (isDebug) {
                            Logger.debugln(cmdName, "CGSN = "+arg);
                        }

                    } else if (isDebug) {
                        Logger.debugln(cmdName, "Unknown CGSN = "+arg);
                    }

                } else  if (cmd.equals("WSOS")) {
                    // Application Emergency Mode

                    int rx = -1;
                    // Code 0 re-enables radioStatus.radioEnabled and code 1 disables it directly.
                    // Listeners get UPDATED_RADIO_ENABLED for any code.
                    if (arg != null) {
                        rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 0: // Exit Emergency Mode
                                Logger.log(cmdName, "WSOS Emergency Mode EXITED");
                                radioStatus.radioEnabled = true;
                                break;

                            case 1: // Enter Emergency Mode
                                Logger.log(cmdName, "WSOS Emergency Mode ENTERED");
                                radioStatus.radioEnabled = false;
                                break;

                            default:
                                Logger.log(cmdName, "WSOS Emergency Mode. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WSOS Emergency Mode");
                    }

                    synchronized (radioStatus) {
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_RADIO_ENABLED);
                    infoEventCounter++;

                } else  if (cmd.equals("CUSD")) { // Unstructured Supplemental Service Data
                    // Fields after the first are joined with no separator before unquoting. The
                    // text is queued like an SMS with sender "Supplemental Service", stored as
                    // lastSMSMessage and given to listeners.
                    svars = AvidUtil.parseCSVString(arg);
                    // <m>[,<str>,<dcs>]
                    if (svars.length >= 2) {
                        StringBuffer sb = new StringBuffer(80);
                        for (int n=1; n<svars.length; ++n) {
                            sb.append(svars[n]);
                        }

                        String svc = AvidUtil.unquoteString(sb.toString());
                        Logger.log(cmdName, "ServiceMessage = "+svc);

                        // Create an SMS Message
                        Message message = new Message();
                        message.setDataString(svc);
                        message.setSender("Supplemental Service");
                        receivedMsgQueue.add(message);
                        lastSMSMessage = message;
                        synchronized (lastSMSMessage) {
                            lastSMSMessage.notifyAll();
                        }

                        if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                            for (int n = 0; n < radioModemListenerList.size(); ++n) {
                                RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                                l.smsMessage(message);
                            }
                        }

                    } else if (isDebug) {
                        Logger.debugln(cmdName, "Unknown CUSD = "+arg);
                    }


                } else  if (cmd.equals("WIND")) {
                    svars = AvidUtil.parseCSVString(arg);

                    // The first field is the indicator code, and a non-numeric code is only
                    // logged. The GPRS and CDMA tables differ. Texts added to messages are
                    // debug-only but still reach listeners.
                    int wrx = AvidUtil.parseInt(svars[0]);
                    if (wrx != Integer.MAX_VALUE) {
                        // Run-Time Indicator
                        StringBuffer messages = new StringBuffer(80); // debug only
                        StringBuffer info = new StringBuffer(80);     // logged and passed to the listeners

                        if (gprsModem) {
                            // for GSM modems
                            switch (wrx) {
                                case 0:
                                    // SIM removal disables the radio and raises
                                    // performingCriticalATCommand. It stays raised until
                                    // initializeSIM's finally or the SIM thread lowers it.
                                    updateRadioEnabledStatus(false);
                                    info.append("-SIM Removed");
                                    performingCriticalATCommand = true;
                                    infoEventCounter++;
                                    break;

                                case 1:
                                    // Insertion marks a new SIM and forgets the phone number, so
                                    // the next getRadioMSN or SIM read asks the modem again.
                                    updateRadioEnabledStatus(true);
                                    info.append("-SIM Inserted");
                                    infoEventCounter++;
                                    newSIMInserted = true;
                                    performingCriticalATCommand = true;
                                    phoneNumber = null;
                                    break;

                                case 2:
                                    info.append("-Call is Ringing");
                                    // Only fills a missing call type, so a type that came from
                                    // RING or CRING is kept.
                                    if (radioStatus.incomingCallType == null) {
                                        radioStatus.incomingCallType = "Incoming Call";
                                    }
                                    infoEventCounter++;
                                    break;

                                case 3:
                                    messages.append("-Ready for AT commands after +CFUN");
                                    // Codes 3 and 4 also flag a new SIM, which blocks isRadioReady
                                    // until WIND 11; code 4 raises performingCriticalATCommand as
                                    // well.
                                    newSIMInserted = true;
                                    infoEventCounter++;
                                    break;

                                case 4:
                                    messages.append("-Ready for AT commands after phonebook swap");
                                    newSIMInserted = true;
                                    performingCriticalATCommand = true;
                                    infoEventCounter++;
                                    break;

                                case 5:
                                    info.append("-Call ").append(svars[1]).append(" has been initiated");
                                    synchronized (radioStatus) {
                                        radioStatus.callInProgress = true;
                                        radioStatus.notifyAll();
                                    }
                                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);
                                    infoEventCounter++;
                                    break;

                                case 6:
                                    info.append("-Call ").append(svars[1]).append(" has been released");
                                    synchronized (radioStatus) {
                                        radioStatus.callInProgress = false;
                                        radioStatus.incomingCallType = null;
                                        radioStatus.notifyAll();
                                    }
                                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);
                                    infoEventCounter++;
                                    break;

                                case 7: // emergency calls only
                                    updateRadioEnabledStatus(false);
                                    info.append("-Network available for emergency calls only");
                                    errorEventCounter++;
                                    break;

                                case 8: // out of range
                                    updateInRangeStatus(false);
                                    info.append("-Out of Range");
                                    infoEventCounter++;
                                    break;

                                case 9:
                                    // windStatus still holds the previous code here, so a 9 that
                                    // follows 2 or 9 is logged as answered.
                                    if ((windStatus == 2) || (windStatus == 9)) { // Call is ringing...
                                        info.append("-Call Answered");
                                    } else {
                                        info.append("-Call in Progress");
                                    }
                                    infoEventCounter++;
                                    break;

                                case 10: // Reload status of each phone book
                                    messages.append("-Reloading status of each phonebook");
                                    infoEventCounter++;
                                    break;

                                case 11: // Checksum of the phonebooks
                                    messages.append("-Checksum of phonebooks performed");
                                    infoEventCounter++;

                                    // On WIND 11 after a new SIM, outside initializeRadio, the SIM
                                    // is read again on a background thread. The thread waits 2
                                    // seconds, then waits in 15-second steps while PPP is
                                    // starting, clears simSMSC and phoneNumber, enters command
                                    // mode, runs initializeSIM and lowers
                                    // performingCriticalATCommand. This handler returns without
                                    // waiting for it.
                                    if (newSIMInserted && !initializeRadio) {
                                        // Re-read the SIM settings in the background
                                        Thread simSettingsThread = new Thread(new Runnable() {
                                            public void run() {
                                                // Wait 2 seconds
                                                AvidUtil.waitHere(2);
                                                // Wait while PPP is starting
                                                while (isPPPStarting()) {
                                                    if (Logger.isDebugLevel2())
                                                        Logger.debugln(cmdName, "Waiting for PPP to come up");
                                                    AvidUtil.waitHere(15);
                                                }

                                                simSMSC = null;
                                                phoneNumber = null;
                                                if (enterCommandMode(true)) {
                                                    initializeSIM();
                                                }
                                                performingCriticalATCommand = false;
                                            }
                                        });
                                        simSettingsThread.setName("UpdateSIM");
                                        simSettingsThread.start();
                                        // Cleared right after the thread starts, not when it
                                        // finishes; the thread lowers performingCriticalATCommand
                                        // itself.
                                        newSIMInserted = false;
                                    } else {
                                        newSIMInserted = false;
                                    }

                                    break;

                                case 12:
                                    info.append("-An interruption has occurred");
                                    infoEventCounter++;
                                    break;

                                default:
                                    info.append("-Unknown code");
                                    infoEventCounter++;
                                    break;
                            }

                        } else if (cdmaModem) {
                            // for CDMA modems
                                switch (wrx) {
                                    // The known CDMA codes are 0 and powers of two up to 1024.
                                    // None of them changes radio status; each only adds text and
                                    // counts one info event.
                                    case 0:
                                        info.append("-R-UIM not present");
                                        infoEventCounter++;
                                        break;

                                    case 1:
                                        info.append("-R-UIM present");
                                        infoEventCounter++;
                                        break;

                                    case 2:
                                    case 4:
                                    case 16:
                                    case 32:
                                    case 256:
                                    case 512:
                                        info.append("-Reserved");
                                        infoEventCounter++;
                                        break;

                                    case 8: // ready for AT commands
                                        info.append("-Ready to process all AT commands");
                                        infoEventCounter++;
                                        break;

                                    case 64: // emergency calls only
                                        info.append("-The network service is available for an emergency call");
                                        infoEventCounter++;
                                        break;

                                    case 128: // network lost
                                        info.append("-The network is lost");
                                        infoEventCounter++;
                                        break;

                                    case 1024: // RF calibration checksum mismatch
                                        info.append("-Corrupted RF calibration values (checksum mismatch)");
                                        infoEventCounter++;
                                        break;

                                    default:
                                        info.append("-Unknown code");
                                        infoEventCounter++;
                                        break;
                                }
                        }

                        // The prefix is 10 characters and the code goes in at index 10, so code 8
                        // on GPRS logs "WIND INFO 8-Out of Range".
                        if (info.length() > 0) {
                            info.insert(0, "WIND INFO ");
                            info.insert(10, wrx);
                            Logger.log(cmdName, info.toString());
                        }
                        if (messages.length() > 0) {
                            messages.insert(0, "WIND INFO ");
                            messages.insert(10, wrx);
                            if (isDebug) {
                                Logger.debugln(cmdName, messages.toString());
                            }
                            // When no info text exists, the debug-only text is forwarded to
                            // listeners instead.
                            if (info.length() == 0) {
                                info.append(messages.toString());
                            }
                        }

                        // Stored after the switch, which lets case 9 compare with the previous
                        // code and lets initializeRadio wait for 11.
                        windStatus = wrx;

                        if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                            for (int n = 0; n < radioModemListenerList.size(); ++n) {
                                RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                                l.radioIndicator(wrx, info.toString());
                            }
                        }

                    } else {
                        Logger.debugln(cmdName, "STATUS WIND = " + arg);
                    }

                } else  if (cmd.equals("CREG")) { // Network Registration
                    svars = AvidUtil.parseCSVString(arg);
                    // Depending on if this is a response to a "AT+CREG?" (Status inquiry) or
                    // an unsolicited response, the number of arguments will be either 1 or 2
                    if (svars != null && svars.length > 0) {
                        // A single field, as in an unsolicited report, holds the status. With two
                        // or more fields the second holds it, so "1,5" gives 5.
                        int creg = -1;
                        if (svars.length == 1) {
                            creg = AvidUtil.parseInt(svars[0]);
                        } else {
                            creg = AvidUtil.parseInt(svars[1]);
                        }
                        if (creg != Integer.MAX_VALUE) {
                            StringBuffer cregStatus = new StringBuffer(64);
                            cregStatus.append("CREG ").append(creg).append(' ');
                            // Codes 1 and 5 enable the radio and mark it in range, differing only
                            // in roaming. Codes 0, 2 and 3 disable it, and 2 and 3 count as
                            // errors. Code 0 also sends UPDATED_RADIO_ENABLED before the
                            // registration update.
                            switch (creg) {
                                case 0: // Not registered with network
                                    cregStatus.append("INFO-Not registered with network");
                                    updateRadioEnabledStatus(false);
                                    updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_RADIO_ENABLED);
                                    infoEventCounter++;
                                    break;

                                case 1: // Registered home network
                                    radioStatus.roaming = false;
                                    cregStatus.append("INFO-Registered home network");
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    break;

                                case 2:
                                    cregStatus.append("ERROR-Not registered but looking for operator");
                                    updateRadioEnabledStatus(false);
                                    errorEventCounter++;
                                    break;

                                case 3: // Registration denied
                                    updateRadioEnabledStatus(false);
                                    cregStatus.append("ERROR-Registration denined");
                                    errorEventCounter++;
                                    break;

                                case 5: // Roaming
                                    radioStatus.roaming = true;
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    cregStatus.append("INFO-Registered but roaming");
                                    infoEventCounter++;
                                    break;

                                default:
                                    cregStatus.append("STATUS-Unknown status");
                            }
                            Logger.log(cmdName, cregStatus.toString());

                            synchronized (radioStatus) {
                                // registrationStatus is shared with the CDMA WROM handler, which
                                // writes its own roaming code into it.
                                radioStatus.registrationStatus = creg;
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_REGISTRATION_INFORMATION);
                        }
                        
                    } else {
                        Logger.log(cmdName, "STATUS CREG Network registration = " + arg);
                    }

                } else  if (cmd.equals("CIND")) {
                    if (gprsModem) {
                        svars = AvidUtil.parseCSVString(arg);
                        // Seven GPRS fields map in order to battery, signal, service, message
                        // waiting, call, roaming and SMS full; other field counts are only logged.
                        if (svars.length == 7) {
                            radioStatus.batteryCharge = AvidUtil.parseInt(svars[0]);
                            // The signal field is scaled by 50, so 3 gives 150, unlike the +CSQ
                            // mapping.
                            radioStatus.rssi = AvidUtil.parseInt(svars[1]) * 50;
                            radioStatus.inRange = AvidUtil.parseInt(svars[2]) == 1;
                            radioStatus.messageWaiting = AvidUtil.parseInt(svars[3]) == 1;
                            radioStatus.callInProgress = AvidUtil.parseInt(svars[4]) == 1;
                            radioStatus.roaming = AvidUtil.parseInt(svars[5]) == 1;
                            radioStatus.smsFull = AvidUtil.parseInt(svars[6]) == 1;

                            Logger.log(cmdName, "CIND Status: BatteryCharge="+radioStatus.batteryCharge+
                                    " RSSI="+radioStatus.rssi+" InRange="+radioStatus.inRange+" Roaming="+radioStatus.roaming+
                                    " CallInProgress="+radioStatus.callInProgress+
                                    " MessageWaiting="+radioStatus.messageWaiting+" SMSFull="+radioStatus.smsFull);
                            synchronized (radioStatus) {
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_RADIO_INFORMATION);
                            infoEventCounter++;

                        } else {
                            Logger.log(cmdName, "CIND Status = " + arg);
                        }

                    } else {
                        Logger.log(cmdName, "CIND Status = " + arg);
                    }

                } else if (cmd.equals("CPAS")) { // Modem Status
                    if (arg != null) {
                        // Only code 4 changes state, marking a call in progress; the other codes
                        // are only logged.
                        switch (AvidUtil.parseInt(arg)) {
                            case 0:
                                Logger.log(cmdName, "CPAS:0 Ready (allow commands from TA/TE)");
                                break;

                            case 1:
                                Logger.log(cmdName, "CPAS:1 unavailable (does not allow commands)");
                                break;

                            case 2:
                                Logger.log(cmdName, "CPAS:2 unknown");
                                break;

                            case 3:
                                Logger.log(cmdName, "CPAS:3 ringing (ringer is active)");
                                break;

                            case 4:
                                Logger.log(cmdName, "CPAS:4 call in progress");
                                synchronized (radioStatus) {
                                    radioStatus.callInProgress = true;
                                    radioStatus.notifyAll();
                                }
                                updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);
                                infoEventCounter++;
                                break;

                            case 5:
                                Logger.log(cmdName, "CPAS:5 asleep (low functionality)");
                                break;

                            case 6: // This is when the RF Calibration fails.
                                Logger.log(cmdName, "CPAS:6 corrupted RF calibration values (checksum mismatch)");
                                break;

                            default:
                                Logger.log(cmdName, "CPAS Status: "+arg);
                        }


                    } else if (isDebug) {
                        Logger.debugln(cmdName, "CPAS Phone Status");
                    }

                } else  if (cmd.equals("CGREG")) { //  Packet (GPRS) Network Registration
                    // This is somewhat similar to 'CREG'
                    svars = AvidUtil.parseCSVString(arg);
                    // With two or four parameters the status is the second one,
                    // otherwise it is the first one
                    int cgreg = -1;
                    int tmpOffset = 0;
                    // With two or four fields the status is field 1, otherwise field 0. "1,5"
                    // gives 5; "2,AB,CD" gives status 2.
                    if (svars.length == 2 || svars.length == 4) {
                        tmpOffset = 1;
                    }

                    cgreg = AvidUtil.parseInt(svars[tmpOffset++]);

                    if (cgreg != Integer.MAX_VALUE) {
                        StringBuffer cgregStatus = new StringBuffer(64);
                        cgregStatus.append("CGREG ").append(cgreg).append(' ');

                        // Codes 1 and 5 make the data network available, which ends the 60-second
                        // wait in initializeRadio. Codes 0, 2 and 3 clear it and disable the
                        // radio.
                        switch (cgreg) {
                            case 0: // Not registered with network
                                radioStatus.dataNetworkAvailable = false;
                                updateRadioEnabledStatus(false);
                                cgregStatus.append("INFO-GPRS Not registered with network");
                                infoEventCounter++;
                                break;

                            case 1: // Registered home network
                                radioStatus.dataNetworkAvailable = true;
                                radioStatus.roaming = false;
                                updateRadioEnabledStatus(true);
                                cgregStatus.append("INFO-GPRS Registered home network");
                                infoEventCounter++;
                                break;

                            case 2: // Searching for a provider.
                                radioStatus.dataNetworkAvailable = false;
                                updateRadioEnabledStatus(false);
                                cgregStatus.append("INFO-GPRS Not registered but looking for operator");
                                infoEventCounter++;
                                break;

                            case 3: // Registration denied
                                radioStatus.dataNetworkAvailable = false;
                                updateRadioEnabledStatus(false);
                                cgregStatus.append("ERROR-GPRS Registration denied");
                                errorEventCounter++;
                                break;

                            case 5: // Roaming
                                radioStatus.dataNetworkAvailable = true;
                                radioStatus.roaming = true;
                                updateRadioEnabledStatus(true);

                                cgregStatus.append("INFO-GPRS Registered but roaming");
                                infoEventCounter++;
                                break;

                            default:
                                cgregStatus.append("-Unknown GPRS Registration status");
                        }

                        // With three or more fields, two location fields follow the status.
                        // "1,2,AB,CD" logs status 2 with LAC=AB CI=CD, and "1,AB,CD" logs status 1
                        // with the same location.
                        if (svars.length >= 3) {
                            // Location fields follow the status
                            cgregStatus.append(" LAC=").append(svars[tmpOffset++]);
                            cgregStatus.append(" CI=").append(svars[tmpOffset++]);
                        }

                        Logger.log(cmdName, cgregStatus.toString());

                        synchronized (radioStatus) {
                            // Stored apart from registrationStatus, so circuit and packet
                            // registration can differ.
                            radioStatus.packetRegistrationStatus = cgreg;
                            radioStatus.notifyAll();
                        }

                        updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_REGISTRATION_INFORMATION);

                    } else {
                        // Not sure what status this is, but at least log it to see what it looks like.
                        Logger.log(cmdName, "STATUS CGREG GPRS Network registration = " + arg);
                    }

                } else  if (cmd.equals("WROM")) { // Base Station Type
                    if ((arg != null) && (arg.length() > 0)) {
                        int irom = AvidUtil.parseInt(arg);
                        if (irom != Integer.MAX_VALUE) {
                            StringBuffer cregStatus = new StringBuffer(64);
                            cregStatus.append("WROM ").append(irom).append(' ');
                            // Every recognised code enables the radio and marks it in range. Only
                            // 0 clears roaming, and codes 3 to 10 only choose the log text.
                            switch (irom) {
                                case 0:
                                    radioStatus.roaming = false;
                                    cregStatus.append("ROAM-Home");
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    updateRadioEnabledStatus(true);
                                    break;

                                case 1:
                                    radioStatus.roaming = true;
                                    cregStatus.append("ROAM-Roaming affiliated network");
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    break;

                                case 2:
                                    radioStatus.roaming = true;
                                    cregStatus.append("ROAM-Roaming foreign network");
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    break;

                                default: // Other Roaming modes
                                    radioStatus.roaming = true;
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    switch (irom) {
                                        case 3:
                                            cregStatus.append("INFO-Roaming Out of Neightborhood");
                                            break;

                                        case 4:
                                            cregStatus.append("INFO-Roaming Out of Building");
                                            break;

                                        case 5:
                                            cregStatus.append("INFO-Roaming - Preferred System");
                                            break;

                                        case 6:
                                            cregStatus.append("INFO-Roaming - Available System");
                                            break;

                                        case 7:
                                            cregStatus.append("INFO-Roaming - Alliance Partner");
                                            break;

                                        case 8:
                                            cregStatus.append("INFO-Roaming - Premium Partner");
                                            break;

                                        case 9:
                                            cregStatus.append("INFO-Roaming - Full Service Functionality");
                                            break;

                                        case 10:
                                            cregStatus.append("INFO-Roaming - Partial Service Functionality");
                                            break;

                                        default:
                                            cregStatus.append("INFO-Roaming (WROM:").append(irom).append(")");
                                    }
                                    infoEventCounter++;
                            }
                            Logger.log(cmdName, cregStatus.toString());

                            synchronized (radioStatus) {
                                // The WROM code is stored in the same field the CREG handler uses.
                                radioStatus.registrationStatus = irom;
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_REGISTRATION_INFORMATION);
                        }

                    } else {
                        // Not sure what status this is, but at least log it to see what it looks like.
                        Logger.log(cmdName, "STATUS WROM Network registration = " + arg);
                    }


                } else if (cmd.equals("WERI")) {
                    // Enhanced Roaming Indication
                    svars = AvidUtil.parseCSVString(arg);
                    if (isDebug) Logger.debugln(cmdName, "WERI Enhanced Roaming indication: " + arg);
                    if (svars.length >= 7) {
                        // The roaming indication fields are not used
                    }

                } else if (cmd.equals("CCED")) {
                    // Cell environment description
                    svars = AvidUtil.parseCSVString(arg);
                    if (svars != null) {
                        int loopEnd = svars.length;
                        if (isDebug) Logger.debugln(cmdName, "CCED returned " + loopEnd + " parms " + arg);
                        int n = 0;
                        // cellSiteData is created on first use and then updated in place, so
                        // fields this reply does not carry keep their older values.
                        if (cellSiteData == null) cellSiteData = new CellSiteData();

                        if (gprsModem) {
                            cellSiteData.gprs = true;
                            // Thirteen or more fields: the first 13 describe the serving cell, in
                            // the order assigned below.
                            if (loopEnd >= 13) {
                                // Get the data...
                                if (isDebug) {
                                    Logger.debugln(cmdName, "Parsing main cell information");
                                }

                                // MCC is the Mobile Country Code, MNC is the Mobile Network Code
                                // LAC is the Location Area Code, the CI is the Cell Identity
                                cellSiteData.cellMCC = svars[n++];
                                cellSiteData.cellMNC = svars[n++];
                                cellSiteData.cellLAC = svars[n++];
                                cellSiteData.cellCI = svars[n++];
                                cellSiteData.cellBSIC = svars[n++];
                                cellSiteData.cellBCCHFreq = svars[n++];
                                cellSiteData.cellRxLev = svars[n++];
                                cellSiteData.cellRxLevFull = svars[n++];
                                cellSiteData.cellRxLevSub = svars[n++];
                                cellSiteData.cellRxQual = svars[n++];
                                cellSiteData.cellRxQualFull = svars[n++];
                                cellSiteData.cellRxQualSub = svars[n++];
                                cellSiteData.cellIdleTs = svars[n++];

                            }

                            // Neighbour blocks are 7 fields each. 28 fields give (28 − 13) / 7 = 2
                            // neighbours in fields 13 to 26, and field 27 becomes the timing
                            // advance. Exactly 7 fields give one neighbour starting at field 0.
                            if ((loopEnd == 7) || (loopEnd > 13)) {
                                // We have neighbor cell information, 7 fields per neighbor
                                int nCellIDs = (loopEnd - n) / 7;

                                if (isDebug) {
                                    Logger.debugln(cmdName, "Parsing data for " + nCellIDs + " neighbors");
                                }

                                int cidNdx = 0;
                                try {
                                    cellSiteData.neighbors = new CellSiteData.Neighbor[nCellIDs];
                                    for (; cidNdx < nCellIDs; ++cidNdx) {
                                        if (svars[n] != null) {
                                            String assign_num = svars[n++];
                                            // A neighbour whose first field parses to 0 uses up
                                            // only that field and leaves its array slot null, so
                                            // the next neighbour starts one field later.
                                            if (AvidUtil.parseInt(assign_num) != 0) {
                                                cellSiteData.neighbors[cidNdx] = new CellSiteData.Neighbor();
                                                cellSiteData.neighbors[cidNdx].cellMCC = assign_num;
                                                cellSiteData.neighbors[cidNdx].cellMNC = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellLAC = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellCI = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellBSIC = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellBCCHFreq = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellRxLev = svars[n++];
                                            }
                                        }
                                    }

                                } catch (NullPointerException npe) {
                                    // Running past the fields, or reaching a null entry, ends
                                    // neighbour parsing early and is logged only at level-2 debug;
                                    // neighbours already filled stay.
                                    if (detailedStatus) {
                                        Logger.debugln(cmdName, "NullPointerException on neighbor " + cidNdx);
                                    }

                                } catch (IndexOutOfBoundsException ie) {
                                    if (detailedStatus) {
                                        Logger.debugln(cmdName, "IndexOutOfBoundsException on neighbor " + cidNdx);
                                    }

                                } catch (Exception e) {
                                    if (detailedStatus) {
                                        Logger.debugln(cmdName, "Exception on neighbor " + cidNdx, e);
                                    }
                                }
                            }
                            // A field left over after the neighbours, or a lone field, is the
                            // timing advance.
                            if (loopEnd == 1 || loopEnd > n) {
                                // The remaining element is the timing advance
                                cellSiteData.cellTimingAdvance = svars[n++];
                            }

                        } else if (cdmaModem) {
                            cellSiteData.cdma = true;
                            // CDMA: exactly 12 fields describe the serving cell. Other counts
                            // above 1 start with a neighbour count followed by 3 fields per
                            // neighbour, so "2,a,b,c,d,e,f" gives 2 neighbours. A single field is
                            // the timing advance.
                            if (loopEnd == 12) {
                                // Get the data...
                                if (isDebug) Logger.debugln(cmdName, "Parsing main cell information");
                                cellSiteData.bandClass = svars[n++]; // CDMA Band class
                                cellSiteData.channelNumber = svars[n++];
                                cellSiteData.sid = svars[n++]; // System ID
                                cellSiteData.nid = svars[n++]; // Network ID
                                cellSiteData.bspRev = svars[n++]; // Protocol Revision
                                cellSiteData.pilotPNOffset = svars[n++]; // Pilot PN sequence offset index
                                cellSiteData.baseID = svars[n++]; // Base station ID
                                cellSiteData.slotCycleIdx = svars[n++]; // Slot Cycle Index
                                cellSiteData.ecLo = svars[n++]; // Pilot Channel Ec/Io
                                cellSiteData.rxPwr = svars[n++]; // Receive Power level
                                cellSiteData.txPwr = svars[n++]; // Transmitter Power level
                                cellSiteData.txAdj = svars[n++];

                            } else if (loopEnd > 1 && loopEnd != 12) {
                                // The first element is the number of neighbors
                                int nCellIDs = Integer.parseInt(svars[n++]);

                                if (isDebug) {
                                    Logger.debugln(cmdName, "Parsing data for " + nCellIDs + " neighbors");
                                }
                                int cidNdx = 0;
                                try {

                                    cellSiteData.neighbors = new CellSiteData.Neighbor[nCellIDs];

                                    for (; cidNdx < nCellIDs; ++cidNdx) {
                                        cellSiteData.neighbors[cidNdx] = new CellSiteData.Neighbor();
                                        cellSiteData.neighbors[cidNdx].bandClass = svars[n++];
                                        cellSiteData.neighbors[cidNdx].pilotPN = svars[n++];
                                        cellSiteData.neighbors[cidNdx].baseChannel = svars[n++];
                                    }

                                } catch (NullPointerException npe) {
                                    if (detailedStatus) Logger.debugln(cmdName, "NullPointerException on neighbor " + cidNdx);

                                } catch (IndexOutOfBoundsException ie) {
                                    if (detailedStatus) Logger.debugln(cmdName, "IndexOutOfBoundsException on neighbor " + cidNdx);

                                } catch (Exception e) {
                                    if (detailedStatus) Logger.debugln(cmdName, "Exception on neighbor " + cidNdx, e);
                                }
                            } else if (loopEnd == 1) {
                                // The only element is the timing advance
                                cellSiteData.cellTimingAdvance = svars[n++];

                            }
                        }

                    }

                } else if (cmd.equals("CGEV")) { //GPRS event reporting
                    // ME DETACH anywhere is logged as SIM removal. DEACT after the first character
                    // sets pppDetached, so "NW DEACT ..." matches but text that starts with DEACT
                    // does not.
                    if (arg.indexOf("ME DETACH") > -1) {
                        Logger.log(cmdName, "SIM Removed");
                    }
                    else if (arg.indexOf("DEACT") > 0) {
                        pppDetached = true;
                        if (isDebug) Logger.debugln(cmdName, "CGEV PPP Detached "+arg);
                    }

                    else if (isDebug) {
                        Logger.debugln(cmdName, "CGEV Status = "+arg);
                    }

                } else if (cmd.equals("CMS ERROR")) { // Message Service Error
                    // Known SMS codes get their own text; others fall back to
                    // getCommonErrorString. The code is kept in errorCMS and modemError, and the
                    // text in radioStatus.lastStatus and modemErrorMessage, before waiters and
                    // listeners are told.
                    int mserror = AvidUtil.parseInt(arg);
                    if (mserror != Integer.MAX_VALUE) {
                        StringBuffer errorStatus = new StringBuffer(64);
                        errorStatus.append("CMS ERROR ").append(mserror).append('-');
                        switch (mserror) {
                            case 301:
                                errorStatus.append("SMS Service of ME Reserved");
                                break;

                            case 302:
                                errorStatus.append("Operation not Allowed");
                                break;

                            case 303:
                                errorStatus.append("Operation not Supported");
                                break;

                            case 304:
                                errorStatus.append("Invalid PDU mode parameter");
                                break;

                            case 305:
                                errorStatus.append("Invalid Text mode parameter");
                                break;

                            case 310:
                                errorStatus.append("SIM not inserted");
                                break;

                            case 311:
                                errorStatus.append("SIM PIN required");
                                break;

                            case 312:
                                errorStatus.append("PH-SIM required");
                                break;

                            case 313:
                                errorStatus.append("SIM failure");
                                break;

                            case 316:
                                errorStatus.append("SIM PUK required");
                                break;

                            case 317:
                                errorStatus.append("SIM PIN2 required");
                                break;

                            case 318:
                                errorStatus.append("SIM PUK2 required");
                                break;

                            case 321:
                                errorStatus.append("Invalid message index");
                                break;

                            case 322:
                                errorStatus.append("SIM memory full");
                                break;

                            case 330:
                                errorStatus.append("Service Center address unknown");
                                break;
                            case 340:
                                errorStatus.append("+CNMA acknowledgement not expected");
                                break;
                            case 341:
                                errorStatus.append("SMS Non volatile memory failure");
                                break;
                            default:
                                errorStatus.append(getCommonErrorString(mserror));

                        }
                        Logger.log(cmdName, errorStatus.toString());
                        errorCMS = mserror;
                        modemError = mserror;
                        synchronized (radioStatus) {
                            radioStatus.lastStatus = errorStatus.toString();
                            modemErrorMessage = radioStatus.lastStatus;
                            radioStatus.notifyAll();
                        }
                        updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_LAST_STATUS);
                        errorEventCounter++;

                    } else {
                        Logger.log(cmdName, "CMS ERROR = " + arg);
                    }

                } else if (cmd.equals("CEER")) {
                    // The number follows the word Error: "Error 229" gives 229 after the five
                    // letters are skipped and the rest trimmed. Text without Error is only logged.
                    int ceerPos = arg.indexOf("Error");
                    if (ceerPos >= 0) {
                        arg = arg.substring(ceerPos + 5).trim();
                        int ceerError = AvidUtil.parseInt(arg);

                        if (ceerError != Integer.MAX_VALUE) {
                            StringBuffer errorStatus = new StringBuffer(64);
                            errorStatus.append(cmd).append(" ERROR ").append(ceerError).append('-');
                            switch (ceerError) {

                                // Call Management Cause Values
                                case 0:
                                    errorStatus.append("No error detected in call processing");
                                    // This decrement offsets the increment after the switch, so
                                    // cause 0 leaves the error count unchanged.
                                    errorEventCounter--;
                                    break;
                                case 1:
                                    errorStatus.append("No GPRS/CDMA service detected");
                                    break;
                                case 2:
                                    errorStatus.append("Modem is in a call, operation not allowed");
                                    break;
                                case 3:
                                    errorStatus.append("Modem is not in a call, operation not allowed");
                                    break;
                                case 4:
                                    errorStatus.append("Modem is in an unknown call state");
                                    break;
                                case 5:
                                    errorStatus.append("Call Barring is ON");
                                    break;
                                case 6:
                                    errorStatus.append("Invalid or not allowed Service Option");
                                    break;
                                case 7:
                                    errorStatus.append("Invalid parameter");
                                    break;
                                case 8:
                                    errorStatus.append("Operation only allowed during an incoming call");
                                    break;
                                case 9:
                                    errorStatus.append("Invalid Mode selection");
                                    break;
                                case 10:
                                    errorStatus.append("Invalid Roam selection");
                                    break;
                                case 11:
                                    errorStatus.append("Invalid Band selection");
                                    break;

                                // Management Mobility Cause Values (GPRS Modem)
                                case 224:
                                    errorStatus.append("MS requested Detach");
                                    break;
                                case 225:
                                    errorStatus.append("Network requested Detach");
                                    break;
                                case 226:
                                    errorStatus.append("Unsuccessful attach : NO SERVICE");
                                    break;
                                case 227:
                                    errorStatus.append("Unsuccessful attach : NO ACCESS");
                                    break;
                                case 228:
                                    errorStatus.append("Unsuccessful attach : GPRS SERVICE REFUSED");
                                    break;
                                case 229:
                                    errorStatus.append("PDP deactivation : Requested by Network");
                                    break;
                                case 230:
                                    errorStatus.append("PDP deactivation : LLC link activation failed");
                                    break;
                                case 231:
                                    errorStatus.append("PDP deactivation : NWK reactivation with same TI");
                                    break;
                                case 232:
                                    errorStatus.append("PDP deactivation : GMM abort");
                                    break;
                                case 233:
                                    errorStatus.append("PDP deactivation : LLC or SNDCP failure");
                                    break;
                                case 234:
                                    errorStatus.append("PDP unsuccessful activation : GMM error");
                                    break;
                                case 235:
                                    errorStatus.append("PDP unsuccessful activation : NWK reject");
                                    break;
                                case 236:
                                    errorStatus.append("PDP unsuccessful activation : NO NSAPI available");
                                    break;
                                case 237:
                                    errorStatus.append("PDP unsuccessful activation : SM refuse");
                                    break;
                                case 238:
                                    errorStatus.append("PDP unsuccessful activation : MNI ignore");
                                    break;
                                default:
                                    errorStatus.append(getCommonErrorString(ceerError));

                            }
                            Logger.log(cmdName, errorStatus.toString());
                            errorCEER = ceerError;
                            modemError = ceerError;
                            synchronized (radioStatus) {
                                radioStatus.lastStatus = errorStatus.toString();
                                modemErrorMessage = radioStatus.lastStatus;
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_LAST_STATUS);
                            errorEventCounter++;

                        } else {
                            Logger.log(cmdName, cmd + " ERROR = " + arg);
                        }

                    } else {
                        Logger.log(cmdName, cmd + " ERROR String = " + arg);
                    }

                } else if (cmd.equals("CME ERROR")) {
                    // Code 515 falls through to the common table. Storing it in errorCME is what
                    // makes sendRadioCommandWaitingUntilRadioReady wait and try again.
                    int cmeError = AvidUtil.parseInt(arg);
                    if (cmeError != Integer.MAX_VALUE) {
                        StringBuffer errorStatus = new StringBuffer(64);
                        errorStatus.append("CME ERROR ").append(cmeError).append('-');
                        switch (cmeError) {
                            case 3:
                                errorStatus.append("Operation not allowed");
                                break;

                            case 4:
                                errorStatus.append("Operation not supported");
                                break;

                            case 5:
                                errorStatus.append("PH-SIM PIN required (SIM locked)");
                                break;

                            case 10:
                                errorStatus.append("SIM not inserted");
                                break;

                            case 11:
                                errorStatus.append("SIM PIN required");
                                break;

                            case 12:
                                errorStatus.append("SIM PUK required");
                                break;

                            case 13:
                                errorStatus.append("SIM failure");
                                break;

                            case 16:
                                errorStatus.append("Incorrect password");
                                break;

                            case 17:
                                errorStatus.append("SIM PIN2 required");
                                break;

                            case 18:
                                errorStatus.append("SIM PUK2 required");
                                break;

                            case 20:
                                errorStatus.append("SIM Memory full");
                                break;

                            case 21:
                                errorStatus.append("Invalid SIM index");
                                break;

                            case 22:
                                errorStatus.append("Not found on SIM");
                                break;

                            case 24:
                                errorStatus.append("Text string too long");
                                break;

                            case 26:
                                errorStatus.append("Dial string too long");
                                break;

                            case 27:
                                errorStatus.append("Invalid character in dial string");
                                break;

                            case 30:
                                errorStatus.append("No network service");
                                break;

                            case 32:
                                errorStatus.append("Network not allowed-Emergency calls only");
                                break;

                            case 40:
                                errorStatus.append("Network personal PIN required (Network lock)");
                                break;

                            case 41:
                                errorStatus.append("Software resource not available");
                                break;

                            case 42:
                                errorStatus.append("Invalid parameter");
                                break;

                            case 43:
                                errorStatus.append("Non-Volatile memory failure");
                                break;

                            case 44:
                                errorStatus.append("Invalid WPIN code or WPIN requested");
                                break;

                            case 45:
                                errorStatus.append("Invalid WSPC provisioning code");
                                break;

                            case 46:
                                errorStatus.append("OTKSL provisioning code access restricted");
                                break;

                            case 103:
                                errorStatus.append("Illegal MS (#3)");
                                break;

                            case 106:
                                errorStatus.append("Illegal ME (#6)");
                                break;

                            case 107:
                                errorStatus.append("GPRS service not allowed (#7)");
                                break;

                            case 111:
                                errorStatus.append("PLMN not allowed (#11)");
                                break;

                            case 112:
                                errorStatus.append("Location area not allowed (#12)");
                                break;

                            case 113:
                                errorStatus.append("Roaming not allowed in this area (#13)");
                                break;

                            case 132:
                                errorStatus.append("Service option not supported (#32)");
                                break;

                            case 133:
                                errorStatus.append("Requested service option not subscribed (#33)");
                                break;

                            case 134:
                                errorStatus.append("Service option temporarily out of order (#34)");
                                break;

                            case 148: // GPRS error
                                errorStatus.append("Unspecified GPRS error");
                                stopSendRadioCommandLookingForResponse();
                                break;

                            case 149: // GPRS error
                                errorStatus.append("PDP authentication failure");
                                stopSendRadioCommandLookingForResponse();
                                break;

                            case 150:
                                errorStatus.append("Invalid mobile class");
                                break;

                            default:
                                errorStatus.append(getCommonErrorString(cmeError));
                        }
                        Logger.log(cmdName, errorStatus.toString());
                        errorCME = cmeError;
                        modemError = cmeError;
                        synchronized (radioStatus) {
                            radioStatus.lastStatus = errorStatus.toString();
                            modemErrorMessage = radioStatus.lastStatus;
                            radioStatus.notifyAll();
                        }
                        updateRadioModemListenerRadioStatus(radioStatus, RadioStatus.UPDATED_LAST_STATUS);
                        errorEventCounter++;

                    } else {
                        Logger.log(cmdName, "CME ERROR = " + arg);
                    }

                } else if (cmd.startsWith("WOT") || cmd.startsWith("WOA")) {

                    // This is a message from the programming portal
                    // for example, "+WOTCPNS: 3"
                    //              "+WOTL: *67#"
                    Logger.log(cmdName, "Programming message "+cmd+": "+arg);

                } else  if (cmd.equals("WSPS")) {
                    // Power Saving Mode

                    if (isDebug) {
                        if (arg != null) {
                            int rx = AvidUtil.parseInt(arg);
                            switch (rx) {
                                case 0: // Leaving Power Save Mode
                                    Logger.debugln(cmdName, "WSPS  Leaving power save mode.");
                                    break;

                                case 1: // Entering Power Save Mode
                                    Logger.debugln(cmdName, "WSPS  Entering power save mode.");
                                    break;

                                default:
                                    Logger.debugln(cmdName, "WSPS Power Saving state = " + arg);
                                    break;
                            }

                        } else {
                            Logger.debugln(cmdName, "WSPS Power Saving mode");
                        }
                    }


                } else  if (cmd.equals("WMGF")) {
                    // The SMS message store is full, delete all messages
                    boolean status = sendRadioCommandWaitingUntilRadioReady(cmdName, "AT+CMGD=1,4".getBytes(), 15000);
                    // Unlike the other branches, the store-full event sends a command and waits
                    // for its reply inside this handler, up to 15000 ms plus any not-ready
                    // retries.
                    Logger.log(cmdName, "SMS Message Store is full, deleted ALL messages. Status="+status);

                } else  if (cmd.equals("WPDSS")) {
                    if (isDebug) {
                        Logger.debugln(cmdName, "WPDSS Status = " + arg);
                    }

                } else  if (cmd.equals("DPRL")) { // status of downloading the Preferred Roaming List
                    Logger.log(cmdName, "DPRL Download PRL Status = " + arg);

                } else  if (cmd.equals("WVMI")) {
                    Logger.log(cmdName, "WVMI VoiceMail Status = " + arg);

                } else  if (cmd.equals("WFNM")) {
                    Logger.log(cmdName, "WFNM Broadcast Message Received: " + arg);

                } else  if (cmd.equals("WNAM")) { // Change current NAM
                    if (isDebug) {
                        Logger.debugln(cmdName, "WNAM NAM Change Status = " + arg);
                    }

                } else  if (cmd.equals("WPRV")) { // CDMA Privacy
                    if (isDebug) {
                        Logger.debugln(cmdName, "WPRV Call Privacy Change Status = " + arg);
                    }

                } else  if (cmd.equals("WFSH")) {
                    // Call Flash
                    if (isDebug) {
                        Logger.debugln(cmdName, "WFSH Call Flash sent to base station");
                    }

                } else {
                    // Unknown names are logged in full and still reach listeners below.
                    Logger.log(cmdName, "Unknown STATUS MESSAGE = " + statusLine);
                }


                // Every line with a colon ends here, passing the upper-cased name and the argument
                // to each listener.
                if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                    for (int n = 0; n < radioModemListenerList.size(); ++n) {
                        RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                        l.modemStatus(cmd, arg);
                    }
                }
            }

        } catch (IOException ioe) {
            // Read errors on input are logged only at debug level.
            if (isDebug) {
                Logger.debugln(cmdName, "IOException " + ioe.getMessage());
            }

        } catch (Exception e) {
            Logger.log(cmdName, e);
        }

        // A new two-element array on every call, so this method never writes into an array it
        // already published.
        modemStatusMessage = new String[2];
        modemStatusMessage[0] = cmd;
        modemStatusMessage[1] = arg;

        svars = null;
        cmd = null;
        arg = null;
        return returnBytes;
    }

    /**
     * Gets a verbose expanded text string error message from a cell error
     * code
     * @param errorCode Error code number
     * @return String describing the error
     */
    private String getCommonErrorString(
        int errorCode)
    {
        // Shared fallback for CMS, CEER and CME codes: 527 gives its busy text, and 999 gives
        // "Unknown Error #999".
        switch (errorCode) {
            case 1: return "Unassigned (unallocated) number";
            case 8: return "Operator determined barringr";
            case 10: return "Call barred";
            case 21: return "Short message transfer rejected";
            case 27: return "Destination out of service";
            case 28: return "Unidentified subscriber";
            case 29: return "Facility rejected";
            case 30: return "Unknown subscriber";
            case 38: return "Network out of order";
            case 41: return "Temporary failure";
            case 42: return "Congestion";
            case 47: return "Resources unavailable, unspecified";
            case 69: return "Requested facility not implemented";
            case 81: return "Invalid short message transfer reference value";
            case 95: return "Invalid message, unspecified";
            case 96: return "Invalid manditory information";
            case 97: return "Message type not existant or not implemented";
            case 98: return "Message not compatible with short message transfer state";
            case 99: return "Information element not existant or not implemented";
            case 111: return "Protocol error, unspecified";
            case 127: return "Internetworking unspecified";

            case 500: return "Unknown Error";
            case 512: return "MM establishment failure (for SMS)";
            case 513: return "Lower layer failure (for SMS)";
            case 514: return "CP error (for SMS)";

            case 515: return "Please wait, Init or Command processing in progress. Retry later";
            case 517: return "SIM Toolkit not supported";
            case 518: return "SIM Toolkit indication not received";
            case 519: return "Reset the product to activate";
            case 520: return "Automatic abort for an incoming call";

            case 526: return "PIN deactivation forbidden with this SIM card";
            case 527: return "Please wait, RR or MM is busy. Retry later";
            case 528: return "Location update failure. Emergency calls only";
            case 529: return "PLMN selection failure. Emergency calls only";

            case 531: return "SMS not sent. Number not in phonebook and FDN lock is enabled";
            case 532: return "The embedded application is activated so the objects Flash are not erased";
            case 533: return "Missing or Unknown APN";
        }

        return "Unknown Error #" +errorCode;
    }


    /**
     * Sends a radio command to the modem, retrying while the radio reports
     * that it is not ready (CME error 515).
     * @param caller Name of the calling method, for the log
     * @param commandByteBuf Command line as byte array
     * @param responseBuffer If not null receives the raw reply
     * @param expectedResponse Expected response to command
     * @param msTimeout Timeout in milliseconds
     * @param retryWaitingTime Time to wait between attempts in milliseconds
     * @param maxRetries Maximum number of attempts
     * @return Flag set true if correct response received
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
                String caller,
                byte[] commandByteBuf,
                byte[] responseBuffer,
                byte[] expectedResponse,
                int msTimeout,
                int retryWaitingTime,
                int maxRetries)
		throws IOException
	{
        isDebug = Logger.isDebug();

        Logger.isDebugLevel2();

        // maxRetries counts every send, not only the retries.
        int currentTry = 0;
        // During long retry runs the watchdog is reset at most once a minute.
        long nextWatchdogTimeReset = System.currentTimeMillis() + 60000;
        boolean isRadioBusy = false;
        boolean commandOk = false;

        do {
            // Cleared before each try. A +CME ERROR line that modemStatus handles during the send
            // sets it, and only 515 leads to another try.
            errorCME = 0;

            // send command to modem
            commandOk = sendRadioCommand(
                    caller,
                    commandByteBuf,
                    responseBuffer,
                    null,
                    expectedResponse,
                    true,
                    msTimeout,0);

            // Only retry when the radio reports it is not ready
            if (!commandOk){

                // Any failure other than 515, including a timeout with no error line, returns at
                // once.
                if (errorCME != 515) return commandOk;

                // RADIO NOT READY .. so waiting a few seconds and then try again
                if (isDebug) Logger.debugln("MultiTechWavecom.sendRadioCommandWaitingUntilRadioReady",
                                     "RADIO NOT READY. Waiting " +retryWaitingTime +" ms. Attempt #" +currentTry);
                isRadioBusy = true;

                // Example: maxRetries 3 with three 515 replies gives three sends, each followed by
                // a wait of retryWaitingTime, and then false.
                AvidUtil.waitHereMs(retryWaitingTime);

                // Cancels the error count that the CME 515 handler added, so waiting for readiness
                // is not reported as an error.
                errorEventCounter--;

                if (System.currentTimeMillis() > nextWatchdogTimeReset ){
                    if (watchDogTimer != null) watchDogTimer.resetWatchDogTimer(this);
                    nextWatchdogTimeReset = System.currentTimeMillis() + 60000;
                }
            }

            // keep trying response until 515 error disappears
        } while ( !commandOk && (++currentTry < maxRetries) );
               
        // A radio that was busy at least once counts one info event instead.
        if (isRadioBusy) {
            infoEventCounter++;
        }
               
        return commandOk;
	}

    /**
     * Command overload for special cases
     * @param caller Name of the calling method, for the log
     * @param commandByteBuf Command as a byte array sent to modem
     * @param retryWaitingTime Time to wait
     * @param maxRetries Number of retries
     * @return true if radio responds with OK
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
        String caller,
        byte[] commandByteBuf,
        int retryWaitingTime,
        int maxRetries) throws IOException
    {
       // Default response timeout, with retry spacing and count chosen by the caller.
       return sendRadioCommandWaitingUntilRadioReady(caller, commandByteBuf, null, COMMAND_OK, defaultCommandResponseTimeout, retryWaitingTime, maxRetries);
    }

    /**
     * Command overload for special cases
     * @param caller Name of the calling method, for the log
     * @param commandByteBuf Command as a byte array sent to modem
     * @return true if radio responds with OK
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
        String caller,
        byte[] commandByteBuf
        ) throws IOException
    {
       // 15000 ms between tries and maxRadioNotReadyErrors tries; most of initializeRadio and
       // initializeSIM go through this overload.
       return sendRadioCommandWaitingUntilRadioReady(
               caller,
               commandByteBuf,
               null,
               COMMAND_OK,
               defaultCommandResponseTimeout,
               15000,
               maxRadioNotReadyErrors);
    }


    /**
     * Command overload for special cases
     * @param caller Name of the calling method, for the log
     * @param commandByteBuf Command as a byte array sent to modem
     * @param timeout Timeout in ms
     * @return true if radio responds with OK
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
        String caller,
        byte[] commandByteBuf,
        int timeout
        ) throws IOException
    {
       // Same retry policy as the two-argument form, with a response timeout chosen by the caller.
       return sendRadioCommandWaitingUntilRadioReady(caller,
               commandByteBuf,
               null,
               COMMAND_OK,
               timeout,
               15000,
               maxRadioNotReadyErrors);
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phn)
    {
        // A set number is returned by getRadioMSN without asking the modem, and it makes
        // initializeSIM skip AT+CNUM.
        phoneNumber = phn;
    }

    /**
     * Returns the GPRS Carrier APN
     */
    public String getGPRSCarrierAPN()
    {
        // Null after configuration on CDMA, because GPRS_APN is read only for GPRS.
        return carrierAPN;
    }

    /**
     * Sets the GPRS Carrier APN
     * @param apn Carrier APN
     */
    public void setGPRSCarrierAPN(String apn)
    {
        // Stored first, then written to the modem when started. It is sent for either variant, and
        // failures are logged at debug level only.
        carrierAPN = apn;

        if(isStarted()){
            try {
                sendRadioCommandToActiveRadio("MultiTechWavecom.setGPRSCarrierAPN"
                    ,("AT+CGDCONT=1,\"IP\",\""+carrierAPN+"\",,0,0").getBytes(), false, 30000, 2);
            } catch (Exception e) {
                Logger.debugln("MultiTechWavecom.setGPRSCarrierAPN", e);
            }
        }
    }

    /**
     * Returns the carrier SMSC number
     */
    public String getCarrierSMSC()
    {
        return carrierSMSC;
    }

    /**
     * Sets the carrier SMSC number for default sending SMS
     * @param carrierSMSC Carrier SMSC number
     */
    public void setCarrierSMSC(String carrierSMSC)
    {
        // Stored with a leading '+' added when missing, then written with AT+CSCA when started.
        this.carrierSMSC = carrierSMSC;
        if (AvidUtil.isSet(this.carrierSMSC) && !this.carrierSMSC.startsWith("+")){
            this.carrierSMSC = "+" +this.carrierSMSC;
        }

        if(isStarted()){
            try {
                sendRadioCommandToActiveRadio("MultiTechWavecom.setGPRSCarrierAPN"
                    ,("AT+CSCA=\""+this.carrierSMSC+"\"").getBytes(), false, 30000, 2);
            } catch (Exception e) {
                Logger.debugln("MultiTechWavecom.setGPRSCarrierAPN", e);
            }
        }
    }


    /**
     * Retrieves the Server IP Address
     * @return Server IP Address string
     */
    public String getServerIPAddress()
    {
        return serverIPAddress;
    }

    /**
     * Sets the Server IP Address
     */
    public void setServerIPAddress(String address)
    {
        // Used by the next send or poll, and by the UDP listener to decide which packets it
        // accepts as messages.
        serverIPAddress = address;
    }

    public int getServerPortAddress()
    {
        return serverPortAddress;
    }

    public void setServerPortAddress(int address)
    {
        // Port for both the send page and the poll page requests.
        serverPortAddress = address;
    }

    /**
     * Gets the Server HTTP sending page
     */
    public String getServerHttpPage()
    {
        return serverHttpSendPage;
    }

    /**
     * Sets the Server HTTP sending page
     */
    public void setServerHttpPage(String page)
    {
        // Used by sendDataString on its next call.
        serverHttpSendPage = page;
    }

    /**
     * Sets the flag to use HTTP/1.1
     */
    public void setServerHttpUseHttp11(boolean b)
    {
            serverHttpUseHttp11 = b;
    }

    /**
     * Sets the Server HTTP flag to send USER-AGENT
     */
    public void setServerHttpSendUserAgent(boolean b)
    {
            serverHttpSendUserAgent = b;
    }

    public String getServerSMSNumber()
    {
        return serverSMSNumber;
    }

    public void setServerSMSNumber(String smsNumber)
    {
        serverSMSNumber = smsNumber;
    }

   /**
     * Gets the Server HTTP M2MXML polling page
     */
    public String getServerHttpM2mxmlPollPage()
    {
        return serverHttpM2mxmlPollPage;
    }

    /**
     * Sets the Server HTTP M2MXML polling sending page
     */
    public void setServerHttpM2mxmlPollPage(String page)
    {
        // Does not change serverM2mxmlPollingEnabled, which is set from the page only in start.
        serverHttpM2mxmlPollPage = page;
    }

    /**
     * Gets the Server M2MXML Polling time in milliseconds
     */
   public long getServerM2mxmlPollTime()
   {
        return serverM2mxmlPollTime;
   }

   /**
    * Sets the Server M2MXML Polling time in milliseconds
    */
   public void setServerM2mxmlPollTime(long ms)
   {
        // A running poll thread reads this before each wait, so a new time applies from the next
        // cycle. The positive check happens only when the thread starts.
        serverM2mxmlPollTime = ms;
   }

    /**
     * Gets the UDP PORT to listen to for shoulder tap
     */
    public int getUdpShoulderTapPort()
    {
        return udpShoulderTapPort;
    }

    /**
     * Sets the UDP PORT to listen to for shoulder tap
     */
    public void setUdpShoulderTapPort(int port)
    {
        // The listener reads it when it starts and each time it opens its socket.
        udpShoulderTapPort = port;
    }


    /**
     * Sets the flag to enable/disable sending messages via SMS
     */
    public void setUseSMS(boolean use)
    {
        // HTTP still wins while useHTTP is true; see sendDataString.
        useSMS = use;
    }


    /**
     * Sets the flag to enable/disable sending messages via HTTP
     */
    public void setUseHTTP(boolean use)
    {
        // Also gates pollM2mxmlServer and both helper threads, which check it when they start.
        useHTTP = use;
    }

    /**
     * Returns the SIM card PIN value if PIN locked
     */
    public String getSimPIN1()
    {
        return simPin1;
    }

    /**
     * Set the SIM card PIN if PIN locked
     * @param pin String containing PIN numbers to unlock SIM Card
     */
    public void setSimPIN1(String pin)
    {
        // Sent only by initializeRadio, as AT+CPIN.
        simPin1 = pin;
    }


    /**
     * Returns the SIM card PIN value if PIN locked
     */
    public String getSimPIN2()
    {
        return simPin2;
    }

    /**
     * Set the SIM card PIN if PIN locked
     * @param pin String containing PIN numbers to unlock SIM Card
     */
    public void setSimPIN2(String pin)
    {
        // Sent only by initializeRadio, as AT+CPIN2.
        simPin2 = pin;
    }

    /**
     * Returns the WIND status of the radio
     */
    public int getWindStatus()
    {
        // 0 after initializeRadio ends; later WIND lines overwrite it.
        return windStatus;
    }

    /**
     * Collected data on cell site location of radio modem
     */
    public CellSiteData getCellSiteData()
    {
        // Filled in place by +CCED lines; null until the first one arrives.
        return cellSiteData;
    }

    /**
     * Returns the modem status messages
     */
    public String[] getModemStatusMessage()
    {
        // Replaced on every modemStatus call, with nulls for lines that have no colon.
        return modemStatusMessage;
    }

    /**
     * Sets the modem status messages
     */
    public void setModemStatusMessage(String[] modemStatusMessage)
    {
        // Overwritten again by the next status line.
        this.modemStatusMessage = modemStatusMessage;
    }

    /**
     * Class for handling messages received from shoulder tap messages via UDP
     */
    static class UdpShoulderTapThread extends ThreadStatus
    {
    	/**
    	 * Opened again on each pass of the loop and closed in the finally block; stopThread closes
    	 * it to end a blocked receive.
    	 */
    	DatagramSocket datagramSocket;
    	DatagramPacket datagramPacket;

    	/**
    	 * Receive timeout in ms. A value of 0 or less skips setSoTimeout, and a DatagramSocket
    	 * without a timeout blocks in receive until data arrives or the socket closes.
    	 */
    	private  int udp_timeout;
        /**
         * Loop flag, cleared by stopThread.
         */
        private volatile boolean runThread;
        private final  MultiTechWavecom owner;
        private volatile long lastTimeRan;
        /**
         * 512-byte receive buffer; DatagramPacket discards the bytes of a longer datagram beyond
         * that.
         */
        byte buffer[];


        public UdpShoulderTapThread(MultiTechWavecom ownerObj)
        {
        	this.owner = ownerObj;
    		datagramSocket = null; 
    		datagramPacket = null;
    		// The default timeout is 300000 ms, five minutes per receive.
    		udp_timeout = 300000;

    	    buffer = new byte[512];

            lastTimeRan = 0;
        }

        public UdpShoulderTapThread(MultiTechWavecom ownerObj, int udp_timeout)
        {
            this.owner = ownerObj;

    		datagramSocket = null; 
    		datagramPacket = null;
    		this.udp_timeout = udp_timeout;
    		
    	    buffer = new byte[512];

            lastTimeRan = 0;
        }

        /**
         * Runs the thread
         */
        public void run()
        {
            boolean isDebugLevel2;
            owner.isDebug = Logger.isDebug();
            isDebugLevel2 = Logger.isDebugLevel2();

            // useHTTP flag controls pulling/pushing data from HTTP server, udpShoulderTapPort = 0 means no listener
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run",
                                           "UDPShoulderTap");

        	// Runs only for HTTP with a positive port; otherwise it logs and goes straight to the
        	// cleanup at the end.
        	if (owner.useHTTP){
        
        		if(owner.udpShoulderTapPort > 0){
        		    runThread=true;
        			setName("MultiTech.UdpShoulderTapThread");
    
        			while(runThread){
        			    
                        owner.isDebug = Logger.isDebug();
            			isDebugLevel2 = Logger.isDebugLevel2();
    
                        lastTimeRan = System.currentTimeMillis();
        			    
        			    try {
    
                            // Each pass brings PPP up and asks for it to stay up, updates dynamic
                            // DNS when due (otherwise pauses 300 ms), and then opens a socket and
                            // waits for one datagram.
                            if (owner.startPPP(3,10)){
        					    owner.setLed(1);
        
        					    owner.setKeepPPPUp(true);
        
        						if (owner.checkUpdateDynDNS()){
        
                                    owner.updateDynDNSServer();
        						} 
                                    
        						else {
        						    AvidUtil.waitHereMs(300);
                                }
        
                                if(isDebugLevel2)
                                    Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run", "Listening for UDP messages on port " +owner.udpShoulderTapPort
                                             +" timeout=" +udp_timeout);

                                  // Creating listener socket
                                  datagramSocket = new DatagramSocket(owner.udpShoulderTapPort); 

                                  // Without a positive timeout the receive has no limit, and only
                                  // data or stopThread closing the socket ends it.
                                  if(udp_timeout > 0)
                                  	datagramSocket.setSoTimeout(udp_timeout); // ms.

                                owner.setLed(2);       
 
                                // preparing packet buffer
                                datagramPacket = new DatagramPacket(buffer, buffer.length);
                                // waitng for packets
                                datagramSocket.receive(datagramPacket);
                                    
                                // A packet that contains "<msg" and comes from the configured
                                // server address is queued directly as the message. Any other
                                // packet, a plain tap for example, triggers pollM2mxmlServer
                                // instead.
                                if(datagramPacket.getLength() > 0){
                                    
                                    // packet was received
											owner.setLed(1);
                                    
                                    String dataTmp = new String(buffer, 0, datagramPacket.getLength());

                                    String sender = datagramPacket.getAddress().toString();
                                    
                                    Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", "Received from "+
                                    		   sender+":"+
                                    		   datagramPacket.getPort()+
                                    		   ": "+dataTmp);
 
                                    // Adding M2MXML message to queue
                                    if(dataTmp.indexOf("<msg") >= 0
                                            && datagramPacket.getAddress().getHostAddress().equals(owner.serverIPAddress)){

											Message message = new Message();
                                        
                                        // The sender is the packet address as text, which is also
                                        // what the log line above shows.
                                        message.setSender(sender);
                                        message.setDataBuffer(dataTmp.getBytes());

                                        // adding message to queue 
                                        owner.receivedMsgQueue.add(message);
                                        
                                        // notify any waiting thread for an unsolicited response
                                        owner.lastSMSMessage = message;

                                        // Wakes any thread waiting on the stored message object,
                                        // as the SMS path in modemStatus does.
                                        synchronized(owner.lastSMSMessage){
                                            owner.lastSMSMessage.notifyAll();
                                        }

                                    } else {
                                            // poll the server for messages
											owner.pollM2mxmlServer();
                                    }
                                    owner.setLed(2);
                                }
                                
                                else {
                                    // No data packet received
                                    
                                	if(owner.isDebug) 
                                        Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run", "Empty packet received");
                                }
                                
            				} else {
                                // A PPP failure costs a 60-second pause before the next pass.
                                if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run"
                                                        ,"Error starting PPP connection, retrying in 60 seconds");
                                        AvidUtil.waitHere(60);
            				}
        				  } catch (IOException ex){
        					  
        					  // do nothing, timeout
        					  if(isDebugLevel2)
                                  Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run","Timeout");
        					  
        					  
        				  } catch (Exception ex){
        				        // Other errors are logged and the loop continues with the next
        				        // pass.
        				        Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", ex);
        				  } finally {

            				    // The socket is closed after every packet, timeout or error, so
            				    // the port is bound again on the next pass.
            				    if(datagramSocket != null){
            					    // release socket
            						datagramSocket.close();
                                    datagramSocket = null;
            					} 

                                datagramPacket = null;
                          }
                    }

                    // Wakes stopThread's wait once the loop has ended.
                    synchronized (this) {
                        this.notifyAll();
                    }

        		} else { 
                        Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", "SERVER_M2MXML_UDP_PORT must be a valid port number to start UDPListener");
                        }
            } else {
                    Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", "Server M2MXML Polling is valid only for TCPIP connections");
            }

            // Clears the owner's reference and then stops PPP if it is still up.
            owner.udpShoulderTapThread = null;

            // Bring PPP connection back down if up 
            if( owner.isPPPUp() ){
                owner.stopPPP();
            }

            if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run", "Ended");
        }

        /**
         * Stops thread and waits for it to end up to 30 seconds
         */
        public void stopThread()
        {
            owner.isDebug = Logger.isDebug();
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.stopThread", "Stopping UDP Listener");
                // Clearing the flag alone would wait for the receive timeout. Closing the socket
                // makes a blocked receive fail at once, and the loop then sees the cleared flag.
                runThread=false;

           if(datagramSocket != null){
            	try{
					datagramSocket.setSoTimeout(1000);
            		datagramSocket.close();
    	        } catch (SocketException e){}
            } 

    	      // Waits for run's notifyAll or 30000 ms, whichever comes first.
    	      synchronized (this) {
                try { 
                    this.wait(30000);
                } 
                    catch (IllegalMonitorStateException e){
                        Logger.log("MultiTechWavecom.UdpShoulderTapThread.stopThread", "IllegalMonitorStateException in synchronized wait");
                    }
            
                    catch ( InterruptedException ex ){
                        Logger.log("MultiTechWavecom.UdpShoulderTapThread.stopThread", "InterruptedException stopping Thread");
                    }
            }
        }

        /**
         * Returns get status text for the UDP listener thread
         * @return String with thread status text
         */
        public String getThreadStatus()
        {
            // Example output: "runThread=true Listening on UDP IP <ip> port 5000 timeout=300000
            // Last ran 12 sec ".
            StringBuffer statusBuf = new StringBuffer(80);
            statusBuf.append("runThread=").append(runThread);
            statusBuf.append(" Listening on UDP IP ").append(owner.networkIPAddressStr)
            		 .append(" port ").append(owner.udpShoulderTapPort)
            		 .append(" timeout=").append(udp_timeout);

            // "Last ran" is added only after the loop has run at least once.
            if (lastTimeRan > 0){
                statusBuf.append(" Last ran ")
                        .append((System.currentTimeMillis()-lastTimeRan)/1000)
                        .append(" sec ");
            }

            return statusBuf.toString();
        }

        /**
         * Returns the time the thread last ran, in milliseconds
         * @return Time of the last run
         */
        public long getLastTimeThreadRan()
        {
            return lastTimeRan;
        }



    }

    /**
     * Class for polling a server for messages to download
     */
    static class ServerM2MXMLPollingThread extends ThreadStatus
    {
        /**
         * Loop flag, set when run starts and cleared by stopThread or at the end of run.
         */
        private volatile boolean runThread;
        private volatile long lastTimeRan;
        private final  MultiTechWavecom owner;

        ServerM2MXMLPollingThread(MultiTechWavecom ownerObj)
        {
            owner = ownerObj;
        }

        /**
         * Runs the thread
         */
        public void run()
        {
            owner.isDebug = Logger.isDebug();
            Logger.isDebugLevel2();

            // useHTTP flag controls pulling/pushing data from HTTP server, serverM2mxmlPollTime = 0 means no polling
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.ServerM2MXMLPollingThread.run",
                                           "Polling server");

                // Runs only for HTTP with a positive poll time. The loop also ends when
                // serverM2mxmlPollingEnabled becomes false.
                if (owner.useHTTP){
                        if (owner.serverM2mxmlPollTime > 0){
                            runThread=true;
                            setName("MultiTech.ServerM2MXMLPollingThread");
        
                            while(runThread && owner.serverM2mxmlPollingEnabled){
        
                                lastTimeRan = System.currentTimeMillis();
        
                                try {
                                    // Poll server
        
                                    owner.pollM2mxmlServer();
        
                                    // Delay until next poll
                                    if (runThread){
                                        // Waits in 10-second steps until the poll time has passed,
                                        // so stopThread takes effect within about 10 seconds.
                                        // 60000 ms gives six steps, and 25000 ms gives three, or
                                        // 30 seconds.
                                        long endTime = System.currentTimeMillis() + owner.serverM2mxmlPollTime;
        
                                        do {
                                            AvidUtil.waitHere(10);
        
                                        } while (runThread && endTime > System.currentTimeMillis());
                                    }
                                } catch (Exception ex){
                                    // An exception from a poll is logged and the loop continues;
                                    // because the wait is skipped, the next poll follows at once.
                                    Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.run", ex);
                                } 
                            }

                            // Wakes stopThread's wait once the loop has ended.
                            synchronized (this) {
                                this.notifyAll();
                            }

                        } else { 
                                Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.run", "SERVER_M2MXML_POLL_TIME must to non zero to start polling");
                        }
                } else {
                        Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.run", "Server M2MXML Polling is valid only for TCPIP connections");
                }

                // The flag is cleared and the owner's reference dropped on every exit, including
                // when the guards above refused to poll.
                runThread = false;
                owner.serverM2MmxmlPollingThread = null;
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.ServerM2MXMLPollingThread.run", "Ended");
        }

        /**
         * Stops thread and waits for it to end up to 30 seconds
         */
        public void stopThread()
        {
            owner.isDebug = Logger.isDebug();
                if (owner.isDebug) Logger.debugln("MultiTechWavecom.ServerM2MXMLPollingThread.stopThread", "Stopping Server polling");

                // Clearing the flag ends the loop at the next 10-second check or after the current
                // poll.
                runThread=false;

                synchronized (this) {
                    try { 
                        // Waits for run's notifyAll or 30000 ms, whichever comes first.
                        this.wait(30000);
                    } 
                        catch (IllegalMonitorStateException e){
                            Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.stopThread", "IllegalMonitorStateException in synchronized wait");
                        }
                
                        catch ( InterruptedException ex ){
                            Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.stopThread", "InterruptedException stopping Thread");
                        }
                }
        }

        /**
         * Returns get status text for the server poller thread
         * @return String with thread status text
         */
        public String getThreadStatus()
        {
            // Example: a poll time of 90000 gives "runThread=true Polling every 90 sec ".
            StringBuffer statusBuf = new StringBuffer(80);
            statusBuf.append("runThread=").append(runThread);
            statusBuf.append(" Polling every ").append(owner.serverM2mxmlPollTime/1000)
                        .append(" sec ");
            if (lastTimeRan > 0){
                statusBuf.append(" Last ran ")
                        .append((System.currentTimeMillis()-lastTimeRan)/1000)
                        .append(" sec ");
            }

            return statusBuf.toString();
        }

        /**
         * Returns the time the thread last ran, in milliseconds
         * @return Time of the last run
         */
        public long getLastTimeThreadRan()
        {
            return lastTimeRan;
        }
    }
}
