package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;
import com.brivonia.avidirector.WatchDogMonitoredClass;
import com.brivonia.avidirector.WatchDogTimer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import se.imsys.ppp.PPP;
import se.imsys.system.Network;

/**
 * The AT_Radio_Modem class is the base class of the radio modems that are
 * driven with AT commands over a serial port (ATModem, XPort, IO270, IO1500,
 * BluetoothRadio and MultiTechWavecom).
 * <p>
 * It opens the serial port, sends the AT commands and waits for their replies,
 * runs the InputStreamMonitor thread that hands each unsolicited
 * <code>+KEY: value</code> line to the radio's modemStatus method, keeps up the
 * PPP session over the modem and offers sockets, HTTP GET and UDP over it.
 * <p>
 * This class currently only works with AVID Director M2M only
 */
public abstract class AT_Radio_Modem
		implements ADRadio, ADConstants, WatchDogMonitoredClass
{
	public static final String REVISION = "$Revision: 27 $";

	/** AT attention command */
	public static final byte[] RADIO_AT = { 'A', 'T' };
	/** Turns the command echo off */
	public static final byte[] RADIO_NOECHO = { 'A', 'T', 'E', '0' };
	/** Default reply of a command that worked */
	public static final byte[] COMMAND_OK = { 'O', 'K' };
	/** Escape sequence from the data mode back to the command mode */
	public static final byte[] COMMAND_MODE = { '+', '+', '+' };
	/** Dial command, the number or address to connect to is appended */
	public static final byte[] RADIO_CONNECT = { 'A', 'T', 'D' };
	/** Reply of the modem when the connection is made */
	public static final byte[] RADIO_CONNECT_RESPONSE = { 'C', 'O', 'N', 'N', 'E', 'C', 'T' };
	/** Hangs up the connection */
	public static final byte[] RADIO_HANGUP = { 'A', 'T', 'H' };

	/** Replies that end a command as failed */
	static final String[] ERROR_RESPONSES = { "ERROR", "+CME ERROR", "+CMS ERROR", "CME ERROR",
			"CMS ERROR", "NO CARRIER", "BUSY", "NO DIALTONE", "NO DIAL TONE", "NO ANSWER" };

	static int DEFAULT_BAUD_RATE = 57600;
	static final int WATCH_DOG_TIMEOUT = 2 * 60 * 1000;	// 2 minutes
	static final int COMMAND_MODE_TIMEOUT = 2000;		// wait for OK to AT
	static final int ESCAPE_GUARD_TIME = 1000;			// silence around +++
	static final int PPP_NEGOTIATION_TIME = 30000;		// wait for the PPP link after CONNECT
	static final long PPP_LED_PERIOD = 5000L;			// period of ATRadioModemClosure

	static final String DYNDNS_SERVER = "members.dyndns.org";
	static final int DYNDNS_DYNAMIC = 1,
					 DYNDNS_STATIC = 2,
					 DYNDNS_CUSTOM = 3;


	/**
	 * Construct the modem with its default settings
	 */
	public AT_Radio_Modem()
	{
		initializeVariables();
	}


	/**
	 * Sets the default values of the modem, subclasses may change them
	 * after calling this method
	 */
	protected void initializeVariables()
	{
		radioStatus = new RadioStatus();
		radioName = "AT_Radio_Modem";
		radioDescription = "AT Radio Modem";

		doATModemCommands = true;
		pppModem = true;
		serialPortBaudRate = DEFAULT_BAUD_RATE;
		serialPortTimeout = 3000;
		defaultCommandResponseTimeout = 3000;
		maxRadioNotReadyErrors = 10;
		powerOnWaitTime = 5000;

		pppUserName = "";
		pppPassword = "";
		pppAuthentication = "PAP";
		pppMRU = 1500;
		pppDialTime = 60000;
		pppConnectTime = 5;
		pppHangTime = 30000L;
		dnsTimeout = 30000;
		dnsRetries = 2;
		socketTimeout = 60000;
		dynDNSType = DYNDNS_DYNAMIC;

		lastRadioCommandResponse = "";
		lastSendRadioCommandResponse = "";

	}	// end initializeVariables


	/**
	 * Start the radio modem: open the serial port and turn the radio on.
	 * Subclasses read their configuration before and initialize the radio after.
	 *
	 * @param app is the application or null when running standalone
	 * @param communicator is the Communicator using the radio or null
	 *
	 * @return true if the serial port to the radio is usable
	 */
	public boolean start(AVIDirectorMain app, Communicator communicator)
	{
		this.app = app;
		this.communicator = communicator;

		isDebug = Logger.isDebug();
		isDebugLevel2 = Logger.isDebugLevel2();
		Logger.log("AT_Radio_Modem.start", "Starting " + radioName + " Ver:"
				+ AvidUtil.getVersion(REVISION));

		started = false;

		// The timer is kept across restarts; stop cancels it and clears it.
		if (timer == null)
			timer = new Timer("M2MApp." + radioName + "_Timer");

		if (this.app != null)
		{
			m2m_io = app.getM2M_IO();
			watchDogTimer = app.getWatchDogTimer();

			// Read once; a subclass may already have read it.
			if (!configurationRead)
				readConfiguration(app.getConfiguration());
		}
		else
		{
			// Standalone, the radio makes its own M2M_IO and WatchDogTimer, and stop cancels that
			// watchdog.
			if (m2m_io == null)
				m2m_io = new M2M_IO();

			if (watchDogTimer == null)
				watchDogTimer = new WatchDogTimer();
		}

		// The watchdog covers opening the port, which can block (the open alone waits up to 10 s).
		// The finally stops monitoring whether or not the open worked.
		watchDogTimer.registerWatchDogMonitoredItem(this,
				(propertyKeyName != null) ? propertyKeyName : radioName, WATCH_DOG_TIMEOUT);

		if (serialPortName == null)
			serialPortName = "serial3";

		// Derive the port number from the port name
		int idx = serialPortName.indexOf("serial");
		if (idx >= 0)
		{
			// idx + 6 skips "serial", so "serial3" gives 3. A number that does not parse
			// (Integer.MAX_VALUE here) gives 0.
			serialPortNum = AvidUtil.parseInt(serialPortName.substring(idx + 6));
			if (serialPortNum == Integer.MAX_VALUE)
				serialPortNum = 0;
		}

		try
		{
			started = openSerialPort();
		}
		catch (Exception ex)
		{
			Logger.log("AT_Radio_Modem.start", "Cannot open the radio serial port: "
					+ ex.getMessage());
		}
		finally
		{
			watchDogTimer.stopMonitoringItem(this);
		}

		return (started);

	}	// end start


	/**
	 * @return if the radio is started
	 */
	public boolean isStarted()
	{
		return (started);
	}


	/**
	 * Read the configuration items common to the AT radio modems
	 *
	 * @param config is the Configuration object to read the values from
	 *
	 * @return true if ok
	 */
	public boolean readConfiguration(Configuration config)
	{
		boolean ok = false;

		try
		{
			if (Logger.isDebug())
				Logger.debugln("AT_Radio_Modem.readConfiguration", "Reading configuration data");

			// Each key is the propertyKeyName, a dot and the item name.
			String key = propertyKeyName + '.';

			serialPortName = config.getItem(key + CONFIG_FILE_RADIO_SERIAL_PORT, "serial3");
			serialPortBaudRate = config.getItem(key + CONFIG_FILE_RADIO_SERIAL_PORT_BAUDRATE,
					DEFAULT_BAUD_RATE);
			serialPortTimeout = config.getItem(key + CONFIG_FILE_RADIO_SERIAL_PORT_TIMEOUT,
					defaultCommandResponseTimeout);
			// The reply timeout follows the port timeout, as setSerialPortTimeout also does.
			defaultCommandResponseTimeout = serialPortTimeout;
			slotNumber = config.getItem(key + CONFIG_FILE_RADIO_SLOT, 1);

			M2M_IO.setInvertRadioPowerOnSignal(config.getItem(key
					+ CONFIG_FILE_INVERT_RADIO_PWRON, false));

			atInitializationStr = config.getItem(key + CONFIG_FILE_AT_INIT);
			powerOnWaitTime = config.getItem(key + CONFIG_FILE_POWER_ON_WAIT_TIME, powerOnWaitTime);
			resetRadio = config.getItem(key + CONFIG_FILE_RESET_RADIO, false);
			maxRadioNotReadyErrors = config.getItem(key + CONFIG_FILE_MAX_RADIO_NOT_READY_ERRORS,
					maxRadioNotReadyErrors);

			// PPP session
			pppUserName = config.getItem(key + CONFIG_FILE_PPP_USERNAME, pppUserName);
			pppPassword = config.getItem(key + CONFIG_FILE_PPP_PASSWORD, pppPassword);
			pppAuthentication = config.getItem(key + CONFIG_FILE_PPP_AUTHENTICATION, pppAuthentication);
			pppGateway = config.getItem(key + CONFIG_FILE_PPP_GATEWAY);
			pppPassive = config.getItem(key + CONFIG_FILE_PPP_PASSIVE, false);
			dnsPrimary = config.getItem(key + CONFIG_FILE_PPP_DNS_PRIMARY);
			dnsSecondary = config.getItem(key + CONFIG_FILE_PPP_DNS_SECONDARY);
			pppMRU = config.getItem(key + CONFIG_FILE_PPP_MRU, pppMRU);
			pppPhoneNumber = config.getItem(key + CONFIG_FILE_PPP_DIALNUMBER, pppPhoneNumber);
			pppDialTime = config.getItem(key + CONFIG_FILE_PPP_DIALTIME, pppDialTime);
			pppConnectTime = config.getItem(key + CONFIG_FILE_PPP_CONNECTTIME, pppConnectTime);
			pppHangTime = config.getItem(key + CONFIG_FILE_PPP_HANGTIME, pppHangTime);
			keepPPPUp = config.getItem(key + CONFIG_FILE_KEEP_CONNECTION_UP, false);

			// Network
			dnsTimeout = config.getItem(key + CONFIG_FILE_DNS_TIMEOUT, dnsTimeout);
			dnsRetries = config.getItem(key + CONFIG_FILE_DNS_RETRIES, dnsRetries);
			socketTimeout = config.getItem(key + CONFIG_FILE_SOCKET_TIMEOUT, socketTimeout);

			// Dynamic DNS
			dynDNSHostname = config.getItem(key + CONFIG_FILE_DYNDNS_HOSTNAME);
			dynDNSUsername = config.getItem(key + CONFIG_FILE_DYNDNS_USERNAME);
			dynDNSPassword = config.getItem(key + CONFIG_FILE_DYNDNS_PASSWORD);
			dynDNSType = parseDynDNSType(config.getItem(key + CONFIG_FILE_DYNDNS_DNS_TYPE, "dynamic"));
			autoUpdateDynDNS = config.getItem(key + CONFIG_FILE_DYNDNS_AUTOUPDATE, false);

			configurationRead = true;
			ok = true;
		}
		catch (Exception ex)
		{
			Logger.log("AT_Radio_Modem.readConfiguration", ex);
		}

		return (ok);

	}	// end readConfiguration


	/**
	 * Stops the radio: PPP, monitor thread and timer tasks, closes the
	 * serial port and turns the radio off
	 *
	 * @return true if ok
	 */
	public boolean stop()
	{
		boolean debug = Logger.isDebug();

		if (debug)
			Logger.debugln("AT_Radio_Modem.stop", "Stopping");

		try
		{
			// PPP goes down first, while the port is still open, so stopPPPNow can hang the radio
			// up with ATH.
			if (pppActive || pppStarting)
				stopPPPNow();

			if (socketOpen)
				closeSocket();

			started = false;
			// Stopped before the port closes, so serialPortIn holds the port stream again for
			// closeSerialPort and the monitor never reads a closed port.
			disableInputStreamMonitor();

			if (stopPPPTimerTask != null)
			{
				stopPPPTimerTask.cancel();
				stopPPPTimerTask = null;
			}

			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}

			closeSerialPort();
			setRadioOn(false);
			setLed(0);	// LED off

			if (watchDogTimer != null)
			{
				watchDogTimer.removeMonitoredItem(this);
				// Only the watchdog made in start (no app) is cancelled; the application's is
				// shared.
				if (app == null)
				{
					watchDogTimer.cancel();
					watchDogTimer = null;
				}
			}
		}
		catch (Exception ex)
		{
			Logger.log("AT_Radio_Modem.stop", "When stopping", ex);
		}

		// Clearing radioErrorIndicator ends a running indicator thread.
		radioStatus.inRange = true;
		radioErrorIndicator = null;

		if (debug)
			Logger.debugln("AT_Radio_Modem.stop", "Stopped");

		return (true);

	}	// end stop


	/**
	 * Turns the power to the Radio on or off, waiting powerOnWaitTime ms
	 * after turning it on
	 *
	 * @param onState if true turns the radio on
	 */
	public boolean setRadioOn(boolean onState)
	{
		if (m2m_io == null)
			return (false);

		if (onState)
		{
			// The power-on wait happens only when the radio was off, so calling this again on a
			// running radio costs no time.
			boolean wasOn = M2M_IO.getRadioPwrOn();

			// Reset is released before power is switched on.
			M2M_IO.setRadioResetOn(false);
			boolean ok = M2M_IO.setRadioPwrOn(true);

			if (ok && !wasOn && (powerOnWaitTime > 0))
			{
				if (Logger.isDebug())
					Logger.debugln("AT_Radio_Modem.setRadioOn", "Waiting " + powerOnWaitTime
							+ " ms for the radio to initialize");
				AvidUtil.waitHereMs(powerOnWaitTime);
			}

			radioStatus.radioTurnedOn = ok;
			return (ok);
		}

		radioStatus.radioTurnedOn = false;
		return (M2M_IO.setRadioPwrOn(false));

	}	// end setRadioOn


	/**
	 * Makes sure the modem answers AT commands and turns the echo off.
	 * A radio that is not driven with AT commands only needs its port.
	 *
	 * @return true if the radio answers
	 */
	public boolean resetRadio()
	{
		// A radio without AT commands counts as reset once its port is open.
		if (!doATModemCommands)
			return (serialPortOpen);

		boolean ok = false;

		if (Logger.isDebug())
			Logger.debugln("AT_Radio_Modem.resetRadio", "Resetting Radio");

		// Up to three tries, with the watchdog reset before each. One try can take about 8 s: 2 s
		// for AT, 1 s guard, 3 s for the OK to +++ and 2 s for the second AT.
		for (int i = 0; (i < 3) && !ok; i++)
		{
			if (watchDogTimer != null)
				watchDogTimer.resetWatchDogTimer(this);

			ok = enterCommandMode(true);
		}

		if (ok)
		{
			try
			{
				sendRadioCommand("AT_Radio_Modem.resetRadio", RADIO_NOECHO);
			}
			catch (IOException ex)
			{
				Logger.log("AT_Radio_Modem.resetRadio", ex);
			}
		}
		else
			Logger.log("AT_Radio_Modem.resetRadio", "Radio is not answering AT commands");

		return (ok);

	}	// end resetRadio


	/**
	 * Method startRadioConnection starts the radio if it has not been started
	 *
	 * @return true if the radio is started
	 */
	public boolean startRadioConnection()
	{
		if (!isStarted())
		{
			try
			{
				start(app, communicator);
			}
			catch (Exception ex)
			{
				Logger.log("AT_Radio_Modem.startRadioConnection", ex);
			}
		}

		return (isStarted());

	}	// end startRadioConnection


	/**
	 * @return true if the radio is started, enabled and in range
	 */
	public boolean isRadioReady()
	{
		return (started && radioStatus.radioEnabled && radioStatus.inRange);
	}


	/**
	 * Open up the serial port for Radio access (8N1, RTS/CTS) and turn the radio on.
	 */
	public boolean openSerialPort()
			throws IOException
	{
		// step names the failing stage in the error: 1 open, 2 parameters, 3 flow control, 4
		// buffers, 5 timeout, 6 streams.
		int step = 0;

		if (Logger.isDebug())
			Logger.debugln("AT_Radio_Modem.openSerialPort", "Starting " + getRadioName()
					+ " port " + serialPortName + " (" + serialPortNum + ") @ "
					+ serialPortBaudRate + " baud");

		try
		{
			if (serialPortName == null)
			{
				serialPortName = "serial3";
				serialPortNum = 3;
			}

			step = 1;
			// A port that is already open is reused; only its settings are applied again.
			if (serialPort == null)
				serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(serialPortName)
						.open("AT_Radio_Modem", 10000);

			step++;
			serialPort.setSerialPortParams(serialPortBaudRate, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

			step++;
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN
					| SerialPort.FLOWCONTROL_RTSCTS_OUT);

			step++;
			serialPort.setInputBufferSize(4096);
			serialPort.setOutputBufferSize(4096);

			step++;
			serialPort.enableReceiveTimeout(serialPortTimeout);

			step++;
			serialPortIn = serialPort.getInputStream();
			serialPortOut = serialPort.getOutputStream();

			serialPort.setRTS(true);

			if (Logger.isDebug())
				Logger.debugln("AT_Radio_Modem.openSerialPort", "Turning on " + getRadioName());

			setRadioOn(true);
			radioStatus.radioTurnedOn = true;
			serialPortOpen = true;
		}
		catch (NoSuchPortException ex)
		{
			throw openSerialPortError("Specified serial port (" + serialPortName
					+ ") does not exist at step " + step);
		}
		catch (PortInUseException ex)
		{
			throw openSerialPortError("Serial port " + serialPortName
					+ " is in use by another application");
		}
		catch (UnsupportedCommOperationException ex)
		{
			throw openSerialPortError("Unable to configure port:" + serialPortName
					+ " (UnsupportedCommOperation) at step " + step);
		}
		catch (IOException ex)
		{
			throw openSerialPortError("IOException setting up port:" + serialPortName
					+ " at step " + step);
		}

		return (true);

	}	// end openSerialPort


	private IOException openSerialPortError(String message)
	{
		Logger.log("AT_Radio_Modem.openSerialPort", message);
		return (new IOException(message));
	}


	/**
	 * Method to close down the serial port in use by the modem
	 *
	 * @return true if ok
	 */
	public boolean closeSerialPort()
	{
		boolean ok = false;

		// Cleared first, so disconnectRadio and resetRadio stop using the port at once.
		serialPortOpen = false;

		try
		{
			if (serialPortIn != null)
			{
				serialPortIn.close();
				serialPortIn = null;
			}

			if (serialPortOut != null)
			{
				// Flushed so queued bytes still go out before the close.
				serialPortOut.flush();
				serialPortOut.close();
				serialPortOut = null;
			}

			if (serialPort != null)
			{
				serialPort.close();
				serialPort = null;
			}

			ok = true;
		}
		catch (Exception ex)
		{
			Logger.log("AT_Radio_Modem.closeSerialPort", ex);
		}

		if (Logger.isDebug())
			Logger.debugln("AT_Radio_Modem.closeSerialPort", "Closed " + serialPortName);

		return (ok);

	}	// end closeSerialPort


	/**
	 * @return true if the serial port is open
	 */
	public boolean isSerialPortOpen()
	{
		return (serialPortOpen);
	}


	/**
	 * Called by the InputStreamMonitor for each status line of the modem
	 * (a line that starts with the event code, the code itself removed).
	 *
	 * @param status is the status line, e.g. "CSQ: 20,99"
	 * @param in is the serial port stream, to read lines that belong to the status
	 *
	 * @return number of further bytes read from the stream
	 */
	public abstract int modemStatus(String status, InputStream in);


	/**
	 * Hangs up the modem: back to the command mode and ATH
	 */
	public void disconnectRadio()
	{
		if (doATModemCommands && serialPortOpen && enterCommandMode(true))
		{
			try
			{
				sendRadioCommand("AT_Radio_Modem.disconnectRadio", RADIO_HANGUP);
			}
			catch (IOException ex)
			{
				Logger.log("AT_Radio_Modem.disconnectRadio", ex);
			}
		}

	}	// end disconnectRadio


	/**
	 * Brings the modem to the AT command mode
	 *
	 * @return true if the modem answers AT commands
	 */
	public boolean doATCommandMode()
	{
		return (enterCommandMode(true));
	}


	/**
	 * Finds the baud rate the modem answers at and sets it back to
	 * serialPortBaudRate
	 *
	 * @return true if the modem answers at serialPortBaudRate
	 */
	public boolean resetRadioBaudRate()
	{
		// The configured rate comes first, so a modem already at it needs no change.
		int[] baudRates = { serialPortBaudRate, 115200, 57600, 38400, 19200, 9600 };

		if (!serialPortOpen)
		{
			Logger.log("AT_Radio_Modem.resetRadioBaudRate", "Serial Port is not opened, cannot set baud rate");
			return (false);
		}

		try
		{
			for (int i = 0; i < baudRates.length; i++)
			{
				serialPort.setSerialPortParams(baudRates[i], SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

				if (enterCommandMode(true))
				{
					if (baudRates[i] == serialPortBaudRate)
						return (true);

					Logger.log("AT_Radio_Modem.resetRadioBaudRate", "Modem answers at "
							+ baudRates[i] + " baud, setting it to " + serialPortBaudRate);
					// AT+IPR switches the modem's rate, so its OK would come at the new rate. No
					// reply is awaited, only 500 ms before the port follows.
					sendByteswithEOL("AT_Radio_Modem.resetRadioBaudRate",
							("AT+IPR=" + serialPortBaudRate).getBytes());
					AvidUtil.waitHereMs(500);
					break;
				}
			}

			// The port always ends at serialPortBaudRate, even when no rate answered.
			serialPort.setSerialPortParams(serialPortBaudRate, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		}
		catch (Exception ex)
		{
			Logger.log("AT_Radio_Modem.resetRadioBaudRate", ex);
		}

		return (enterCommandMode(true));

	}	// end resetRadioBaudRate


	// ----------------------------------------------------------------------
	// AT commands
	// ----------------------------------------------------------------------

	/**
	 * Makes sure the modem is in the AT command mode: tries AT and, if the modem
	 * does not answer and escape is set, sends the +++ escape sequence.
	 * It fails while a PPP session holds the line (see sendRadioCommandToActiveRadio).
	 *
	 * @param escape if true the escape sequence may be used
	 *
	 * @return true if the modem answers AT commands
	 */
	public boolean enterCommandMode(boolean escape)
	{
		final String caller = "AT_Radio_Modem.enterCommandMode";

		if (!doATModemCommands)
			return (true);

		// While a session runs, AT would go into the PPP data. sendRadioCommandToActiveRadio sets
		// pppOnHold to get past this check.
		if (pppActive && !pppOnHold)
		{
			Logger.log(caller, "PPP session holds the radio line");
			return (false);
		}

		boolean ok = false;

		try
		{
			// In data mode, AT would go to the other end
			if (!pppActive)
				ok = sendRadioCommand(caller, RADIO_AT, COMMAND_OK, COMMAND_MODE_TIMEOUT);

			if (!ok && escape)
			{
				if (Logger.isDebug())
					Logger.debugln(caller, "Sending the escape sequence");

				// The escape sequence needs a silent guard time before it, and +++ is sent without
				// CR.
				AvidUtil.waitHereMs(ESCAPE_GUARD_TIME);
				sendBytes(caller, COMMAND_MODE);
				// Consumes the OK to +++ so it cannot end the AT that follows. 1000 + 2000 ms
				// allows for the guard time after +++.
				waitForOKResponse(caller, ESCAPE_GUARD_TIME + COMMAND_MODE_TIMEOUT);
				ok = sendRadioCommand(caller, RADIO_AT, COMMAND_OK, COMMAND_MODE_TIMEOUT);
			}
		}
		catch (IOException ex)
		{
			Logger.log(caller, ex);
		}

		return (ok);

	}	// end enterCommandMode


	/**
	 * Sends a command and waits defaultCommandResponseTimeout for OK
	 */
	public boolean sendRadioCommand(String caller, byte[] command)
			throws IOException
	{
		return (sendRadioCommand(caller, command, null, null, COMMAND_OK, true,
				defaultCommandResponseTimeout, 0));
	}


	/**
	 * Sends a command and waits timeout ms for OK
	 */
	public boolean sendRadioCommand(String caller, byte[] command, int timeout)
			throws IOException
	{
		return (sendRadioCommand(caller, command, null, null, COMMAND_OK, true, timeout, 0));
	}


	/**
	 * Sends a command and waits defaultCommandResponseTimeout for OK
	 */
	public boolean sendRadioCommand(String caller, String command)
			throws IOException
	{
		return (sendRadioCommand(caller, command.getBytes()));
	}


	/**
	 * Sends a command and waits timeout ms for OK
	 */
	public boolean sendRadioCommand(String caller, String command, int timeout)
			throws IOException
	{
		return (sendRadioCommand(caller, command.getBytes(), timeout));
	}


	/**
	 * Sends a command and waits timeout ms for the expected reply
	 */
	public boolean sendRadioCommand(String caller, byte[] command, byte[] expectedResponse,
			int timeout) throws IOException
	{
		return (sendRadioCommand(caller, command, null, null, expectedResponse, true, timeout, 0));
	}


	/**
	 * Sends a command followed by suffix and waits timeout ms for the expected reply
	 */
	public boolean sendRadioCommand(String caller, byte[] command, byte[] suffix,
			byte[] expectedResponse, int timeout) throws IOException
	{
		return (sendRadioCommand(caller, command, null, suffix, expectedResponse, true, timeout, 0));
	}


	/**
	 * Sends data, with or without end of line, and waits timeout ms for the expected reply
	 */
	public boolean sendRadioCommand(String caller, byte[] data, byte[] expectedResponse,
			boolean addEOL, int timeout) throws IOException
	{
		return (sendRadioCommand(caller, data, null, null, expectedResponse, addEOL, timeout, 0));
	}


	/**
	 * Sends a command to the modem and waits for its reply. Status lines that
	 * arrive meanwhile go to modemStatus (when the InputStreamMonitor runs), the
	 * other lines are the reply: the expected reply ends it well, an error reply
	 * (ERROR, +CME ERROR, NO CARRIER...) ends it badly.
	 *
	 * @param caller is the name of the calling method, for the log
	 * @param command is the command
	 * @param responseBuffer if not null receives the raw reply
	 * @param suffix if not null is sent after the command
	 * @param expectedResponse is the start of the reply line that ends the command
	 *        well (COMMAND_OK if null)
	 * @param addEOL if true a carriage return ends the command
	 * @param timeout is the time in ms to wait for the reply
	 * @param retries is the number of further attempts on a failure
	 *
	 * @return true if the expected reply came
	 * @exception IOException if the radio cannot be written to
	 */
	public boolean sendRadioCommand(String caller, byte[] command, byte[] responseBuffer,
			byte[] suffix, byte[] expectedResponse, boolean addEOL, int timeout, int retries)
			throws IOException
	{
		if (caller == null)
			caller = "AT_Radio_Modem.sendRadioCommand";

		if (serialPortOut == null)
			throw new IOException("Serial port " + serialPortName + " is not open");

		if (pppActive && !pppOnHold)
		{
			Logger.log(caller, "PPP session holds the radio line, command not sent: "
					+ new String(command));
			return (false);
		}

		// null means OK.
		if (expectedResponse == null)
			expectedResponse = COMMAND_OK;

		String commandText = new String(command);
		if (suffix != null)
			commandText += new String(suffix);

		boolean ok = false;

		// commandLock allows one command at a time, because there is only one set of reply fields;
		// waitForOKResponse takes it too.
		synchronized (commandLock)
		{
			// retries counts further attempts: 0 sends once, 2 up to three times. Each attempt
			// starts a fresh reply.
			for (int attempt = 0; (attempt <= retries) && !ok; attempt++)
			{
				beginCommand(commandText, expectedResponse);

				if (Logger.isDebugLevel2())
					Logger.debugln(caller, "--> " + commandText);

				// Locked on the stream, as in writeBytes, so bytes sent from another thread cannot
				// land inside the command.
				synchronized (serialPortOut)
				{
					serialPortOut.write(command);
					if (suffix != null)
						serialPortOut.write(suffix);
					if (addEOL)
						serialPortOut.write('\r');
					serialPortOut.flush();
				}

				ok = waitForResponse(caller, timeout);
			}

			// Copies as much of the raw reply as fits. A longer reply is cut, and the rest of the
			// buffer is left as it was.
			if (responseBuffer != null)
			{
				byte[] raw = lastSendRadioCommandResponse.getBytes();
				System.arraycopy(raw, 0, responseBuffer, 0,
						Math.min(raw.length, responseBuffer.length));
			}
		}

		return (ok);

	}	// end sendRadioCommand


	/**
	 * Waits for an OK from the modem without sending anything
	 *
	 * @return true if OK came within timeout ms
	 */
	public boolean waitForOKResponse(String caller, int timeout)
			throws IOException
	{
		// Same lock as sendRadioCommand, so this wait cannot take the reply to another command.
		synchronized (commandLock)
		{
			beginCommand(null, COMMAND_OK);
			return (waitForResponse(caller, timeout));
		}
	}


	/**
	 * Sends a command to the modem even while a PPP session is up: the session
	 * is put on hold with the escape sequence, the command sent and the session
	 * resumed with ATO.
	 *
	 * @param caller is the name of the calling method, for the log
	 * @param command is the command
	 * @param wait if true waits for the OK, otherwise only sends the command
	 * @param timeout is the time in ms to wait for each reply
	 * @param retries is the number of attempts
	 *
	 * @return true if the command was answered with OK (sent, if not waiting)
	 */
	public boolean sendRadioCommandToActiveRadio(String caller, byte[] command, boolean wait,
			int timeout, int retries) throws IOException
	{
		boolean ok = false;

		// Hold, command and resume all run under pppLock. startPPP and stopPPPNow cannot change
		// the session in between.
		synchronized (pppLock)
		{
			boolean onHold = pppActive;

			if (onHold)
			{
				// pppOnHold is set before enterCommandMode because both enterCommandMode and
				// sendRadioCommand refuse the line while a session is active and not on hold. With
				// it set, readRadioLine reads the port again instead of leaving the bytes to the
				// PPP stack.
				pppOnHold = true;
				if (!enterCommandMode(true))
				{
					pppOnHold = false;
					Logger.log(caller, "Cannot put the PPP session on hold to send "
							+ new String(command));
					return (false);
				}
			}

			try
			{
				int tries = 0;
				// Here retries counts attempts, unlike sendRadioCommand where it counts further
				// attempts: 0, 1 and 3 give one, one and three sends.
				do
				{
					if (wait)
						ok = sendRadioCommand(caller, command, null, null, COMMAND_OK, true, timeout, 0);
					else
					{
						sendByteswithEOL(caller, command);
						ok = true;
					}
				} while (!ok && (++tries < retries));
			}
			finally
			{
				if (onHold)
				{
					// Back to the PPP session, keeping the reply of the command
					String reply = lastRadioCommandResponse;
					// The ATO below goes through sendRadioCommand and overwrites both reply
					// fields. The reply to the caller's command is kept here and put back after
					// the resume.
					String rawReply = lastSendRadioCommandResponse;

					// ATO takes the modem from the command mode back into the data session, and
					// CONNECT is its reply when the session resumes.
					if (!sendRadioCommand(caller, "ATO".getBytes(), RADIO_CONNECT_RESPONSE, timeout))
					{
						Logger.log(caller, "PPP session did not resume");
						// pppDetached makes isPPPUp false. The next startPPP then cleans up and
						// dials again instead of taking this session.
						pppDetached = true;
					}
					// Cleared even when ATO fails, so commands are refused again while pppActive
					// stays set.
					pppOnHold = false;
					lastRadioCommandResponse = reply;
					lastSendRadioCommandResponse = rawReply;
				}
			}
		}

		return (ok);

	}	// end sendRadioCommandToActiveRadio


	/**
	 * Ends the wait of a pending command as failed
	 */
	public void stopSendRadioCommandLookingForResponse()
	{
		synchronized (responseLock)
		{
			// Only a pending wait is ended, and responseStatus -1 makes it fail.
			if (lookingForResponse)
			{
				lookingForResponse = false;
				responseStatus = -1;
				responseLock.notifyAll();
			}
		}
	}


	/**
	 * Sends bytes followed by a carriage return, without waiting for a reply
	 */
	public void sendByteswithEOL(String caller, byte[] data)
			throws IOException
	{
		if (Logger.isDebugLevel2())
			Logger.debugln(caller, "--> " + new String(data));

		writeBytes(data, true);
	}


	/**
	 * Sends bytes as they are, without waiting for a reply
	 */
	public void sendBytes(String caller, byte[] data)
			throws IOException
	{
		if (Logger.isDebugLevel2())
			Logger.debugln(caller, "--> " + new String(data));

		writeBytes(data, false);
	}


	private void writeBytes(byte[] data, boolean addEOL)
			throws IOException
	{
		OutputStream out = serialPortOut;

		if (out == null)
			throw new IOException("Serial port " + serialPortName + " is not open");

		synchronized (out)
		{
			out.write(data);
			if (addEOL)
				out.write('\r');
			out.flush();
		}
	}


	/**
	 * Sends the AT commands of the AT_INIT setting, separated with '|'
	 *
	 * @return true if all of them were answered with OK
	 */
	public boolean sendAdditionalATCommands()
	{
		boolean ok = true;

		if (!AvidUtil.isSet(atInitializationStr))
			return (ok);

		// "AT+CMEE=1|AT+CREG=1" sends two commands. Blank parts are skipped, and a failed command
		// does not stop the rest.
		String[] commands = AvidUtil.parseString(atInitializationStr, '|');

		try
		{
			for (int i = 0; i < commands.length; i++)
			{
				String command = commands[i].trim();
				if (command.length() > 0)
				{
					if (!sendRadioCommand("AT_Radio_Modem.sendAdditionalATCommands", command.getBytes()))
					{
						Logger.log("AT_Radio_Modem.sendAdditionalATCommands", "No OK to " + command);
						ok = false;
					}
				}
			}
		}
		catch (IOException ex)
		{
			Logger.log("AT_Radio_Modem.sendAdditionalATCommands", ex);
			ok = false;
		}

		return (ok);

	}	// end sendAdditionalATCommands


	/**
	 * @return the information text of the last reply (without the echo and the
	 *         final OK/ERROR), empty if none
	 */
	public String getLastRadioCommandResponse()
	{
		return (lastRadioCommandResponse);
	}


	/**
	 * @return all the lines of the last reply
	 */
	public String getSendRadioCommandResponseRaw()
	{
		return (lastSendRadioCommandResponse);
	}


	/**
	 * Prepares the reply state for a new command (caller holds commandLock)
	 */
	private void beginCommand(String commandText, byte[] expectedResponse)
	{
		synchronized (responseLock)
		{
			pendingCommand = commandText;
			// Compared with startsWith, so an empty expected reply would match every line.
			pendingResponse = new String(expectedResponse);
			responseRaw.setLength(0);
			responseInfo.setLength(0);
			responseStatus = 0;
			modemError = 0;
			lookingForResponse = true;
		}

		// Without the monitor the reply is read here: drop what came before,
		// with it the lines it left to the radio's own reads
		InputStreamMonitor monitor = inputStreamMonitor;
		// The monitor is the only reader while it runs, so only the lines it left earlier are
		// dropped. Without the monitor, the pending bytes of the port are skipped so an old reply
		// cannot end the new command.
		if ((monitor != null) && monitor.isAlive())
			monitor.leftLines.clear();
		else
		{
			// A partial line from before is dropped as well.
			directLine.setLength(0);
			try
			{
				InputStream in = serialPortIn;
				int available;
				while ((in != null) && ((available = in.available()) > 0))
					in.skip(available);
			}
			catch (IOException ex)
			{
				Logger.log("AT_Radio_Modem.beginCommand", ex);
			}
		}
	}


	/**
	 * Waits for the end of the pending command. The InputStreamMonitor reads the
	 * reply if it runs (and this is not its own thread), otherwise it is read here.
	 *
	 * @return true if the expected reply came
	 */
	private boolean waitForResponse(String caller, int timeout)
			throws IOException
	{
		long until = System.currentTimeMillis() + timeout;
		InputStreamMonitor monitor = inputStreamMonitor;

		// While the monitor runs, it reads the reply and wakes this thread through responseLock. A
		// command sent from the monitor thread itself, such as from modemStatus, must read the
		// port here, because the monitor cannot read while it waits.
		if (isInputStreamMonitorRunning() && (Thread.currentThread() != monitor))
		{
			synchronized (responseLock)
			{
				long remaining;
				while (lookingForResponse && ((remaining = until - System.currentTimeMillis()) > 0))
				{
					try
					{
						responseLock.wait(remaining);
					}
					catch (InterruptedException ex)
					{
						break;
					}
				}
			}
		}
		else
		{
			String eventPrefix = null;
			// On the monitor thread, status lines still go to modemStatus while the reply is read
			// here. In bypass mode, or without a monitor, every line is a reply.
			if ((Thread.currentThread() == monitor) && !monitor.bypass)
				eventPrefix = monitor.eventPrefix;

			long remaining;
			while (lookingForResponse && ((remaining = until - System.currentTimeMillis()) > 0))
			{
				String line = readRadioLine(directLine, (int) remaining);
				if (line != null)
					handleRadioLine(line, eventPrefix);
			}
		}

		boolean ok;

		synchronized (responseLock)
		{
			// Also cleared when the wait timed out. Later lines then go to unsolicitedLine instead
			// of into a finished reply.
			lookingForResponse = false;
			ok = (responseStatus == 1);
			lastSendRadioCommandResponse = responseRaw.toString();
			lastRadioCommandResponse = responseInfo.toString();
		}

		if (Logger.isDebugLevel2())
			Logger.debugln(caller, (ok ? "Reply: " : ((responseStatus == 0) ? "No reply: " : "Failed: "))
					+ lastSendRadioCommandResponse.trim());

		return (ok);

	}	// end waitForResponse


	/**
	 * Reads one line from the radio (CR or LF ends it, empty lines are skipped).
	 * Nothing is read while a PPP session holds the line.
	 *
	 * @param line keeps the part of a line read so far
	 * @param timeout in ms
	 *
	 * @return the line, or null if no whole line came within timeout
	 */
	private String readRadioLine(StringBuffer line, int timeout)
			throws IOException
	{
		long until = System.currentTimeMillis() + timeout;

		do
		{
			InputStream in = portIn();

			// While PPP owns the line (active or negotiating, and not on hold), the bytes belong
			// to the PPP stack. Nothing is taken from the port, and the loop only waits in 20 ms
			// steps until the timeout.
			if ((in != null) && ((!pppActive && !pppNegotiating) || pppOnHold) && (in.available() > 0))
			{
				int ch = in.read();

				// CR and LF both end a line, and the empty line between them is skipped, so
				// "OK\r\n" returns "OK" once.
				if ((ch == '\r') || (ch == '\n'))
				{
					if (line.length() > 0)
					{
						String text = line.toString();
						line.setLength(0);
						return (text);
					}
				}
				else if (ch >= 0)
					line.append((char) ch);
			}
			else
				AvidUtil.waitHereMs(20);

		} while (System.currentTimeMillis() < until);

		// A partial line stays in the buffer for the next call, so a reply split across two
		// timeouts is not lost.
		return (null);

	}	// end readRadioLine


	/**
	 * Handles one line from the radio: a status line (starting with eventPrefix)
	 * goes to modemStatus, any other line belongs to the pending command.
	 *
	 * @param line is the line read
	 * @param eventPrefix starts the status lines, null if all lines are replies
	 */
	void handleRadioLine(String line, String eventPrefix)
	{
		if (Logger.isDebugLevel2())
			Logger.debugln("AT_Radio_Modem.handleRadioLine", "<-- " + line);

		// An empty prefix counts as none; otherwise every line would be a status line.
		if ((eventPrefix != null) && (eventPrefix.length() > 0) && line.startsWith(eventPrefix))
		{
			String status = line.substring(eventPrefix.length());

			try
			{
				modemStatus(status, portIn());
			}
			catch (Exception ex)
			{
				Logger.log("AT_Radio_Modem.handleRadioLine", "modemStatus " + status, ex);
			}

			// +CME ERROR and +CMS ERROR end the pending command
			if (!status.startsWith("CME ERROR") && !status.startsWith("CMS ERROR"))
				return;
		}

		synchronized (responseLock)
		{
			if (!lookingForResponse)
			{
				if (Logger.isDebug())
					Logger.debugln("AT_Radio_Modem.handleRadioLine", "Unsolicited: " + line);
				unsolicitedLine(line);
				return;
			}

			responseRaw.append(line).append("\r\n");

			// The echo is kept in responseRaw but never ends the command and never goes to
			// responseInfo. It only matches when it equals the sent text exactly.
			if (line.equals(pendingCommand))
				return;	// echo of the command

			// The expected reply is matched as a prefix, so CONNECT also matches "CONNECT 115200".
			// It is checked before the error replies.
			if (line.startsWith(pendingResponse))
				responseStatus = 1;
			else
			{
				for (int i = 0; i < ERROR_RESPONSES.length; i++)
				{
					if (line.startsWith(ERROR_RESPONSES[i]))
					{
						responseStatus = -1;
						break;
					}
				}
			}

			// Only the lines between the echo and the final reply make up responseInfo, joined
			// with '\n'. For example, "+CSQ: 20,99" followed by "OK" leaves "+CSQ: 20,99".
			if (responseStatus != 0)
			{
				lookingForResponse = false;
				responseLock.notifyAll();
			}
			else
			{
				if (responseInfo.length() > 0)
					responseInfo.append('\n');
				responseInfo.append(line);
			}
		}

	}	// end handleRadioLine


	/**
	 * Called for each line of the modem that is neither a status line nor part of
	 * the reply to a pending command. While the InputStreamMonitor runs the line
	 * is left in serialPortIn, for the radio's own reads (a CONNECT after the OK
	 * to a dial, the results of an inquiry).
	 *
	 * @param line is the line read
	 */
	protected void unsolicitedLine(String line)
	{
		InputStreamMonitor monitor = inputStreamMonitor;
		// Without a monitor the line is dropped.
		if (monitor != null)
			monitor.leftLines.add(line);
	}


	/**
	 * @return the stream of the serial port itself: the InputStreamMonitor's while it
	 *         runs (serialPortIn then gives the lines it leaves), else serialPortIn
	 */
	private InputStream portIn()
	{
		InputStreamMonitor monitor = inputStreamMonitor;
		// While the monitor runs, its portIn is the port stream and serialPortIn is LeftLines.
		// Reading serialPortIn here would read back the monitor's own leftovers.
		InputStream in = (monitor != null) ? monitor.portIn : null;
		return ((in != null) ? in : serialPortIn);
	}


	/**
	 * Creates and starts the InputStreamMonitor thread
	 *
	 * @param eventCodes start a status line, e.g. {CR, LF, '+'}
	 */
	public void enableInputStreamMonitor(byte[] eventCodes)
	{
		if (!isInputStreamMonitorRunning())
		{
			// Only one monitor at a time. A running one is kept with its own event codes.
			inputStreamMonitor = new InputStreamMonitor(eventCodes);
			inputStreamMonitor.startThread();
		}
	}


	/**
	 * Stops the InputStreamMonitor thread
	 */
	public void disableInputStreamMonitor()
	{
		if (inputStreamMonitor != null)
		{
			inputStreamMonitor.stopThread();
			inputStreamMonitor = null;
		}
	}


	private boolean isInputStreamMonitorRunning()
	{
		InputStreamMonitor monitor = inputStreamMonitor;
		return ((monitor != null) && monitor.isAlive());
	}


	/**
	 * The InputStreamMonitor thread reads the modem line by line. Each line that
	 * starts with the event codes goes, without them, to the radio's modemStatus;
	 * the other lines are the reply to the pending command. In bypass mode all
	 * lines are replies. While it runs it is the one reader of the serial port:
	 * serialPortIn gives the lines it leaves (see unsolicitedLine).
	 */
	public class InputStreamMonitor
			extends Thread
	{
		final String eventPrefix;
		volatile boolean bypass;
		private volatile boolean runThread;
		private final StringBuffer line = new StringBuffer(128);
		/** The serial port stream while the thread runs */
		volatile InputStream portIn;
		final LeftLines leftLines = new LeftLines();

		/**
		 * @param eventCodes start a status line; CR and LF stand for the start of a line
		 */
		public InputStreamMonitor(byte[] eventCodes)
		{
			StringBuffer prefix = new StringBuffer(4);
			// CR and LF only mark the start of a line, which readRadioLine already gives, so they
			// are dropped. {CR, LF, '+'} gives the prefix "+", and "+CSQ: 20,99" reaches
			// modemStatus as "CSQ: 20,99".
			for (int i = 0; i < eventCodes.length; i++)
			{
				if ((eventCodes[i] != '\r') && (eventCodes[i] != '\n'))
					prefix.append((char) eventCodes[i]);
			}
			eventPrefix = prefix.toString();

			setName("AT_Radio_Modem.InputStreamMonitor");
			setDaemon(true);
		}


		/**
		 * Starts the thread
		 */
		public void startThread()
		{
			// portIn must hold the port stream before serialPortIn is swapped, because portIn()
			// falls back to serialPortIn while portIn is null. After the swap, readers of
			// serialPortIn only get the lines the monitor leaves.
			portIn = serialPortIn;
			serialPortIn = leftLines;
			runThread = true;
			start();
		}


		/**
		 * Stops the thread and waits for it to end
		 */
		public void stopThread()
		{
			runThread = false;

			// Can be called from the monitor thread itself, such as from modemStatus, where join
			// would only wait on itself.
			if (Thread.currentThread() != this)
			{
				try
				{
					join(3000);
				}
				catch (InterruptedException ex)
				{
				}
			}

			// Giving the port stream back lets closeSerialPort close the port stream rather than
			// LeftLines.
			if (portIn != null)
			{
				serialPortIn = portIn;
				portIn = null;
			}
		}


		/**
		 * @param bypass if true all lines are replies to the pending command
		 */
		public void setBypass(boolean bypass)
		{
			this.bypass = bypass;
		}


		/**
		 * Runs the thread
		 */
		public void run()
		{
			if (Logger.isDebug())
				Logger.debugln("AT_Radio_Modem.InputStreamMonitor.run", "Started");

			while (runThread)
			{
				try
				{
					// The 500 ms read timeout bounds how long a cleared runThread takes to be
					// seen, well inside the 3000 ms join of stopThread.
					String text = readRadioLine(line, 500);
					if ((text != null) && runThread)
						handleRadioLine(text, bypass ? null : eventPrefix);
				}
				catch (IOException ex)
				{
					if (runThread)
					{
						Logger.log("AT_Radio_Modem.InputStreamMonitor.run", ex);
						// The one second pause keeps a failing port from spinning and filling the
						// log.
						AvidUtil.waitHere(1);
					}
				}
			}

			if (Logger.isDebug())
				Logger.debugln("AT_Radio_Modem.InputStreamMonitor.run", "Ended");
		}

	}	// end InputStreamMonitor


	/**
	 * The lines that the InputStreamMonitor leaves to the radio's own reads, each
	 * ended by CR LF as the modem sends it. The oldest go when more than 4096
	 * characters wait, as from a full serial input buffer.
	 */
	static class LeftLines
			extends InputStream
	{
		private final StringBuffer text = new StringBuffer(256);

		synchronized void add(String line)
		{
			text.append(line).append("\r\n");
			// Only the newest 4096 characters are kept. At 4100 the oldest 4 go, even if that cuts
			// a line.
			if (text.length() > 4096)
				text.delete(0, text.length() - 4096);
			notifyAll();
		}

		synchronized void clear()
		{
			text.setLength(0);
		}

		public synchronized int available()
		{
			return (text.length());
		}

		public synchronized int read()
		{
			// Blocks until a line is added, like a port stream. An interrupt returns -1 as end of
			// stream.
			while (text.length() == 0)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ex)
				{
					return (-1);
				}
			}

			char ch = text.charAt(0);
			text.deleteCharAt(0);
			// Each character came from one byte read from the port, so the mask gives back 0..255.
			return (ch & 0xff);
		}

	}	// end LeftLines


	// ----------------------------------------------------------------------
	// PPP
	// ----------------------------------------------------------------------

	/**
	 * Dials the PPP server: ATD and the PPP phone number, waiting for CONNECT.
	 * Nothing to dial for a radio that is not driven with AT commands.
	 *
	 * @return true if connected
	 */
	public boolean dialPPPConnectionToRadio()
	{
		if (!doATModemCommands)
			return (true);

		boolean ok = false;

		try
		{
			ok = enterCommandMode(true);
			if (ok && !isPPPAbort())
			{
				ok = sendRadioCommand("AT_Radio_Modem.dialPPPConnectionToRadio",
						("ATD" + pppPhoneNumber).getBytes(), RADIO_CONNECT_RESPONSE, pppDialTime);
				pppStartTimer = 0;
			}
		}
		catch (IOException ex)
		{
			Logger.log("AT_Radio_Modem.dialPPPConnectionToRadio", ex);
		}

		return (ok);

	}	// end dialPPPConnectionToRadio


	/**
	 * Starts the PPP session, or takes the one that is up: dials the radio
	 * and brings the PPP link up over the serial port
	 *
	 * @return true if the PPP session is up
	 */
	public boolean startPPP()
	{
		final String caller = "AT_Radio_Modem.startPPP";
		boolean debug = Logger.isDebug();

		if (!pppModem)
			return (false);

		synchronized (pppLock)
		{
			// A session that is up is shared: the new user takes it, and a pending delayed hang-up
			// is cancelled.
			if (isPPPUp())
			{
				pppInUse = true;
				if (stopPPPTimerTask != null)
				{
					stopPPPTimerTask.cancel();
					stopPPPTimerTask = null;
				}
				return (true);
			}

			// Link lost: clean up first
			if (pppActive)
				stopPPPNow();

			pppStarting = true;
			pppAbort = false;

			try
			{
				// Let a critical AT command (SMS, SIM) finish
				long until = System.currentTimeMillis() + 60000L;
				// Waits at most 60 s. A stop during the wait ends it through pppAbort.
				while (performingCriticalATCommand && !pppAbort
						&& (System.currentTimeMillis() < until))
					AvidUtil.waitHereMs(500);

				if (debug)
					Logger.debugln(caller, "Dialing PPP" + pppInterface + " " + pppPhoneNumber);

				// pppStartTimer holds the deadline of the running start step, first the dial and
				// then the negotiation. It is 0 when no start runs.
				pppStartTimer = System.currentTimeMillis() + pppDialTime;
				if (!dialPPPConnectionToRadio() || pppAbort)
				{
					Logger.log(caller, "Radio did not connect to the PPP server");
					return (false);
				}

				ppp = new PPP();
				ppp.setUsername(pppUserName);
				ppp.setPassword(pppPassword);
				// Only "PAP" or "CHAP", case ignored, turn authentication on. Any other value
				// leaves both off.
				ppp.setAuthenticate("PAP".equalsIgnoreCase(pppAuthentication),
						"CHAP".equalsIgnoreCase(pppAuthentication));
				ppp.setPassive(pppPassive);
				ppp.setMRU(pppMRU);
				if (AvidUtil.isSet(pppGateway))
					ppp.setRemoteAddress(InetAddress.getByName(pppGateway).getAddress());
				if (AvidUtil.isSet(dnsPrimary))
					Network.setPrimaryDNS(InetAddress.getByName(dnsPrimary).getAddress());
				if (AvidUtil.isSet(dnsSecondary))
					Network.setSecondaryDNS(InetAddress.getByName(dnsSecondary).getAddress());

				pppDetached = false;
				// Set before ppp.up so readRadioLine stops taking bytes the PPP stack needs.
				pppNegotiating = true;
				ppp.up(serialPort);

				pppStartTimer = System.currentTimeMillis() + PPP_NEGOTIATION_TIME;
				while (!ppp.isUp() && !pppAbort && (System.currentTimeMillis() < pppStartTimer))
					AvidUtil.waitHereMs(100);

				// ppp is cleared before stopPPPNow, so stopPPPNow only cancels the tasks and hangs
				// up.
				if (!ppp.isUp() || pppAbort)
				{
					Logger.log(caller, "PPP link did not come up");
					ppp.down();
					ppp.close();
					ppp = null;
					pppNegotiating = false;
					pppActive = true;	// so that stopPPPNow hangs up
					stopPPPNow();
					return (false);
				}

				networkIPAddressStr = Network.byteToStringIP(ppp.getLocalIp());
				// pppActive is set only once the link is up. enterCommandMode therefore works
				// during the dial and refuses from here on.
				pppActive = true;
				pppInUse = true;

				Logger.log(caller, "PPP" + pppInterface + " is up, IP=" + networkIPAddressStr);

				if (timer != null)
				{
					// The LED task runs every 5 s, starting 5 s after the link came up.
					pppActiveLedTask = new ATRadioModemClosure(this, this);
					timer.schedule(pppActiveLedTask, PPP_LED_PERIOD, PPP_LED_PERIOD);
				}
			}
			catch (Exception ex)
			{
				Logger.log(caller, "Starting PPP", ex);
			}
			finally
			{
				// Also runs after the early returns, so pppStarting never stays set.
				pppNegotiating = false;
				pppStarting = false;
				pppStartTimer = 0;
			}

			// False after any exception, because pppActive is set last.
			return (pppActive);
		}

	}	// end startPPP


	/**
	 * Starts the PPP session, trying several times
	 *
	 * @param tries is the number of attempts
	 * @param waitTime is the time in seconds between attempts
	 *
	 * @return true if the PPP session is up
	 */
	public boolean startPPP(int tries, int waitTime)
	{
		boolean ok = false;

		// At least one attempt, even for tries of 0. With tries 3 and waitTime 10 it makes three
		// attempts 10 s apart, with no wait after the last.
		for (int i = 1; !ok; i++)
		{
			ok = startPPP();
			if (!ok)
			{
				if (Logger.isDebug())
					Logger.debugln("AT_Radio_Modem.startPPP", "Failed starting PPP" + pppInterface
							+ " on attempt " + i + '/' + tries);
				if (i >= tries)
					break;

				AvidUtil.waitHere(waitTime);
			}
		}

		return (ok);

	}	// end startPPP


	/**
	 * Releases the PPP session; it is hung up after hangTime ms unless
	 * it is kept up or taken again meanwhile
	 *
	 * @param hangTime in ms
	 */
	public void stopPPP(long hangTime)
	{
		pppInUse = false;

		// A session that is kept up stays up, and an inactive one needs nothing.
		if (!pppActive || keepPPPUp)
			return;

		// Without a timer, such as after stop, the hang-up cannot be delayed.
		if ((hangTime <= 0) || (timer == null))
		{
			stopPPPNow();
			return;
		}

		if (stopPPPTimerTask != null)
			stopPPPTimerTask.cancel();

		// One delayed hang-up at a time. A new release replaces the pending one, so the hang time
		// counts from the last release.
		stopPPPTimerTask = new ATRadioModemClosure2(this);
		timer.schedule(stopPPPTimerTask, hangTime);

	}	// end stopPPP


	/**
	 * Releases the PPP session and stops it unless it is kept up
	 */
	public void stopPPP()
	{
		pppInUse = false;

		if (!keepPPPUp)
			stopPPPNow();
	}


	/**
	 * Stops the PPP session now and hangs up the radio; a start in progress is aborted
	 */
	public void stopPPPNow()
	{
		// pppAbort is set before taking pppLock because startPPP holds pppLock through the whole
		// dial and negotiation. Set inside the lock, the abort would only land after the start had
		// ended. startPPP checks it between its steps.
		if (pppStarting)
			pppAbort = true;

		synchronized (pppLock)
		{
			if (stopPPPTimerTask != null)
			{
				stopPPPTimerTask.cancel();
				stopPPPTimerTask = null;
			}

			if (pppActiveLedTask != null)
			{
				pppActiveLedTask.cancel();
				pppActiveLedTask = null;
			}

			// Only an active session is hung up. A failed start sets pppActive first to get here.
			boolean wasActive = pppActive;

			pppActive = false;
			pppInUse = false;
			networkIPAddressStr = null;

			if (ppp != null)
			{
				try
				{
					ppp.down();
					ppp.close();
				}
				catch (Exception ex)
				{
					Logger.log("AT_Radio_Modem.stopPPPNow", ex);
				}
				ppp = null;
			}

			if (wasActive)
			{
				disconnectRadio();
				Logger.log("AT_Radio_Modem.stopPPPNow", "PPP" + pppInterface + " stopped");
			}
		}

	}	// end stopPPPNow


	/**
	 * @return true if the PPP session is up
	 */
	public boolean isPPPUp()
	{
		PPP link = ppp;
		// All four must hold. A detached session, or a link that went down, counts as down while
		// pppActive is still set.
		return (pppActive && !pppDetached && (link != null) && link.isUp());
	}


	/**
	 * @return true if a user holds the PPP session
	 */
	public boolean isPPPInUse()
	{
		return (pppInUse);
	}


	/**
	 * @return true if the PPP start in progress is to be aborted
	 */
	public boolean isPPPAbort()
	{
		return (pppAbort);
	}


	/**
	 * @return true while the PPP session is being started
	 */
	public boolean isPPPStarting()
	{
		return (pppStarting);
	}


	/**
	 * @param keepPPPUp if true the PPP session is not hung up when released
	 */
	public void setKeepPPPUp(boolean keepPPPUp)
	{
		this.keepPPPUp = keepPPPUp;
	}


	/**
	 * @return true if the PPP session is kept up
	 */
	public boolean isKeepPPPUpSet()
	{
		return (keepPPPUp);
	}


	/**
	 * @return the PPP session, null if none
	 */
	public PPP getPPPConnection()
	{
		return (ppp);
	}


	/**
	 * @return the local IP address of the PPP session, null if none
	 */
	public String getLocalIPAddress()
	{
		return (networkIPAddressStr);
	}


	// ----------------------------------------------------------------------
	// Network services over PPP
	// ----------------------------------------------------------------------

	private InetAddress resolveHost(String host)
			throws UnknownHostException
	{
		// dnsRetries counts further lookups, so the default 2 gives up to three. Only
		// UnknownHostException is retried.
		for (int i = 0; ; i++)
		{
			try
			{
				return (InetAddress.getByName(host));
			}
			catch (UnknownHostException ex)
			{
				if (i >= dnsRetries)
					throw ex;
			}
		}
	}


	/**
	 * Opens a socket to a server
	 *
	 * @return true if the socket is open
	 */
	public boolean openSocket(String host, int port)
	{
		try
		{
			// One openSocket socket at a time; a new open closes the last one.
			if (socketOpen)
				closeSocket();

			socket = new Socket();
			socket.connect(new InetSocketAddress(resolveHost(host), port), socketTimeout);
			socket.setSoTimeout(socketTimeout);
			socketOpen = true;
			activeSocketCount++;
		}
		catch (Exception ex)
		{
			Logger.log("AT_Radio_Modem.openSocket", "Cannot open socket to " + host + ':' + port, ex);
			socket = null;
		}

		return (socketOpen);

	}	// end openSocket


	/**
	 * Closes the socket opened with openSocket
	 *
	 * @exception RadioException if the socket cannot be closed
	 */
	public void closeSocket()
			throws RadioException
	{
		if (socket == null)
			return;

		try
		{
			socket.close();
		}
		catch (IOException ex)
		{
			throw new RadioException("Closing socket: " + ex.getMessage());
		}
		finally
		{
			socket = null;
			// Only a socket that openSocket counted lowers the count, so a second close cannot
			// take it below zero.
			if (socketOpen)
				activeSocketCount--;
			socketOpen = false;
		}

	}	// end closeSocket


	/**
	 * @return the socket opened with openSocket, null if none
	 */
	public Socket getSocket()
	{
		return (socket);
	}


	/**
	 * @return true if the socket of openSocket is open
	 */
	public boolean isSocketOpen()
	{
		return (socketOpen);
	}


	/**
	 * Waits until no socket is active
	 *
	 * @param timeout in ms
	 *
	 * @return true if no socket is active
	 */
	public boolean waitNoActiveSockets(int timeout)
	{
		long until = System.currentTimeMillis() + timeout;

		while ((activeSocketCount > 0) && (System.currentTimeMillis() < until))
			AvidUtil.waitHereMs(100);

		return (activeSocketCount <= 0);
	}


	/**
	 * @return the number of active sockets (openSocket and HTTP GET)
	 */
	public int getActiveSocketCount()
	{
		return (activeSocketCount);
	}


	/**
	 * Gets a page from an HTTP server
	 *
	 * @return the body of the page, null if the server answered with an error
	 * @exception RadioException if the server cannot be reached
	 */
	public String performHTTPGet(String host, int port, String page)
			throws RadioException
	{
		return (performHTTPGet(host, port, page, null, null, false, false));
	}


	/**
	 * Gets a page from an HTTP server
	 *
	 * @param host is the server
	 * @param port is the server port
	 * @param page is the page
	 * @param data if not null is appended to the page (already escaped)
	 * @param extraHeaders if not null are more header lines, each ending with CR LF
	 * @param useHttp11 if true HTTP/1.1 is used, HTTP/1.0 otherwise
	 * @param sendUserAgent if true the User-Agent header is sent
	 *
	 * @return the body of the page, null if the server answered with an error
	 * @exception RadioException if the server cannot be reached
	 */
	public String performHTTPGet(String host, int port, String page, String data,
			String extraHeaders, boolean useHttp11, boolean sendUserAgent)
			throws RadioException
	{
		final String caller = "AT_Radio_Modem.performHTTPGet";

		// A port of zero or less means HTTP's 80, which the Host header then leaves out.
		if (port <= 0)
			port = 80;

		StringBuffer request = new StringBuffer(256);
		request.append("GET ").append(AvidUtil.isSet(page) ? page : "/");
		if (data != null)
			request.append(data);
		request.append(useHttp11 ? " HTTP/1.1" : " HTTP/1.0").append("\r\n");
		request.append("Host: ").append(host);
		// The port is added only when it is not 80, as in "Host: server:8080".
		if (port != 80)
			request.append(':').append(port);
		request.append("\r\n");
		if (sendUserAgent)
			request.append("User-Agent: AVIDirector ").append(radioName).append('/')
					.append(AvidUtil.getVersion(REVISION)).append("\r\n");
		// An HTTP/1.1 server may keep the connection open. The read loop relies on the close when
		// no Content-Length comes.
		if (useHttp11)
			request.append("Connection: close\r\n");
		if (extraHeaders != null)
			request.append(extraHeaders);
		request.append("\r\n");

		if (Logger.isDebug())
			Logger.debugln(caller, "http://" + host + ':' + port + request.substring(4, request.indexOf("\r\n")));

		long startTime = System.currentTimeMillis();
		Socket httpSocket = new Socket();
		ByteArrayOutputStream reply = new ByteArrayOutputStream(1024);

		// Counted before the connect and undone in finally. waitNoActiveSockets then also waits
		// for a GET that is still connecting, and a failed GET leaves the count right.
		activeSocketCount++;

		try
		{
			httpSocket.connect(new InetSocketAddress(resolveHost(host), port), socketTimeout);
			httpSocket.setSoTimeout(socketTimeout);

			OutputStream out = httpSocket.getOutputStream();
			out.write(request.toString().getBytes());
			out.flush();

			// Read until the server closes or the Content-Length is reached
			InputStream in = httpSocket.getInputStream();
			byte[] buffer = new byte[512];
			int count;
			int bodyStart = -1;
			int contentLength = -1;

			// Ends when the server closes, when Content-Length body bytes are in, or with an
			// exception after socketTimeout ms without data.
			while ((count = in.read(buffer)) > 0)
			{
				reply.write(buffer, 0, count);

				if (bodyStart < 0)
				{
					String text = reply.toString();
					int end = text.indexOf("\r\n\r\n");
					if (end >= 0)
					{
						bodyStart = end + 4;
						// Header names match without case. The leading newline ties the match to
						// the start of a header line, and the header block ends at the first empty
						// line.
						int idx = text.substring(0, end).toLowerCase().indexOf("\ncontent-length:");
						if (idx >= 0)
						{
							int eol = text.indexOf('\r', idx + 1);
							// 16 is the length of "\ncontent-length:", so "Content-Length: 42"
							// yields 42.
							contentLength = AvidUtil.parseInt(text.substring(idx + 16, eol).trim());
						}
					}
				}

				// Integer.MAX_VALUE is taken as an unreadable number, as in start, and the body is
				// then read until the server closes. For example, if the headers end at 100, the
				// body starts at 104; with Content-Length 50, reading stops once 154 bytes are in.
				if ((bodyStart >= 0) && (contentLength != Integer.MAX_VALUE) && (contentLength >= 0)
						&& (reply.size() - bodyStart >= contentLength))
					break;
			}
		}
		catch (IOException ex)
		{
			throw new RadioException("HTTP GET to " + host + ':' + port + " failed: " + ex.getMessage());
		}
		finally
		{
			try
			{
				httpSocket.close();
			}
			catch (IOException ex)
			{
			}
			activeSocketCount--;
			// The time includes the lookup and the connect.
			lastHTTPGetTransferTime = System.currentTimeMillis() - startTime;
		}

		String response = reply.toString();

		if (Logger.isDebugLevel2())
			Logger.debugln(caller, "Reply=" + response);

		// Status line: HTTP/1.x 200 OK
		int status = 0;
		// An empty reply, or one without CR, gives an empty status line, status 0 and a null
		// result.
		String statusLine = response.substring(0, Math.max(response.indexOf('\r'), 0));
		String[] fields = AvidUtil.parseString(statusLine, ' ');
		// "HTTP/1.1 200 OK" splits into "HTTP/1.1", "200" and "OK", so the code is the second
		// field.
		if (fields.length >= 2)
			status = AvidUtil.parseInt(fields[1]);

		if ((status < 200) || (status > 299))
		{
			Logger.log(caller, "Server " + host + ':' + port + " answered: " + statusLine);
			return (null);
		}

		int end = response.indexOf("\r\n\r\n");
		// A 2xx reply without an empty line returns an empty body.
		return ((end >= 0) ? response.substring(end + 4) : "");

	}	// end performHTTPGet


	/**
	 * @return the time in ms the last HTTP GET took
	 */
	public long getLastHTTPGetTransferTime()
	{
		return (lastHTTPGetTransferTime);
	}


	/**
	 * Waits for a UDP packet on a port
	 *
	 * @param port is the UDP port to listen on
	 * @param timeout in ms, 0 waits forever
	 *
	 * @return the packet as a String, null if none came
	 */
	public String getUdpPacketString(int port, int timeout)
	{
		DatagramSocket udpSocket = null;

		try
		{
			udpSocket = new DatagramSocket(port);
			// A timeout of 0 leaves the socket without one, so receive blocks until a packet
			// comes.
			if (timeout > 0)
				udpSocket.setSoTimeout(timeout);

			// Longer packets are cut to 1024 bytes; DatagramSocket drops what does not fit.
			byte[] buffer = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			udpSocket.receive(packet);

			return (new String(buffer, 0, packet.getLength()));
		}
		catch (SocketTimeoutException ex)
		{
			if (Logger.isDebug())
				Logger.debugln("AT_Radio_Modem.getUdpPacketString", "Nothing received on port " + port);
		}
		catch (IOException ex)
		{
			Logger.log("AT_Radio_Modem.getUdpPacketString", ex);
		}
		finally
		{
			if (udpSocket != null)
				udpSocket.close();
		}

		return (null);

	}	// end getUdpPacketString


	/**
	 * Sends a UDP packet
	 *
	 * @return true if sent
	 * @exception RadioException if it cannot be sent
	 */
	public boolean sendUdpPacket(String host, int port, byte[] data)
			throws RadioException
	{
		DatagramSocket udpSocket = null;

		try
		{
			udpSocket = new DatagramSocket();
			udpSocket.send(new DatagramPacket(data, data.length, resolveHost(host), port));
		}
		catch (IOException ex)
		{
			throw new RadioException("Sending UDP to " + host + ':' + port + ": " + ex.getMessage());
		}
		finally
		{
			if (udpSocket != null)
				udpSocket.close();
		}

		return (true);

	}	// end sendUdpPacket


	// ----------------------------------------------------------------------
	// Dynamic DNS
	// ----------------------------------------------------------------------

	/**
	 * @param type is "dynamic", "static" or "custom"
	 *
	 * @return the DynDNS update type (1 dynamic, 2 static, 3 custom)
	 */
	public int parseDynDNSType(String type)
	{
		// null and unknown names give DYNDNS_DYNAMIC.
		if ("static".equalsIgnoreCase(type))
			return (DYNDNS_STATIC);
		if ("custom".equalsIgnoreCase(type))
			return (DYNDNS_CUSTOM);

		return (DYNDNS_DYNAMIC);
	}


	/**
	 * @return true if the Dynamic DNS entry is to be updated with the PPP address
	 */
	public boolean checkUpdateDynDNS()
	{
		// True only while the PPP address differs from the last one the server took.
		return (autoUpdateDynDNS && AvidUtil.isSet(dynDNSHostname) && (networkIPAddressStr != null)
				&& !networkIPAddressStr.equals(dynDNSAddress));
	}


	/**
	 * Updates the configured Dynamic DNS entry with the PPP address
	 *
	 * @return true if updated
	 */
	public boolean updateDynDNSServer()
	{
		return (updateDynDNSServer(dynDNSHostname, dynDNSUsername, dynDNSPassword, dynDNSType, false));
	}


	/**
	 * Updates a Dynamic DNS entry with the PPP address
	 *
	 * @param hostname is the DynDNS host name
	 * @param username is the DynDNS account
	 * @param password is the DynDNS password
	 * @param type is the update type (1 dynamic, 2 static, 3 custom)
	 * @param force if true updates even if the address did not change
	 *
	 * @return true if the server took the address
	 */
	public boolean updateDynDNSServer(String hostname, String username, String password,
			int type, boolean force)
	{
		String address = networkIPAddressStr;

		if (!AvidUtil.isSet(hostname) || (address == null))
			return (false);

		// Without force, an unchanged address is not sent again and counts as taken.
		if (!force && address.equals(dynDNSAddress))
			return (true);

		// 2 selects statdns, 3 custom, and any other value dyndns.
		String system = (type == DYNDNS_STATIC) ? "statdns" : ((type == DYNDNS_CUSTOM) ? "custom" : "dyndns");
		// HTTP Basic authentication: Base64 of "username:password".
		String authorization = "Authorization: Basic "
				+ Base64.getEncoder().encodeToString((username + ':' + password).getBytes()) + "\r\n";

		boolean ok = false;

		try
		{
			String reply = performHTTPGet(DYNDNS_SERVER, 80, "/nic/update?system=" + system
					+ "&hostname=" + hostname + "&myip=" + address, null, authorization, false, true);

			// Only a body starting with "good" or "nochg" counts as taken. A non-2xx status, which
			// gives null, fails.
			ok = (reply != null) && (reply.startsWith("good") || reply.startsWith("nochg"));
			Logger.log("AT_Radio_Modem.updateDynDNSServer", hostname + '=' + address + " reply="
					+ ((reply != null) ? reply.trim() : "none"));

			// dynDNSAddress changes only on success, so checkUpdateDynDNS keeps asking until the
			// server took the address.
			if (ok)
				dynDNSAddress = address;
		}
		catch (RadioException ex)
		{
			Logger.log("AT_Radio_Modem.updateDynDNSServer", ex);
		}

		return (ok);

	}	// end updateDynDNSServer


	public void setDynDNSUsername(String dynDNSUsername)
	{
		this.dynDNSUsername = dynDNSUsername;
	}


	public void setDynDNSPassword(String dynDNSPassword)
	{
		this.dynDNSPassword = dynDNSPassword;
	}


	public void setDynDNSType(int dynDNSType)
	{
		this.dynDNSType = dynDNSType;
	}


	public void setAutoUpdateDynDNS(boolean autoUpdateDynDNS)
	{
		this.autoUpdateDynDNS = autoUpdateDynDNS;
	}


	// ----------------------------------------------------------------------
	// Status and LEDs
	// ----------------------------------------------------------------------

	/**
	  * Method to set LED colors
	  *
	  * @param newLedColor is the color to turn the LED's (0 off, 1 red, 2 green, 3 both)
	  */
	public void setLed(int newLedColor)
	{
		if (m2m_io != null)
		{
			ledColor = newLedColor;

			// Bit 1 is green and bit 0 red, so 3 turns both on.
			M2M_IO.setRadioGreenLedOn((ledColor & 2) != 0);
			M2M_IO.setRadioRedLedOn((ledColor & 1) != 0);
		}

	} // end setLed


	/**
	 * flash the radio LED
	 */
	public void flashLED(int onTime, int offTime, int count, int pause)
	{
		if (app != null)
			app.flashLED(2, onTime, offTime, count, pause);
	}


	/**
	 * flash the radio LED in the background
	 */
	public void flashLEDBackground(int onTime, int offTime, int count, int pause)
	{
		if (app != null)
			app.flashLEDBackground(2, onTime, offTime, count, pause);
	}


	/**
	 * @return true if the LED is currently flashing
	 */
	public boolean isFlashingLEDBackground()
	{
		if (app != null)
			return (app.isFlashingLEDBackground());

		return (false);
	}


	/**
	 * Thread that shows with the LED that the radio is out of range or disabled
	 */
	protected static class RadioErrorIndicator
			extends Thread
	{
		private final AT_Radio_Modem radio;

		protected RadioErrorIndicator(AT_Radio_Modem radio)
		{
			this.radio = radio;
			setName("RadioErrorIndicator");
		}


		/**
		 * Runs the thread
		 */
		public void run()
		{
			// The thread ends when the radio is in range and enabled again, or when
			// radioErrorIndicator no longer points to it. Setting that field to null is how it is
			// stopped.
			while ((radio.radioErrorIndicator == this)
					&& (!radio.radioStatus.inRange || !radio.radioStatus.radioEnabled))
			{
				radio.setLed(3);	// red and green LEDs on

				// out of range: short pause, radio disabled: longer pause
				AvidUtil.waitHere(!radio.radioStatus.inRange ? 1 : 3);

				radio.setLed(1);	// red LED on
				AvidUtil.waitHere(1);
			}

			// Clears only its own reference, so a newer indicator keeps running.
			if (radio.radioErrorIndicator == this)
				radio.radioErrorIndicator = null;
		}

	}	// end RadioErrorIndicator


	/**
	 * Updates the in range status and the LED indicator
	 *
	 * @param newInRange is true if the radio is in range
	 */
	public void updateInRangeStatus(boolean newInRange)
	{
		// Only a change touches the LED.
		if (newInRange != radioStatus.inRange)
		{
			radioStatus.inRange = newInRange;

			if (newInRange)
				showRadioBackInNetwork();
			else
				startRadioErrorIndicator();
		}

	}	// end updateInRangeStatus


	/**
	 * Updates the radio enabled status and the LED indicator
	 *
	 * @param newRadioEnabled is true if the radio is enabled
	 */
	public void updateRadioEnabledStatus(boolean newRadioEnabled)
	{
		if (newRadioEnabled != radioStatus.radioEnabled)
		{
			radioStatus.radioEnabled = newRadioEnabled;

			if (newRadioEnabled)
				showRadioBackInNetwork();
			else
				startRadioErrorIndicator();
		}

	}	// end updateRadioEnabledStatus


	private void showRadioBackInNetwork()
	{
		// Clearing the reference ends a running indicator at its next check. The sequence below
		// ends on green.
		radioErrorIndicator = null;
		setLed(0);
		AvidUtil.waitHereMs(500);

		// Let Operator know the radio is back in network
		setLed(2);
		AvidUtil.waitHereMs(300);
		setLed(1);
		AvidUtil.waitHereMs(300);
		setLed(2);
	}


	/**
	 * Start the Radio LED error indicator
	 */
	public void startRadioErrorIndicator()
	{
		// At most one indicator thread.
		if (radioErrorIndicator == null)
		{
			radioErrorIndicator = new RadioErrorIndicator(this);
			radioErrorIndicator.start();
		}
	}


	/**
	 * Stop the Radio LED error indicator
	 */
	public void stopRadioErrorIndicator()
	{
		radioErrorIndicator = null;
	}


	/**
	 * Internal method to send notifications to the listeners
	 *
	 * @param updatedRadioStatus is the radio status to be sent to
	 * 							 all registered radio modem listeners
	 * @param state is the type of status to be sent
	 */
	public void updateRadioModemListenerRadioStatus(RadioStatus updatedRadioStatus, int state)
	{
		if (radioModemListenerList != null)
		{
			for (int i = 0; i < radioModemListenerList.size(); i++)
				((RadioModemListener) radioModemListenerList.elementAt(i))
						.radioStatusUpdated(updatedRadioStatus, state);
		}

	}	// end updateRadioModemListenerRadioStatus


	// ----------------------------------------------------------------------
	// Getters and setters
	// ----------------------------------------------------------------------

	public RadioStatus getRadioStatus()
	{
		return (radioStatus);
	}

	public String getRadioName()
	{
		return (radioName);
	}

	public void setRadioName(String radioName)
	{
		this.radioName = radioName;
	}

	public String getRadioDescription()
	{
		return (radioDescription);
	}

	public void setRadioDescription(String radioDescription)
	{
		this.radioDescription = radioDescription;
	}

	public String getPropertyKeyName()
	{
		return (propertyKeyName);
	}

	public void setPropertyKeyName(String propertyKeyName)
	{
		this.propertyKeyName = propertyKeyName;
	}

	public String getSerialPort()
	{
		return (serialPortName);
	}

	public void setSerialPort(String serialPort)
	{
		this.serialPortName = serialPort;
	}

	public int getSerialPortBaudRate()
	{
		return (serialPortBaudRate);
	}

	public void setSerialPortBaudRate(int serialPortBaudRate)
	{
		this.serialPortBaudRate = serialPortBaudRate;
	}

	public int getSerialPortTimeout()
	{
		return (serialPortTimeout);
	}

	public void setSerialPortTimeout(int serialPortTimeout)
	{
		this.serialPortTimeout = serialPortTimeout;
		this.defaultCommandResponseTimeout = serialPortTimeout;
	}

	public InputStream getRadioSerialIn()
	{
		return (serialPortIn);
	}

	public OutputStream getRadioSerialOut()
	{
		return (serialPortOut);
	}

	public WatchDogTimer getWatchDogTimer()
	{
		return (watchDogTimer);
	}

	public void setWatchDogTimer(WatchDogTimer watchDogTimer)
	{
		this.watchDogTimer = watchDogTimer;
	}

	public String getATInitializationStr()
	{
		return (atInitializationStr);
	}

	public void setATInitializationStr(String atInitializationStr)
	{
		this.atInitializationStr = atInitializationStr;
	}

	public String getPPPUserName()
	{
		return (pppUserName);
	}

	public void setPPPUserName(String pppUserName)
	{
		this.pppUserName = pppUserName;
	}

	public String getPPPPassword()
	{
		return (pppPassword);
	}

	public void setPPPPassword(String pppPassword)
	{
		this.pppPassword = pppPassword;
	}

	public String getPPPAuthentication()
	{
		return (pppAuthentication);
	}

	public void setPPPAuthentication(String pppAuthentication)
	{
		this.pppAuthentication = pppAuthentication;
	}

	public boolean getPPPPassive()
	{
		return (pppPassive);
	}

	public void setPPPPassive(boolean pppPassive)
	{
		this.pppPassive = pppPassive;
	}

	public String getPPPGateway()
	{
		return (pppGateway);
	}

	public void setPPPGateway(String pppGateway)
	{
		this.pppGateway = pppGateway;
	}

	public String getDNSPrimary()
	{
		return (dnsPrimary);
	}

	public void setDNSPrimary(String dnsPrimary)
	{
		this.dnsPrimary = dnsPrimary;
	}

	public String getDNSSecondary()
	{
		return (dnsSecondary);
	}

	public void setDNSSecondary(String dnsSecondary)
	{
		this.dnsSecondary = dnsSecondary;
	}

	public String getPPPhoneNumber()
	{
		return (pppPhoneNumber);
	}

	public void setPPPhoneNumber(String pppPhoneNumber)
	{
		this.pppPhoneNumber = pppPhoneNumber;
	}

	public void setPPPHangTime(long pppHangTime)
	{
		this.pppHangTime = pppHangTime;
	}

	public void setNetworkDNSTimeout(int dnsTimeout)
	{
		this.dnsTimeout = dnsTimeout;
	}

	public void setNetworkSocketTimeout(int socketTimeout)
	{
		this.socketTimeout = socketTimeout;
	}


	// Class Variables
	protected AVIDirectorMain app;
	protected Communicator communicator;

	protected volatile boolean started;
	protected boolean isDebug;
	protected boolean isDebugLevel2;
	protected boolean configurationRead;

	protected String radioName;
	protected String radioDescription;
	protected String propertyKeyName;
	public RadioStatus radioStatus;
	protected Vector radioModemListenerList;
	protected RadioErrorIndicator radioErrorIndicator;

	protected String serialPortName;
	protected SerialPort serialPort;
	protected InputStream serialPortIn;
	protected OutputStream serialPortOut;
	protected int serialPortNum;
	protected int serialPortBaudRate;
	protected int serialPortTimeout;
	protected int serialPortAddress;
	protected int slotNumber;
	protected volatile boolean serialPortOpen;

	protected M2M_IO m2m_io;
	protected WatchDogTimer watchDogTimer;
	protected Timer timer;
	protected volatile int ledColor;

	// AT commands
	protected boolean doATModemCommands;
	protected boolean resetRadio;
	protected String atInitializationStr;
	protected int defaultCommandResponseTimeout;
	protected int maxRadioNotReadyErrors;
	protected int powerOnWaitTime;
	protected volatile boolean performingCriticalATCommand;
	protected volatile int modemError;
	protected String modemErrorMessage;
	protected String lastSendRadioCommandResponse;
	protected String lastRadioCommandResponse;
	protected InputStreamMonitor inputStreamMonitor;

	private final Object commandLock = new Object();
	private final Object responseLock = new Object();
	private volatile boolean lookingForResponse;
	private int responseStatus;			// 0 waiting, 1 expected reply, -1 error reply
	private String pendingCommand;
	private String pendingResponse;
	private final StringBuffer responseRaw = new StringBuffer(256);
	private final StringBuffer responseInfo = new StringBuffer(128);
	private final StringBuffer directLine = new StringBuffer(128);

	// PPP
	protected boolean pppModem;
	protected String pppPhoneNumber;
	protected int pppDialTime;			// ms
	protected int pppConnectTime;		// s
	protected long pppHangTime;			// ms
	protected long pppStartTimer;
	protected volatile boolean pppActive;
	protected volatile boolean keepPPPUp;
	protected volatile boolean pppInUse;
	protected volatile boolean pppDetached;
	protected int pppInterface;
	protected TimerTask pppActiveLedTask;
	protected TimerTask stopPPPTimerTask;
	protected String networkIPAddressStr;

	private final Object pppLock = new Object();
	private volatile PPP ppp;
	private volatile boolean pppStarting;
	private volatile boolean pppAbort;
	private volatile boolean pppOnHold;
	private volatile boolean pppNegotiating;
	private String pppUserName;
	private String pppPassword;
	private String pppAuthentication;
	private String pppGateway;
	private boolean pppPassive;
	private int pppMRU;
	private String dnsPrimary;
	private String dnsSecondary;

	// Network
	protected volatile boolean socketOpen;
	private Socket socket;
	private volatile int activeSocketCount;
	private long lastHTTPGetTransferTime;
	private int dnsTimeout;
	private int dnsRetries;
	private int socketTimeout;

	private String dynDNSHostname;
	private String dynDNSUsername;
	private String dynDNSPassword;
	private int dynDNSType;
	private boolean autoUpdateDynDNS;
	private String dynDNSAddress;

}	// end class AT_Radio_Modem
