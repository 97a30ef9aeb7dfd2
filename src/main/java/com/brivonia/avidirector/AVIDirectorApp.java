/*
 * Builds the application from a properties file and runs it on one thread. startComponents treats
 * every key without a dot whose value is a loadable class name as a component, creates those in
 * sorted key order and starts them in a fixed sequence: radios with one Communicator each, then IO
 * devices, then board ports, then the polling thread, then M2Mlets. start() launches the
 * application thread and waits on this object's monitor until run() sets appThreadRunning. Each
 * pass of run() drains inbound messages through the parser and CommandProcessor, sends at most one
 * queued message per Communicator, and on a reported fatal error stops and restarts every
 * component. Other threads talk to the loop only through the volatile fields and fatalError.
 */
package com.brivonia.avidirector;

import com.brivonia.avidirector.iodevice.IODevice;
import com.brivonia.avidirector.iodevice.M2M_IODevice;
import com.brivonia.avidirector.m2mxml.CommandProcessor;
import com.brivonia.avidirector.m2mxml.M2MXML_Parser;
import com.brivonia.radio.ADRadio;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;
import com.brarobex.messages.TelemetryMessage;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

/**
 * <P>This is the main application class. It reads the configuration file and creates the
 * radios, the IO devices and the M2Mlets named there, each by its class name under its
 * property key (KEY=full.class.Name, the items of the component are KEY.ITEM=value).
 * The ports of the board are loaded as M2M_IODevices by M2MIODEVICE.PORT=LOAD.
 *
 * The application thread takes the messages received by the Communicators, parses them into
 * M2M-XML commands, has the CommandProcessor route them to the addressed IODevice or the
 * default M2Mlet, and queues the responses to the M2M Portal.
 *
 */
public class AVIDirectorApp implements AVIDirectorMain, Runnable, WatchDogMonitoredClass
{
	/**
	 * AvidUtil.getVersion keeps the text between the colon and the closing dollar, so
	 * GetApplicationVersion reports version 1 for this value.
	 */
	public static final String REVISION = "$Revision: 1 $";

	static final String APPLICATION_NAME = "AVIDirector-M2M";
	/**
	 * In ms. The loop in run resets the watch dog once per pass, so a single pass must stay under
	 * this time, and a full restart after a fatal error runs inside one pass.
	 */
	static final int WATCH_DOG_TIMEOUT = 120000;
	///
	public static final String CONFIG_FILE_M2MXML_VERSION = "M2MXML_VERSION";
	public static final String CONFIG_FILE_DEVICE_ID = "DEVICE_ID";
	public static final String CONFIG_FILE_DEFAULT_M2MLET = "DEFAULT_M2MLET";
	/// M2MIODEVICE.POLL_INTERVAL: ms between the polling passes of the M2M_IODevices
	public static final String CONFIG_FILE_POLL_INTERVAL = "POLL_INTERVAL";
	/**
	 * In ms; used when M2MIODEVICE.POLL_INTERVAL is not set or not a number.
	 */
	static final int DEFAULT_POLL_INTERVAL = 1000;

	/// The ports that can be loaded as M2M_IODevice
	static final M2M_IO.PortConfiguration[] PORTS = {
		M2M_IO.PORT_TTL1, M2M_IO.PORT_TTL2, M2M_IO.PORT_TTL3, M2M_IO.PORT_TTL4, M2M_IO.PORT_TTL5,
		M2M_IO.PORT_TTL6, M2M_IO.PORT_TTL7, M2M_IO.PORT_TTL8, M2M_IO.PORT_TTL9, M2M_IO.PORT_TTL10,
		M2M_IO.PORT_TTL11, M2M_IO.PORT_TTL12, M2M_IO.PORT_TTL13, M2M_IO.PORT_TTL14, M2M_IO.PORT_TTL15,
		M2M_IO.PORT_TTL16, M2M_IO.PORT_TTL17, M2M_IO.PORT_TTL18,
		M2M_IO.PORT_TTL20, M2M_IO.PORT_TTL21, M2M_IO.PORT_TTL22, M2M_IO.PORT_TTL23,
		M2M_IO.PORT_EXT1, M2M_IO.PORT_EXT2, M2M_IO.PORT_EXT3, M2M_IO.PORT_EXT4,
		M2M_IO.PORT_HVC1, M2M_IO.PORT_HVC2, M2M_IO.PORT_HVC3, M2M_IO.PORT_HVC4 };

