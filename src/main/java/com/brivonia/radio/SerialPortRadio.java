package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;
import com.brivonia.avidirector.Queue;
import com.brivonia.avidirector.WatchDogMonitoredClass;
import com.brivonia.avidirector.WatchDogTimer;
import com.dalsemi.system.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * The SerialPortRadio class is a radio class used to implement a serial
 * port connection to the radio network.  This radio could be used for
 * connections via serial to the wireless port on another component of hardware,
 * such as wireless access 
 * <p>
 * This class currently only works with AVID Director M2M only
 */
public class SerialPortRadio
        implements ADRadio, ADConstants, Runnable, WatchDogMonitoredClass
{
	public static final String REVISION = "$Revision: 4 $";

	static String RADIO_NAME = "SerialPortRadio";
	static int DEFAULT_BAUD_RATE = 57600;
	static final String CONFIG_FILE_DESTINATION_ADDRESS = "DESTINATION_ADDRESS";

	static final int WATCH_DOG_TIMEOUT = 2 * 60 * 1000; // 2 minutes

	// Class Variables
	protected AVIDirectorMain app;
	protected Communicator communicator;

	protected volatile boolean started;
	protected volatile int eventCounter;


	public SerialPortRadio()
	{
		radioStatus = new RadioStatus();
		// Created once and emptied by start and stop. The reader thread adds messages and the
		// receive methods take them.
		receivedMsgQueue = new Queue(64);
		radioName = RADIO_NAME;
		radioDescription = "SerialPortRadio Radio";
	}


	/**
	 * Start the SerialPortRadio
	 */
	public boolean start(AVIDirectorMain app, Communicator communicator)
	{
		this.app =  app;
		this.communicator = communicator;

		int step;

		boolean debug = Logger.isDebug();
		boolean debugLevel2 = Logger.isDebugLevel2();
		Logger.log("SerialPortRadio.start", "Initializing SerialPortRadio radio " +
						" Ver:" + AvidUtil.getVersion(REVISION));

		// A repeat start is only logged. It then reinitialises state and reopens through
		// openSerialPort, which reuses an open port.
		if (started)
			Logger.log("SerialPortRadio.start", "WARNING-Radio has already been started");

		started = false;
		step = 0;
		ledColor = 0;	// LED off

		// Preset some variables
		radioStatus.inRange = true;
		// Power and enabled state stay false until openSerialPort succeeds.
		radioStatus.radioTurnedOn = false;
		radioStatus.radioEnabled = false;
		defaultCommandResponseTimeout = 3000;
		serialPortOpen = false;
		waitingForSendAcknowledgement = false;
		receivedMsgQueue.empty();

		if (timer == null)
		{
			timer = new Timer("M2MApp.SerialPortRadio_Timer");
		}

		if (this.app != null)
		{
			m2m_io = app.getM2M_IO();
			watchDogTimer = app.getWatchDogTimer();
			// The watchdog key is propertyKeyName when an application is supplied and radioName
			// when running standalone.
			watchDogTimer.registerWatchDogMonitoredItem(this, propertyKeyName, WATCH_DOG_TIMEOUT);

			if (!configurationRead)
				readConfiguration(app.getConfiguration());
		}
		else
		{
			if (m2m_io == null)
				m2m_io = new M2M_IO();

			if (watchDogTimer == null)
				watchDogTimer = new WatchDogTimer();

			watchDogTimer.registerWatchDogMonitoredItem(this, radioName, WATCH_DOG_TIMEOUT);

			if (serialPortName == null)
				serialPortName = "serial3";

			if (serialPortBaudRate == 0)
				serialPortBaudRate = DEFAULT_BAUD_RATE;

			if (serialPortTimeout == 0)
				serialPortTimeout = defaultCommandResponseTimeout;
		}

		// Derive the port number from the port name
		if (serialPortName != null)
		{
			int idx = serialPortName.indexOf("serial");
			if (idx >= 0)
			{
				// "serial" is 6 characters, so "serial3" gives "3" and port number 3. A result of
				// Integer.MAX_VALUE is treated as unparsable and stored as 0.
				serialPortNum = AvidUtil.parseInt(serialPortName.substring(idx + 6));
				if (serialPortNum == Integer.MAX_VALUE)
					serialPortNum = 0;
			}
		}

		step = 0;

		try
		{
			started = openSerialPort();

			// Start the thread reading the serial port
			if (started)
			{
				thread = new Thread(this, "SerialPortRadio." + serialPortName);
				thread.start();
			}
		}
		catch (Exception ex)
		{
			Logger.log("SerialPortRadio.start", "Exception: "
					+ ex.toString() + " at step " + step);
		}
		finally
		{
			if (started)
				Logger.log("SerialPortRadio.start", "Finished successfully");
			else
				Logger.log("SerialPortRadio.start",
						"Finished but DID NOT initialize correctly");

			// The watchdog is registered only for the length of start. A hang while opening the
			// port or waiting for radio power is caught by the 2 minute (120000 ms) timeout, and
			// monitoring ends here on both success and failure.
			watchDogTimer.stopMonitoringItem(this);
			Logger.log("SerialPortRadio.start", "Exit");

		}  // end finally

		return (started);

	}  // end start


	/**
	 * Start the SerialPortRadio without parameters
	 */
	public boolean start()
	{
		return (start(null, null));
	}


	/**
	 * @return if the SerialPortRadio is started
	 */
	public boolean isStarted()
	{
		return (started);
	}


	// ----------------------------------------------------------------------
	/**
	 * Read the configuration to setup the modem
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
				Logger.debugln("SerialPortRadio.readConfiguration",
						"Reading configuration data");

			// Keys are prefixed with propertyKeyName and a dot, e.g. "<key>.SERIAL_PORT". An unset
			// item falls back to serial3, 57600 baud and the current response timeout.
			serialPortName = config.getItem(propertyKeyName + '.' + "SERIAL_PORT", "serial3");
			serialPortBaudRate = config.getItem(propertyKeyName + '.' + "SERIAL_PORT_BAUDRATE",
					DEFAULT_BAUD_RATE);
			serialPortTimeout = config.getItem(propertyKeyName + '.' + "SERIAL_PORT_TIMEOUT",
					defaultCommandResponseTimeout);
			// Keeps the response timeout equal to the configured port timeout, so later defaults
			// follow the configuration.
			defaultCommandResponseTimeout = serialPortTimeout;
			destinationAddress = config.getItem(propertyKeyName + '.' + CONFIG_FILE_DESTINATION_ADDRESS, "0");
			slotNumber = config.getItem(propertyKeyName + '.' + "SLOT", 1);

			M2M_IO.setInvertRadioPowerOnSignal(config.getItem(propertyKeyName + '.'
					+ "INVERT_RADIO_PWRON", false));

			Logger.log("SerialPortRadio.readConfiguration", "Configuration read");
			ok = true;
		}
		catch (Exception ex)
		{
			Logger.log("SerialPortRadio.readConfiguration", ex);
		}

		return (ok);

	} // end readConfiguration


	/**
	 * Method startRadioConnection starts or re-establishes a connection to the
	 * radio modem network
	 * 
	 */
	public boolean startRadioConnection()
	{
		boolean debug = Logger.isDebug();
		boolean ok = isStarted();

		if (!ok)
		{
			try
			{
				ok = start(app, communicator);
			}
			catch (Exception ex)
			{
				Logger.log("SerialPortRadio.startRadioConnection", ex);
			}
		}		

		if (debug)
		{
			if (ok)
				Logger.debugln("SerialPortRadio.startRadioConnection", "Started OK");
			else
				Logger.debugln("SerialPortRadio.startRadioConnection", "Error Starting");
		}

		return (ok);

	} // end startRadioConnection

	
	/**
	 * Runs the thread
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		Logger.debugln("SerialPortRadio.run", "Starting");
		threadRunning = true;

		// Wakes any thread waiting on this object for the reader thread to begin.
		synchronized(this)
		{
			notify();
		}

		// Each line received is one message; a message without an end of line
		// is complete when nothing more arrives within the receive timeout
		byte[] readBuffer = new byte[256];
		byte[] message = new byte[4096];
		int messageLength = 0;

		while (threadRunning)
		{
			try
			{
				// closeSerialPort sets serialPortIn to null from another thread. Copying it once
				// means the null check and the read use the same stream, and the loop ends as soon
				// as the port has been closed.
				InputStream in = serialPortIn;
				if (in == null)
					break;

				// With the receive timeout enabled in openSerialPort, read returns 0 when nothing
				// arrives within serialPortTimeout ms, and that is what completes a message that
				// has no line end. A negative count marks end of stream, so the 100 ms pause keeps
				// the loop from spinning until stop() clears the stream.
				int count = in.read(readBuffer, 0, readBuffer.length);

				if (count <= 0)
				{
					if (messageLength > 0)
						addReceivedMessage(message, messageLength);
					messageLength = 0;

					if (count < 0)
						AvidUtil.waitHereMs(100);
				}

				for (int i = 0; i < count; i++)
				{
					// CR and LF both end a message. Empty messages are never queued, so "abc\r\n"
					// yields one 3-byte message, not two.
					if (readBuffer[i] == NEWLINE_BYTE || readBuffer[i] == '\r')
					{
						if (messageLength > 0)
							addReceivedMessage(message, messageLength);
						messageLength = 0;
					}
					else
					{
						message[messageLength++] = readBuffer[i];
						// A line of 4096 bytes or more is split: the first 4096 bytes are queued
						// as one message and the rest starts a new one. For example, 5000 bytes
						// then LF gives messages of 4096 and 904 bytes.
						if (messageLength == message.length)
						{
							addReceivedMessage(message, messageLength);
							messageLength = 0;
						}
					}
				}
			}
			catch (Exception ex)
			{
				// stop() clears threadRunning before it closes the port, so exceptions caused by
				// the close end the loop without being logged. While running, each read failure is
				// logged and followed by a 1 second pause.
				if (threadRunning)
				{
					Logger.log("SerialPortRadio.run", "Exception reading " + serialPortName + ": " + ex.toString());
					AvidUtil.waitHere(1);
				}
			}
		}

		threadRunning = false;

		Logger.debugln("SerialPortRadio.run", "Ending");

	} // end run


	/**
	 * Queues a message received on the serial port
	 *
	 * @param data the bytes received
	 * @param length the number of bytes
	 */
	protected void addReceivedMessage(byte[] data, int length)
	{
		AvidMPAK mpak = new AvidMPAK();
		mpak.setDataBuffer(data, 0, length);
		receivedMsgQueue.add(mpak);
		radioStatus.updateLastCommunicationsTimestamp();

		if (Logger.isDebugLevel2())
			Logger.debugln("SerialPortRadio.addReceivedMessage", "Received " + length + " bytes");
	}


	/**
	 * Shuts down the SerialPortRadio
	 * 
	 * @return true if ok
	 */
	public boolean stop()
	{
		boolean ok = true;

		boolean debug = Logger.isDebug();

		if (debug)
			Logger.debugln("SerialPortRadio.stop", "Stopping");

		try
		{
			// Cleared before the port is closed, so the reader thread treats the resulting read
			// failure as shutdown.
			threadRunning = false;
			started = false;

			receivedMsgQueue.empty();

			// Releases a sender still waiting for an acknowledgement and reports the send as
			// failed.
			if (waitingForSendAcknowledgement)
			{
				// Release any thread waiting for a send acknowledgement
				synchronized (sendNotifier)
				{
					waitingForSendAcknowledgement = false;
					sentOK = false;
					sendNotifier.notify();
				}
			}

			if (timer != null)
			{
				// A cancelled java.util.Timer cannot be reused. Nulling it lets the next start
				// create a new one.
				timer.cancel();
				timer = null;
			}

			if (debug)
				Logger.debugln("SerialPortRadio.stop",
						"Closing serial ports");

			closeSerialPort();

			if (debug)
				Logger.debugln("SerialPortRadio.stop",
						"Turning Radio OFF");

			setRadioOn(false);
			setLed(0);	// LED off

			// Drop all listeners
			if (radioModemListenerList != null)
			{
				radioModemListenerList.removeAllElements();
				radioModemListenerList = null;
			}

			if (watchDogTimer != null)
			{
				watchDogTimer.removeMonitoredItem(this);
				// Only a standalone start creates its own WatchDogTimer, so only then is it
				// cancelled. An application's timer is left running.
				if (app == null)
					watchDogTimer.cancel();
				watchDogTimer = null;
			}
		}
		catch (Exception ex)
		{
			// Failures are logged, but stop still returns true.
			Logger.log("SerialPortRadio.stop", "When stopping", ex);
		}

		radioStatus.inRange = true;
		radioErrorIndicator = null;

		if (debug)
			Logger.debugln("SerialPortRadio.stop", "Stopped");

		return (ok);

	} // end stop


	/**
	 * Method to reset the Radio
	 * 
	 * @return true if ok
	 */
	public boolean resetRadio()
	{
		boolean ok = false;

		Logger.debugln("SerialPortRadio.resetRadio", "Resetting Radio");

		int step = 0;

		setRadioOn(true);

		ok = true;
		Logger.debugln("SerialPortRadio.resetRadio", "Radio reset correctly");
		
		return (ok);

	}	// end resetRadio
	

	/**
	 * Open up the serial port for Radio access and turn the radio on.
	 */
	public boolean openSerialPort()
			throws IOException
	{
		boolean debug = Logger.isDebug();
		boolean debugLevel2 = Logger.isDebugLevel2();

		if (debug)
			Logger.debugln("SerialPortRadio.openSerialPort", "Starting "
					+ getRadioName() + " port " + serialPortName + " ("
					+ serialPortNum + ") @ " + serialPortBaudRate + " baud");

		int step = 0;
		boolean ok = false;

		try
		{
			// Init Radio
			if (m2m_io == null)
				m2m_io = new M2M_IO();

			setLed(3);	// red and green LEDs on

			// Resets the SLOT value that readConfiguration stored.
			slotNumber = 0;

			if (serialPortName == null)
			{
				serialPortName = "serial3";
				serialPortNum = 3;
			}

			serialPortAddress = 0;

			if (debug)
				Logger.debugln("SerialPortRadio.openSerialPort", 
						"Enabling M2M Radio serialPortName "
								+ serialPortName);

			{
				if (debug)
					Logger.debugln("SerialPortRadio.openSerialPort", 
							"Opening " + serialPortName + " (" + serialPortNum
							+ ") @ " + serialPortBaudRate + " baud");

				// step is logged by every handler below. 1 = open, 2 = line settings, 3 = flow
				// control, 4 and 5 = buffer sizes, 6 = receive timeout, 7 and 8 = streams. So "at
				// step 6" means enableReceiveTimeout failed.
				step = 1;
				// An already open port is kept and only reconfigured, so calling start twice does
				// not open the device twice. open waits up to 4000 ms for the port to be released
				// by its owner.
				if (serialPort == null)
					serialPort = (SerialPort) (CommPortIdentifier
							.getPortIdentifier(serialPortName))
							.open("SerialPortRadio_Radio", 4000);

				if (debugLevel2)
					Logger.debugln("SerialPortRadio.openSerialPort", 
							"setSerialPortParams");

				step += 1;
				serialPort.setSerialPortParams(serialPortBaudRate,
						SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);

				if (debugLevel2)
					Logger.debugln("SerialPortRadio.openSerialPort",
							"setFlowControlMode");

				step += 1;
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN 
						| SerialPort.FLOWCONTROL_RTSCTS_OUT);

				step += 1;
				serialPort.setInputBufferSize(4096);

				step += 1;
				serialPort.setOutputBufferSize(4096);

				// enable reception timeout
				if (debugLevel2)
					Logger.debugln("SerialPortRadio.openSerialPort",
							"enableReceiveTimeout");

				step += 1;
				// This timeout, in ms, is what run() relies on to flush a partial message. With
				// the 3000 ms default, a line without an end of line is queued about 3 seconds
				// after its last byte.
				serialPort.enableReceiveTimeout(serialPortTimeout);

				step += 1;
				serialPortIn = serialPort.getInputStream();

				step += 1;
				serialPortOut = serialPort.getOutputStream();

				// Enable RTS/CTS
				serialPort.setRTS(true);

				if (debug)
					Logger.debugln("SerialPortRadio.openSerialPort",
							"Turning on " + getRadioName() + " Modem");

				setRadioOn(true);

				radioStatus.radioTurnedOn = true;
				radioStatus.radioEnabled = true;

				serialPortOpen = true;

				ok = true;
			}
		}
		catch (IOException ex)
		{
			Logger.log("SerialPortRadio.openSerialPort", "IOException setting up "
					+ " port:" + serialPortName + " at step " + step);
		}
		catch (NoSuchPortException ex)
		{
			Logger.log("SerialPortRadio.openSerialPort", "Specified serial port ("
					+ serialPortName + ") does not exist at step " + step);
		}
		catch (PortInUseException ex)
		{
			Logger.log("SerialPortRadio.openSerialPort", "Serial port "
					+ serialPortName + " is in use by another application");
		}
		catch (UnsupportedCommOperationException ex)
		{
			Logger.log("SerialPortRadio.openSerialPort", "Unable to configure port:"
					+ serialPortName + " (UnsupportedCommOperation) at step "
					+ step);
		}
		// If not one of the exceptions above...
		catch (Exception ex)
		{
			if (!(ex instanceof IOException))
			{
				Logger.log("SerialPortRadio.openSerialPort", "Exception: "
						+ ex.toString() + " at step " + step);
			}

			throw new IOException(ex.getMessage());
		}

		return (ok);
	}		// end openSerialPort


	/**
	 * Method isSerialPortOpen returns true if the serial port is open
	 * 
	 */
	public boolean isSerialPortOpen()
	{
		return (serialPortOpen);

	} // end isSerialPortOpen


	/**
	 * Method isSerialPortCharsAvailable returns the number of characters
	 * available on the serial port, or 0 on error
	 * 
	 */
	public int isSerialPortCharsAvailable()
	{
		try
		{
			// Returns 0 when the stream reports an IOException.
			return (serialPortIn.available());
		}
		catch (IOException ie)
		{
			Logger.log("SerialPortRadio.isSerialPortCharsAvailable", ie.toString());
		}
		
		return 0;
		
	} // end isSerialPortCharsAvailable

	
	/**
	 * Method to close down the serial ports in use by the modem
	 * 
	 * @return true if ok
	 */
	public boolean closeSerialPort()
	{
		boolean debug = Logger.isDebug();

		if (debug)
			Logger.debugln("SerialPortRadio.closeSerialPort", "Closing");

		boolean ok = false;

		try
		{
			if (serialPortIn != null)
			{
				serialPortIn.close();
				serialPortIn = null;

				if (debug)
					Logger.debugln("SerialPortRadio.closeSerialPort",
							"serialPortIn Stopped");
			}

			if (serialPortOut != null)
			{
				serialPortOut.flush();
				serialPortOut.close();
				serialPortOut = null;

				if (debug)
					Logger.debugln("SerialPortRadio.closeSerialPort",
							"serialPortOut Stopped");
			}

			if (serialPort != null)
			{
				serialPort.removeEventListener();
				if (debug)
					Logger.debugln("SerialPortRadio.closeSerialPort",
							"serialPort removeEventListener");

				AvidUtil.waitHere(3);
				serialPort.close();
				serialPort = null;

				if (debug)
					Logger.debugln("SerialPortRadio.closeSerialPort", "Closed");

				serialPortOpen = false;
			}

			ok = true;
		}
		catch (Exception ex)
		{
			Logger.log("SerialPortRadio.closeSerialPort", ex);
		}

		if (debug)
			Logger.debugln("SerialPortRadio.closeSerialPort", "Stopped");

		return (ok);

	}	// end closeSerialPort


	/**
	 * Turns the power to the Radio on or off
	 * @param onState if true turns the radio on
	 */
	public boolean setRadioOn(boolean onState)
	{
		// Power is switched only after an M2M_IO has been set up. Without one, this returns false
		// and nothing changes.
		if (m2m_io != null)
		{
			if (onState)
			{
				// The 5 second settle delay applies only when power goes from off to on, so
				// calling this on a radio that is already powered returns at once.
				boolean wasOn = M2M_IO.getRadioPwrOn();
				boolean ok = M2M_IO.setRadioPwrOn(true);

				if (ok && !wasOn)
				{
					if (Logger.isDebug())
						Logger.debugln("SerialPortRadio.setRadioOn",
								"Waiting 5 seconds for Radio to initialize");
					AvidUtil.waitHere(5);
				}

				return (ok);
			}
			else
			{
				return (M2M_IO.setRadioPwrOn(false));
			}
		}

		return (false);

	}	// end setRadioOn


	/**
	 * Method startNetworkConnection starts or re-establishes a connection to the
	 * radio modem network
	 * 
	 */
	public boolean startNetworkConnection()
	{
		boolean debug = Logger.isDebug();
		boolean ok = isStarted();

		if (!ok)
		{
			ok = start(app, communicator);
			if (ok)
			{
				if (debug)
					Logger.debugln("SerialPortRadio.startNetworkConnection",
							"Started Correctly");

			}
			else
			{
				if (debug)
					Logger.debugln("SerialPortRadio.startNetworkConnection",
							"Start Failed");
			}

			// Re-reads the state so the result matches isStarted even if start logged a failure.
			ok = isStarted();
		}

		return (ok);

	} // end startNetworkConnection

	
	/**
	 * Method stopNetworkConnection 
	 * 
	 */
	public boolean stopNetworkConnection()
	{
		boolean ok = false;

		boolean debug = Logger.isDebug();

		// We actually just dont stop anything

		ok = true;

		return (ok);

	} // end stopNetworkConnection


	/**
	 * Method isNetworkActive returns the current status of the radio connection.
	 *
	 * @return true if a network connection is established
	 */
	public boolean isNetworkActive()
	{
		// start presets inRange to true, so this follows started until updateInRangeStatus(false)
		// is called.
		return (started && radioStatus.inRange);

	} // end isNetworkActive



	// ----------------------------------------------------------------------
	/**
	 * Get received Data String from the network connection.
	 *
	 * @return the String received, or null if there is nothing queued
	 */
	public String receiveDataString()
	{
		return (receiveDataString(0));

	} // end receiveDataString


	/**
	 * Get received Data String from the network connection
	 *
	 * @param timeOut is the timeout to wait for the data
	 *
	 * @return the String received, or null if there is nothing queued
	 */
	public String receiveDataString(int timeOut)
	{
		AvidMPAK mpak;
		String receivedDataStr = null;

		mpak = (AvidMPAK) (receivedMsgQueue.waitUntilGet(timeOut));
		
		if (mpak != null)
			receivedDataStr = mpak.getDataString();
		
		return (receivedDataStr);

	} // end receiveDataString


	/**
	 * Get received byte array from the network connection
	 *
	 * @param receivedDataByteArray bytes to be received
	 * @param offset  offset into the byte array to receive
	 * @param length  length of array to receive
	 *
	 * @return number of bytes received
	 */
	public int receiveDataByteArray(byte[] receivedDataByteArray, int offset, 
			int length)
	{
		return (receiveDataByteArray(receivedDataByteArray, offset,
				length, 0));

	} // end receiveDataStringBytes


	/**
	 * Get received byte array from the network connection
	 *
	 * @param receivedDataByteArray bytes to be received
	 * @param offset  offset into the byte array to receive
	 * @param length  length of array to receive
	 * @param timeOut is the timeout to wait for the data
	 *
	 * @return number of bytes received
	 */
	public int receiveDataByteArray(byte[] receivedDataByteArray, int offset, 
			int length, int timeOut)
	{
		int receivedBytes = 0;

		byte[] b = new byte[length];

		AvidMPAK mpak = (AvidMPAK) (receivedMsgQueue.waitUntilGet(timeOut));
		if (mpak != null && mpak.getDataBuffer() != null)
		{
			b = mpak.getDataBuffer();
			receivedBytes = b.length;
		}

		// A message longer than length is cut to length and the rest is dropped. For example, a
		// 10-byte message with length 4 copies 4 bytes and returns 4. When nothing is queued, 0
		// bytes are copied and 0 is returned.
		if (receivedBytes <= length)
			ArrayUtils.arraycopy(b, 0, receivedDataByteArray, offset, receivedBytes);
		else
		{
			ArrayUtils.arraycopy(b, 0, receivedDataByteArray, offset, length);
			receivedBytes = length;
		}

		return (receivedBytes);

	} // end receiveDataStringBytes


	/**
	 * Send data over the network connection in a String
	 *
	 * @param data is the String to be sent
	 *
	 * @return true if sent ok
	 */
	public boolean sendDataString(String data)
	{
		boolean ok = false;

		Logger.debugln("SerialPortRadio.sendDataString", "DataStr=" + data);

		try
		{
			// One message per line
			serialPortOut.write(data.getBytes());
			serialPortOut.write(NEWLINE_BYTE);
			serialPortOut.flush();
			radioStatus.updateLastCommunicationsTimestamp();
			ok = true;
		}

		catch (Exception ex)
		{
			Logger.log("SerialPortRadio.sendDataString", "Exception", ex);
		}

		return (ok);

	} // sendDataString


	/**
	 * Send data over the network connection as a byte array
	 *
	 * @param data is the byte array to be sent
	 *
	 * @return true if sent ok
	 */
	public boolean sendDataByteArray(byte[] data)
	{
		boolean ok = false;

		Logger.debugln("SerialPortRadio.sendDataByteArray", "DataStr=" + data);

		try
		{
			// No line end is added. A peer that splits on lines sees this data only when the
			// caller includes one, or when its own receive timeout expires.
			serialPortOut.write(data);
			serialPortOut.flush();
			radioStatus.updateLastCommunicationsTimestamp();
			ok = true;
		}

		catch (Exception ex)
		{
			Logger.log("SerialPortRadio.sendDataByteArray", "Exception", ex);
		}

		return (ok);

	}	// end sendDataByteArray


	/**
	 * Returns the maximum packet size for transmission in the network
	 *
	 */
	public int getMaximumMessageSize()
	{
		return (-1);
	}


	/**
	 * Method pollM2mxmlServer is not actually supported in this radio class.
	 * @return false always
	 */
	public boolean pollM2mxmlServer()
	{
		return (false);

	} // end pollM2mxmlServer


	/**
	 * Method setRadioFeature is not actually supported in this radio class.
	 * @param featureNumber is the radio feature to set
	 * @param featureParams are the params for the feature to set
	 *
	 * @return false always
	 */
	public boolean setRadioFeature(int featureNumber, Object[] featureParams)
	{
		return (false);

	} // end setRadioFeature


	public int getRSSI()
	{
		// Marks the value as unknown, then waits up to 10 s for another thread to store an RSSI in
		// radioStatus and notify on it. If none does, -1 is returned.
		radioStatus.rssi = -1;
		synchronized (radioStatus)
		{
			if (radioStatus.rssi == -1)
			{
				try
				{
					radioStatus.wait(10 * 1000);
				}
				catch (IllegalMonitorStateException imse)
				{
					Logger.log("SerialPortRadio.getRSSI",
							"IllegalMonitorStateException in synchronized wait for radioStatus");
				}
				catch (InterruptedException ie)
				{}
			}
		}

		return (radioStatus.rssi);

	} // end getRSSI


	// ----------------------------------------------------------------------
	/**
	 * Method getStatusString gets the status of the Radio as a String.
	 *
	 * @return the radio status as a String
	 */
	public String getStatusString()
	{
		return ("");

	} // end getStatus


	/**
	 * Method emptyInputBuffer empties the input buffer of the serial port
	 *
	 * @exception IOException if there is an error talking to the Radio
	 */
	public void emptyInputBuffer()
			throws IOException
	{
		boolean debugLevel2 = Logger.isDebugLevel2();
		int available;

		// skip may skip fewer bytes than requested, so the loop repeats until available() reports
		// 0.
		while ((available = serialPortIn.available()) > 0)
		{
			serialPortIn.skip(available);

			if (debugLevel2)
				Logger.debugln("SerialPortRadio.emptyInputBuffer", "Skipped " + available);
		}
	}


	/**
	  * Method to set LED colors
	  *
	  * @param newLedColor is the color to turn the LED's
	  */
	public void setLed(int newLedColor)
	{
		if (m2m_io != null)
		{
			ledColor = newLedColor;

			// 0 = both off, 1 = red, 2 = green, 3 = red and green. Any other value is stored in
			// ledColor but leaves the LEDs as they were.
			switch (ledColor)
			{
				case 0:
				{
					M2M_IO.setRadioGreenLedOn(false);
					M2M_IO.setRadioRedLedOn(false);
					break;
				}

				case 1:
				{
					M2M_IO.setRadioGreenLedOn(false);
					M2M_IO.setRadioRedLedOn(true);
					break;
				}

				case 2:
				{
					M2M_IO.setRadioGreenLedOn(true);
					M2M_IO.setRadioRedLedOn(false);
					break;
				}

				case 3:
				{
					M2M_IO.setRadioGreenLedOn(true);
					M2M_IO.setRadioRedLedOn(true);
					break;
				}
			}  // end switch
		}
		
	} // end setLed


	/**
	 * flash the radio LED
	 * 
	 * @param onTime in ms
	 * @param offTime in ms
	 * @param count number of flashes
	 * @param pause pause in ms between cycles
	 */
	public void flashLED(int onTime, int offTime, int count, int pause)
	{
		if (app != null)
			app.flashLED(2, onTime, offTime, count, pause);
	}

	
	/**
	 * flash the radio LED in the background
	 * 
	 * @param onTime in ms
	 * @param offTime in ms
	 * @param count number of flashes
	 * @param pause pause in ms between cycles
	 */
	public void flashLEDBackground(int onTime, int offTime, int count, int pause)
	{
		if (app != null)
			app.flashLEDBackground(2, onTime, offTime, count, pause);
	}


	/**
	 * Method isFlashingLEDBackground returns true if the LED is currently flashing
	 *
	 * @return true if the LED is currently flashing
	 */
	public boolean isFlashingLEDBackground()
	{
		if (app != null)
			return (app.isFlashingLEDBackground());

		return (false);
	}


	protected static class RadioErrorIndicator
			extends Thread
	{
		private final SerialPortRadio radio;

		protected RadioErrorIndicator(SerialPortRadio serialPortRadio)
		{
			radio = serialPortRadio;
		}


		/**
		 * Runs the thread
		 */
		public void run()
		{
			setName("RadioErrorIndicator");
			// Runs only while this object is the registered indicator and a fault remains. Setting
			// radioErrorIndicator to null stops it after the current pause.
			while ((radio.radioErrorIndicator != null) 
					&& (!radio.radioStatus.inRange
					|| !radio.radioStatus.radioEnabled))
			{
				// Each cycle shows both LEDs, for 1 s when out of range or 3 s when disabled, then
				// red alone for 1 s. Out of range takes priority when both faults apply.
				radio.setLed(3);	// red and green LEDs on

				// out of range: short pause
				if (!radio.radioStatus.inRange)
				{
					AvidUtil.waitHere(1);
				}

				// radio disabled: longer pause
				else if (!radio.radioStatus.radioEnabled)
				{
					AvidUtil.waitHere(3);
				}

				// If the fault cleared during the pause, the loop condition is checked again right
				// away, so red is not shown.
				if (radio.radioStatus.inRange
						&& radio.radioStatus.radioEnabled)
				{
					continue;
				}

				radio.setLed(1);	// red LED on
				AvidUtil.waitHere(1);
			}

			// Clears the reference on exit so that startRadioErrorIndicator can start a new thread
			// later.
			radio.radioErrorIndicator = null;
		}

	}  // end RadioErrorIndicator


	/**
	 * Method updateInRangeStatus is normally called by the background thread to update 
	 * the internal in range status and the LED indicator
	 *
	 * @param newInRange is true if the radio is in range
	 */
	public void updateInRangeStatus(boolean newInRange)
	{
		// Acts only on a change, so repeating the same status does not restart the LED pattern.
		if (newInRange != radioStatus.inRange)
		{
			radioStatus.inRange = newInRange;

			// Turn led indicator off
			if (newInRange)
			{
				// Dropping the reference stops the indicator thread. The recovery pattern that
				// follows blocks the caller for about 1100 ms (500 + 300 + 300) and leaves green
				// on.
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

			// Turn led indicator on
			else
				startRadioErrorIndicator();
		}

	}	// end updateInRangeStatus


	/**
	 * Method updateRadioEnabledStatus is normally called by the background thread to update 
	 * the internal radio enabled status and the LED indicator
	 *
	 * @param newRadioEnabled is true if the radio is enabled
	 */
	public void updateRadioEnabledStatus(boolean newRadioEnabled)
	{
		if (newRadioEnabled != radioStatus.radioEnabled)
		{
			radioStatus.radioEnabled = newRadioEnabled;

			// Turn led indicator off
			if (newRadioEnabled)
			{
				// Dropping the reference stops the indicator thread. The recovery pattern that
				// follows blocks the caller for about 1100 ms (500 + 300 + 300) and leaves green
				// on.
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

			// Turn led indicator on
			else
				startRadioErrorIndicator();
		}

	}	// end updateRadioEnabledStatus


	/**
	 * Start the Radio LED error indicator
	 */
	public void startRadioErrorIndicator()
	{
		// The null check keeps at most one indicator thread running at a time.
		if (radioErrorIndicator == null)
		{
			radioErrorIndicator = new RadioErrorIndicator(this);
			radioErrorIndicator.start();
		}

	}	// end startRadioErrorIndicator


	/**
	 * Stop the Radio LED error indicator
	 */
	public void stopRadioErrorIndicator()
	{
		radioErrorIndicator = null;

	}	// end stopRadioErrorIndicator


	/**
	 * Method addRadioModemListener adds a listener for network events
	 * (such as out of range) data messages
	 *
	 * @param listener is the listener to be added
	 */
	public void addRadioModemListener(RadioModemListener listener)
	{
		if (radioModemListenerList == null)
			radioModemListenerList = new Vector();

		radioModemListenerList.addElement(listener);

	} // end addRadioModemListener


	/**
	 * Method to remove a data listener
	 */
	public void removeRadioModemListener(RadioModemListener listener)
	{
		if (radioModemListenerList != null)
			radioModemListenerList.removeElement(listener);

	} // end removeRadioModemListener


	/**
	 * Internal method to send notifications to the listeners
	 *
	 * @param updatedRadioModemRadioStatus is the radio status to be sent to
	 * 									   to all registered radio modem listeners
	 * @param state is the type of status to be sent
	 */
	public void updateRadioModemListenerRadioStatus(
			RadioStatus updatedRadioModemRadioStatus, int state)
	{
		if (radioModemListenerList != null && radioModemListenerList.size() > 0)
		{
			int i;

			RadioModemListener listener;

			// Re-reads size on each pass over the Vector.
			for (i = 0; i < radioModemListenerList.size(); i++)
			{
				listener = (RadioModemListener) (radioModemListenerList
						.elementAt(i));

				listener.radioStatusUpdated(updatedRadioModemRadioStatus, state);
			}
		}

	}	// end updateRadioModemListenerRadioStatus


	/**
	 * Get the Radio Status
	 */
	public RadioStatus getRadioStatus()
	{
		return (radioStatus);
	}


	/**
	 * @return Returns the radioName.
	 */
	public String getRadioName()
	{
		return radioName;
	}


	/**
	 * Returns the Radio MSN
	 */
	public String getRadioMSN()
	{
		return (radioStatus.networkAddress);
	}


	/**
	 * @param radioName The radioName to set.
	 */
	public void setRadioName(String radioName)
	{
		this.radioName = radioName;
	}


	/**
	 * @return Returns the radioDescription.
	 */
	public String getRadioDescription()
	{
		return radioDescription;
	}


	/**
	 * @param radioDescription The radioDescription to set.
	 */
	public void setRadioDescription(String radioDescription)
	{
		this.radioDescription = radioDescription;
	}


	/**
	 * @return Returns the propertyKeyName.
	 */
	public String getPropertyKeyName()
	{
		return propertyKeyName;
	}


	/**
	 * @param propertyKeyName The propertyKeyName to set.
	 */
	public void setPropertyKeyName(String propertyKeyName)
	{
		this.propertyKeyName = propertyKeyName;
	}


	/**
	 * @return Returns the serialPort.
	 */
	public String getSerialPort()
	{
		return serialPortName;
	}


	/**
	 * Gets the serialPortRadioAddress
	 *
	 * @return Returns the serialPortRadioAddress
	 */

	public String getSerialPortRadioAddress()
	{
		return (serialPortRadioAddress);

	}  // end getSerialPortRadioAddress


	/**
	 * Sets the serialPortRadioAddress
	 *
	 * @param serialPortRadioAddress The serialPortRadioAddress to set
	 */
	public boolean setSerialPortRadioAddress(String serialPortRadioAddress)
	{
		this.serialPortRadioAddress = serialPortRadioAddress;
		return (true);

	} // end setSerialPortRadioAddress

	/**
	 * @return Returns the destinationAddress.
	 */
	public String getDestinationAddress()
	{
		return destinationAddress;
	}


	/**
	 * @param destinationAddress The destinationAddress to set.
	 */
	public boolean setDestinationAddress(String destinationAddress)
	{
		this.destinationAddress = destinationAddress;

		return (true);
	}


	/**
	 * @param destination The destinationAddress to set.
	 */
	public boolean setDestinationAddress(int destination)
	{
		this.destinationAddress = String.valueOf(destination);

		return (true);
	}


	/**
	 * @param serialPort The serialPort to set.
	 */
	public void setSerialPort(String serialPort)
	{
		this.serialPortName = serialPort;
	}


	/**
	 * @return Returns the serialPortBaudRate.
	 */
	public int getSerialPortBaudRate()
	{
		return serialPortBaudRate;
	}


	/**
	 * @param serialPortBaudRate The serialPortBaudRate to set.
	 */
	public void setSerialPortBaudRate(int serialPortBaudRate)
	{
		this.serialPortBaudRate = serialPortBaudRate;
	}


	/**
	 * @return Returns the serialPortTimeout.
	 */
	public int getSerialPortTimeout()
	{
		return serialPortTimeout;
	}


	/**
	 * @param serialPortTimeout The serialPortTimeout to set.
	 */
	public void setSerialPortTimeout(int serialPortTimeout)
	{
		this.serialPortTimeout = serialPortTimeout;
	}


	/**
	 * @return Returns the serialIn.
	 */
	public InputStream getRadioSerialIn()
	{
		return serialPortIn;
	}


	/**
	 * @return Returns the serialOut.
	 */
	public OutputStream getRadioSerialOut()
	{
		return serialPortOut;
	}


	/**
	 * @return Returns the watchDogTimer.
	 */
	public WatchDogTimer getWatchDogTimer()
	{
		return watchDogTimer;
	}


	/**
	 * @param watchDogTimer The watchDogTimer to set.
	 */
	public void setWatchDogTimer(WatchDogTimer watchDogTimer)
	{
		this.watchDogTimer = watchDogTimer;
	}


	/**
	 * Method isAVIDirectorM2M returns whether this is the AVID Director M2M version
	 * 
	 */
	public boolean isAVIDirectorM2M()
	{
		return (true);

	} // end isAVIDirectorM2M


	/**
	 * Method setAVIDirectorM2M is ignored by this radio class
	 */
	public void setAVIDirectorM2M(boolean isAVIDM2M)
	{

	} // end setAVIDirectorM2M


	// Class Variables
	public RadioStatus radioStatus;

	protected Vector radioModemListenerList;

	protected String serialPortName;
	protected SerialPort serialPort;
	protected InputStream serialPortIn;
	protected OutputStream serialPortOut;
	protected int serialPortTimeout;
	protected int serialPortAddress;
	protected int serialPortNum;
	protected int serialPortBaudRate;
	protected volatile boolean serialPortOpen;
	protected String destinationAddress;
	protected String serialPortRadioAddress;
	protected int slotNumber;
	
	protected int controlRegAddress;

	protected M2M_IO m2m_io;
	protected int defaultCommandResponseTimeout;

	protected Thread thread;
	protected volatile boolean threadRunning;
	protected WatchDogTimer watchDogTimer;

	/**
	 * Monitor used by stop to wake a thread waiting for a send acknowledgement.
	 */
	protected transient Object sendNotifier = new Object();
	protected volatile boolean waitingForSendAcknowledgement;
	protected volatile boolean sentOK;

	protected Queue receivedMsgQueue;
	protected RadioErrorIndicator radioErrorIndicator;

	protected String radioName;
	protected String radioDescription;
	protected String propertyKeyName;

	protected Timer timer;

	/**
	 * Last code passed to setLed, 0 to 3.
	 */
	protected int ledColor;
	protected boolean configurationRead;

}	// end class SerialPortRadio
