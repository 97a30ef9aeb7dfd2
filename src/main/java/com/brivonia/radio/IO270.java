/*
 * Drives a cellular radio modem with AT commands on top of AT_Radio_Modem, and carries application
 * data either as HTTP GET requests over PPP or as SMS text. start reads the configuration and runs
 * initializeRadio, which resets and queries the modem. It may also create a server polling thread
 * and a UDP listener thread; both feed the shared receivedMsgQueue, which the receiveData methods
 * drain. modemStatus parses each unsolicited modem line of the form KEYWORD: value and updates
 * radioStatus, the error fields and the event counters, then wakes waiters and notifies listeners.
 * The command helpers depend on it: sendRadioCommandWaitingUntilRadioReady retries while
 * modemStatus records CME error 515. sendDataString and pollM2mxmlServer share serverSpinLock, so
 * only one HTTP exchange runs at a time.
 */
package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;
import com.brivonia.avidirector.Queue;
import com.brivonia.avidirector.ThreadStatus;
import com.dalsemi.system.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The base class supplies what the code reaches through super: radioStatus, the watchdog timer,
 * PPP control, the input stream monitor and the raw command senders.
 */
public class IO270 extends AT_Radio_Modem implements ADRadio, ADConstants {

	public static final String RADIO_NAME = "IO270";

	/**
	 * start passes this through AvidUtil.getVersion, together with a second revision string, to
	 * build the version shown in the startup log.
	 */
	public static final String REVISION = "$Revision: 8 $";

	static final String CLASSNAME = "IO270";

	/**
	 * String sent after ATD to dial the radio and switch to data mode for PPP.
	 */
	static final String PPP_DIAL = "S=2";
	
	/**
	 * enableInputStreamMonitor hands these bytes to the input stream monitor: carriage return,
	 * line feed and '+'.
	 */
	static final byte[] MODEM_EVENT_CODES = { 13, 10, '+' };

	/**
	 * getMaximumMessageSize reports this in SMS mode, and sendSMSMessage uses it to size its
	 * command buffer at 240 characters. sendSMSMessage itself cuts text at 160 characters, not at
	 * this value.
	 */
	static final int SMS_MESSAGE_MAX_SIZE = 120;

	/**
	 * Configured phone number. When it is unset, the CNUM branch of modemStatus fills it in, and
	 * getRadioMSN returns it ahead of radioStatus.radioMSN.
	 */
	String phoneNumber;

	String serverIPAddress;

	/**
	 * Port for every HTTP request. readConfiguration defaults it to 0 when SERVER_PORT is missing.
	 */
	int serverPortAddress;

	String carrierAPN;

	/**
	 * Set through setCarrierSMSC, which adds a leading '+' when it is missing. The CSCA branch of
	 * modemStatus fills it from the SIM only while it is unset.
	 */
	String carrierSMSC;

	/**
	 * Holds the last SMS centre number reported in a CSCA line longer than four characters.
	 */
	String simSMSC;

	String serverSMSNumber;

	/**
	 * Read from REG_MODE with a default of 0, and stored again by setRegistrationMode.
	 */
	int registrationMode;

	String preferredCarrier;

	/**
	 * Page and header options that sendDataString passes to performHTTPGet for every outgoing
	 * message.
	 */
	String serverHttpSendPage;
	boolean serverHttpUseHttp11;
	boolean serverHttpSendUserAgent;

	/**
	 * Poll request path. pollM2mxmlServer appends the device ID to it, and a non-empty value is
	 * what enables polling in start.
	 */
	String serverHttpM2mxmlPollPage;

	/**
	 * Milliseconds between polls in ServerM2MXMLPollingThread. start divides it by 1000 for its
	 * log, and 0 means no polling thread is created.
	 */
	long serverM2mxmlPollTime;

	/**
	 * Cleared by stop and by the thread's own run method when it ends.
	 */
	ServerM2MXMLPollingThread serverM2MmxmlPollingThread;

	/**
	 * Volatile because the polling thread reads it in its loop condition while start sets it on
	 * another thread.
	 */
	volatile boolean serverM2mxmlPollingEnabled;

	/**
	 * UDP port for the shoulder-tap listener. 0 means no listener is created.
	 */
	int udpShoulderTapPort;

	UdpShoulderTapThread udpShoulderTapThread;

	public static final String CONFIG_FILE_INBOUND_PORTS = "INBOUND_PORTS";

	/**
	 * Comma-separated port list that initializeRadio passes to mapPorts. The empty default makes
	 * mapPorts return false without sending any command.
	 */
	String mapInboundPorts = "";

	String connectionType;

	/**
	 * readConfiguration always leaves exactly one of useSMS and useHTTP true. The setters below
	 * can change either flag on its own, and sendDataString checks useHTTP first.
	 */
	boolean useSMS;

	boolean useHTTP;

	/**
	 * Name of the SMS store, "MT" by default. The CMTI branch of modemStatus replaces it and
	 * selects the new store with AT+CPMS when a notification names a different store.
	 */
	String defaultSMSStore;

	/**
	 * Only the value 2 makes modemStatus acknowledge an incoming CMT message with AT+CNMA.
	 */
	int newSmsMessageMode;

	String simPin1;

	String simPin2;

	/**
	 * Reset to 0 at the start and at the end of initializeRadio, and exposed through
	 * getWindStatus.
	 */
	public volatile int windStatus;

	/**
	 * True only while initializeRadio runs. The finally block there clears it again, even after an
	 * exception.
	 */
	boolean initializeRadio;

	/**
	 * Last error codes reported by the modem
	 */
	public volatile int errorCMS;

	/**
	 * sendRadioCommandWaitingUntilRadioReady clears this before each attempt and checks it for 515
	 * afterwards. The CME ERROR branch of modemStatus must set it while the command is still
	 * pending.
	 */
	public volatile int errorCME;

	public volatile int errorCEER;

	public CellSiteData cellSiteData;

	/**
	 * Replaced at the end of every modemStatus call with {keyword, command}. Both entries are null
	 * for a line without a colon.
	 */
	public String[] modemStatusMessage;

	/**
	 * Holds up to 64 inbound messages: HTTP replies, polled server messages, SMS, service messages
	 * and UDP packets. receiveDataString and receiveDataByteArray take them out.
	 */
	Queue receivedMsgQueue = new Queue(64);

	/**
	 * eventCounter counts the status lines that contain a colon. infoEventCounter and
	 * errorEventCounter count informational and error events since initializeRadio last cleared
	 * them, and initializeRadio logs those two when it finishes.
	 */
	private volatile int eventCounter;

	private volatile int infoEventCounter;

	private volatile int errorEventCounter;

	/**
	 * Held around each HTTP exchange in sendDataString and pollM2mxmlServer, so a reply always
	 * belongs to the request sent on the same thread.
	 */
	private Object serverSpinLock = new Object();

	/**
	 * Latest SMS, service message or UDP message. modemStatus and the UDP thread set it and call
	 * notifyAll on the message object; getLastSMSMessage hands it out once.
	 */
	Message lastSMSMessage;

	/**
	 * While true, isRadioReady reports false, sendDataString skips the send, and getRadioMSN waits
	 * up to 60 seconds before reading the number.
	 */
	private volatile boolean newSIMInserted;

	/**
	 * Set from a CCID status line.
	 */
	String simCcid;

	/**
	 * initializeRadio fills both revision fields. The CGMR branch of modemStatus can also set
	 * softwareRevision while that query runs.
	 */
	String hardwareRevision;

	String softwareRevision;

	/**
	 * Sets the radio identity and the defaults. The second radioName assignment replaces the
	 * first. HTTP stays the transport until readConfiguration or a setter changes it.
	 */
	public IO270() {
		super.radioName = RADIO_NAME;
		super.radioName = "iDen_iO270";
		super.radioDescription = "Motorola iDen iO270 Radio";
		super.pppPhoneNumber = PPP_DIAL;
		defaultSMSStore = "MT";
		super.doATModemCommands = true;
		registrationMode = 0;
		// default values
		useSMS = false;
		useHTTP = true;
		initializeRadio = false;
		newSmsMessageMode = 2;
	}

	/**
	 * Keeps the base initialization, then overrides powerOnWaitTime with 8 * 1000 = 8000.
	 */
	protected void initializeVariables() {
		super.initializeVariables();
		super.powerOnWaitTime = 8 * 1000;
	}
	
	/**
	 * Brings the radio up in order: configuration, base start, watchdog monitoring, radio
	 * initialization, then the optional server threads and PPP. started becomes false if either
	 * the base start or initializeRadio fails. Exceptions are logged and end with the current
	 * started value returned.
	 */
	public final boolean start(AVIDirectorMain app, Communicator communicator) {
		super.app = app;
		super.communicator = communicator;
		super.isDebug = Logger.isDebug();
		Logger.log("IO270.start", "Initializing " + super.radioDescription + " Ver:"
                + AvidUtil.getVersion(REVISION) + "." + AvidUtil.getVersion("$Revision: 27 $"));
		// A second start is allowed; it only logs a warning and runs the whole sequence again.
		if (super.started)
			Logger.log("IO270.start", "WARNING-Radio has already been started");
		try {
            setLed(3);
			// Configuration is read only when an application is supplied, so start() with no
			// arguments keeps the current field values.
			if (super.app != null)
				readConfiguration(super.app.getConfiguration());
			super.started = super.start(app, communicator);
			if (super.started) {
				// The watchdog watches this object for the rest of start. The finally block stops
				// that monitoring on every path.
				super.watchDogTimer.startMonitoringItem(this);
				// Drops messages left from an earlier run before the radio is initialized again.
				receivedMsgQueue.empty();
				super.started = initializeRadio();
				if (!super.started)
					Logger.log("IO270.start", "Failed initializng radio");
				super.watchDogTimer.resetWatchDogTimer(this);
				// A non-empty poll page alone enables polling, even when the poll time is 0.
				if (AvidUtil.isSet(serverHttpM2mxmlPollPage))
					serverM2mxmlPollingEnabled = true;
				if (serverM2mxmlPollTime > 0 && serverM2mxmlPollingEnabled) {
					Logger
							.log("IO270.start", "Scheduling to poll Server every "
									+ (serverM2mxmlPollTime / 1000L)
									+ " seconds");
					// The polling thread is only constructed here; start never calls its start
					// method.
					serverM2MmxmlPollingThread = new ServerM2MXMLPollingThread(this);
				}
				// The UDP listener needs both a port above 0 and a poll page, because a packet
				// that is not itself a message leads to pollM2mxmlServer.
				if (udpShoulderTapPort > 0 && AvidUtil.isSet(serverHttpM2mxmlPollPage)) {
					Logger.log("IO270.start", "Creating UDP ShoulderTap listener thread for UDP port " + udpShoulderTapPort);
					udpShoulderTapThread = new UdpShoulderTapThread(this);
				}
				// When the base keep-PPP-up option is set, start tries PPP up to three times, 10
				// seconds apart. A failure is only logged and does not change started.
				if (isKeepPPPUpSet()) {
					Logger.log("IO270.start", "Bringing up PPP to keep connection alive");
					if (startPPP(3, 10)) {
						Logger.log("IO270.start", "PPP Connection established");
					} else {
						Logger.log("IO270.start", "Error starting PPP connection");
					}
				}
				// Schedule the monitoring task for the server threads
				if (udpShoulderTapThread != null || serverM2MmxmlPollingThread != null) {
					IO270Closure task = new IO270Closure(this);
                    super.timer.schedule(task, 60000L);
				}
			} else {
				Logger.log("IO270.start", "Error starting Radio in AT_Radio_Modem");
			}
		} catch (Exception e) {
			Logger.log("IO270.start", e);
		} finally {
			// On success the LED is set once. On failure four LED values are shown in turn, with
			// 2-second pauses between them.
			if (super.started) {
				Logger.log("IO270.start", "Finished successfully");
                setLed(2);
			} else {
				Logger.log("IO270.start", "Finished but DID NOT initialize correctly");
                setLed(0);
                AvidUtil.waitHere(2);
                setLed(2);
                AvidUtil.waitHere(2);
                setLed(1);
                AvidUtil.waitHere(2);
                setLed(3);
			}
			Logger.log("IO270.start", "Exit started=" + super.started);
			super.watchDogTimer.stopMonitoringItem(this);
		}
		return super.started;
	}

	/**
	 * Passes null for both the application and the communicator, so no configuration is read and
	 * sendDataString always hangs up PPP after a send.
	 */
	public boolean start() {
		return start(null, null);
	}

	/**
	 * Each key is propertyKeyName + '.' + a suffix; for example, a key name of RADIO gives
	 * RADIO.SERVER_PORT. Every read replaces its field, and the numeric and boolean keys fall back
	 * to the defaults given. The method returns false only when an exception interrupts it, and
	 * fields read before that point keep their new values.
	 */
	public boolean readConfiguration(Configuration options) {
		boolean success = false;
		try {
			success = super.readConfiguration(options);
			if (Logger.isDebug())
				Logger.debugln("IO270.readConfiguration", "Reading configuration data");
			// The configured IP address goes straight into radioStatus.networkAddress, not into a
			// field of this class.
			super.radioStatus.networkAddress = options
					.getItem(super.propertyKeyName + '.' + "IP_ADDRESS");
			phoneNumber = options
					.getItem(super.propertyKeyName + '.' + "PHONE_NUMBER");
			registrationMode = options.getItem(super.propertyKeyName + '.' + "REG_MODE", 0);
			preferredCarrier = options.getItem(super.propertyKeyName + '.' + "REG_CARRIER");
			serverIPAddress = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_IP_ADDRESS");
			serverPortAddress = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_PORT", 0);
			serverSMSNumber = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_SMS_NUMBER");
			// The store already in place serves as the default, so an absent SMS_STORE key keeps
			// "MT" or the previous value.
			defaultSMSStore = options.getItem(super.propertyKeyName + '.' + "SMS_STORE", defaultSMSStore);
			newSmsMessageMode = options.getItem(super.propertyKeyName + '.'
					+ "NEW_SMS_MESSAGE_MODE", 2);
			serverHttpSendPage = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_HTTP_M2MXML_SEND_PAGE");
			serverHttpUseHttp11 = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_HTTP_USE_HTTP_11", false);
			serverHttpSendUserAgent = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_HTTP_SEND_USER_AGENT", false);
			serverHttpM2mxmlPollPage = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_HTTP_M2MXML_POLL_PAGE");
			// The poll time is read only when a poll page is configured. Otherwise
			// serverM2mxmlPollTime keeps whatever value it had before.
			if (AvidUtil.isSet(serverHttpM2mxmlPollPage)) {
				serverM2mxmlPollTime = options.getItem(super.propertyKeyName + '.'
						+ "SERVER_M2MXML_POLL_TIME", 0L);
			}
			udpShoulderTapPort = options.getItem(super.propertyKeyName + '.'
					+ "SERVER_M2MXML_UDP_PORT", 0);
			// Both transport flags are reset before CONNECTION_TYPE is checked. Only the value
			// SMS, in any case, selects SMS; any other value, or none, selects HTTP.
			useSMS = false;
			useHTTP = true;
			connectionType = options.getItem(super.propertyKeyName + '.'
					+ "CONNECTION_TYPE");
			//
			// Currently only SMS or TCPIP.
			//
			if (connectionType != null && connectionType.equalsIgnoreCase("SMS")) {
				useSMS = true;
				useHTTP = false;
			}
			mapInboundPorts = options.getItem(super.propertyKeyName + '.' + CONFIG_FILE_INBOUND_PORTS);
			Logger.log("IO270.readConfiguration", "Configuration read, initializing modem radio");
			success = true;
		} catch (Exception e) {
			Logger.log("IO270.readConfiguration", e);
		}
		return success;
	}