	/**
	 * Set by each constructor, so the last AVIDirectorApp created wins; null before any is
	 * created.
	 */
	private static AVIDirectorApp instance;

	/// true while the application thread runs; clearing it stops the application
	public static volatile boolean appThreadRunning;

	/// Time of the last garbage collection, 0 if never
	public long lastGCTime;

	/// The Communicator talking to the M2M Portal
	public Communicator activeCommunicator;

	/**
	 * Times in ms, 0 until the event first happens: RX when a non-empty message is processed, TX
	 * when a queued message is sent, and lastTimeRan at the top of every loop pass.
	 */
	volatile long lastRXMessageTime;
	volatile long lastTXMessageTime;
	volatile long lastTimeRan;

	M2M_IO m2m_io;
	/**
	 * Set before the flashing thread starts; while it is true, further background flash requests
	 * are ignored.
	 */
	volatile boolean flashingLEDBackground;

	private String configurationFileName;
	private Configuration configuration;
	private WatchDogTimer watchDogTimer;
	private Timer timer;
	private M2MXML_Parser parser;
	private CommandProcessor commandProcessor;
	/**
	 * Read from the configuration (default 0) and passed to the parser with every received
	 * message.
	 */
	private int m2mxmlVersion;
	private String uniqueDeviceID;
	private long applicationStartTime;
	/**
	 * True only after the application thread runs and the initial device readings are done; it is
	 * false during a restart.
	 */
	private volatile boolean started;
	private Thread appThread;

	/**
	 * Holds every Communicator created, including those whose start failed. ioDevices and m2mlets
	 * hold only components that started; the failed ones are stopped and dropped.
	 */
	private Vector communicators = new Vector();
	private Vector ioDevices = new Vector();
	private Vector m2mlets = new Vector();
	/**
	 * The M2Mlet named by DEFAULT_M2MLET, else the first started M2Mlet in sorted key order; null
	 * if none started.
	 */
	private M2Mlet defaultM2Mlet;

	/**
	 * 0 means no error. It is written last in fatalError so that run, which reads the code first,
	 * also sees the matching message.
	 */
	private volatile int fatalErrorCode;
	private volatile String fatalErrorMessage;

	public AVIDirectorApp(String configurationFileName)
	{
		this.configurationFileName = configurationFileName;
		// The file is read only by startComponents, which replaces this object with a fresh one.
		this.configuration = new Configuration(configurationFileName);
		instance = this;
	}

	/**
	 * @return the current application
	 */
	public static AVIDirectorApp getInstance()
	{
		return instance;
	}

	/**
	 * Starts the radios with their Communicators, the IO devices and the M2Mlets,
	 * then the application thread.
	 *
	 * @return true if the application thread is running
	 */
	public boolean start()
	{
		final String thisMethodName = "AVIDirectorApp.start";
		Logger.log(thisMethodName, "Starting " + GetApplicationVersion());

		applicationStartTime = System.currentTimeMillis();
		// Resetting here lets start run again after stop.
		started = false;
		fatalErrorCode = 0;
		lastRXMessageTime = 0;
		lastTXMessageTime = 0;
		lastTimeRan = 0;

		m2m_io = new M2M_IO();
		watchDogTimer = new WatchDogTimer();

		// Components start on the caller's thread, so messages the Communicators receive meanwhile
		// wait in their queues until run begins.
		startComponents();

		/// Start the application thread and wait for it to run
		appThread = new AVIDirectorAppClosure(this, this);
		// run sets appThreadRunning and calls notifyAll under this same lock, and wait releases
		// it, so the signal cannot slip in between the check and the wait.
		synchronized (this)
		{
			appThread.start();
			try
			{
				// Waits at most 30 s. After a timeout or a spurious wakeup, the flag is tested
				// again below.
				if (!appThreadRunning) this.wait(30000);
			}
			catch (InterruptedException e)
			{
				Logger.log(thisMethodName, "InterruptedException starting Thread");
			}
		}

		if (appThreadRunning)
		{
			started = true;
			// Initial readings run only once the loop can send what they produce; run repeats this
			// step after a restart.
			for (int i = 0; i < ioDevices.size(); i++)
				((IODevice) ioDevices.elementAt(i)).doInitialReading();
			Logger.log(thisMethodName, "Started");
		}
		else Logger.log(thisMethodName, "Application thread didn't start");

		// False if the thread did not run within 30 s; started then stays false.
		return appThreadRunning;
	}

