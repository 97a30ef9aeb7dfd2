package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * This class implements a Symbol XR400 Gen2 UHF RFID tag reader reached over TCP
 * at the IP address and port it is given (IP_ADDRESS, SOCKET_PORT).
 *
 * <p>Reader exchange: one text command per line, ended by CR LF:</p>
 * <pre>
 *   READ antenna          read the Gen2 tags seen by the antenna (1-4): one tag ID (hex) per line
 *   SET antenna params    set the antenna parameters, e.g. SET 1 POWER=100
 *   GET antenna           get the antenna parameters: one NAME=VALUE per line
 * </pre>
 * <p>Each answer ends with an empty line; a line starting with ERROR reports a failure.</p>
 */
public final class Symbol_XR400_RFIDReader extends IODevice implements ADConstants
{
	public static final String REVISION = "$Revision: 1 $";
	public static final String DEVICE_NAME = "SYMBOL_XR400_RFID_READER";

	// configuration keys
	public static final String CONFIG_FILE_IP_ADDRESS = "IP_ADDRESS";
	public static final String CONFIG_FILE_SOCKET_PORT = "SOCKET_PORT";
	public static final String CONFIG_FILE_SOCKET_TIMEOUT = "SOCKET_TIMEOUT";
	public static final String CONFIG_FILE_ENABLED = "ENABLE";

	public static final int RFID_READER_SOCKET_PORT = 3000;
	public static final int RFID_READER_SOCKET_TIMEOUT = 20000;
	public static final int NUMBER_ANTENNAS = 4;

	String ipAddress;
	int socketPort = RFID_READER_SOCKET_PORT;
	int socketTimeout = RFID_READER_SOCKET_TIMEOUT;
	String antennaParams = "POWER=100";
	Socket socket;
	BufferedReader socketIn;
	OutputStream socketOut;

	private volatile boolean readerEnabled;
	private long pollingInterval;

	public Symbol_XR400_RFIDReader()
	{
		super.started = false;
		setDeviceName(DEVICE_NAME);
		setDeviceAddress(DEVICE_NAME);
		setDeviceDescription("Symbol XR400 RFID Tag Reader");
		setPropertyKeyName(DEVICE_NAME);
	}

	/**
	 * Starts the reader: connects to it and starts the periodic reading if POLLTIME is set.
	 * Without an app, the address and port must have been set before.
	 *
	 * @param app the application, or null
	 * @return true if the reader is connected
	 */
	public final boolean start(AVIDirectorMain app)
	{
		super.started = false;
		super.app = app;

		if (super.app != null)
			readerEnabled = super.app.getConfigurationItem(super.propertyKeyName + '.' + CONFIG_FILE_ENABLED, true);
		else
			readerEnabled = true;

		if (readerEnabled)
		{
			super.runIODevice = true;
			if (super.app != null)
			{
				String key = super.propertyKeyName + '.';
				// Each item defaults to the current field, so values set through setIP() and the
				// other setters stay when the item is absent.
				ipAddress = super.app.getConfigurationItem(key + CONFIG_FILE_IP_ADDRESS, ipAddress);
				socketPort = super.app.getConfigurationItem(key + CONFIG_FILE_SOCKET_PORT, socketPort);
				socketTimeout = super.app.getConfigurationItem(key + CONFIG_FILE_SOCKET_TIMEOUT, socketTimeout);
				pollingInterval = super.app.getConfigurationItem(key + "POLLTIME", 0L);
			}

			// A failed connect doesn't keep polling from starting; sendCommand() tries to connect
			// again on every command.
			super.started = openSocket();
			if (super.started)
				Logger.log("Symbol_XR400_RFIDReader.start", "Finished successfully");
			else
				Logger.log("Symbol_XR400_RFIDReader.start", "Finished but problems initializing");

			if (pollingInterval > 0)
			{
				if (startPeriodicReadingThread(pollingInterval, 120000L))
				{
					if (Logger.isDebug())
						Logger.debugln("Symbol_XR400_RFIDReader.start", "Started Polling RFID Reader at " + pollingInterval + " ms");
				}
				else
					Logger.log("Symbol_XR400_RFIDReader.start", "Error starting to poll RFID Reader");
			}
		}
		return super.started;
	}