	/**
	 * Stops the server threads first, each waiting up to 30 seconds to end, so they cannot send or
	 * queue messages while the monitor and base radio shut down. It returns true even when an
	 * exception was logged.
	 */
	public final boolean stop() {
		Logger.log("IO270.stop", "Stopping");
		try {
			if (serverM2MmxmlPollingThread != null) {
				serverM2MmxmlPollingThread.stopThread();
				serverM2MmxmlPollingThread = null;
			}
			if (udpShoulderTapThread != null) {
				udpShoulderTapThread.stopThread();
				udpShoulderTapThread = null;
			}
			super.disableInputStreamMonitor();
			receivedMsgQueue.empty();
			super.stop();
			setLed(0);
		} catch (Exception e) {
			Logger.log("IO270.stop", e);
		}
		Logger.log("IO270.stop", "Stopped");
		return true;
	}

	/**
	 * Puts the modem into a known state, reads its identity, waits for network registration and
	 * applies the network and AT settings. It returns true whenever it reaches the end without an
	 * exception: each command result is overwritten by the next and never checked.
	 */
	public final boolean initializeRadio() {

		boolean success = false;
		super.isDebug = Logger.isDebug();
		super.isDebugLevel2 = Logger.isDebugLevel2();
		initializeRadio = true;
		int timeout = 0;

		try {
			// The counters are cleared so that the closing log line counts only the events of this
			// run.
			eventCounter = 0;
			infoEventCounter = 0;
			errorEventCounter = 0;
			windStatus = 0;
			// The monitor is enabled before the first command, so lines such as CNUM, CIMI and
			// CREG that arrive during initialization reach modemStatus.
			enableInputStreamMonitor();
			success = resetRadio(); 
			success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
					'E', '0' });
			success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
					'&', 'D', '2' });
			// Enable Hardware Flow Control
			success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
					'+', 'I', 'F', 'C', '=', '2', ',', '2' });
			// Enable ICF Set UART to 8N1
			success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
					'+', 'I', 'C', 'F', '=', '3', ',', '3' });

			// Cold start, chosen by the base resetRadio flag. After AT+WVRESET the code waits 5
			// seconds, then sends AT with a 3000 ms timeout up to 120 times. It does the same with
			// AT+CFUN=1 and up to 10 more tries, then reapplies the basic settings with error
			// reporting level 2.
			if (super.resetRadio) { // Is it a cold start
				if (super.isDebug)
					Logger.debugln("IO270.initializeRadio", "Restarting the Radio's network software");

				super.watchDogTimer.resetWatchDogTimer(this);

				// Cleared so that only a later registration status line marks the radio enabled
				// again.
				super.radioStatus.radioEnabled = false;

				// Restart the modem and wait until it answers again
				timeout = 120;
				// Sent without waiting for a response; the polling loop below waits for the modem
				// to answer again.
				sendByteswithEOL("IO270.initializeRadio", new byte[] { 'A', 'T', '+', 'W',
						'V', 'R', 'E', 'S', 'E', 'T' });
				AvidUtil.waitHere(5);
				// For example, a modem that answers on the fourth AT leaves timeout at 116. One
				// that never answers stops after 120 tries with success false, and initialization
				// carries on anyway.
				do {
					success = sendRadioCommand("IO270.initializeRadio", new byte[] {
							'A', 'T' }, 3000);
					timeout--;
				} while ((!success && timeout > 0));
				
				// Full functionality
				sendByteswithEOL("IO270.initializeRadio", new byte[] { 'A', 'T', '+', 'C',
						'F', 'U', 'N', '=', '1'});
				AvidUtil.waitHere(5);
				timeout = 10;
				do {
					success = sendRadioCommand("IO270.initializeRadio", new byte[] {'A','T'}, 3000);
					timeout--;
				} while ((!success && timeout > 0 ));

				success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
						'E', '0' });
				success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
						'&', 'D', '2' });
				success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
						'Z', '2' });
				// Enable Hardware Flow Control
				success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
						'+', 'I', 'F', 'C', '=', '2', ',', '2' });
				// Enable ICF Set UART to 8N1
				success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
						'+', 'I', 'C', 'F', '=', '3', ',', '3' });
				// Error reporting format
				success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
						'+', 'C', 'M', 'E', 'E', '=', '2' });

				// Reset some counters again
				super.watchDogTimer.resetWatchDogTimer(this);
				// Cleared again so that events raised during the restart are not counted in this
				// run's totals.
				errorEventCounter = 0;
				infoEventCounter = 0;
			} else {
				// Warm start: error reporting is set to level 1 and the modem is not restarted.
				success = sendRadioCommand("IO270.initializeRadio", new byte[] { 'A', 'T',
				'+', 'C', 'M', 'E', 'E', '=', '1' });
			} // End of Reset

			super.watchDogTimer.resetWatchDogTimer(this);
			// The input stream monitor is bypassed only for the first identity query. The finally
			// block clears the bypass as well, in case the query throws.
			super.inputStreamMonitor.setBypass(true);
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT+GSN?"
					.getBytes());
			if (success) {
				// A non-empty reply becomes the model string, prefixed with "IDen: ".
				String reply = super.getLastRadioCommandResponse();
				String ipInfo = "";
				if (AvidUtil.isSet(reply)) {
					ipInfo = "IDen: " + reply;
					Logger.log("IO270.initializeRadio", ipInfo);
					super.radioStatus.radioModelString = ipInfo;
				}
			}
			super.inputStreamMonitor.setBypass(false);
			// Set to null first, so a failed query leaves hardwareRevision null rather than stale.
			hardwareRevision = null;
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio",
					"AT+CGMI?".getBytes());
			if (success) {
				hardwareRevision = super.getLastRadioCommandResponse();
				if (super.isDebug)
					Logger.debugln("IO270.initializeRadio", "Hardware Revision="
							+ hardwareRevision);
			}
			// Cleared first. If a CGMR status line reaches modemStatus while the command runs,
			// that value is kept instead of the last command response.
			softwareRevision = null;
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio",
					"AT+CGMR?".getBytes());
			if (success) {
				if (softwareRevision == null)
					softwareRevision = super.getLastRadioCommandResponse();
				if (super.isDebug)
					Logger.debugln("IO270.initializeRadio", "Software Revision="
							+ softwareRevision);
			}
			String rev = null;
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT+GMM?".getBytes());
			if (success) {
				// Example: a reply of X1 with softwareRevision R2 gives "Software Type: X1, Rev:
				// R2". An empty reply leaves softwareRevision as it was.
				if (rev == null)
					rev = super.getLastRadioCommandResponse();
				if (AvidUtil.isSet(rev)) {
					softwareRevision = "Software Type: " + rev + ", Rev: " + softwareRevision;
				}
				if (super.isDebug)
					Logger.debugln("IO270.initializeRadio", "Software Revision="
							+ softwareRevision);
			}
			// The remote address is only logged; setNAT and mapPorts later query the modem's own
			// address separately.
			String ip = getIP(true);
			if (AvidUtil.isSet(ip)) {
				Logger.log("IO270.initializeRadio", "Remote IP = " + ip);
			}

			super.watchDogTimer.resetWatchDogTimer(this);

			// Cleared again so checkRegistrationStatus waits for a fresh registration line from
			// the network.
			super.radioStatus.radioEnabled = false;

			// Set the Registration Mode
			success = setRegistrationMode(registrationMode, preferredCarrier, false);
			// Waits up to 120 seconds for registration. A timeout is logged by
			// checkRegistrationStatus but does not stop initialization.
			success = checkRegistrationStatus(120);

			super.watchDogTimer.resetWatchDogTimer(this);

			// Initialize The SIM
			success = initializeSIM();

			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT+CRC=1".getBytes());
			// Enable the incoming call status
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT+CLIP=1".getBytes());
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT+VTD=3".getBytes());

			success = setNAT();
			//
			// Use the default additional AT commands if none are configured
			//
			if (!AvidUtil.isSet(super.getATInitializationStr()) || super.getATInitializationStr() == "")
				super.setATInitializationStr("AT+WS46=24|AT+WS45=4|AT+WVGPS=2");
			success = sendAdditionalATCommands();

			//
			// Port Mapping for peer devices, port is redirected back to the radio
			//
			success = mapPorts(mapInboundPorts);

			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT+CR=1".getBytes());
			// Store changes to User Profile 2
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT&W2".getBytes());
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeRadio", "AT&Y2".getBytes());

			// Query the RSSI
			this.getRSSI();
			super.radioStatus.inRange = true;
			super.radioStatus.radioEnabled = true;
			super.radioStatus.radioTurnedOn = true;
			windStatus = 0;

			Logger.log("IO270.initializeRadio", "Finished but encountered " + errorEventCounter
							+ " errors, " + infoEventCounter + " information messages");
			success = true;
		} catch (IOException e) {
			Logger.log("IO270.initializeRadio", "IOException", e);
		} catch (Exception e) {
			Logger.log("IO270.initializeRadio", "Exception", e);
		} finally {
			// Clears the monitor bypass and the initializeRadio flag on every path, including
			// exceptions.
			super.inputStreamMonitor.setBypass(false);
			initializeRadio = false;
		}
		return success;
	}

	/**
	 * Reads the phone number, the IMSI and the serial number with the base critical-command flag
	 * set, then notifies listeners with UPDATED_SIM_INFORMATION. It returns true unless an
	 * IOException occurs, and the finally block always clears the flag.
	 */
	private boolean initializeSIM() {
		boolean success = false;
		try {
			super.performingCriticalATCommand = true;
			//Load the current Phone number if one is not set
			if (!AvidUtil.isSet(phoneNumber))
				success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeSIM", "AT+CNUM".getBytes());
			if (!AvidUtil.isSet(phoneNumber))
				Logger.log("IO270.initializeSIM", "ERROR-No phone number set or in SIM");
			// Get The IMSI Number from the SIM.
			super.radioStatus.imsi = null;
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeSIM", "AT+CIMI".getBytes());
			if (success) {
				if (super.radioStatus.imsi == null) {
					String reply = super.getLastRadioCommandResponse();
					if (AvidUtil.isSet(reply))
						super.radioStatus.imsi = reply;
				}
				Logger.log("IO270.initializeSIM", "IMSI=" + super.radioStatus.imsi);
			}
			// Get the ESN number
			super.radioStatus.esn = null;
			success = sendRadioCommandWaitingUntilRadioReady("IO270.initializeSIM", "AT+CGSN".getBytes());
			if (success) {
				if (super.radioStatus.esn == null) {
					String reply = super.getLastRadioCommandResponse();
					if (AvidUtil.isSet(reply))
						super.radioStatus.esn = reply;
				}
				Logger.log("IO270.initializeSIM", "ESN=" + super.radioStatus.esn);
			}
			super.watchDogTimer.resetWatchDogTimer(this);
			super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_SIM_INFORMATION);
			success = true;
		} catch (IOException e) {
			Logger.log("IO270.initializeSIM", e);
		} finally {
			super.performingCriticalATCommand = false;
		}
		return success;
	}

	public void enableInputStreamMonitor() {
		super.enableInputStreamMonitor(MODEM_EVENT_CODES);
	}

	/**
	 * Stores mode in registrationMode and returns false. No command is sent to the radio from
	 * here, and before start it only logs a warning ahead of storing the value.
	 */
	public boolean setRegistrationMode(int mode, String preferredCarrier, boolean checkRegistration) {
		boolean success = false;
		try {
			String carrierName = "";
			int registrationTimeout = 10000;
			if (checkRegistration)
				registrationTimeout = 30000;
			if (!super.isStarted())
				Logger.log("IO270.setRegistrationMode", "Cannot set Registration status until Radio has been started");
			registrationMode = mode;
			this.preferredCarrier = carrierName;
		} catch (Exception e) {
			Logger.debugln("IO270.setRegistrationMode", "Exception setting mode to " + mode
							+ " for carrier " + preferredCarrier, e);
		}
		return success;
	}

	public boolean isRadioReady() {
		// The radio is not ready while a new SIM card is being initialized
		return (newSIMInserted) ? false : super.isRadioReady();
	}

	/**
	 * Returns true at once when PPP is already up. Otherwise it runs start if the radio is not
	 * started, then makes a single registration-checked PPP attempt through startPPP().
	 */
	public boolean startNetworkConnection() {
		boolean success = false;
		super.isDebug = Logger.isDebug();
		if (super.isPPPUp())
			success = true;
		else {
			if (!super.isStarted()) {
				if (start(app, communicator)) {
					if (super.isDebug)
						Logger.debugln("IO270.startNetworkConnection", "Started Correctly");
				} else if (super.isDebug)
					Logger.debugln("IO270.startNetworkConnection", "Start Failed");
			}
			if (super.isStarted()) {
				success = this.startPPP();
			}
		}
		return success;
	}

	/**
	 * Closes any open base socket before taking PPP down. Close errors are logged and the method
	 * still returns true.
	 */
	public boolean stopNetworkConnection() {
		super.isDebug = Logger.isDebug();
		if (super.socketOpen) {
			try {
				super.closeSocket();
			} catch (RadioException e) {
				Logger.log("IO270.stopNetworkConnection", e);
			}
		}
		if (super.isPPPUp()) {
			super.stopPPP();
		}
		return true;
	}

	public boolean isNetworkActive() {
		return super.isPPPUp();
	}

	/**
	 * Hands the last message out once: a second call returns null until modemStatus or the UDP
	 * thread stores a new one.
	 */
	public Message getLastSMSMessage() {
		Message msg = lastSMSMessage;
		lastSMSMessage = null;
		return msg;
	}

	/**
	 * Sends text with AT+CMGS using a 15-second response timeout; for example, number 123 and text
	 * HI give AT+CMGS="123", a carriage return, HI and then Ctrl-Z. Text longer than 160
	 * characters is cut to its first 160, with a warning. The CMGS branch of modemStatus stores
	 * the message number that the debug log shows.
	 */
	public boolean sendSMSMessage(String destinationNumber, String message) throws IOException {
		super.isDebug = Logger.isDebug();
		boolean sent = false;
		if (super.isDebug)
			Logger.debugln("IO270.sendSMSMessage", "SMS to " + destinationNumber + " Msg=" + message);
		int msgLength = message.length();
		if (msgLength > 160) {
			String realMsg = message.substring(0, 160);
			Logger.log("IO270.sendSMSMessage", "WARNING, SMS shortened from " + msgLength
							+ " to 160 chars. Msg=" + realMsg);
		}
		// The buffer starts at 240 characters and grows if the command is longer.
		StringBuffer cmd = new StringBuffer(SMS_MESSAGE_MAX_SIZE * 2);
		cmd.append("AT+CMGS=\"").append(destinationNumber).append("\"\r").append(msgLength > 160 ? message.substring(0, 160) : message);
		cmd.append('\u001a'); // Control-Z
		try {
			sent = super.sendRadioCommandToActiveRadio("IO270.sendSMSMessage", cmd.toString()
							.getBytes(), true, 15 * 1000, 3);
			if (super.isDebug) {
				if (sent)
					Logger.debugln("IO270.sendSMSMessage", "SMS send successfully, SMS#="
									+ super.radioStatus.lastSMSMessageSentNum);
				else
					Logger.debugln("IO270.sendSMSMessage", "ERROR, SMS not sent successfully");
			}
		} catch (Exception e) {
			Logger.log("IO270.sendSMSMessage", e);
		}
		cmd = null;
		return sent;
	}

	/**
	 * Synchronized so that concurrent callers do not overwrite each other's reading. rssi is set
	 * to -1 first, so a failed command returns -1. An unparseable reply stores and returns
	 * Integer.MAX_VALUE, which AvidUtil.parseInt gives for bad input.
	 */
	public synchronized int getRSSI() {
		boolean isDebugLevel2 = Logger.isDebugLevel2();
		super.radioStatus.rssi = -1;
		try {
			if (sendRadioCommandWaitingUntilRadioReady("IO270.getRSSI", new byte[] { 'A',
					'T', '+', 'W', 'S', '5', '0', '?' })) {
				super.radioStatus.rssi = AvidUtil.parseInt(super.getLastRadioCommandResponse());
				if (super.radioStatus.rssi != Integer.MAX_VALUE) {
					if (isDebugLevel2)
						Logger.debugln("IO270.getRSSI", "Signal Strength = "
								+ super.radioStatus.rssi);
				} else
					Logger.log("IO270.getRSSI", "Error retreiving RSSI rssi ="
							+ super.radioStatus.rssi);
			}
		} catch (Exception e) {
			Logger.log("IO270.getRSSI", e);
		}
		return super.radioStatus.rssi;
	}

	public String getStatusString() {
		return "";
	}

	/**
	 * Dials only when isRadioReady is true and command mode was entered without a PPP abort. It
	 * makes up to three ATD attempts and waits pppConnectTime before each retry.
	 */
	public boolean dialPPPConnectionToRadio() {
		boolean success = false;
		super.isDebug = Logger.isDebug();

		if (isRadioReady()) {
			try {
				success = super.enterCommandMode(true);
				if (success && !super.isPPPAbort()) {
					int tries = 0;
					// Example: failures on attempts 1 and 2 and success on attempt 3 wait twice
					// and return true. An abort between attempts ends the loop with false.
					do {
						if (tries > 0) {
							AvidUtil.waitHere(super.pppConnectTime);
						}
						success = super.sendRadioCommand("IO270.dialPPPConnectionToRadio", ("ATD"
								+ super.pppPhoneNumber).getBytes(),
								AT_Radio_Modem.RADIO_CONNECT_RESPONSE, super.pppDialTime);
						tries++; // keep track of tryies
						// The base PPP start timer is reset after every dial attempt.
						super.pppStartTimer = 0;
						if (super.isDebug)
							Logger.debugln("IO270.dialPPPConnectionToRadio", "Connect Status="
									+ success + " attempt #" + tries);
					} while (!success && !super.isPPPAbort() && (tries < 3));
					return success;
				}
				// Reached only when command mode failed or a PPP abort was already set.
				Logger.log("IO270.dialPPPConnectionToRadio",
						"Modem not responding, cannot connect");
			} catch (IOException e) {
				Logger.log("IO270.dialPPPConnectionToRadio", e);
			}
		} else {
			if (super.isDebug)
				Logger.debugln("IO270.dialPPPConnectionToRadio",
						"Not in range or radio not enabled - Cannot connect");
		}
		return success;
	}

	/**
	 * Returns false without touching the radio when the base m2m_io is missing. When switching
	 * off, it first turns the radio reset line on and waits 10 seconds before the base call.
	 */
	public boolean setRadioOn(boolean on) {
		if (super.m2m_io != null) {
			if (on == false) {
				if (super.isDebug)
					Logger.debugln("IO270.setRadioOn", "Powering down IO270");
				M2M_IO.setRadioResetOn(true);
				AvidUtil.waitHere(10);
			}
			return super.setRadioOn(on);
		}
		return false;
	}

	public final String receiveDataString() {
		return receiveDataString(0);
	}

	/**
	 * Takes the next queued message using the queue's wait with the given timeout, and returns its
	 * text. It returns null when no message is obtained.
	 */
	public final String receiveDataString(int timeout) {
		String dataString = null;
		Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
		if (message != null) {
			dataString = message.getDataString();
		}
		return dataString;
	}

	public final int receiveDataByteArray(byte[] buff, int off, int len) {
		return receiveDataByteArray(buff, off, len, 0);
	}

	/**
	 * Copies at most len bytes of the next message into buff at off, and the rest of that message
	 * is lost. For example, a 300-byte message with len 256 copies 256 bytes and returns 256. A
	 * message without a byte buffer returns 0.
	 */
	public final int receiveDataByteArray(byte[] buff, int off, int len, int timeout) {
		int bytesRead = 0;
		Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
		if (message != null) {
			byte[] data = message.getDataBuffer();
			if (data != null) {
				bytesRead = data.length;
				if (bytesRead <= len) {
					ArrayUtils.arraycopy(data, 0, buff, off, bytesRead);
				} else {
					ArrayUtils.arraycopy(data, 0, buff, off, len);
					bytesRead = len;
				}
			}
		}
		return bytesRead;
	}

	/**
	 * Sends one string through HTTP, or through SMS when HTTP is off, and returns true only when
	 * the server replied or the SMS was accepted. Each HTTP reply is queued as an inbound message.
	 * If neither transport flag is set, nothing is sent and the result is false.
	 */
	public final boolean sendDataString(String dataStr) {
		super.isDebug = Logger.isDebug();
		boolean success = false;
		setLed(1);
		if (useHTTP) {
			try {
				if (super.isDebug)
					Logger.debugln("IO270.sendDataString", "Using TCPIP Server=" + serverIPAddress
							+ ':' + serverPortAddress + serverHttpSendPage + " dataStr=" + dataStr);
				if (isRadioReady()) {
					// Up to three PPP attempts, 10 seconds apart.
					success = startPPP(3, 10);
					if (success) {
						success = false;

						synchronized (serverSpinLock) {
							// The data is trimmed and URL-escaped, then sent to the send page with
							// the HTTP/1.1 and user-agent options read from the configuration.
							String reply = super.performHTTPGet(serverIPAddress, serverPortAddress,
									serverHttpSendPage, AvidUtil.escapeURLchars(dataStr.trim()),
									null, serverHttpUseHttp11, serverHttpSendUserAgent);
							if (reply != null) {
								if (super.isDebug)
									Logger.debugln("IO270.sendDataString", "Server returned="
											+ reply);
								// The server reply is queued like any inbound message, so callers
								// read it with receiveDataString.
								Message msg = new Message();
								msg.setDataString(reply);
								this.receivedMsgQueue.add(msg);
								success = true;
							} else {
								if (super.isDebug)
									Logger.debugln("IO270.sendDataString", "Nothing returned");
								success = false;
							}
							super.radioStatus.updateLastCommunicationsTimestamp();
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.sendDataString", "PPP didn't start");
					}
				} else {
					if (super.isDebug) {
						Logger.debug("IO270.sendDataString", "Cannot start PPP Network connection ");
						if (newSIMInserted)
							Logger.debug("New SIM inserted; ");
						if (!super.radioStatus.radioEnabled)
							Logger.debugln("Radio not enabled; ");
						if (!super.radioStatus.inRange)
							Logger.debugln("Out of range; ");
						Logger.debugln();
					}
					// When the radio is not ready, the method pauses 15 seconds before returning
					// false.
					AvidUtil.waitHere(15);
				}
			} catch (RadioException e) {
				Logger.log("IO270.sendDataString", "RadioException sending", e);
			} catch (Exception e) {
				Logger.log("IO270.sendDataString", "Exception sending", e);
			} finally {
				try {
					// if no more messages are waiting to be sent, poll the server
					// before hanging up PPP
					if (super.communicator != null) {
						// PPP is hung up only when the communicator's send queue holds at most one
						// entry; with more entries the link stays up for the next send. When
						// polling is enabled, the server is polled after a 5-second pause before
						// the hang-up. Without a communicator PPP is always released.
						if (super.communicator.getSendQueueSize() <= 1) {
							if (isServerM2mxmlPollingEnabled()) {
								AvidUtil.waitHere(5);
								this.pollM2mxmlServer();
							}
							stopPPP(super.pppHangTime);
						}
					} else {
						stopPPP(super.pppHangTime);
					}
				} catch (Exception ie) {
					Logger.log("IO270.sendDataString", "Closing socket", ie);
				}
			}
		} else if (useSMS) {
			if (super.isDebug)
				Logger.debugln("IO270.sendDataString", "Using SMS Server#="
						+ serverSMSNumber + " dataStr=" + dataStr);
			try {
				success = sendSMSMessage(serverSMSNumber, dataStr);
				super.radioStatus.updateLastCommunicationsTimestamp();
			} catch (Exception e) {
				Logger.log("IO270.sendDataString", "Sending SMS", e);
			}
		}
		setLed(2);
		return success;
	}

	public final boolean sendDataByteArray(byte[] data) {
		// Nothing supported now!
		return false;
	}

	/**
	 * @return -1 If there is no maximum message size, or 120 for SMS
	 */
	public int getMaximumMessageSize() {
		// The SMS limit is reported whenever useSMS is set, even when useHTTP is set too.
		if (useSMS)
			return SMS_MESSAGE_MAX_SIZE;
		return -1;
	}

	/**
	 * Requests the poll page repeatedly, queuing one message per reply, until a reply holds no
	 * message marker or nothing comes back. It returns whether at least one message was read, not
	 * the result of the last request.
	 */
	public boolean pollM2mxmlServer() {
		super.isDebug = Logger.isDebug();
		boolean isDebugLevel2 = Logger.isDebugLevel2();
		boolean success = false;
		if (!serverM2mxmlPollingEnabled) {
			Logger.log("IO270.pollM2mxmlServer", "Server M2MXML Polling is not enabled");
			return success;
		}
		if (super.isDebug)
			Logger.debugln("IO270.pollM2mxmlServer", "Polling server " + serverIPAddress
					+ " for M2MXML messages");
		boolean wasPppInUse = false;
		boolean readAMessage = false;
		if (useHTTP) {
			try {
				// Captured before startPPP, so the finally block hangs up only a link that this
				// call brought up.
				wasPppInUse = isPPPInUse();
				success = startPPP(3, 10);
				if (success) {
					synchronized (serverSpinLock) {
						super.isDebug = Logger.isDebug();
						isDebugLevel2 = Logger.isDebugLevel2();
						// Runs under serverSpinLock so that a send cannot interleave with the poll
						// requests.
						do {
							success = false;
							// The device ID is appended as it is; for example, page /poll?id= and
							// ID 42 give /poll?id=42.
							String request = serverHttpM2mxmlPollPage;
							if (super.app != null)
								request = request + super.app.getUniqueDeviceID();
							if (super.isDebug)
								Logger.debugln("IO270.pollM2mxmlServer", "HTTP Request=" + request);
							String reply = super.performHTTPGet(serverIPAddress,
									serverPortAddress, request);
							if (reply != null) {
								if (isDebugLevel2)
									Logger.debugln("IO270.pollM2mxmlServer", "Server returned="
											+ reply);
								// The reply is searched for "<msg" first and then "<M2MXML". Text
								// before the marker is dropped and the rest is URL-unescaped
								// before it is queued.
								int msgStart = reply.indexOf("<msg");
								if (msgStart < 0)
									msgStart = reply.indexOf("<M2MXML");
								if (msgStart >= 0) {
									reply = AvidUtil.unEscapeURLchars(reply.substring(msgStart));
									if (super.isDebug)
										Logger.debugln("IO270.pollM2mxmlServer",
												"Server returned=" + reply);
									else
										Logger.log("IO270.pollM2mxmlServer",
												"Server returned M2MXML message");
									// Send reply to communicator
									Message msg = new Message();
									msg.setDataString(reply);
									this.receivedMsgQueue.add(msg);
									success = true;
									readAMessage = true;
								} else {
									if (readAMessage) {
										if (super.isDebug)
											Logger.debugln("IO270.pollM2mxmlServer",
													"No more M2MXML messages waiting");
									} else {
										if (super.isDebug)
											Logger.debugln("IO270.pollM2mxmlServer",
													"No M2MXML messages waiting");
									}
								}
							} else {
								if (super.isDebug)
									Logger.debugln("IO270.pollM2mxmlServer",
											"Nothing returned from server");
							}
							// The communication timestamp is updated after every request,
							// including empty or null replies.
							super.radioStatus.updateLastCommunicationsTimestamp();
						} while (success);
					}
				} else {
					Logger.log("IO270.pollM2mxmlServer", "PPP didn't start");
				}
			} catch (RadioException e) {
				Logger.log("IO270.pollM2mxmlServer", "RadioException sending", e);
			} catch (Exception e) {
				Logger.log("IO270.pollM2mxmlServer", "Exception sending", e);
			} finally {
				try {
					// hang up PPP unless it was already in use before polling
					if (!wasPppInUse)
						stopPPP(super.pppHangTime);
				} catch (Exception ie) {
					Logger.log("IO270.pollM2mxmlServer", "stopPPP", ie);
				}
			}
		} else {
			Logger.log("IO270.pollM2mxmlServer", "Server M2MXML polling only works with TCPIP");
		}
		// readAMessage is false when PPP failed, when polling is disabled or when an exception hit
		// the first request.
		return readAMessage;
	}

	/**
	 * @see com.brivonia.radio.ADRadio#isServerM2mxmlPollingEnabled()
	 */
	public boolean isServerM2mxmlPollingEnabled() {
		return serverM2mxmlPollingEnabled;
	}

	public boolean setRadioFeature(int feature, Object[] parameters) {
		return false;
	}

	/**
	 * Returns the configured number first, then radioStatus.radioMSN, and asks the radio only when
	 * both are unset. An exception is logged, and the current phoneNumber is returned.
	 */
	public String getRadioMSN() {
		if (AvidUtil.isSet(phoneNumber))
			return phoneNumber;
		if (AvidUtil.isSet(super.radioStatus.radioMSN))
			return super.radioStatus.radioMSN;
		super.isDebug = Logger.isDebug();
		try {
			// If a new SIM card has been inserted, we have to read the phone
			// number again
			if (newSIMInserted) {
				// Wait up to 60 seconds for SIM to be initialized
				for (int i = 0; newSIMInserted && i < 60; i++)
					AvidUtil.waitHere(1);
			}
			if (!newSIMInserted) {
				// The CNUM branch of modemStatus overwrites this value when the reply arrives
				// during the command. The isSet check then decides which log line is written.
				phoneNumber = " ";
				if (sendRadioCommandToActiveRadio("IO270.getRadioMSN", "AT+CNUM".getBytes(), true,
								10000, 1)) {
					if (AvidUtil.isSet(phoneNumber)) {
						if (super.isDebug)
							Logger.debugln("IO270.getRadioMSN", super.radioName + " PhoneNumber = "
									+ phoneNumber);
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.getRadioMSN", "Error reading Phone number for "
									+ super.radioName);
					}
				} else {
					Logger.log("IO270.getRadioMSN", "ERROR reading phone number from Radio");
				}
			} else {
				Logger.log("IO270.getRadioMSN", "ERROR SIM removed from radio, cannot read phone number");
			}
		} catch (Exception e) {
			Logger.log("IO270.getRadioMSN", e);
		}
		return phoneNumber;
	}

	/**
	 * Handles one status line of the form KEYWORD: text. For example, "CREG: 1" gives keyword CREG
	 * and command 1. Most branches update radioStatus, notify threads waiting on it and tell
	 * listeners. The return value counts the bytes this method read from inputStream beyond the
	 * line, which only the SMS branch reads. Exceptions are logged and never thrown.
	 */
	public int modemStatus(final String stringBuffer, InputStream inputStream) {
		super.isDebug = Logger.isDebug();
		boolean isDebugLevel2 = Logger.isDebugLevel2();
		int bytesDiscarded = 0;
		int bytesRead = 0;
		String keyword = null;
		String command = null;
		Message message = null;
		try {
			// Split the status line into keyword and value
			int index = stringBuffer.indexOf(':');
			// A line without a colon, or with the colon first, is ignored: no counters change, no
			// listeners are called and 0 is returned.
			if (index > 0) {
				eventCounter++;
				keyword = stringBuffer.substring(0, index).trim().toUpperCase();
				// check if there is a rest to the line
				if (index < stringBuffer.length())
					command = stringBuffer.substring(index + 1).trim();
				else
					command = "";
				// Handle the Newly Received SMS Message
				if (keyword.equals("CMT") || keyword.equals("CMGR") || keyword.equals("CBM") || keyword.equals("CMGL")) {
					try {
						// The critical-command flag stays set for the whole SMS exchange,
						// including the acknowledgement and the delete, and the finally block
						// clears it.
						super.performingCriticalATCommand = true;
						setLed(1);
						// get the Sender
						String[] fields = AvidUtil.parseCSVString(command);
						message = new Message();
						int deleteIndex = 0;
						// The sender comes from the second field for CMGR and from the third field
						// for CMGL with at least three fields, where the first field is the store
						// index used for deletion. Otherwise it comes from the first field.
						if (keyword.equals("CMGR")) {
							message.setSender(AvidUtil.unquoteString(fields[1]));
						} else if (keyword.equals("CMGL") && fields.length >= 3) {
							deleteIndex = AvidUtil.parseInt(AvidUtil.unquoteString(fields[0]));
							message.setSender(AvidUtil.unquoteString(fields[2]));
						} else {
							message.setSender(AvidUtil.unquoteString(fields[0]));
						}
						// the message text follows on the next line
						byte[] byteBuffer = new byte[256];
						// The body is read from the next line into a 256-byte buffer, waiting up
						// to 3000 ms for a carriage return.
						bytesRead = AvidUtil.readBytesUntilChar(inputStream, byteBuffer, '\r', 3000);
						// The last byte counted in bytesRead is left out of the body, and one more
						// byte is counted as discarded. For example, bytesRead 6 stores 5 body
						// bytes and reports 7 discarded.
						bytesDiscarded = bytesDiscarded + bytesRead + 1;
						if (bytesRead > 1) {
							message.setDataBuffer(byteBuffer, 0, (bytesRead - 1));
							if (isDebug) {
								Logger.debugln();
								Logger.debugln("IO270.modemStatus", "STATUS " + keyword + " ="
										+ command + " sender=" + message.getSender()
										+ " message=" + message.getDataString());
							} else
								Logger.log("IO270.modemStatus", "SMS Received from "
										+ message.getSender() + " message="
										+ message.getDataString());
							// CBM messages are logged and deleted but not queued, stored or passed
							// to listeners.
							if (keyword.equals("CMT") || keyword.equals("CMGR") || keyword.equals("CMGL")) {
								this.receivedMsgQueue.add(message);
								this.lastSMSMessage = message;
								super.radioStatus.updateLastCommunicationsTimestamp();
								synchronized (lastSMSMessage) {
									lastSMSMessage.notifyAll();
								}
								if (super.radioModemListenerList != null
										&& super.radioModemListenerList.size() > 0) {
									// Notify all the listeners of the received
									// Message
									for (int i = 0; i < super.radioModemListenerList.size(); i++) {
										((RadioModemListener) super.radioModemListenerList.elementAt(i))
												.smsMessage(message);
									}
								}
							}
							// Clear any extraneous return characters and white
							// space
							if (inputStream.available() > 0)
								inputStream.read();
							// Acknowledge the received message
							if (newSmsMessageMode == 2 && keyword.equals("CMT")) {
								if (super.isDebug)
									Logger.debugln("IO270.modemStatus", "Acknowledging SMS");
								sendByteswithEOL("IO270.modemStatus", new byte[] { 'A', 'T',
										'+', 'C', 'N', 'M', 'A', } );
							}
						} else {
							if (isDebug) {
								Logger.debugln();
								Logger.debugln("IO270.modemStatus", "STATUS CMT New SMS ="
										+ command + " but no message");
							} else
								Logger.log("IO270.modemStatus", "SMS Received from "
										+ message.getSender()
										+ " but no data received");
						}
						// ALWAYS DELETE THE MESSAGE FROM RADIO SIM
						if (deleteIndex > 0)
							sendByteswithEOL("IO270.modemStatus", 
									new StringBuffer().append("AT+CMGD=").append(deleteIndex).toString().getBytes());
						else
							sendByteswithEOL("IO270.modemStatus", new byte[] { 'A', 'T',
									'+', 'C', 'M', 'G', 'D', '=', '1',',','1'});
					} finally {
						super.performingCriticalATCommand = false;
						message = null;
						setLed(2);
					}
				} else if (keyword.equals("CMTI")) {
					try {
						super.performingCriticalATCommand = true;
						// Message signifies there is a message waiting at the specified index
						Logger.log("IO270.modemStatus", "CMTI Status = " + command);
						index = command.indexOf("\",");
						if (index >= 0)
						{
							try {
								int msgNum = Integer.parseInt(command.substring(index+2));
								int i = command.indexOf("\"");
								if (i >= 0 && i < index) {
									// Example: "SM",1 with store "MT" switches to SM, while "MT",1
									// keeps the store and only lists it.
									String store = command.substring(i+1, index);
									if (AvidUtil.isSet(store)) 
									{
										if (!defaultSMSStore.equals(store) || msgNum >= 3) 
										{
											if (super.isDebug)
												Logger.debugln("IO270.modemStatus", "Changing default SMS message store to " + store);
											// this could've been a cell broadcast store, or any other.
											defaultSMSStore = store;
											sendByteswithEOL("IO270.modemStatus", 
													new StringBuffer().append("AT+CPMS=\"").append(defaultSMSStore).append('"').toString().getBytes());
										}
									}
								}
								sendByteswithEOL("IO270.modemStatus", "AT+CMGL=\"ALL\"".getBytes());
							} catch (NumberFormatException nfe) {
								Logger.log("IO270.modemStatus", "Cannot read message number in "+command.substring(index+4));
							} catch (Exception e) {
								Logger.log("IO270.modemStatus", "Handling SMS message " + command);
							}
						}
					} finally {
						super.performingCriticalATCommand = false;
					}
				} else if (keyword.equals("CDS")) {
					// Message signifies there is a status update on a sent message
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "CDS SMS Status = " + command);
				} else if (keyword.equals("CDSI")) {
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "CDSI SMS Status = " + command);
				} else if (keyword.equals("CR")) {
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "CR Status = " + command);
				} else if (keyword.equals("CIMI")) {
					// get the IMSI Number of the SIM Card.
					super.radioStatus.imsi = command;
					if (isDebug)
						Logger.debugln("IO270.modemStatus", "CIMI IMSI = "
								+ super.radioStatus.imsi);
					synchronized (super.radioStatus) {
						super.radioStatus.notifyAll();
					}
				} else if (keyword.equals("CMGS")) {
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "CMGS SMS Message #" + command);
					// Only a parsable number is stored in lastSMSMessageSentNum, and threads
					// waiting on radioStatus are woken.
					int msgNum = AvidUtil.parseInt(command);
					if (msgNum != Integer.MAX_VALUE) {
						synchronized (super.radioStatus) {
							super.radioStatus.lastSMSMessageSentNum = msgNum;
							super.radioStatus.notifyAll();
						}
					}
				} else if (keyword.equals("CPMS")) {
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "CPMS SIM Message Store = " + command);
				} else if (keyword.equals("CCID")) {
					// get the CCID Number of the SIM Card.
					simCcid = command;
					Logger.log("IO270.modemStatus", "SIM CCID = " + simCcid);				
				} else if (keyword.equals("CSMP")) {
					// SMS Configuration
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "CSMP Status = " + command);
				} else if (keyword.equals("CSMS")) {
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "CSMS SMS Message Status = " + command);
				} else if (keyword.equals("CSQ")) {
					// Get Signal Quality
					int signalStrengthIndex;
					int rssi = -1;
					String[] fields = AvidUtil.parseCSVString(command);
					if (fields.length >= 1) {
						rssi = AvidUtil.parseInt(fields[0]);
						if (rssi != Integer.MAX_VALUE) {
							// Some Return Signal Quality reporting numbers vary
							// between 0-31,
							// whereas others return dBm signals from
							// -75 to -105 (31 down to 0):
							if (rssi != -1 && rssi != 99) {
								if (rssi >= 0 && rssi <= 31)
									// scale 0-31 to roughly 0-100
									signalStrengthIndex = rssi * 3;
								else if (rssi >= 75 && rssi <= 105)
									// scale -75 to -105 dBm to roughly 0-100
									signalStrengthIndex = (105 - rssi) * 3;
								else
									signalStrengthIndex = rssi;
								super.radioStatus.rssi = signalStrengthIndex;
								if (super.isDebug)
									Logger.debugln("IO270.modemStatus", "RSSI/CSQ=" + rssi + " ("
											+ command + ")");
							} else {
								if (super.isDebug)
									Logger.debugln("IO270.modemStatus",
											"Error reading RSSI. CSQ=" + rssi + "  " + command);
								super.radioStatus.rssi = -1;
							}
							synchronized (super.radioStatus) {
								super.radioStatus.notifyAll();
							}
						}
					}
				} else if (keyword.startsWith("CGM") || keyword.startsWith("WGM") || keyword.equals("GM")) {
					Logger.log("IO270.modemStatus", keyword + ": " + command);
					// Only CGMR changes state, by replacing softwareRevision; the other revision
					// keywords are just logged.
					if (keyword.equals("CGMR"))
						softwareRevision = command;
				} else if (keyword.equals("CNUM")) {
					String[] fields = AvidUtil.parseCSVString(command);
					// With three or more fields the second field is taken as the number; with two
					// fields the first field is taken. The number is copied into both phoneNumber
					// and radioStatus.radioMSN.
					if (fields.length >= 2) {
						String number = null;
						if (fields.length >= 3) {
							if (fields[0].trim().equalsIgnoreCase("\"Phone\"") || number == null)
								number = AvidUtil.unquoteString(fields[1]);
						} else {
							number = AvidUtil.unquoteString(fields[0]);
						}
						if (number != null) {
							phoneNumber = number;
							Logger.log("IO270.modemStatus", "CNUM Phone number = " + phoneNumber);
							synchronized (super.radioStatus) {
								super.radioStatus.radioMSN = phoneNumber;
								super.radioStatus.notifyAll();
							}
						}
					} else {
						Logger.log("IO270.modemStatus", "Unknown CNUM = " + command);
					}
				} else if (keyword.equals("CLIP")) { // CALLING LINE IDENTIFICATION
					String[] fields = AvidUtil.parseCSVString(command);
					if (fields.length >= 1) {
						// If unquoting returns null, the raw field is used as the calling number.
						String number = AvidUtil.unquoteString(fields[0]);
						if (number == null)
							number = fields[0];
						synchronized (super.radioStatus) {
							super.radioStatus.callingPhoneNumber = number;
							super.radioStatus.notifyAll();
						}
						Logger.log("IO270.modemStatus", "CLIP Calling number = " + number);
						super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_INCOMING_CALLER_ID);
					} else {
						Logger.log("IO270.modemStatus", "Unknown CLIP = " + command);
					}
				} else if (keyword.equals("CRING") || keyword.equals("RING")) { // INCOMING CALL
					String callType = "Unknown Call";
					// The call type is stored for listeners and cleared again by WEND.
					if (command != null) {
						callType = command;
						Logger.log("IO270.modemStatus", keyword + " Incoming " + callType + " call");
					} else {
						Logger.log("IO270.modemStatus", keyword + " Incoming CALL");
					}
					synchronized (super.radioStatus) {
						super.radioStatus.incomingCallType = callType;
						super.radioStatus.notifyAll();
					}
					super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_INCOMING_CALL_TYPE);
				} else if (keyword.equals("WORG")) { // Outgoing Call
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "WORG Calling Phone# " + command);
					// Stored without a notify or a listener update.
					super.radioStatus.callingPhoneNumber = command;
					infoEventCounter++;
				} else if (keyword.equals("WCNT")) { // Call connected
					if (command != null) {
						int value = AvidUtil.parseInt(command);
						// Every WCNT line marks a call in progress; the value only selects the log
						// text.
						switch (value) {
						case 3:
						case 17:
						case 0x8000:
							Logger.log("IO270.modemStatus", "WCNT Voice call in progress. "
									+ value);
							break;
						case 2:
						case 9:
						case 0x37:
							Logger.log("IO270.modemStatus", "WCNT Loopback call in progress. "
									+ value);
							break;
						default:
							Logger.log("IO270.modemStatus", "WCNT Call in progress. " + command);
							break;
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "WCNT Call Connected");
					}
					synchronized (super.radioStatus) {
						super.radioStatus.callInProgress = true;
						super.radioStatus.notifyAll();
					}
					super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);
					infoEventCounter++;
				} else if (keyword.equals("WANS")) { // Answer call
					if (command != null) {
						int value = AvidUtil.parseInt(command);
						// Every WANS line also marks a call in progress; the value only chooses
						// the message.
						switch (value) {
						case 0:
							Logger.log("IO270.modemStatus", "WANS Incoming call answered");
							break;
						case 1:
							Logger.log("IO270.modemStatus", "WANS Outgoing call answered");
							break;
						default:
							Logger.log("IO270.modemStatus", "WANS Call Answered. " + command);
							break;
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "WANS Call Answered");
					}
					synchronized (super.radioStatus) {
						super.radioStatus.callInProgress = true;
						super.radioStatus.notifyAll();
					}
					super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);
					infoEventCounter++;
				} else if (keyword.equals("WEND")) { // End call
					if (command != null) {
						int value = AvidUtil.parseInt(command);
						// Every WEND line ends the call state: callInProgress is cleared and the
						// incoming call type removed, whatever the value.
						switch (value) {
						case 0:
							Logger.log("IO270.modemStatus", "WEND:0 Phone is offline");
							break;
						case 20:
							Logger.log("IO270.modemStatus", "WEND:20 Phone is CDMA locked");
							break;
						case 21:
							Logger.log("IO270.modemStatus", "WEND:21 Phone has no service");
							break;
						case 22:
							Logger.log("IO270.modemStatus", "WEND:22 Call Faded/Dropped");
							break;
						case 23:
							Logger.log("IO270.modemStatus", "WEND:23 Received Intercept from Base Station");
							break;
						case 24:
							Logger.log("IO270.modemStatus", "WEND:24 Received Reorder from Base Station");
							break;
						case 25:
							Logger.log("IO270.modemStatus", "WEND:25 Received a Release from Base Station (This is a normal call termination)");
							break;
						case 26:
							Logger.log("IO270.modemStatus", "WEND:26 Service Option rejected by Base Station");
							break;
						case 27:
							Logger.log("IO270.modemStatus", "WEND:27 Received Incoming Call");
							break;
						case 28:
							Logger.log("IO270.modemStatus", "WEND:28 Received an alert stop from Base Station");
							break;
						case 29:
							Logger.log("IO270.modemStatus", "WEND:29 Software ended the call (Normal release)");
							break;
						case 30:
							Logger.log("IO270.modemStatus", "WEND:30 Received End Activation \u2013 OTASP calls only");
							break;
						case 31:
							Logger.log("IO270.modemStatus", "WEND:31 Internal Software aborted the origination/call");
							break;
						case 32:
							Logger.log("IO270.modemStatus", "WEND:32 Maximum Access probes exhausted (The modem failed to contact the Base Station)");
							break;
						case 34:
							Logger.log("IO270.modemStatus", "WEND:34 RUIM not present");
							break;
						case 35:
							Logger.log("IO270.modemStatus", "WEND:35 Origination already in progress");
							break;
						case 36:
							Logger.log("IO270.modemStatus", "WEND:36 General Access Failure");
							break;
						case 37:
							Logger.log("IO270.modemStatus", "WEND:37 Received retry order (IS-2000 only)");
							break;
						default:
							Logger.log("IO270.modemStatus", "WEND Call Ended. " + command);
							break;
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "WEND Call Ended");
					}
					synchronized (super.radioStatus) {
						super.radioStatus.callInProgress = false;
						super.radioStatus.incomingCallType = null;
						super.radioStatus.notifyAll();
					}
					super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);
					infoEventCounter++;
				} else if (keyword.equals("COPS")) {
					String[] fields = AvidUtil.parseCSVString(command);
					// With three fields and format 2, the third field is parsed as a carrier
					// number, and it becomes the carrier name only when no name is set. Any other
					// format replaces carrierName with the unquoted third field.
					if (fields.length == 3) {
						String operator = null;
						index = -1;
						// get the rest of the reply
						@SuppressWarnings("unused")
						int status = AvidUtil.parseInt(fields[0]);
						// get the operator
						if (AvidUtil.parseInt(fields[1]) == 2) {
							index = AvidUtil.parseInt(fields[2]);
							operator = String.valueOf(index);
							super.radioStatus.carrierNumber = index;
							if (super.radioStatus.carrierName == null)
								super.radioStatus.carrierName = operator;
						} else {
							operator = AvidUtil.unquoteString(fields[2]);
							super.radioStatus.carrierName = operator;
						}
						Logger.log("IO270.modemStatus", "COPS Operator = " + operator);
						synchronized (super.radioStatus) {
							super.radioStatus.notifyAll();
						}
					} else {
						Logger.log("IO270.modemStatus", "COPS IDEN Status = " + command);
					}
				} else if (keyword.equals("CSCA")) {
					String[] fields = AvidUtil.parseCSVString(command);
					if (fields.length >= 1) {
						String number = AvidUtil.unquoteString(fields[0].trim());
						// Numbers of four characters or fewer are treated as unknown and leave
						// both SMS centre fields unchanged.
						if (number.length() > 4) {
							simSMSC = number;
							if (!AvidUtil.isSet(carrierSMSC))
								carrierSMSC = number;
							Logger.log("IO270.modemStatus", "SMS Center = " + simSMSC);
						} else {
							if (super.isDebug)
								Logger.debugln("IO270.modemStatus", "Unknown CSCA = " + command);
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "Unknown CSCA = " + command);
					}
				} else if (keyword.equals("CPOL")) {
					// Read List of Preferred Operators
					//+CPOL: <index1>,<format>,<oper1> [,...]
					String[] fields = AvidUtil.parseCSVString(command);
					// Preferred operator entries are logged only; no field stores them.
					if (fields.length == 3) {
						// get the operator list index
						int listIndex = AvidUtil.parseInt(fields[0]);
						// get the carrier format
						int carrierFormat = AvidUtil.parseInt(fields[1]);
						String operator = null;
						// get the operator
						if (carrierFormat == 2) {
							operator = String.valueOf(AvidUtil.parseInt(fields[2]));
							Logger.log("IO270.modemStatus", "Preferred Operator List[" + listIndex + "] = "
									+ operator);
						} else {
							operator = AvidUtil.unquoteString(fields[2].trim());
							Logger.log("IO270.modemStatus", "Preferred Operator List[" + listIndex + "] = "
									+ operator);
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "CPOL = " + command);
					}
				} else if (keyword.equals("CGSN")) {
					String[] fields = AvidUtil.parseCSVString(command);
					if (fields.length >= 1) {
						String number = AvidUtil.unquoteString(fields[0].trim());
						// Only serial numbers longer than four characters are stored in
						// radioStatus.esn.
						if (number.length() > 4) {
							super.radioStatus.esn = number;
							Logger.log("IO270.modemStatus", "Radio ESN = " + number);
						} else {
							if (super.isDebug)
								Logger.debugln("IO270.modemStatus", "CGSN = " + command);
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "Unknown CGSN = " + command);
					}
				} else if (keyword.equals("CUSD")) {
					String[] fields = AvidUtil.parseCSVString(command);
					// Every field after the first is joined without separators and then unquoted.
					// The result is queued and stored as lastSMSMessage with a fixed sender label,
					// so it reaches readers like an SMS.
					if (fields.length >= 2) {
						StringBuffer sb = new StringBuffer(80);
						for (int i = 1; i < fields.length; i++) {
							sb.append(fields[i]);
						}
						String msg = AvidUtil.unquoteString(sb.toString());
						Logger.log("IO270.modemStatus", "ServiceMessage = " + msg);
						message = new Message();
						message.setDataString(msg);
						message.setSender("Supplemental Service");
						// Now distribute this massage to any Radio Listeners
						receivedMsgQueue.add(message);
						lastSMSMessage = message;
						synchronized (lastSMSMessage) {
							lastSMSMessage.notifyAll();
						}
						if (super.radioModemListenerList != null
								&& super.radioModemListenerList.size() > 0) {
							// Notify all the listeners of the received Message
							for (int i = 0; i < super.radioModemListenerList.size(); i++) {
								((RadioModemListener) super.radioModemListenerList.elementAt(i))
										.smsMessage(message);
							}
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "Unknown CUSD = " + command);
					}
				} else if (keyword.equals("WIND")) {
					Logger.debugln("IO270.modemStatus", "STATUS WIND = " + command);
				} else if (keyword.equals("CREG")) {
					String[] fields = AvidUtil.parseCSVString(command);
					if (fields != null && fields.length > 0) {
						index = -1;
						int status;
						// A single field is the status; with more fields the status is the second
						// field. Statuses 1 and 5 mark the radio enabled and in range, and only 5
						// sets roaming. Statuses 0, 2 and 3 mark it disabled, and 2 and 3 count as
						// errors.
						if (fields.length == 1)
							status = AvidUtil.parseInt(fields[0]);
						else
							status = AvidUtil.parseInt(fields[1]);
						if (status != Integer.MAX_VALUE) {
							StringBuffer sb = new StringBuffer(64);
							sb.append("CREG ").append(status).append(' ');
							switch (status) {
							case 0:
								sb.append("INFO-Not registered with network");
								super.updateRadioEnabledStatus(false);
								super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_RADIO_ENABLED);
								infoEventCounter++;
								break;
							case 1:
								super.radioStatus.roaming = false;
								sb.append("INFO-Registered home network");
								super.updateRadioEnabledStatus(true);
								super.updateInRangeStatus(true);
								infoEventCounter++;
								break;
							case 2:
								sb.append("ERROR-Not registered but looking for operator");
								super.updateRadioEnabledStatus(false);
								errorEventCounter++;
								break;
							case 3:
								super.updateRadioEnabledStatus(false);
								sb.append("ERROR-Registration denined");
								errorEventCounter++;
								break;
							case 5:
								super.radioStatus.roaming = true;
								super.updateRadioEnabledStatus(true);
								super.updateInRangeStatus(true);
								sb.append("INFO-Registered but roaming");
								infoEventCounter++;
								break;
							default:
								sb.append("STATUS-Unknown status");
							}
							Logger.log("IO270.modemStatus", sb.toString());
							sb = null;
							synchronized (super.radioStatus) {
								// radioStatus.registrationStatus is shared with the WROM branch,
								// so the latest of the two line types wins.
								super.radioStatus.registrationStatus = status;
								super.radioStatus.notifyAll();
							}
							super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_REGISTRATION_INFORMATION);
						}
					} else {
						Logger.log("IO270.modemStatus", "STATUS CREG Network registration = "
								+ command);
					}
				} else if (keyword.equals("CIND")) {
					Logger.log("IO270.modemStatus", "CIND Status = " + command);
				} else if (keyword.equals("CPAS")) {
					if (command != null) {
						int value = AvidUtil.parseInt(command);
						// Only value 4 changes state, by marking a call in progress; the other
						// values are logged.
						switch (value) {
						case 0:
							Logger.log("IO270.modemStatus", "CPAS:0 Ready (allow commands from TA/TE)");
							break;
						case 1:
							Logger.log("IO270.modemStatus", "CPAS:1 unavailable (does not allow commands)");
							break;
						case 2:
							Logger.log("IO270.modemStatus", "CPAS:2 unknown");
							break;
						case 3:
							Logger.log("IO270.modemStatus", "CPAS:3 ringing (ringer is active)");
							break;
						case 4:
							Logger.log("IO270.modemStatus", "CPAS:4 call in progress");
							synchronized (super.radioStatus) {
								super.radioStatus.callInProgress = true;
								super.radioStatus.notifyAll();
							}
							super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_CALL_IN_PROGRESS);
							infoEventCounter++;
							break;
						case 5:
							Logger.log("IO270.modemStatus", "CPAS:5 asleep (low functionality)");
							break;
						case 6:
							Logger.log("IO270.modemStatus", "CPAS:6 corrupted RF calibration values (checksum mismatch)");
							break;
						default:
							Logger.log("IO270.modemStatus", "CPAS Status: " + command);
							break;
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "CPAS Phone Status");
					}
				} else if (keyword.equals("CGREG")) {
					String[] fields = AvidUtil.parseCSVString(command);
					int attr = 0;
					int fieldSize = fields.length;
					// With two or four fields the status is the second field, otherwise the first.
					// With three or more fields the next two are logged as LAC and CI. For
					// example, 1,1,"00AB","1234" gives status 1, LAC "00AB" and CI "1234".
					if (fieldSize == 2 || fieldSize == 4)
						attr = 1;
					int status = AvidUtil.parseInt(fields[attr++]);
					if (status != Integer.MAX_VALUE) {
						StringBuffer sb = new StringBuffer(64);
						sb.append("CGREG ").append(status).append(' ');
						switch (status) {
						case 0:
							// dataNetworkAvailable is set true only for statuses 1 and 5.
							super.radioStatus.dataNetworkAvailable = false;
							super.updateRadioEnabledStatus(false);
							sb.append("INFO-GPRS Not registered with network");
							infoEventCounter++;
							break;
						case 1:
							super.radioStatus.dataNetworkAvailable = true;
							super.radioStatus.roaming = false;
							super.updateRadioEnabledStatus(true);
							sb.append("INFO-GPRS Registered home network");
							infoEventCounter++;
							break;
						case 2:
							super.radioStatus.dataNetworkAvailable = false;
							super.updateRadioEnabledStatus(false);
							sb.append("INFO-GPRS Not registered but looking for operator");
							infoEventCounter++;
							break;
						case 3:
							super.radioStatus.dataNetworkAvailable = false;
							super.updateRadioEnabledStatus(false);
							sb.append("ERROR-GPRS Registration denied");
							errorEventCounter++;
							break;
						case 5:
							super.radioStatus.dataNetworkAvailable = true;
							super.radioStatus.roaming = true;
							super.updateRadioEnabledStatus(true);
							sb.append("INFO-GPRS Registered but roaming");
							infoEventCounter++;
							break;
						default:
							sb.append("-Unknown GPRS Registration status");
						}
						if (fieldSize >= 3) {
							sb.append(" LAC=").append(fields[attr++]);
							sb.append(" CI=").append(fields[attr++]);
						}
						Logger.log("IO270.modemStatus", sb.toString());
						sb = null;
						synchronized (super.radioStatus) {
							super.radioStatus.packetRegistrationStatus = status;
							super.radioStatus.notifyAll();
						}
						super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_REGISTRATION_INFORMATION);
					} else {
						Logger.log("IO270.modemStatus", "STATUS CGREG GPRS Network registration = "
								+ command);
					}
				} else if (keyword.equals("WROM")) {
					// Note this could be nothing
					if (command != null && command.length() > 0) {
						// Every WROM value marks the radio enabled and in range; only 0 clears
						// roaming. The value is also written to registrationStatus, replacing a
						// CREG value.
						int status = AvidUtil.parseInt(command);
						if (status != Integer.MAX_VALUE) {
							StringBuffer sb = new StringBuffer(64);
							sb.append("WROM ").append(status).append(' ');
							switch (status) {
							case 0:
								super.radioStatus.roaming = false;
								sb.append("ROAM-Home");
								super.updateInRangeStatus(true);
								infoEventCounter++;
								super.updateRadioEnabledStatus(true);
								break;
							case 1:
								super.radioStatus.roaming = true;
								sb.append("ROAM-Roaming affiliated network");
								super.updateRadioEnabledStatus(true);
								super.updateInRangeStatus(true);
								infoEventCounter++;
								break;
							case 2:
								super.radioStatus.roaming = true;
								sb.append("ROAM-Roaming foreign network");
								super.updateRadioEnabledStatus(true);
								super.updateInRangeStatus(true);
								infoEventCounter++;
								break;
							default:
								super.radioStatus.roaming = true;
								super.updateRadioEnabledStatus(true);
								super.updateInRangeStatus(true);
								switch (status) {
								case 3:
									sb.append("INFO-Roaming Out of Neightborhood");
									break;
								case 4:
									sb.append("INFO-Roaming Out of Building");
									break;
								case 5:
									sb.append("INFO-Roaming - Preferred System");
									break;
								case 6:
									sb.append("INFO-Roaming - Available System");
									break;
								case 7:
									sb.append("INFO-Roaming - Alliance Partner");
									break;
								case 8:
									sb.append("INFO-Roaming - Premium Partner");
									break;
								case 9:
									sb.append("INFO-Roaming - Full Service Functionality");
									break;
								case 10:
									sb.append("INFO-Roaming - Partial Service Functionality");
									break;
								default:
									sb.append("INFO-Roaming (WROM:").append(status).append(")");
									break;
								}
								infoEventCounter++;
								break;
							}
							Logger.log("IO270.modemStatus", sb.toString());
							sb = null;
							synchronized (super.radioStatus) {
								super.radioStatus.registrationStatus = status;
								super.radioStatus.notifyAll();
							}
							super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_REGISTRATION_INFORMATION);
						}
					} else {
						Logger.log("IO270.modemStatus", "STATUS WROM Network registration = "
								+ command);
					}
				} else if (keyword.equals("WERI")) {
					String[] fields = AvidUtil.parseCSVString(command);
					if (super.isDebug)
						Logger.debugln("IO270.modemStatus", "WERI Enhanced Roaming indication: " + command);
					// WERI lines are parsed but change no state.
					if (fields.length >= 7) {
					}
				} else if (keyword.startsWith("WOT") || keyword.startsWith("WOA")) { // WOT and WOA
					// indicates programming
					Logger.log("IO270.modemStatus", "Programming message " + keyword + ": " + command);
				} else if (keyword.equals("WSOS")) {
					if (command != null) {
						int value = AvidUtil.parseInt(command);
						// Unlike the other branches, WSOS sets radioEnabled directly rather than
						// through updateRadioEnabledStatus. Values other than 0 and 1 leave it
						// unchanged.
						switch (value) {
						case 0:
							Logger.log("IO270.modemStatus", "WSOS Emergency Mode EXITED");
							super.radioStatus.radioEnabled = true;
							break;
						case 1:
							Logger.log("IO270.modemStatus", "WSOS Emergency Mode ENTERED");
							super.radioStatus.radioEnabled = false;
							break;
						default:
							Logger.log("IO270.modemStatus", "WSOS Emergency Mode. " + command);
							break;
						}
					} else {
						if (super.isDebug)
							Logger.debugln("IO270.modemStatus", "WSOS Emergency Mode");
					}
					synchronized (super.radioStatus) {
						super.radioStatus.notifyAll();
					}
					super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_RADIO_ENABLED);
					infoEventCounter++;
				} else if (keyword.equals("CMS ERROR")) {
					// The error code is copied to errorCMS and to the base modemError. The text
					// becomes radioStatus.lastStatus and modemErrorMessage, and codes not listed
					// here take their text from getCommonErrorString.
					int status = AvidUtil.parseInt(command);
					if (status != Integer.MAX_VALUE) {
						StringBuffer sb = new StringBuffer(64);
						sb.append("CMS ERROR ").append(status).append('-');
						switch (status) {
						case 301:
							sb.append("SMS Service of ME Reserved");
							break;
						case 302:
							sb.append("Operation not Allowed");
							break;
						case 303:
							sb.append("Operation not Supported");
							break;
						case 304:
							sb.append("Invalid PDU mode parameter");
							break;
						case 305:
							sb.append("Invalid Text mode parameter");
							break;
						case 310:
							sb.append("SIM not inserted");
							break;
						case 311:
							sb.append("SIM PIN required");
							break;
						case 312:
							sb.append("PH-SIM required");
							break;
						case 313:
							sb.append("SIM failure");
							break;
						case 316:
							sb.append("SIM PUK required");
							break;
						case 317:
							sb.append("SIM PIN2 required");
							break;
						case 318:
							sb.append("SIM PUK2 required");
							break;
						case 321:
							sb.append("Invalid message index");
							break;
						case 322:
							sb.append("SIM memory full");
							break;
						case 330:
							sb.append("Service Center address unknown");
							break;
						case 340:
							sb.append("+CNMA acknowledgement not expected");
							break;
						case 341:
							sb.append("SMS Non volatile memory failure");
							break;
						default:
							sb.append(getCommonErrorString(status));
							break;
						}
						Logger.log("IO270.modemStatus", sb.toString());
						this.errorCMS = status;
						super.modemError = status;
						synchronized (super.radioStatus) {
							super.radioStatus.lastStatus = sb.toString();
							super.modemErrorMessage = super.radioStatus.lastStatus;
							super.radioStatus.notifyAll();
						}
						super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_LAST_STATUS);
						sb = null;
						errorEventCounter++;
					} else {
						Logger.log("IO270.modemStatus", "CMS ERROR = " + command);
					}
				} else if (keyword.equals("CME ERROR")) {
					int status = AvidUtil.parseInt(command);
					if (status != Integer.MAX_VALUE) {
						StringBuffer sb = new StringBuffer(64);
						sb.append("CME ERROR ").append(status).append('-');
						// A CME code is stored in errorCME, which
						// sendRadioCommandWaitingUntilRadioReady reads. Code 515 has no case here
						// and takes its text from getCommonErrorString.
						switch (status) {
						case 3:
							sb.append("Operation not allowed");
							break;
						case 4:
							sb.append("Operation not supported");
							break;
						case 5:
							sb.append("PH-SIM PIN required (SIM locked)");
							break;
						case 10:
							sb.append("SIM not inserted");
							break;
						case 11:
							sb.append("SIM PIN required");
							break;
						case 12:
							sb.append("SIM PUK required");
							break;
						case 13:
							sb.append("SIM failure");
							break;
						case 16:
							sb.append("Incorrect password");
							break;
						case 17:
							sb.append("SIM PIN2 required");
							break;
						case 18:
							sb.append("SIM PUK2 required");
							break;
						case 20:
							sb.append("SIM Memory full");
							break;
						case 21:
							sb.append("Invalid SIM index");
							break;
						case 22:
							sb.append("Not found on SIM");
							break;
						case 24:
							sb.append("Text string too long");
							break;
						case 26:
							sb.append("Dial string too long");
							break;
						case 27:
							sb.append("Invalid character in dial string");
							break;
						case 30:
							sb.append("No network service");
							break;
						case 32:
							sb.append("Network not allowed-Emergency calls only");
							break;
						case 40:
							sb.append("Network personal PIN required (Network lock)");
							break;
						case 41:
							sb.append("Software resource not available");
							break;
						case 42:
							sb.append("Invalid parameter");
							break;
						case 43:
							sb.append("Non-Volatile memory failure");
							break;
						case 44:
							sb.append("Invalid WPIN code or WPIN requested");
							break;
						case 45:
							sb.append("Invalid WSPC provisioning code");
							break;
						case 46:
							sb.append("OTKSL provisioning code access restricted");
							break;
						case 103:
							sb.append("Illegal MS (#3)");
							break;
						case 106:
							sb.append("Illegal ME (#6)");
							break;

						case 107:
							sb.append("GPRS service not allowed (#7)");
							break;
						case 111:
							sb.append("PLMN not allowed (#11)");
							break;
						case 112:
							sb.append("Location area not allowed (#12)");
							break;
						case 113:
							sb.append("Roaming not allowed in this area (#13)");
							break;

						case 132:
							sb.append("Service option not supported (#32)");
							break;
						case 133:
							sb.append("Requested service option not subscribed (#33)");
							break;
						case 134:
							sb.append("Service option temporarily out of order (#34)");
							break;

						// These errors stop waiting for the pending command's response
						case 148:
							sb.append("Unspecified GPRS error");
							super.stopSendRadioCommandLookingForResponse();
							break;
						case 149:
							sb.append("PDP authentication failure");
							super.stopSendRadioCommandLookingForResponse();
							break;
						case 150:
							sb.append("Invalid mobile class");
							break;
						default:
							sb.append(getCommonErrorString(status));
							break;
						}
						Logger.log("IO270.modemStatus", sb.toString());
						this.errorCME = status;
						super.modemError = status;
						synchronized (super.radioStatus) {
							super.radioStatus.lastStatus = sb.toString();
							super.modemErrorMessage = super.radioStatus.lastStatus;
							super.radioStatus.notifyAll();
						}
						super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_LAST_STATUS);
						sb = null;
						errorEventCounter++;
					} else {
						Logger.log("IO270.modemStatus", "CME ERROR = " + command);
					}
				} else if (keyword.equals("CEER")) {
					// Only the number after the word Error is parsed; for example, "Error 226"
					// gives 226. Text without that word is logged unparsed.
					int key = command.indexOf("Error");
					if (key >= 0) {
						command = command.substring(key + 5).trim();
						int status = AvidUtil.parseInt(command);
						if (status != Integer.MAX_VALUE) {
							StringBuffer sb = new StringBuffer(64);
							sb.append("CEER ERROR ").append(status).append('-');
							switch (status) {
							case 0:
								sb.append("No error detected in call processing");
								// Cancels out the increment below, so a "no error" report leaves
								// errorEventCounter unchanged.
								errorEventCounter--;
								break;
							case 1:
								sb.append("No GPRS/CDMA service detected");
								break;
							case 2:
								sb.append("Modem is in a call, operation not allowed");
								break;
							case 3:
								sb.append("Modem is not in a call, operation not allowed");
								break;
							case 4:
								sb.append("Modem is in an unknown call state");
								break;
							case 5:
								sb.append("Call Barring is ON");
								break;
							case 6:
								sb.append("Invalid or not allowed Service Option");
								break;
							case 7:
								sb.append("Invalid parameter");
								break;
							case 8:
								sb.append("Operation only allowed during an incoming call");
								break;
							case 9:
								sb.append("Invalid Mode selection");
								break;
							case 10:
								sb.append("Invalid Roam selection");
								break;
							case 11:
								sb.append("Invalid Band selection");
								break;
							case 224:
								sb.append("MS requested Detach");
								break;

							case 225:
								sb.append("Network requested Detach");
								break;
							case 226:
								sb.append("Unsuccessful attach : NO SERVICE");
								break;
							case 227:
								sb.append("Unsuccessful attach : NO ACCESS");
								break;
							case 228:
								sb.append("Unsuccessful attach : GPRS SERVICE REFUSED");
								break;
							case 229:
								sb.append("PDP deactivation : Requested by Network");
								break;
							case 230:
								sb.append("PDP deactivation : LLC link activation failed");
								break;
							case 231:
								sb.append("PDP deactivation : NWK reactivation with same TI");
								break;
							case 232:
								sb.append("PDP deactivation : GMM abort");
								break;
							case 233:
								sb.append("PDP deactivation : LLC or SNDCP failure");
								break;
							case 234:
								sb.append("PDP unsuccessful activation : GMM error");
								break;
							case 235:
								sb.append("PDP unsuccessful activation : NWK reject");
								break;
							case 236:
								sb.append("PDP unsuccessful activation : NO NSAPI available");
								break;
							case 237:
								sb.append("PDP unsuccessful activation : SM refuse");
								break;
							case 238:
								sb.append("PDP unsuccessful activation : MNI ignore");
								break;
							default:
								sb.append(getCommonErrorString(status));
								break;
							}
							Logger.log("IO270.modemStatus", sb.toString());
							errorCEER = status;
							super.modemError = status;
							synchronized (super.radioStatus) {
								super.radioStatus.lastStatus = sb.toString();
								super.modemErrorMessage = super.radioStatus.lastStatus;
								super.radioStatus.notifyAll();
							}
							super.updateRadioModemListenerRadioStatus(super.radioStatus, RadioStatus.UPDATED_LAST_STATUS);
							sb = null;
							errorEventCounter++;
						} else {
							Logger.log("IO270.modemStatus", "CEER ERROR = " + command);
						}
					} else {
						Logger.log("IO270.modemStatus", "CEER ERROR String = " + command);
					}
				} else if (keyword.equals("CCED")) {
					Logger.log("IO270.modemStatus", "STATUS CCED: " + command);
				} else if (keyword.equals("CGEV")) {
					// "DEACT" must appear after the first character to set pppDetached. A line
					// that starts with it falls through to the debug log.
					if (command.indexOf("ME DETACH") > -1) {
						Logger.log("IO270.modemStatus", "SIM Removed");
					} else if (command.indexOf("DEACT") > 0) {
						super.pppDetached = true;
						if (isDebug)
							Logger.debugln("IO270.modemStatus", "CGEV PPP Detached " + command);
					} else if (super.isDebug) {
						Logger.debugln("IO270.modemStatus", "CGEV Status = " + command);
					}
				} else {
					Logger.log("IO270.modemStatus", "Unknown STATUS MESSAGE = " + stringBuffer);
				}
				// Listeners receive every line that has a colon, including unknown keywords and
				// lines whose branch already notified them.
				if (super.radioModemListenerList != null && super.radioModemListenerList.size() > 0) {
					// Notify all the listeners of the status
					for (int i = 0; i < super.radioModemListenerList.size(); i++) {
						((RadioModemListener) super.radioModemListenerList.elementAt(i)).modemStatus(
								keyword, command);
					}
				}
			}
		} catch (IOException e) {
			if (super.isDebug)
				Logger.debugln("IO270.modemStatus", "IOException " + e.getMessage());
		} catch (Exception e) {
			Logger.log("IO270.modemStatus", e);
		}
		
		// The fields are set after the catch blocks, so they are updated even when a branch threw.
		this.modemStatusMessage = new String[2];
		this.modemStatusMessage[0] = keyword;
		this.modemStatusMessage[1] = command;
		keyword = null;
		command = null;
		return bytesDiscarded;
	}

	/**
	 * Maps an error code shared by CMS, CME and CEER reports to a fixed text. Unlisted codes give
	 * "Unknown Error #" followed by the code.
	 */
	private String getCommonErrorString(int error) {
		String str = "Unknown Error #" + error;
		switch (error) {
		case 1:
			str = "Unassigned (unallocated) number";
			break;
		case 8:
			str = "Operator determined barringr";
			break;
		case 10:
			str = "Call barred";
			break;
		case 21:
			str = "Short message transfer rejected";
			break;
		case 27:
			str = "Destination out of service";
			break;
		case 28:
			str = "Unidentified subscriber";
			break;
		case 29:
			str = "Facility rejected";
			break;
		case 30:
			str = "Unknown subscriber";
			break;
		case 38:
			str = "Network out of order";
			break;
		case 41:
			str = "Temporary failure";
			break;
		case 42:
			str = "Congestion";
			break;
		case 47:
			str = "Resources unavailable, unspecified";
			break;
		case 69:
			str = "Requested facility not implemented";
			break;
		case 81:
			str = "Invalid short message transfer reference value";
			break;
		case 95:
			str = "Invalid message, unspecified";
			break;
		case 96:
			str = "Invalid manditory information";
			break;
		case 97:
			str = "Message type not existant or not implemented";
			break;
		case 98:
			str = "Message not compatible with short message transfer state";
			break;
		case 99:
			str = "Information element not existant or not implemented";
			break;
		case 111:
			str = "Protocol error, unspecified";
			break;
		case 127:
			str = "Internetworking unspecified";
			break;
		case 500:
			str = "Unknown Error";
			break;
		case 512:
			str = "MM establishment failure (for SMS)";
			break;
		case 513:
			str = "Lower layer failure (for SMS)";
			break;
		case 514:
			str = "CP error (for SMS)";
			break;
		case 515:
			str = "Please wait, Init or Command processing in progress. Retry later";
			break;
		case 517:
			str = "SIM Toolkit not supported";
			break;
		case 518:
			str = "SIM Toolkit indication not received";
			break;
		case 519:
			str = "Reset the product to activate";
			break;
		case 520:
			str = "Automatic abort for an incoming call";
			break;
		case 526:
			str = "PIN deactivation forbidden with this SIM card";
			break;
		case 527:
			str = "Please wait, RR or MM is busy. Retry later";
			break;
		case 528:
			str = "Location update failure. Emergency calls only";
			break;
		case 529:
			str = "PLMN selection failure. Emergency calls only";
			break;
		case 531:
			str = "SMS not sent. Number not in phonebook and FDN lock is enabled";
			break;
		case 532:
			str = "The embedded application is activated so the objects Flash are not erased";
			break;
		case 533:
			str = "Missing or Unknown APN";
			break;

		default:
			str =  "Unknown Error #" + error;
			break;
		}

		return str;
	}

	/*
	 * Sends a command, retrying while the radio reports it is not ready (CME ERROR: 515)
	 * 
	 * @returns true if command is processed
	 * @param caller
	 * @param cmdData the command octets
	 * @param maxTimeToWait maximum time to wait for a reply in milliseconds
	 * @param waitTime time to sleep between attempts while the radio is not ready
	 * @param attempts max times to retry while the radio is not ready
	 */
	public boolean sendRadioCommandWaitingUntilRadioReady(String caller, byte[] cmdData,
			byte[] readBuff, byte[] status, int maxTimeToWait, int waitTime, int attempts)
			throws IOException {
		// Sends the command with the given expected status and response timeout. Only a CME 515
		// reply causes a retry, after sleeping waitTime milliseconds, up to attempts tries. Any
		// other failure returns false at once. For example, with attempts 3, a modem that answers
		// on the second try sleeps once and returns true.
		super.isDebug = Logger.isDebug();
		boolean isDebugLevel2 = Logger.isDebugLevel2();
		boolean wasTimeout = false;
		boolean result = false;
		int i = 0;
		// While the modem keeps answering 515, the watchdog is reset at most once per 60 seconds
		// of waiting, so long retry runs do not trip it.
		long tooLongTime = System.currentTimeMillis() + 60 * 1000;
		do {
			// Cleared before each attempt so that only a 515 reported during this attempt triggers
			// a retry.
			this.errorCME = 0;
			result = sendRadioCommand(caller, cmdData, readBuff, null, status, true, maxTimeToWait, 0);
			if (!result) {
				if (errorCME == 515) // Radio not ready
				{
					if (super.isDebug)
						Logger.debugln("IO270.sendRadioCommandWaitingUntilRadioReady",
								"RADIO NOT READY. Waiting " + waitTime + " ms. Attempt #" + i);
					wasTimeout = true;
					AvidUtil.waitHereMs(waitTime);
					// Supress it from always showing up in the logs (not really an
					// error)
					errorEventCounter--;
					// reset watchdog timer now and then while waiting
					if (System.currentTimeMillis() > tooLongTime) {
						if (super.watchDogTimer != null)
							super.watchDogTimer.resetWatchDogTimer(this);
						tooLongTime = System.currentTimeMillis() + 60 * 1000;
					}
				} else {
					return result;
				}
			} else {
				break;
			}
			i++;
		} while (!result && i < attempts);

		// if there was a timeout, log to show that an event happened
		if (wasTimeout) {
			infoEventCounter++;
		}
		return result;
	}

	/**
	 * Sends a command, retrying while the radio reports it is not ready
	 * 
	 * @returns true if command is processed
	 * @param caller
	 *            who called this method
	 * @param cmdData
	 *            the command octets
	 * @param waitTime
	 *            time to sleep between attempts in milliseconds
	 * @param attempts
	 *            max times to retry while the radio is not ready
	 */
	public boolean sendRadioCommandWaitingUntilRadioReady(String caller, byte[] cmdData,
			int waitTime, int attempts) throws IOException {
		// Uses the base default response timeout and the base COMMAND_OK status.
		return sendRadioCommandWaitingUntilRadioReady(caller, cmdData, null, AT_Radio_Modem.COMMAND_OK,
				super.defaultCommandResponseTimeout, waitTime, attempts);
	}

	/**
	 * Sends a command, retrying while the radio reports it is not ready
	 * 
	 * @returns true if command is processed
	 * @param caller
	 *            who called this method
	 * @param cmdData
	 *            the command octets
	 */
	public boolean sendRadioCommandWaitingUntilRadioReady(String caller, byte[] cmdData)
			throws IOException {
		// Retries every 15 seconds, up to the base maxRadioNotReadyErrors times, with the default
		// response timeout.
		return sendRadioCommandWaitingUntilRadioReady(caller, cmdData, null, AT_Radio_Modem.COMMAND_OK,
				super.defaultCommandResponseTimeout, 15 * 1000, super.maxRadioNotReadyErrors);
	}

	/**
	 * Sends a command, retrying while the radio reports it is not ready
	 * 
	 * @returns true if command is processed
	 * @param caller
	 *            who called this method
	 * @param cmdData
	 *            the command octets
	 * @param maxTimeToWait
	 *            maximum time to wait for a reply in milliseconds
	 */
	public boolean sendRadioCommandWaitingUntilRadioReady(String caller, byte[] cmdData,
			int maxTimeToWait) throws IOException {
		// Same retry rule as the two-argument form, with the caller's response timeout.
		return sendRadioCommandWaitingUntilRadioReady(caller, cmdData, null, AT_Radio_Modem.COMMAND_OK,
				maxTimeToWait, 15 * 1000, super.maxRadioNotReadyErrors);
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getGPRSCarrierAPN() {
		return carrierAPN;
	}

	public void setGPRSCarrierAPN(String carrierAPN) {
		// Once the radio is started, the APN is also sent to the modem as context 1 of type IP.
		// Send errors are logged only at debug level and the field keeps the new value.
		this.carrierAPN = carrierAPN;
		// Write command immediately
		if (isStarted()) {
			try {
				sendRadioCommandToActiveRadio("IO270.setGPRSCarrierAPN", 
						new StringBuffer().append("AT+CGDCONT=1,\"IP\",\"").append(this.carrierAPN).append("\",,0,0").toString().getBytes(), false, 30*1000, 2);
			} catch (Exception e) {
				Logger.debugln("IO270.setGPRSCarrierAPN", e);
			}
		}
	}

	public String getCarrierSMSC() {
		return carrierSMSC;
	}

	public void setCarrierSMSC(String carrierSMSC) {
		this.carrierSMSC = carrierSMSC;
		// A missing '+' is added first; for example, 123 becomes +123. The number is sent to the
		// modem only after start.
		if (AvidUtil.isSet(this.carrierSMSC) && !this.carrierSMSC.startsWith("+"))
			this.carrierSMSC = "+" + this.carrierSMSC;
		// Write command immediately
		if (isStarted()) {
			try {
				sendRadioCommandToActiveRadio("IO270.setGPRSCarrierAPN", 
						new StringBuffer().append("AT+CSCA=\"").append(this.carrierSMSC).append("\"").toString().getBytes(), false, 30*1000, 2);
			} catch (Exception e) {
				Logger.debugln("IO270.setGPRSCarrierAPN", e);
			}
		}
	}

	public String getServerIPAddress() {
		return serverIPAddress;
	}

	public void setServerIPAddress(String serverIPAddress) {
		this.serverIPAddress = serverIPAddress;
	}

	public int getServerPortAddress() {
		return serverPortAddress;
	}

	public void setServerPortAddress(int serverPortAddress) {
		this.serverPortAddress = serverPortAddress;
	}

	public String getServerHttpPage() {
		return serverHttpSendPage;
	}

	public void setServerHttpPage(String serverHttpPage) {
		this.serverHttpSendPage = serverHttpPage;
	}

	public void setServerHttpUseHttp11(boolean serverHttpUseHttp11) {
		this.serverHttpUseHttp11 = serverHttpUseHttp11;
	}

	public void setServerHttpSendUserAgent(boolean serverHttpSendUserAgent) {
		this.serverHttpSendUserAgent = serverHttpSendUserAgent;
	}

	public String getServerSMSNumber() {
		return serverSMSNumber;
	}

	public void setServerSMSNumber(String serverSMSNumber) {
		this.serverSMSNumber = serverSMSNumber;
	}

	public String getServerHttpM2mxmlPollPage() {
		return serverHttpM2mxmlPollPage;
	}

	public void setServerHttpM2mxmlPollPage(String serverHttpM2mxmlPollPage) {
		this.serverHttpM2mxmlPollPage = serverHttpM2mxmlPollPage;
	}

	public long getServerM2mxmlPollTime() {
		return serverM2mxmlPollTime;
	}

	public void setServerM2mxmlPollTime(long serverM2mxmlPollTime) {
		this.serverM2mxmlPollTime = serverM2mxmlPollTime;
	}

	public int getUdpShoulderTapPort() {
		return udpShoulderTapPort;
	}

	public void setUdpShoulderTapPort(int udpPort) {
		this.udpShoulderTapPort = udpPort;
	}

	public void setUseSMS(boolean useSMS) {
		this.useSMS = useSMS;
	}

	public void setUseHTTP(boolean useHTTP) {
		this.useHTTP = useHTTP;
	}

	public String getSimPIN1() {
		return simPin1;
	}

	public void setSimPIN1(String simPin1) {
		this.simPin1 = simPin1;
	}

	public String getSimPIN2() {
		return simPin2;
	}

	public void setSimPIN2(String simPin2) {
		this.simPin2 = simPin2;
	}

	public int getWindStatus() {
		return windStatus;
	}

	public CellSiteData getCellSiteData() {
		return cellSiteData;
	}

	public String[] getModemStatusMessage() {
		return modemStatusMessage;
	}

	public void setModemStatusMessage(String[] modemStatusMessage) {
		this.modemStatusMessage = modemStatusMessage;
	}

	/**
	 * Start PPP
	 * 
	 * @return True if PPP started
	 */
	public synchronized boolean startPPP() {
		// Synchronized so that only one PPP start runs at a time. The base startPPP is tried only
		// after registration succeeds within 120 seconds, and an IOException gives false.
		String caller = "IO270.startPPP";
		boolean success = false;
		try {
			// make sure registration is OK before trying to start PPP
			if (this.checkRegistrationStatus(120)) {
				success = super.startPPP();
			}
		} catch (IOException e) {
			success = false;
			Logger.log(caller, e);
		}
		return success;
	}

	/**
	 * Start PPP (possibly multiple times)
	 * 
	 * @param tries
	 *            number of times to retry in failure
	 * @param waitTime
	 *            seconds to wait between attempts
	 * @return True if PPP started correctly
	 */
	public boolean startPPP(int tries, int waitTime) {
		// Example: tries 3 and waitTime 10 make up to three attempts and wait 10 seconds after the
		// first and second failures, but not after the third. tries 0 still makes one attempt.
		super.isDebug = Logger.isDebug();
		boolean success = false;
		int i = 0;
		do {
			success = startPPP();
			if (!success) {
				i++;
				if (super.isDebug)
					Logger.debugln("IO270.startPPP", "Failed starting PPP" + super.pppInterface
							+ " on attempt " + i + '/' + tries + ". WaitTime=" + waitTime);
				if (i < tries) {
					AvidUtil.waitHere(waitTime);
				} else {
					break;
				}
			}
		} while (!success);
		return success;
	}

	/**
	 * Enables registration reporting and waits up to waitTimeout seconds for the radio
	 * to register on the network
	 * 
	 * @return true if the modem radio is registered
	 * @throws IOException
	 */
	public boolean checkRegistrationStatus(int waitTimeout) throws IOException {
		// Turns on registration reports, asks for the current status, then checks
		// radioStatus.radioEnabled once a second for up to waitTimeout seconds. The CREG branch of
		// modemStatus is what sets that flag. It returns false on a timeout and passes
		// IOExceptions to the caller.
		String caller = "IO270.checkRegistrationStatus";
		int sec = 0;
		boolean success = false;
		try {
			//
			// The registration status messages set RadioStatus.radioEnabled
			//
			sendRadioCommandWaitingUntilRadioReady(caller, "AT+CREG=1".getBytes(), 5000);
			// check the current registration status
			sendRadioCommandWaitingUntilRadioReady(caller, "AT+CREG?".getBytes());
			// wait up to waitTimeout seconds for the radio to be enabled
			while (!super.radioStatus.radioEnabled && sec < waitTimeout) {
				sec++;
				AvidUtil.waitHere(1);
			}
			if (sec >= waitTimeout) {
				Logger.log(caller, "Radio is not registered on the network");
				success = false;
			} else {
				success = true;
			}
		} catch (IOException e) {
			sec = 0;
			throw e;
		}
		return success;
	}

	
	/**
	 * Establishes TCP and UDP port forwarding from the radio to the address one above
	 * the radio's IP address. Ports are specified in a comma delimited list.
	 * @param ports the comma delimited list of port to forward 
	 * @return whether or not the port forwarding was successful
	 */
	public boolean mapPorts(String ports) {
		String caller = "IO270.mapPorts";
		// setup variables
		String[] portList = AvidUtil.parseCSVString(ports);
		// Each port is mapped twice, once with protocol number 6 (TCP) and once with 17 (UDP), to
		// the same port at the target address.
		String sendString = "AT+WV330=1,";
		String ipAddress = "";
		boolean retVal = true; // assume success
		String realTarget = "";

		// A null or empty list returns false before any command is sent.
		if (ports == null || ports.equals(""))
			return false; // nothing to do
		try {
			ipAddress = getIP(false);
			// determine remote ip address
			if (AvidUtil.isSet(ipAddress)) {
				// The target is the modem address with its last octet plus one; for example,
				// a.b.c.5 becomes a.b.c.6. When the address query returns nothing, the target
				// stays empty and the commands are still sent.
				String[] ipParts = AvidUtil.parseString(ipAddress, '.');
				// make remote IP one greater than the modem IP
				int lastOctet = AvidUtil.parseInt(ipParts[3]);
				realTarget = ipParts[0]+"."+ipParts[1]+"."+ipParts[2]+"."+(lastOctet + 1);
			}
			
			// add the port maps
			for (int i=0; i<portList.length; i++) {
				// add the tcp mapping
				if (!sendRadioCommandWaitingUntilRadioReady(caller, (sendString + portList[i] + "," + portList[i] + ",6,\"" + realTarget + "\"").getBytes())) {
					Logger.log(caller, "Error TCP mapping of port " + portList[i]);
					retVal = false;
				}
				// add the udp mapping
				if (!sendRadioCommandWaitingUntilRadioReady(caller, (sendString + portList[i] + "," + portList[i] + ",17,\"" + realTarget + "\"").getBytes())) {
					Logger.log(caller, "Error UDP mapping of port " + portList[i]);
					retVal = false;
				}
			}
		} catch (IOException e) {
			Logger.log(caller, e);
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Returns the current IP Address of the radio (my IP or peer IP)
	 * 
	 * @param remote True if the peer's IP address to be returned otherwise return my IP address
	 * @return the IP address of the radio (modem or peer)
	 */
	public String getIP(boolean remote) throws IOException {
		// Selects the peer or the modem's own address query. It returns the unquoted first
		// comma-separated field of the reply, or "" when the command fails, and passes
		// IOExceptions to the caller.
		String caller = "IO270.getIP";
		String retVal = "";
		String cmd = "";

		if (remote) {
			cmd = "AT+WPNEI?";
		} else {
			cmd = "AT+WV304?";
		}
		try {
			if (sendRadioCommandWaitingUntilRadioReady(caller, cmd.getBytes())) {
				retVal = super.getLastRadioCommandResponse().trim();
				if (AvidUtil.isSet(retVal)) {
					String[] tempArr;
					tempArr = AvidUtil.parseCSVString(retVal);
					retVal = AvidUtil.unquoteString(tempArr[0]);
				}
			}
		} catch (IOException e) {
			throw e;
		}
		return retVal;
	}

	/**
	 * Toggle the state of the internal GPS chip
	 * 
	 * @param state true to enable the gps chip
	 * @return success
	 */
	public boolean toggleGPS(boolean state) throws IOException {
		// Sends the GPS on or off setting and returns whether the modem accepted it. IOExceptions
		// go to the caller.
		String caller = "IO270.toggleGPS";
		String cmd = "";
		String returnString = "";
		boolean retVal = false;
		int attempts = 0;

		if (state) {
			cmd = "AT+WVGPS=2";
		} else {
			cmd = "AT+WVGPS=0";
		}
		try {
			if (!sendRadioCommandWaitingUntilRadioReady(caller, cmd.getBytes())) {
				Logger.log(caller, "Error toggling GPS state");
			} else {
				retVal = true;
			}
		} catch (IOException e) {
			throw e;
		}
		return retVal;
	}
	
 	/**
 	 * Allows remote IP address to be routed through the cellular radio
 	 * @return success
 	 */
 	public boolean setNAT() {
 		// Points the modem's address routing at its own address plus one in the last octet, the
 		// same target mapPorts uses. It returns false when the address is unknown or the command
 		// fails, and IOExceptions are only logged.
 		String caller = "IO270.setNAT";
		boolean retVal = false;
		int attempts = 0;
		
		try {
			// determine remote ip address
			String ipAddress = getIP(false);
			if (AvidUtil.isSet(ipAddress)) {
				String[] ipParts = AvidUtil.parseString(ipAddress, '.');
				// increment to get remote ip
				int i = AvidUtil.parseInt(ipParts[3]);
				String realTarget = ipParts[0]+"."+ipParts[1]+"."+ipParts[2]+"."+(i + 1);
				if (!sendRadioCommandWaitingUntilRadioReady(caller, ("AT+WVVIP=1,\"" + realTarget + "\"").getBytes())) {
					Logger.log(caller, "Error enabling WVVIP");
				} else {
					retVal = true;
				}
			}
		} catch (IOException e) {
			Logger.log(caller, e);
		}

		return retVal;
 	}

	/*
	 * Thread object which listens for Shoulder Tap Messages
	 */
	static class UdpShoulderTapThread extends ThreadStatus {
		/**
		 * One socket and one packet per loop iteration, both released in the run loop's finally
		 * block. The 512-byte buffer caps the length of each received packet.
		 */
		DatagramSocket datagramSocket;
		DatagramPacket datagramPacket;
		byte[] buffer;
		private volatile boolean runThread;
		private int udp_timeout;
		private volatile long lastTimeRan;
		private final IO270 radio;
		
		/**
		 * The default receive timeout is 5 * 60 * 1000 = 300000 ms, so the loop rebuilds the
		 * socket at least every five minutes.
		 */
		public UdpShoulderTapThread(IO270 radio) {
			this.radio = radio;
			datagramSocket = null;
			datagramPacket = null;
			udp_timeout = 5 * 60 * 1000;
			buffer = new byte[512];
			lastTimeRan = 0;
		}

		/**
		 * A timeout of 0 or less leaves the socket without a timeout set, so receive can block
		 * until stopThread closes it.
		 */
		public UdpShoulderTapThread(IO270 radio, int timeout) {
			this.radio = radio;
			datagramSocket = null;
			datagramPacket = null;
			udp_timeout = timeout;
			buffer = new byte[512];
			lastTimeRan = 0;
		}

		/**
		 * Keeps PPP up and listens for one UDP packet per iteration until stopThread clears
		 * runThread. Packets with a message from the server are queued directly, and any other
		 * packet triggers a server poll. On exit it wakes stopThread, clears the radio's reference
		 * to it and drops PPP if it is up.
		 */
		public void run() {
			radio.isDebug = Logger.isDebug();
			boolean isDebugLevel2 = Logger.isDebugLevel2();
 
			if (radio.isDebug)
				Logger.debugln("IO270.UdpShoulderTapThread.run", "UDPShoulderTap");
			if (radio.useHTTP) {
				if (radio.udpShoulderTapPort > 0) {
					runThread = true;
					setName("IO270.UdpShoulderTapThread");
					while (runThread) {
						radio.isDebug = Logger.isDebug();
						isDebugLevel2 = Logger.isDebugLevel2();
						lastTimeRan = System.currentTimeMillis();
						try {
							if (radio.startPPP(3, 10)) {
								radio.setLed(1);
								// Tells the base to hold PPP up so that the sends and polls
								// between packets do not hang it up.
								radio.setKeepPPPUp(true); // until we tell it to
															// stop
								// if this returns true, don't wait because it will have taken plenty of time
								if (radio.checkUpdateDynDNS())
									radio.updateDynDNSServer();
								else
									AvidUtil.waitHereMs(300);

								if (isDebugLevel2)
									Logger.debugln("IO270.UdpShoulderTapThread.run",
											"Listening for UDP messages on port "
													+ radio.udpShoulderTapPort + " timeout="
													+ udp_timeout);
								datagramSocket = new DatagramSocket(radio.udpShoulderTapPort);
								if (udp_timeout > 0)
									datagramSocket.setSoTimeout(udp_timeout);
								radio.setLed(2);
								datagramPacket = new DatagramPacket(buffer, buffer.length);
								// Blocks until a packet arrives or the timeout expires. A timeout
								// throws SocketTimeoutException, an IOException, which the catch
								// below treats as a normal wake-up.
								datagramSocket.receive(datagramPacket);
								if (datagramPacket.getLength() > 0) {
									radio.setLed(1);
									String bts = new String(buffer, 0, datagramPacket.getLength());
									String source = datagramPacket.getAddress().toString();
									Logger.log("IO270.UdpShoulderTapThread.run",
											"Received from " + source + ":"
													+ datagramPacket.getPort() + ": " + bts);
									// A packet is queued directly only when it contains "<msg" and
									// comes from the configured server address. Anything else is
									// treated as a request to poll the server.
									if (bts.indexOf("<msg") >= 0 && isFromServer(datagramPacket.getAddress())) {
										Message msg = new Message();
										msg.setSender(source);
										msg.setDataBuffer(bts.getBytes());
										// Send reply to communicator
										radio.receivedMsgQueue.add(msg);
										radio.lastSMSMessage = msg;
										synchronized (radio.lastSMSMessage) {
											radio.lastSMSMessage.notifyAll();
										}
									} else {
										radio.pollM2mxmlServer();
									}
									radio.setLed(2);
								} else {
									if (radio.isDebug)
										Logger
												.debugln("IO270.UdpShoulderTapThread.run",
														"Empty packet received");
								}
							}
							else {
								if (radio.isDebug)
									Logger
											.debugln(
													"IO270.UdpShoulderTapThread.run",
													"Error starting PPP connection, retrying in 60 seconds");
								// After a PPP failure the loop waits 60 seconds before trying
								// again.
								AvidUtil.waitHere(60);
							}
						} catch (IOException e) {
							if (isDebugLevel2)
								Logger.debugln("IO270.UdpShoulderTapThread.run", "Timeout");
						} catch (Exception e) {
							Logger.log("IO270.UdpShoulderTapThread.run", e);
						} finally {
							// The socket is closed every iteration, which frees the port for the
							// next bind.
							if (datagramSocket != null) {
								datagramSocket.close();
								datagramSocket = null;
							}
							datagramPacket = null;
						}
					}
					// Wakes a stopThread call that is waiting on this thread object.
					synchronized (this) {
						this.notifyAll();
					}
				} else {
					Logger
							.log("IO270.UdpShoulderTapThread.run",
									"SERVER_M2MXML_UDP_PORT must be a valid port number to start UDPListener");
				}
			} else {
				Logger.log("IO270.UdpShoulderTapThread.run",
						"Server M2MXML Polling is valid only for TCPIP connections");
			}
			radio.udpShoulderTapThread = null;
			if (radio.isPPPUp()) // Connected by Shoulder Tap
				radio.stopPPP(); // Disconnect
			if (radio.isDebug)
				Logger.debugln("IO270.UdpShoulderTapThread.run", "Ended");
		}

		/**
		 * Resolves the configured server address and compares it with the packet source. A missing
		 * address, a null source or a resolution failure gives false.
		 */
		private boolean isFromServer(InetAddress source) {
			try {
				return source != null && AvidUtil.isSet(radio.serverIPAddress)
						&& source.equals(InetAddress.getByName(radio.serverIPAddress));
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Clears the run flag and closes the socket so a blocked receive ends at once. It then
		 * waits on this object until run notifies it, or for at most 30 seconds.
		 */
		public void stopThread() {
			radio.isDebug = Logger.isDebug();
			if (radio.isDebug)
				Logger.debugln("IO270.UdpShoulderTapThread.stopThread", "Stopping UDP Listener");
			runThread = false;
			if (datagramSocket != null) {
				try {
					datagramSocket.setSoTimeout(1000);
					datagramSocket.close();
				} catch (SocketException e) {
				}
			}
			synchronized (this) {
				try {
					this.wait(30000);
				} catch (IllegalMonitorStateException ime) {
					Logger.log("IO270.UdpShoulderTapThread.stopThread",
							"IllegalMonitorStateException in synchronized wait");
				} catch (InterruptedException ie) {
					Logger.log("IO270.UdpShoulderTapThread.stopThread",
							"InterruptedException stopping Thread");
				}
			}
		}

		/**
		 * The "Last ran" figure is whole seconds since the loop last started an iteration.
		 */
		public String getThreadStatus() {
			StringBuffer info = new StringBuffer(80);
			info.append("runThread=").append(runThread);
			info.append(" Listening on UDP IP ").append(radio.networkIPAddressStr).append(" port ")
					.append(radio.udpShoulderTapPort).append(" timeout=").append(udp_timeout);
			if (lastTimeRan > 0)
				info.append(" Last ran ").append(
						(System.currentTimeMillis() - lastTimeRan) / 1000).append(
						" sec ");
			return info.toString();
		}

		public long getLastTimeThreadRan() {
			return lastTimeRan;
		}
	}

	/*
	 * Thread object which checks the server for M2MXML messages on a timer basis
	 */
	static class ServerM2MXMLPollingThread extends ThreadStatus {

		private volatile boolean runThread;

		private volatile long lastTimeRan;

		private final IO270 radio;
		
		ServerM2MXMLPollingThread(IO270 radio) {
			this.radio = radio;
		}

		/**
		 * Polls the server, then waits serverM2mxmlPollTime before the next poll, for as long as
		 * runThread and the radio's polling flag both stay true. On exit it wakes stopThread and
		 * clears the radio's reference to it.
		 */
		public void run() {
			radio.isDebug = Logger.isDebug();
			boolean isDebugLevel2 = Logger.isDebugLevel2();
			if (radio.isDebug)
				Logger.debugln("IO270.ServerM2MXMLPollingThread.run", "Polling server");
			if (radio.useHTTP) {
				if (radio.serverM2mxmlPollTime > 0) {
					runThread = true;
					setName("IO270.ServerM2MXMLPollingThread");
					while (runThread && radio.serverM2mxmlPollingEnabled) {
						lastTimeRan = System.currentTimeMillis();
						try {
							radio.pollM2mxmlServer();
							if (runThread) {
								// The wait is cut into 10-second sleeps so that stopThread takes
								// effect within about 10 seconds. For example, a poll time of
								// 300000 ms means about 30 sleeps.
								long tooLongTime = System.currentTimeMillis() + radio.serverM2mxmlPollTime;
								do {
									AvidUtil.waitHere(10);
								} while (runThread && tooLongTime > System.currentTimeMillis());
							}
						} catch (Exception e) {
							Logger.log("IO270.ServerM2MXMLPollingThread.run", e);
						}
					}
					synchronized (this) {
						this.notifyAll();
					}
				} else {
					Logger.log("IO270.ServerM2MXMLPollingThread.run",
							"SERVER_M2MXML_POLL_TIME must to non zero to start polling");
				}
			} else {
				Logger.log("IO270.ServerM2MXMLPollingThread.run",
						"Server M2MXML Polling is valid only for TCPIP connections");
			}
			// Cleared on every exit path, including the two configuration errors that never start
			// the loop.
			runThread = false;
			radio.serverM2MmxmlPollingThread = null;
			if (radio.isDebug)
				Logger.debugln("IO270.ServerM2MXMLPollingThread.run", "Ended");
		}

		/**
		 * Clears the run flag and waits on this object for run to notify it, for at most 30
		 * seconds. A poll already in progress finishes first.
		 */
		public void stopThread() {
			radio.isDebug = Logger.isDebug();
			if (radio.isDebug)
				Logger.debugln("IO270.ServerM2MXMLPollingThread.stopThread", "Stopping Server polling");
			runThread = false;
			synchronized (this) {
				try {
					this.wait(30000);
				} catch (IllegalMonitorStateException ime) {
					Logger.log("IO270.ServerM2MXMLPollingThread.stopThread",
							"IllegalMonitorStateException in synchronized wait");
				} catch (InterruptedException ie) {
					Logger.log("IO270.ServerM2MXMLPollingThread.stopThread",
							"InterruptedException stopping Thread");
				}
			}
		}

		/**
		 * The "Last ran" figure is whole seconds since the last poll started.
		 */
		public String getThreadStatus() {
			StringBuffer info = new StringBuffer(80);
			info.append("runThread=").append(runThread);
			if (lastTimeRan > 0)
				info.append(" Last ran ").append(
						(System.currentTimeMillis() - lastTimeRan) / 1000).append(
						" sec ");
			return info.toString();
		}

		public long getLastTimeThreadRan() {
			return lastTimeRan;
		}
	}

}