	/**
	 * @return true when the value names a class that can be loaded (the M2Mlets of the default package have no dot)
	 */
	private static boolean isClassName(String value)
	{
		// Class.forName also runs static initialisers. Catching Throwable turns a LinkageError or
		// initialiser failure into "not a class". For example, DEVICE_ID=12345 fails here and is
		// not taken for a component.
		try
		{
			Class.forName(value);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * Reads the configuration and starts the radios with their Communicators, the IO devices
	 * and the M2Mlets named there
	 */
	void startComponents()
	{
		final String thisMethodName = "AVIDirectorApp.startComponents";

		activeCommunicator = null;
		// A new object each time, so a restart after a fatal error reads the file again.
		configuration = new Configuration(configurationFileName);
		if (!configuration.read(false)) Logger.log(thisMethodName, "Cannot read configuration file " + configurationFileName);

		// A new Timer per start, because stopComponents cancels the old one and a cancelled Timer
		// cannot take new tasks.
		timer = new Timer("M2MApp.Timer");
		parser = new M2MXML_Parser(this);
		commandProcessor = new CommandProcessor(this);
		m2mxmlVersion = getConfigurationItem(CONFIG_FILE_M2MXML_VERSION, 0);
		M2MXML_Messages.setM2MXMLVersion(m2mxmlVersion);
		uniqueDeviceID = getConfigurationItem(CONFIG_FILE_DEVICE_ID, "");

		/// Create the components named in the configuration: KEY=full.class.Name
		Vector radios = new Vector();
		Vector devices = new Vector();
		Vector mlets = new Vector();
		Properties properties = configuration.getProperties();
		String[] keys = new String[properties.size()];
		int keyCount = 0;
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			String value = properties.getProperty(key).trim();
			// Example: GPS=com.x.Gps is kept, and GPS.M2MXML_ADDRESS=GPS1 is skipped for its dot.
			// A value with a blank, or one naming no loadable class, is skipped as well.
			if (key.indexOf('.') < 0 && value.indexOf(' ') < 0 && isClassName(value)) keys[keyCount++] = key;
		}
		String[] componentKeys = new String[keyCount];
		System.arraycopy(keys, 0, componentKeys, 0, keyCount);
		// Sorting makes the start order independent of Properties hash order: RADIO1 starts before
		// RADIO2, and the first M2Mlet becomes the fallback default.
		AvidUtil.sortStringArray(componentKeys);
		for (int i = 0; i < componentKeys.length; i++)
		{
			String className = getConfigurationItem(componentKeys[i]).trim();
			// Null when the class cannot be created (AvidUtil has already logged it); null matches
			// none of the checks below and is passed over without a further log.
			Object component = AvidUtil.getClassInstance(className);
			// The checks run in this order, so a class implementing more than one of these
			// interfaces is treated as a radio first.
			if (component instanceof ADRadio)
			{
				((ADRadio) component).setPropertyKeyName(componentKeys[i]);
				radios.addElement(component);
			}
			else if (component instanceof IODevice)
			{
				((IODevice) component).setPropertyKeyName(componentKeys[i]);
				devices.addElement(component);
			}
			else if (component instanceof M2Mlet)
			{
				((M2Mlet) component).setPropertyKeyName(componentKeys[i]);
				mlets.addElement(component);
			}
			else if (component != null) Logger.log(thisMethodName, componentKeys[i] + "=" + className + " is no radio, IODevice or M2Mlet");
		}

		/// Radios first: M2Mlets ask for the active radio when they start
		for (int i = 0; i < radios.size(); i++)
		{
			ADRadio radio = (ADRadio) radios.elementAt(i);
			Communicator communicator = new Communicator();
			if (!communicator.start(this, radio)) Logger.log(thisMethodName, "Communicator for " + radio.getPropertyKeyName() + " didn't start correctly");
			// Kept even when start failed, so the loop in run still polls it.
			communicators.addElement(communicator);
		}
		if (activeCommunicator == null) Logger.log(thisMethodName, "No active Communicator, no messages can be sent to the Portal");

		/// IO devices
		for (int i = 0; i < devices.size(); i++)
		{
			IODevice device = (IODevice) devices.elementAt(i);
			// The item is KEY.M2MXML_ADDRESS-style (KEY + '.' + CONFIG_FILE_M2MXML_ADDRESS); when
			// it is unset or empty, the device keeps its own address.
			String address = getConfigurationItem(device.getPropertyKeyName() + '.' + IODevice.CONFIG_FILE_M2MXML_ADDRESS);
			if (AvidUtil.isSet(address)) device.setDeviceAddress(address.trim());
			if (device.start(this)) ioDevices.addElement(device);
			else
			{
				Logger.log(thisMethodName, "IODevice " + device.getPropertyKeyName() + " didn't start correctly");
				device.stop();
			}
		}

		/// The ports of the board: M2MIODEVICE.PORT=LOAD
		for (int i = 0; i < PORTS.length; i++)
		{
			String portName = PORTS[i].portName;
			String key = M2M_IODevice.CONFIG_FILE_M2MIODEVICE_PREFIX + '.' + portName;
			// Example: M2MIODEVICE.TTL3=load loads TTL3, because the comparison ignores case and
			// blanks; any other value or no item skips the port.
			if (!M2M_IODevice.CONFIG_FILE_LOAD.equalsIgnoreCase(getConfigurationItem(key, "").trim())) continue;
			// Only the presence of the enabling item is tested. The second test matches TTL20 to
			// TTL23 (five characters starting with TTL2), not TTL2 itself.
			if ((portName.startsWith("EXT") && getConfigurationItem(M2M_IODevice.CONFIG_FILE_M2MIODEVICE_PREFIX + '.' + M2M_IODevice.CONFIG_FILE_USE_EXT14) == null)
					|| (portName.startsWith("TTL2") && portName.length() == 5 && getConfigurationItem(M2M_IODevice.CONFIG_FILE_M2MIODEVICE_PREFIX + '.' + M2M_IODevice.CONFIG_FILE_USE_SERIAL2) == null))
			{
				Logger.log(thisMethodName, key + " not loaded: the port is not enabled");
				continue;
			}
			M2M_IODevice device = new M2M_IODevice();
			device.setPropertyKeyName(key);
			String address = getConfigurationItem(key + '.' + IODevice.CONFIG_FILE_M2MXML_ADDRESS);
			if (AvidUtil.isSet(address)) device.setDeviceAddress(address.trim());
			if (device.start(this, PORTS[i])) ioDevices.addElement(device);
			else
			{
				Logger.log(thisMethodName, "M2M_IODevice " + key + " didn't start correctly");
				device.stop();
			}
		}
		// Started once all ports are tried, whether or not any port was loaded.
		M2M_IODevice.startDevicePollingThread(getConfigurationItem(M2M_IODevice.CONFIG_FILE_M2MIODEVICE_PREFIX + '.' + CONFIG_FILE_POLL_INTERVAL, DEFAULT_POLL_INTERVAL));

		/// M2Mlets last
		String defaultM2MletKey = getConfigurationItem(CONFIG_FILE_DEFAULT_M2MLET);
		defaultM2Mlet = null;
		for (int i = 0; i < mlets.size(); i++)
		{
			M2Mlet m2mlet = (M2Mlet) mlets.elementAt(i);
			if (m2mlet.start(this))
			{
				m2mlets.addElement(m2mlet);
				// Trace with started M2Mlets A, B, C and DEFAULT_M2MLET=b: A is taken because none
				// is set yet, B then matches and replaces it, and C does not match. With no match,
				// A stays; an unset item never matches.
				if (defaultM2Mlet == null || m2mlet.getPropertyKeyName().equalsIgnoreCase(defaultM2MletKey)) defaultM2Mlet = m2mlet;
			}
			else
			{
				Logger.log(thisMethodName, "M2Mlet " + m2mlet.getPropertyKeyName() + " didn't start correctly");
				m2mlet.stop();
			}
		}
		if (defaultM2Mlet != null) Logger.log(thisMethodName, "Default M2Mlet is " + defaultM2Mlet.getAppName() + " (" + defaultM2Mlet.getPropertyKeyName() + ")");
	}

	/**
	 * Stops the M2Mlets, the IO devices and the Communicators with their radios
	 */
	void stopComponents()
	{
		// Stops in the reverse of the start order: M2Mlets first, then the polling thread before
		// the devices it polls, then the Communicators.
		for (int i = 0; i < m2mlets.size(); i++)
			((M2Mlet) m2mlets.elementAt(i)).stop();
		m2mlets.removeAllElements();

		M2M_IODevice.stopDevicePolling();
		for (int i = 0; i < ioDevices.size(); i++)
			((IODevice) ioDevices.elementAt(i)).stop();
		ioDevices.removeAllElements();

		for (int i = 0; i < communicators.size(); i++)
			((Communicator) communicators.elementAt(i)).stop();
		communicators.removeAllElements();
		// From here until a Communicator is set again, sendMessageToPortal logs and drops
		// messages.
		activeCommunicator = null;

		// Null when stop runs before any start or runs twice.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The application thread: processes the received messages and sends the queued ones
	 */
	public void run()
	{
		final String thisMethodName = "AVIDirectorApp.run";
		Thread.currentThread().setName("M2MApp.AVIDirectorApp");

		// Counterpart of the wait in start.
		synchronized (this)
		{
			appThreadRunning = true;
			this.notifyAll();
		}
		watchDogTimer.registerWatchDogMonitoredItem(this, "AVIDirectorApp", WATCH_DOG_TIMEOUT);
		Logger.log(thisMethodName, "Application thread started");

		while (appThreadRunning)
		{
			lastTimeRan = System.currentTimeMillis();
			watchDogTimer.resetWatchDogTimer(this);

			// Testing the flag here lets stop() end a pass early.
			for (int i = 0; i < communicators.size() && appThreadRunning; i++)
			{
				Communicator communicator = (Communicator) communicators.elementAt(i);

				/// Inbound: a Communicator without thread is polled here
				if (communicator.noCommunicator && communicator.getRadio().isStarted())
				{
					String message = communicator.getRadio().receiveDataString(100);
					if (message != null) processMessage(message);
				}
				// Drains every received message before anything is sent in this pass.
				while (communicator.isRcvMessageAvailable())
					processMessage(communicator.getNextRcvMessage());

				/// Outbound
				if (communicator.isSendMessageAvailable() && communicator.sendNextMessageFromQueue())
				{
					communicator.removeLastSentMessageFromSendQueue();
					lastTXMessageTime = System.currentTimeMillis();
				}
			}

			if (fatalErrorCode != 0 && appThreadRunning)
			{
				/// Recover by restarting the radios, IO devices and M2Mlets
				Logger.log(thisMethodName, "Fatal error " + fatalErrorCode + " " + fatalErrorMessage + ". Restarting");
				// Cleared before the restart, so an error reported while components restart
				// triggers another restart on the next pass.
				fatalErrorCode = 0;
				started = false;
				stopComponents();
				startComponents();
				started = true;
				for (int i = 0; i < ioDevices.size(); i++)
					((IODevice) ioDevices.elementAt(i)).doInitialReading();
				Logger.log(thisMethodName, "Restarted");
			}
			else AvidUtil.waitHereMs(100);
		}

		// Unregistered so the watch dog does not watch a thread that has ended.
		watchDogTimer.removeMonitoredItem(this);
		Logger.log(thisMethodName, "Application thread stopped");
	}

	/**
	 * Parses a received message, processes its commands and queues the responses
	 */
	void processMessage(String message)
	{
		final String thisMethodName = "AVIDirectorApp.processMessage";
		/// An empty poll answer (an HTTP page without body) is no message
		if (message == null || message.trim().length() == 0) return;
		// Only non-empty messages update the receive time.
		lastRXMessageTime = System.currentTimeMillis();

		// Each command is processed on its own: one that throws gets a failed response, and the
		// rest still run.
		Vector messages = parser.parseForMessages(message, m2mxmlVersion);
		for (int i = 0; i < messages.size(); i++)
		{
			TelemetryMessage command = (TelemetryMessage) messages.elementAt(i);
			String response = null;
			try
			{
				response = commandProcessor.processCommand(command);
			}
			catch (IllegalHardwareAddressException e)
			{
				// Hardware errors answer with the command's sequence number. The generic case
				// below logs the stack and sends a null one.
				response = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "IllegalHardwareAddressException " + e.getMessage(), command.getSequenceNumberStr()));
			}
			catch (InvalidHardwareOperationException e)
			{
				response = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "InvalidHardwareOperationException " + e.getMessage(), command.getSequenceNumberStr()));
			}
			catch (Exception e)
			{
				Logger.log(thisMethodName, "Exception processing " + command.getClass().getName(), e);
				response = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, e.toString(), null));
			}
			// A null or empty response sends nothing.
			if (response != null && response.length() > 0) sendMessageToPortal(response);
		}
	}

	/**
	 * Stops the application thread, the M2Mlets, the IO devices and the Communicators with their radios,
	 * so that start() can run the application again
	 */
	public void stop()
	{
		final String thisMethodName = "AVIDirectorApp.stop";

		// Static, so clearing it ends the loop of any running application thread after its current
		// pass.
		appThreadRunning = false;
		started = false;
		if (appThread != null)
		{
			Logger.log(thisMethodName, "Stopping");
			try
			{
				// Joining from the application thread itself would just wait out the full 30 s,
				// because that thread is still alive.
				if (appThread != Thread.currentThread()) appThread.join(30000);
			}
			catch (InterruptedException e)
			{
				Logger.log(thisMethodName, "InterruptedException waiting for the application thread");
			}
			appThread = null;
		}

		// Runs after the thread ended or the 30 s wait ran out.
		stopComponents();

		// Null before any start or after an earlier stop, so "Stopped" is logged once per start.
		if (watchDogTimer != null)
		{
			watchDogTimer.cancel();
			watchDogTimer = null;
			Logger.log(thisMethodName, "Stopped");
		}
	}

	public String getConfigurationItem(String key)
	{
		return configuration.getItem(key);
	}

	public String getConfigurationItem(String key, String defaultValue)
	{
		return configuration.getItem(key, defaultValue);
	}

	public int getConfigurationItem(String key, int defaultValue)
	{
		return configuration.getItem(key, defaultValue);
	}

	public long getConfigurationItem(String key, long defaultValue)
	{
		return configuration.getItem(key, defaultValue);
	}

	public boolean getConfigurationItem(String key, boolean defaultValue)
	{
		return configuration.getItem(key, defaultValue);
	}

	public double getConfigurationItem(String key, double defaultValue)
	{
		// Blanks around the value are ignored; a value that is not a number gives the default.
		String value = configuration.getItem(key);
		if (value != null)
		{
			try
			{
				return Double.parseDouble(value.trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public void setConfigurationItem(String key, String value)
	{
		// Every set saves the whole file at once.
		configuration.setItem(key, value);
		configuration.save();
	}

	public void setConfigurationItem(String key, int value)
	{
		setConfigurationItem(key, String.valueOf(value));
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public Properties getConfigurationProperties()
	{
		return configuration.getProperties();
	}

	public String getConfigurationFileName()
	{
		return configurationFileName;
	}

	public void sendMessageToPortal(String m2mxmlBody)
	{
		// Read once into a local because stopComponents may clear the field from another thread
		// between the check and the use; a null body is ignored.
		Communicator communicator = activeCommunicator;
		if (communicator == null) Logger.log("AVIDirectorApp.sendMessageToPortal", "No active Communicator, message dropped: " + m2mxmlBody);
		else if (m2mxmlBody != null) communicator.addMessageToSendQueue(M2MXML_Messages.createEnvelopeString(this, m2mxmlBody));
	}

	public Communicator getM2MXMLPortal()
	{
		return activeCommunicator;
	}

	public Communicator getActiveCommunicator()
	{
		return activeCommunicator;
	}

	public void setActiveCommunicator(Communicator communicator)
	{
		activeCommunicator = communicator;
	}

	public ADRadio getActiveRadio()
	{
		// Local copy for the same reason as in sendMessageToPortal.
		Communicator communicator = activeCommunicator;
		return (communicator == null) ? null : communicator.getRadio();
	}

	public String getStatusMessage()
	{
		StringBuffer sb = new StringBuffer(160);
		sb.append(GetApplicationVersion()).append(" Uptime ").append(getUptimeString());
		Communicator communicator = activeCommunicator;
		if (communicator != null)
		{
			sb.append(" Radio ").append(communicator.getRadioName()).append(' ').append(communicator.getRadioStatus().getStatusMessage());
			sb.append(" RX queue=").append(communicator.getReceiveSize()).append(" TX queue=").append(communicator.getSendQueueSize());
		}
		else sb.append(" No radio");
		sb.append(" IODevices=").append(ioDevices.size()).append(" M2Mlets=").append(m2mlets.size());
		Runtime runtime = Runtime.getRuntime();
		sb.append(" Heap free ").append(runtime.freeMemory()).append('/').append(runtime.totalMemory());
		return sb.toString();
	}

	public String getUptimeString()
	{
		// Example: 90061000 ms is 90061 s, shown as "1d 1h 1m 1s".
		int[] upTime = AvidUtil.getTimeAsDayHourMinutesSeconds(System.currentTimeMillis() - applicationStartTime);
		return upTime[0] + "d " + upTime[1] + "h " + upTime[2] + "m " + upTime[3] + "s";
	}

	public int getMaximumMessageSize()
	{
		ADRadio radio = getActiveRadio();
		// -1 with no active radio; the interface reads zero or less as no limit.
		return (radio == null) ? -1 : radio.getMaximumMessageSize();
	}

	public String getUniqueDeviceID()
	{
		return uniqueDeviceID;
	}

	public static String GetApplicationVersion()
	{
		return APPLICATION_NAME + " Ver:" + AvidUtil.getVersion(REVISION);
	}

	public String getApplicationVersion()
	{
		return GetApplicationVersion();
	}

	public long getApplicationStartTime()
	{
		return applicationStartTime;
	}

	public boolean isStarted()
	{
		return started;
	}

	public Timer getTimer()
	{
		return timer;
	}

	public WatchDogTimer getWatchDogTimer()
	{
		return watchDogTimer;
	}

	public M2M_IO getM2M_IO()
	{
		return m2m_io;
	}

	public M2Mlet getDefaultM2Mlet()
	{
		return defaultM2Mlet;
	}

	/**
	 * Returns the loaded IODevice for an M2M-XML address such as TTL3.DOUT or STATUS.RSSI
	 *
	 * @return the IODevice whose address is the part before the first '.', or null if none
	 */
	public IODevice getIODeviceForAddress(String address)
	{
		if (address == null) return null;
		int index = address.indexOf('.');
		// Example: "ttl3.DOUT" gives "ttl3", which matches a device addressed TTL3 because case is
		// ignored; the first match in load order wins.
		String deviceAddress = ((index >= 0) ? address.substring(0, index) : address).trim();
		for (int i = 0; i < ioDevices.size(); i++)
		{
			IODevice device = (IODevice) ioDevices.elementAt(i);
			if (deviceAddress.equalsIgnoreCase(device.getDeviceAddress())) return device;
		}
		return null;
	}

	public IODevice getIODeviceForDeviceName(String deviceName)
	{
		for (int i = 0; i < ioDevices.size(); i++)
		{
			IODevice device = (IODevice) ioDevices.elementAt(i);
			// Devices without a name never match.
			if (device.getDeviceName() != null && device.getDeviceName().equalsIgnoreCase(deviceName)) return device;
		}
		return null;
	}

	public M2M_IODevice getM2M_IODevice(int port)
	{
		// The port number is mapped to its name and compared with the name of each loaded
		// M2M_IODevice's port; devices without a port are passed over.
		String portName = M2M_IODevice.getPortName(port);
		for (int i = 0; i < ioDevices.size(); i++)
		{
			Object device = ioDevices.elementAt(i);
			if (device instanceof M2M_IODevice && ((M2M_IODevice) device).sensorPort != null
					&& portName.equals(((M2M_IODevice) device).sensorPort.portName)) return (M2M_IODevice) device;
		}
		return null;
	}

	public M2M_IODevice getM2M_IODeviceForAddress(int port)
	{
		return getM2M_IODevice(port);
	}

	public void fatalError(int errorCode, String message)
	{
		Logger.log("AVIDirectorApp.fatalError", "Error " + errorCode + " " + message);
		// The message is written before the code; see fatalErrorCode. The method only records the
		// error, and run does the restart.
		fatalErrorMessage = message;
		fatalErrorCode = errorCode;
	}

	public void setSystemLed(int color)
	{
		// Bit 0 drives red and bit 1 drives green, so 3 lights both and 0 turns both off; higher
		// bits are ignored, e.g. 5 lights red only.
		M2M_IO.setApplicationRedLedOn((color & 1) != 0);
		M2M_IO.setApplicationGreenLedOn((color & 2) != 0);
	}

	public void flashLED(int led, int count, int ledColor, int rateMs, int repeat)
	{
		m2m_io.flashLED(led, count, ledColor, rateMs, repeat);
	}

	public void flashLEDBackground(int led, int count, int ledColor, int rateMs, int repeat)
	{
		if (!flashingLEDBackground)
		{
			// Set before the thread starts, so a second call made during the flash is ignored.
			flashingLEDBackground = true;
			new AVIDirectorAppClosure2(this, led, count, ledColor, rateMs, repeat).start();
		}
	}

	public boolean isFlashingLEDBackground()
	{
		return flashingLEDBackground;
	}

	public String getErrorString(int errorCode)
	{
		return GetErrorString(errorCode);
	}

	/**
	 * @return the text of a status or error code of the IO devices
	 */
	public static String GetErrorString(int errorCode)
	{
		// Positive codes are completion statuses and negative ones are errors; any other code,
		// e.g. -1, gives "Unknown error -1".
		switch (errorCode)
		{
		case 3: return "Reading done";
		case 2: return "Command done";
		case -104: return "Serial port I/O error";
		case -108: return "Incomplete packet";
		case -109: return "Bad hardware address or operation";
		case -111: return "Exception in reading thread";
		case -112: return "Failed or no data";
		case -113: return "Pending";
		case -131: return "Timeout";
		case -133: return "Bad packet length";
		case -134: return "Tag write failed";
		case -136: return "CRC error";
		case -139: return "Device error status";
		case -140: return "GPS not responding";
		case -141: return "GPS data invalid";
		default: return "Unknown error " + errorCode;
		}
	}
}