	/**
	 * Reads the tags seen by one antenna and sends them to the portal as "string" Percepts.
	 * The antenna (1-4) may follow the device address, as in SYMBOL_XR400_RFID_READER.2; antenna 1 by default.
	 */
	public boolean getSensorReading(String sensorName, String deviceAddress, String sequenceNumber)
	{
		boolean status = false;

		if (super.started && super.runIODevice)
		{
			// The antenna comes from the part after the device address. Any value outside 1-4, or
			// none, selects antenna 1.
			int antenna = AvidUtil.parseInt(getAddressType(deviceAddress));
			int antennaIndex = (antenna >= 1 && antenna <= NUMBER_ANTENNAS) ? antenna - 1 : 0;
			try
			{
				RFID_Data tagData = readTagIDs(antennaIndex);
				// Checked again because the read can block for up to socketTimeout; a reader
				// stopped meanwhile sends nothing.
				if (super.runIODevice)
				{
					if (tagData.numberTags > 0)
					{
						StringBuffer messageBuffer = new StringBuffer(512);
						for (int i = 0; i < tagData.numberTags; i++)
						{
							messageBuffer.append(M2MXML_Messages.createPerceptString(deviceAddress, tagData.tags[i].id, "string", sequenceNumber));
							// send 5 tags per message
							if ((i + 1) % 5 == 0 && super.app != null)
							{
								super.app.sendMessageToPortal(messageBuffer.toString());
								messageBuffer.setLength(0);
							}
						}
						// With 12 tags the portal gets 5, then 5, then the last 2 with the
						// Response. With 10 tags the Response goes alone. Without a sequence
						// number nothing is left to send.
						if (sequenceNumber != null)
							messageBuffer.append(M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null, sequenceNumber)));
						if (super.app != null && messageBuffer.length() > 0)
							super.app.sendMessageToPortal(messageBuffer.toString());
						status = true;
					}
					else if (sequenceNumber != null && super.app != null)
						super.app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "Error reading RFID Tag-No Tag Present", sequenceNumber)));
				}
			}
			catch (IODeviceException e)
			{
				Logger.log("Symbol_XR400_RFIDReader.getSensorReading", e.getMessage());
				if (sequenceNumber != null && super.app != null)
					super.app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, e.getMessage(), sequenceNumber)));
			}
		}
		return status;
	}

	public boolean processSetConfigurationItem(String propertyName, String oldValue, String newValue, String sequenceNumber)
	{
		boolean retValue = true;

		if (propertyName.equals("POLLTIME"))
		{
			pollingInterval = AvidUtil.parseLong(newValue);
			// The accepted range is 0 to 100000000 ms. 0 is also what disabling passes to stop the
			// polling.
			retValue = (pollingInterval >= 0 && pollingInterval <= 100000000 && startPeriodicReadingThread(pollingInterval));
			Logger.log("Symbol_XR400_RFIDReader.processSetConfigurationItem", retValue
					? "Polling RFID Reader every " + pollingInterval + " ms" : "Error starting to poll RFID Reader");
		}
		else if (propertyName.equals(CONFIG_FILE_ENABLED))
		{
			readerEnabled = AvidUtil.parseBoolean(newValue);
			// Re-enabling reconnects through start(). Disabling only stops the polling and leaves
			// the connection open.
			if (readerEnabled && !super.started)
				start(super.app);
			else if (!readerEnabled)
				startPeriodicReadingThread(0L);
		}
		else if (propertyName.equals(CONFIG_FILE_IP_ADDRESS))
		{
			ipAddress = newValue;
			closeSocket();	// reconnect at the next command
		}
		else if (propertyName.equals(CONFIG_FILE_SOCKET_PORT) || propertyName.equals(CONFIG_FILE_SOCKET_TIMEOUT))
		{
			int value = AvidUtil.parseInt(newValue);
			// Integer.MAX_VALUE is treated as no valid number and rejected.
			retValue = (value != Integer.MAX_VALUE);
			if (retValue)
			{
				if (propertyName.equals(CONFIG_FILE_SOCKET_PORT))
					socketPort = value;
				else
					socketTimeout = value;
				// Closed so the next command reconnects with the new port or timeout.
				closeSocket();
			}
		}
		else if (Logger.isDebug())
			Logger.debugln("Symbol_XR400_RFIDReader.processSetConfigurationItem", "Unknown Property " + propertyName);

		return retValue;
	}

	public void stop()
	{
		super.stop();
		closeSocket();
		readerEnabled = false;
	}

	/**
	 * Reads the Gen2 tag IDs seen by one antenna and logs them.
	 *
	 * @param antennaIndex 0-3
	 * @return the tags read
	 */
	public synchronized RFID_Data readTagIDs(int antennaIndex) throws IODeviceException
	{
		String[] lines = sendCommand("READ " + (antennaIndex + 1));
		RFID_Data tagsFound = new RFID_Data(lines.length);
		for (int i = 0; i < lines.length; i++)
		{
			// Every answer line is taken as one tag ID, trimmed.
			tagsFound.tags[i] = new RFID_Data.Tag(lines[i].trim());
			Logger.log("Symbol_XR400_RFIDReader.readTagIDs", "Antenna " + (antennaIndex + 1) + " Tag=" + tagsFound.tags[i].id);
		}
		tagsFound.timestamp = System.currentTimeMillis();
		Logger.log("Symbol_XR400_RFIDReader.readTagIDs", "Read " + tagsFound.numberTags + " tags from antenna " + (antennaIndex + 1));
		return tagsFound;
	}

	/**
	 * Sets the antenna parameters (antennaParams) on every antenna.
	 *
	 * @return true when the reader accepted them
	 */
	public synchronized boolean setAntennaParams() throws IODeviceException
	{
		for (int antenna = 1; antenna <= NUMBER_ANTENNAS; antenna++)
		{
			// An antenna the reader rejects throws at once, so the later ones are not set. true
			// means all four accepted the parameters.
			sendCommand("SET " + antenna + ' ' + antennaParams);
			Logger.log("Symbol_XR400_RFIDReader.setAntennaParams", "Antenna " + antenna + " set to " + antennaParams);
		}
		return true;
	}

	/**
	 * Gets the parameters of one antenna and logs them.
	 *
	 * @param antennaIndex 0-3
	 * @return the NAME=VALUE lines of the reader
	 */
	public synchronized String[] getParams(int antennaIndex) throws IODeviceException
	{
		String[] lines = sendCommand("GET " + (antennaIndex + 1));
		for (int i = 0; i < lines.length; i++)
			Logger.log("Symbol_XR400_RFIDReader.getParams", "Antenna " + (antennaIndex + 1) + " " + lines[i]);
		return lines;
	}

	/**
	 * Sends a command line and returns the lines of the answer, up to the empty line.
	 */
	private synchronized String[] sendCommand(String command) throws IODeviceException
	{
		// Every command goes through here under the object lock, so only one answer is read from
		// the socket at a time.
		if (!super.runIODevice)
			throw new IODeviceException("Reader is stopped");
		// Connects again on demand after any close.
		if (socket == null && !openSocket())
			throw new IODeviceException("Cannot connect to the reader at " + ipAddress + ':' + socketPort);
		try
		{
			if (Logger.isDebugLevel2())
				Logger.debugln("Symbol_XR400_RFIDReader.sendCommand", command);
			socketOut.write((command + "\r\n").getBytes());
			socketOut.flush();

			Vector lines = new Vector(10);
			String line;
			String error = null;
			while ((line = socketIn.readLine()) != null && line.length() > 0)
			{
				if (line.startsWith("ERROR"))
					error = "Reader answered " + line + " to " + command;	// read on to the empty line ending the answer
				else
					lines.addElement(line);
			}
			// null means end of stream, not an empty line. The connection is dropped so the next
			// command reconnects.
			if (line == null)
			{
				closeSocket();
				throw new IODeviceException("Reader closed the connection");
			}
			if (error != null)
				throw new IODeviceException(error);
			String[] answer = new String[lines.size()];
			lines.copyInto(answer);
			return answer;
		}
		catch (IOException e)
		{
			closeSocket();	// reconnect at the next command
			// This includes a read that times out after socketTimeout ms; the rest of a late
			// answer is lost with the closed socket.
			throw new IODeviceException("IOException talking to the reader: " + e.getMessage());
		}
	}

	private boolean openSocket()
	{
		// Any earlier connection is dropped first, so a reconnect leaves no socket open.
		closeSocket();
		if (!AvidUtil.isSet(ipAddress))
		{
			Logger.log("Symbol_XR400_RFIDReader.openSocket", "No reader address (" + CONFIG_FILE_IP_ADDRESS + ") set");
			return false;
		}
		try
		{
			socket = new Socket();
			// socketTimeout bounds both the connect and each read.
			socket.connect(new InetSocketAddress(ipAddress, socketPort), socketTimeout);
			socket.setSoTimeout(socketTimeout);
			// ISO-8859-1 maps every byte to one char, so no answer byte fails to decode.
			socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			socketOut = socket.getOutputStream();
			if (Logger.isDebug())
				Logger.debugln("Symbol_XR400_RFIDReader.openSocket", "Connected to " + ipAddress + ':' + socketPort);
			return true;
		}
		catch (IOException e)
		{
			Logger.log("Symbol_XR400_RFIDReader.openSocket", "Cannot connect to " + ipAddress + ':' + socketPort + " " + e.getMessage());
			closeSocket();
			return false;
		}
	}

	private void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			Logger.log("Symbol_XR400_RFIDReader.closeSocket", e);
		}
		// The fields are cleared even if close() throws, so the next command finds socket null and
		// reconnects.
		socket = null;
		socketIn = null;
		socketOut = null;
	}

	public void setIP(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setSocketPort(int socketPort)
	{
		this.socketPort = socketPort;
	}

	/** Sets the connect and read timeout in ms. */
	public void setScoketTimeout(int timeoutInMs)
	{
		this.socketTimeout = timeoutInMs;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
}
