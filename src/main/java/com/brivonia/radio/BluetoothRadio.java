package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.Queue;
import com.dalsemi.system.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * Bluetooth Radio Module
 */
public class BluetoothRadio extends AT_Radio_Modem implements ADRadio, ADConstants
{	
	
	
	/**
	 * RADIO_NAME identifies the name of this radio, must match subdirectory where properties are stored
	 */	
	public static final String RADIO_NAME = "BluetoothRadio";
	
	/**
	 * REVISION identifies the revision of this radio module
	 */
	public static final String REVISION = "$Revision: 1 $";
	
	/**
	 * CONNECTION_TYPE_MASTER value means Master
	 */
	static final int CONNECTION_TYPE_MASTER = 1;

	/**
	 * CONNECTION_TYPE_SLAVE value means Slave
	 */
	static final int CONNECTION_TYPE_SLAVE = 2;
			
	/**
	 * MODEM_EVENT_CODES are the modem event codes monitored on the input stream (CR, LF, '+')
	 */
	static final byte[] MODEM_EVENT_CODES =
	{ 13, 10, '+' };

	/**
	 * bluetoothDeviceName is the name that assigned to this device when it identifies itself on a bluetooth network scan
	 */
	protected String	bluetoothDeviceName;
	
	/**
	 * bluetoothAddress is the unique Bluetooth address identifier that this device has
	 */	
	protected long	bluetoothAddress; 
			
	/**
	 * bluetoothClassOfDevice, type of device given by the Bluetooth class of device id
	 */
	protected int bluetoothClassOfDevice;
	
	/**
	 * serviceName is the name that we look for when trying to discover other devices
	 */	
	protected String	serviceName;
	
	/**
	 * destinationAddress is the bluetooth address of the device that we will communicate and where to send hte data to
	 */
	protected String	destinationAddress;
	
	/**
	 * connectionType is one of CONNECTION_TYPE_MASTER or CONNECTION_TYPE_SLAVE used to connect to another BT device
	 */
	protected int connectionType;
	
	/**
	 * serverIPAddress is the Networked gateway's IP address.
	 */	
	protected String	serverIPAddress;
	
	/**
	 * serverPortAddress i the port address that the Networked gateway routes the data to the M2M server
	 */	
	protected int	serverPortAddress;
	
	/**
	 * serverHttpSendPage is the string with the URL to the M2M-XML (POST) to use
	 */	
	protected String	serverHttpSendPage;
	
	/**
	 * registrationMode is the method used to register this device to the AVIDirector server
	 */
	protected int	registrationMode;
	
	/**
	 * activeConnection is true when the bluetooth device is active on another device previously by ATDM command
	 */
	protected boolean activeConnection;
	
	/**
	 * receivedMsgQueue is the queue where the messages received from the server will be stored
	 */
	protected Queue	receivedMsgQueue	= new Queue(64);

	/**
	 * farDeviceConnected is true from the CONNECT of the modem until the connection is stopped: the lines that follow come from the far device
	 */
	private volatile boolean farDeviceConnected;
	
	/**
	 * eventCounter is the number of modem events that have occured
	 */
	private volatile int eventCounter;
	
	/**
	 * infoEventCounter is the number of informational modem events that have occured
	 */
	private volatile int infoEventCounter;
	
	/**
	 * errorEventCounter is the number of error modem events that have occured
	 */
	private volatile int errorEventCounter;

	/**
	 * serverSpinLock is used to make this entire communication and connection process to be atomic
	 */
	private Object serverSpinLock;

	/**
	 * BluetoothRadio constructor - Initializes this and parent object
	 */
	public BluetoothRadio()
	{

		// set parent objects properties

		super.radioName = RADIO_NAME;
		super.radioDescription = "Bluetooth Radio";
		
		registrationMode = 0;
		
		// Bluetooth does not use a PPP modem connection
		super.pppModem = false;
		
		serverSpinLock = new Object();

	}


	/**
	 * start method is called to start this radio
	 * @param app the AVIDirectorMain object calling this module
	 * @return true if successful else false
	 */
	public final boolean start( AVIDirectorMain app, Communicator communicator )
	{

		super.app = app;
		super.communicator = communicator;

		Logger.log( "BluetoothRadio.start", "Initializing " + super.radioDescription + " Ver:" + AvidUtil.getVersion( REVISION ) + "." + AvidUtil.getVersion( "$Revision: 27 $" ) );

		// A second start only warns, then runs the whole initialisation again.
		if( super.started )
		{
			Logger.log( "BluetoothRadio.start", "WARNING-Radio has already been started" );
		}

		try
		{

			// set the LED to show the radio is starting

			this.setLed( 3 );

			if( super.app != null )
			{
				// Configuration is read only when an application is given. start() without
				// arguments keeps the values already held.
				readConfiguration( super.app.getConfiguration() );
			}

			// A parent start failure is only logged. The result of initializeRadio overwrites
			// started.
			super.started = super.start( app, communicator );

			if( super.started == false )
			{
				Logger.log( "BluetoothRadio.start", "Error starting Radio in BluetoothRadio" );
			}

			super.watchDogTimer.resetWatchDogTimer( this );

			receivedMsgQueue.empty();

			super.started = initializeRadio();

			if( super.started == false )
			{
				Logger.log( "BluetoothRadio.start", "Failed initializng radio" );
			}

			super.watchDogTimer.resetWatchDogTimer( this );

		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.start", e );

		}
		finally
		{

			if( super.started )
			{
				Logger.log( "BluetoothRadio.start", "Finished successfully" );
				this.setLed( 2 );
			}
			else
			{
				Logger.log( "BluetoothRadio.start", "Finished but DID NOT initialize correctly" );
				// On failure, the LED cycles 0, 2, 1, 3 with 2 s between steps. This takes about 6
				// s and leaves the LED at the starting value.
				this.setLed( 0 );
				AvidUtil.waitHere( 2 );
				this.setLed( 2 );
				AvidUtil.waitHere( 2 );
				this.setLed( 1 );
				AvidUtil.waitHere( 2 );
				this.setLed( 3 );
			}
			Logger.log( "BluetoothRadio.start", "Exit started=" + super.started );
		}

		return (super.started);
	}

	/**
	 * start method is called to start this radio
	 * @return true if successful else false
	 */
	public boolean start()
	{
		return start( null, null );
	}

	/**
	 * readConfiguration methods reads radio configuration
	 * @param config the Configuration object that holds the configuration information for several modules and parameters
	 * @return true if successful else false
	 */
	public boolean readConfiguration( com.brivonia.avidirector.Configuration config )
	{

		boolean success = false;
		String lastItem = "";
		String propertyKey = "";
		Configuration modemConfig = config;

		try
		{
			if( Logger.isDebug() == true )
			{
				Logger.debugln( "BluetoothRadio.readConfiguration", "Reading from parent class AT_Radio_Modem" );
			}

			// get parent (generic) configuration first

			success = super.readConfiguration( config );

			// start reading specialized configuration itesm for this module

			if( Logger.isDebug() == true )
			{
				Logger.debugln( "BluetoothRadio.readConfiguration", "Reading configuration data" );
			}

			// get my IP address

			lastItem = "IP_ADDRESS";
			propertyKey = super.propertyKeyName;
			
			// Each key is the parent's propertyKeyName, a dot, and the item, for example
			// "<propertyKeyName>.IP_ADDRESS".
			super.radioStatus.networkAddress = modemConfig.getItem( propertyKey + '.' + lastItem );


			// get my bluetooth device name
			
			lastItem = "NETWORK_NAME";
			propertyKey = super.propertyKeyName;
			bluetoothDeviceName = modemConfig.getItem( propertyKey + '.' + lastItem );

						
			// get my bluetooth class of device
			
			lastItem = "DEVICE_TYPE";
			propertyKey = super.propertyKeyName;
			// When not configured, the class of device is 0x300 (768) and the service name is
			// "COM0".
			bluetoothClassOfDevice = modemConfig.getItem( propertyKey + '.' + lastItem, 0x300 );


			// get my service name
			
			lastItem = "SERVICE_NAME";
			propertyKey = super.propertyKeyName;
			serviceName = modemConfig.getItem( propertyKey + '.' + lastItem, "COM0" );
						
			// get my registration mode

			lastItem = "REG_MODE";
			propertyKey = super.propertyKeyName;
			registrationMode = modemConfig.getItem( propertyKey + '.' + lastItem, 0 );
						
			
			// get the returned server IP Address

			lastItem = "SERVER_IP_ADDRESS";
			propertyKey = super.propertyKeyName;
			serverIPAddress = modemConfig.getItem( propertyKey + '.' + lastItem );

			// get the returned server Port

			lastItem = "SERVER_PORT";
			propertyKey = super.propertyKeyName;
			serverPortAddress = modemConfig.getItem( propertyKey + '.' + lastItem, 0 );

			// get the returned server HTTP post page location

			lastItem = "SERVER_HTTP_M2MXML_SEND_PAGE";
			propertyKey = super.propertyKeyName;
			serverHttpSendPage = modemConfig.getItem( propertyKey + '.' + lastItem );

			// get the bluetooth address of the device to connect to

			lastItem = "DESTINATION_ADDRESS";
			propertyKey = super.propertyKeyName;
			destinationAddress = modemConfig.getItem( propertyKey + '.' + lastItem );

			
			// get the bluetooth connection type
			
			lastItem = "CONNECTION_TYPE";
			propertyKey = super.propertyKeyName;
			// Master is the default. Only a value equal to "SLAVE", ignoring case, selects slave.
			connectionType = CONNECTION_TYPE_MASTER;
			
			String connectionTypeStr = modemConfig.getItem( propertyKey + '.' + lastItem );
			
			if( connectionTypeStr != null && connectionTypeStr.equalsIgnoreCase( "SLAVE" ) )
			{
				connectionType = CONNECTION_TYPE_SLAVE;
			}
			
			Logger.log( "BluetoothRadio.readConfiguration", "Configuration read, initializing modem radio" );
			
			// Success is reported once all items are read, whatever the parent read returned. Any
			// exception leaves it false.
			success = true;
			
		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.readConfiguration", e );
		}

		return (success);
	}

	/**
	 * stop method shuts down this radio module
	 * @return true if successful else false
	 */
	public final boolean stop()
	{
		Logger.log( "BluetoothRadio.stop", "Stopping" );


		try
		{

			if( super.inputStreamMonitor != null )
			{
				// The monitor thread is stopped before the queue is emptied, so no new lines get
				// queued after it.
				super.inputStreamMonitor.stopThread();
				super.inputStreamMonitor = null;

			}

			receivedMsgQueue.empty();

			super.stop();

			this.setLed( 0 );

		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.stop", e );
		}

		Logger.log( "BluetoothRadio.stop", "Stopped" );
		return true;
	}

	/**
	 * initializeRadio initializes the radio to receive messages
	 * @return true if initialized correctly else false
	 */
	public final boolean initializeRadio()
	{

		boolean success = false;

		boolean debug = Logger.isDebug();

		try
		{

			eventCounter = infoEventCounter = errorEventCounter = 0;
			
			// start the worker thread to monitor the input stream

			if( super.inputStreamMonitor == null )
			{
				super.inputStreamMonitor = new AT_Radio_Modem.InputStreamMonitor( MODEM_EVENT_CODES );
				
				if ( debug )
				{
					Logger.debugln( "BluetoothRadio.initializeRadio", "Waiting for InputStreamMonitor to start" );
				}
				super.inputStreamMonitor.startThread();
			}

			// Bypass is turned off so the monitor handles modem events while the reset runs.
			super.inputStreamMonitor.setBypass( false );

			super.radioStatus.radioEnabled = false;

			success = resetRadio();

			super.watchDogTimer.resetWatchDogTimer( this );


			// let's clear the error and information counters we had from reseting the radio

			errorEventCounter = infoEventCounter = 0;
						
			// The additional commands run even if the reset failed. Both results must be true for
			// success.
			success = sendAdditionalATCommands() && success;
			
			// These status flags are set to true whether or not initialisation succeeded.
			super.radioStatus.inRange = true;
			super.radioStatus.radioEnabled = true;
			super.radioStatus.radioTurnedOn = true;
			
			if( errorEventCounter == 0 && success )
			{
				success = true;
			}
			else
			{
				Logger.log( "BluetoothRadio.initializeRadio", "Finished but encountered " + errorEventCounter + " errors, " + infoEventCounter + " information messages" );
			}

		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.initializeRadio", "Exception", e );
		}

		return success;
	}

	/**
	 * resetRadio resets the Bluetooth modem radio
	 * @return true if successful else false
	 */
	public boolean resetRadio()
	{
		boolean success = false;

		boolean debug = Logger.isDebug();

		if ( debug )
		{
			Logger.debugln( "BluetoothRadio.resetRadio", "Resetting Radio.." );
		}

		// Monitoring is stopped in the finally block only if it was started here. A caller that
		// already monitors this item keeps its watchdog running.
		boolean watchDogAlreadyActive = super.watchDogTimer.isMonitoringItem( this );
		if( watchDogAlreadyActive == false )
			super.watchDogTimer.startMonitoringItem( this );
		else
			super.watchDogTimer.resetWatchDogTimer( this );

		try
		{

			if( super.inputStreamMonitor != null )
			{
				super.inputStreamMonitor.setBypass( false );
			}

			// first disconnect any radio connections first

			disconnectRadio();

			// now lets put the device in AT mode

			for( int i = 0; i <= 3; i++ )
			{
				super.watchDogTimer.resetWatchDogTimer( this );


				// on Bluetooth radio, do an ATURST to ensure its in AT Mode

				sendByteswithEOL( "BluetoothRadio.resetRadio", "ATURST".getBytes() );

				AvidUtil.waitHere( 2 );

				sendByteswithEOL( "BluetoothRadio.resetRadio", RADIO_AT );

				success = sendRadioCommand( "BluetoothRadio.resetRadio", RADIO_AT );


				if( success == true )
				{
					break;
				}

				if ( debug )
				{
					Logger.debugln( "BluetoothRadio.resetRadio", "Error initializing Radio on ATURST, entering AT command mode" );
				}
				disconnectRadio();

				// On the last attempt, the result of doATCommandMode decides success. A radio that
				// only answers after the command-mode escape therefore still counts as reset.
				success = doATCommandMode();
			}

			if( success == true )
			{
				if ( debug )
				{
					Logger.debugln( "BluetoothRadio.resetRadio", "Radio Reset correctly" );
				}
				success = true;
			}
			else
			{
				if( super.app != null )
				{
					super.app.fatalError( 5, "BluetoothRadio.resetRadio-Cannot reset the radio modem." );
				}
				else
				{
					Logger.log( "BluetoothRadio.resetRadio", "Cannot reset the radio modem - FATAL ERROR" );
				}
			}

		}
		catch( IOException e )
		{
			Logger.log( "BluetoothRadio.resetRadio", e );
		}
		finally
		{
			if( watchDogAlreadyActive == false )
				super.watchDogTimer.stopMonitoringItem( this );
		}

		return success;
	}


	/**
	 * resetRadioBaudRate resets the Baudrate on the Bluetooth modem radio
	 * @return true if successful else false
	 */
	public boolean resetRadioBaudRate()
	{
		boolean success = false;

		boolean debug = Logger.isDebug();

		// The configured rate is tried first, then the fixed list. Example: with 9600 configured,
		// the order is 9600, 115200, 57600, 19200, 9600.
		int CONNECTION_BAUDS[] =
		{ super.serialPortBaudRate, 115200, 57600, 19200, 9600 };

		if( super.serialPortOpen == true )
		{
			try
			{

				int i = 0;
				for( i = 0; i < CONNECTION_BAUDS.length; i++ )
				{
					if ( debug )
					{
						Logger.debugln( "BluetoothRadio.resetRadioBaudRate", "Attempting to communicate with modem at " + CONNECTION_BAUDS[i] + " baud" );
					}
					// 8 data bits, 1 stop bit, no parity
					super.serialPort.setSerialPortParams( CONNECTION_BAUDS[i], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE );

					success = doATCommandMode();
					if( success )
					{
						if ( debug )
						{
							Logger.debugln( "BluetoothRadio.resetRadioBaudRate", CONNECTION_BAUDS[i] + " works, setting to baudrate to " + super.serialPortBaudRate );
						}
						// After a rate answers, the port goes back to the configured rate. AT must
						// answer there too before the settings are saved.
						super.serialPort.setSerialPortParams( super.serialPortBaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE );
						success = doATCommandMode();
						if( success )
						{
							if ( debug )
							{
								Logger.debugln( "BluetoothRadio.resetRadioBaudRate", "Autobaud set correctly, now save it" );
							}
							success = sendRadioCommand( "BluetoothRadio.resetRadioBaudRate", "AT&D2".getBytes() );
							success = sendRadioCommand( "BluetoothRadio.resetRadioBaudRate", RADIO_NOECHO );
							// Only the AT&W result, with an 8 s wait, decides success. The AT&D2
							// and echo-off results are overwritten.
							success = sendRadioCommand( "BluetoothRadio.resetRadioBaudRate", "AT&W".getBytes(), 8000 );
							if( success == true )
							{
								if ( debug )
								{
									Logger.debugln( "BluetoothRadio.resetRadioBaudRate", "Baud Rate set correctly" );
								}
								success = true;
								break;
							}
						}
						else
						{
							if ( debug )
							{
								Logger.debugln( "BluetoothRadio.resetRadioBaudRate", "ERROR setting to autobaud AT+IPR=0 at " + CONNECTION_BAUDS[i] );
							}
						}
					}
					else
					{
						if ( debug )
						{
							Logger.debugln( "BluetoothRadio.resetRadioBaudRate", "ERROR communicating at baudrate " + CONNECTION_BAUDS[i] );
						}
					}

				}

				// After a break, i is below the array length. Reaching the length means no rate
				// worked, and the port is put back to the configured rate.
				if( i >= CONNECTION_BAUDS.length )
				{
					Logger.log( "BluetoothRadio.resetRadioBaudRate", "Unable to communicate with the radio at 115200, 57600, 19200 and 9600 baud" );
					super.serialPort.setSerialPortParams( super.serialPortBaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE );
				}

			}
			catch( UnsupportedCommOperationException e )
			{
				Logger.log( "BluetoothRadio.resetRadioBaudRate", e );
			}
			catch( IOException e )
			{
				Logger.log( "BluetoothRadio.resetRadioBaudRate", e );

			}

		}
		else
		{
			Logger.log( "BluetoothRadio.resetRadioBaudRate", "Serial Port is not opened, cannot set baud rate" );
		}

		return success;
	}

	/**
	 * disconnectRadio disconnect the active network connection
	 * @param forced is true when we want to disconnect even if there is no active connection
	 */
	public void disconnectRadio( boolean forced )
	{

		boolean debug = Logger.isDebug();

		if( super.serialPort != null )
		{
			try
			{
				// With forced false, nothing is sent unless activeConnection is true. The result
				// is then only logged.
				if( forced == true || activeConnection == true )
				{
					if ( debug )
					{
						Logger.debugln( "BluetoothRadio.disconnectRadio", "Disconnecting radio" );
					}

					// Disconnect current connection, give it time
					
					super.serialPortOut.write( 13 );
					super.serialPortOut.flush();
					AvidUtil.waitHere( 1 );
					
					sendRadioCommand( "BluetoothRadio.disconnectRadio", COMMAND_MODE );
					
					// the first one may cause an error response, it is okay
					
					if ( sendRadioCommand( "BluetoothRadio.disconnectRadio", RADIO_AT, 1000 ) &&
					     sendRadioCommand( "BluetoothRadio.disconnectRadio", "ATDH".getBytes(), 5000 ) )
					{
						// Both flags are cleared only when AT and ATDH both succeed. If either
						// fails, activeConnection stays true and the failure is logged below.
						activeConnection = false;
						farDeviceConnected = false;
					}

				}

				if( activeConnection == false )
				{
					if ( debug )
					{
						Logger.debugln( "BluetoothRadio.disconnectRadio", "Radio disconnected" );
					}
				}
				else
				{
					Logger.log( "BluetoothRadio.disconnectRadio", "Radio FAILED to disconnect" );
				}
				
			}
			catch( IOException e )
			{
				Logger.log( "BluetoothRadio.disconnectRadio", e );
			}
		}
	}

	/**
	 * disconnectRadio disconnect the active network connection
	 */
	public void disconnectRadio()
	{
		disconnectRadio( false );
	}

	/**
	 * doATCommandMode brings the modem in AT command mode
	 * @return true if successful else false
	 */
	public boolean doATCommandMode()
	{
		boolean debug = Logger.isDebug();

		if ( debug )
		{
			Logger.debugln( "BluetoothRadio.doATCommandMode", "Entering command mode" );
		}
		boolean success = false;

		if( super.serialPort != null )
		{
			try
			{

				super.serialPortOut.write( 13 );
				
				super.serialPortOut.flush();

				// AT is tried twice with a 1 s wait each before falling back to the escape
				// sequence.
				success = sendRadioCommand( "BluetoothRadio.doATCommandMode", RADIO_AT, COMMAND_OK, 1000 );

				if( success == false )
				{
					success = sendRadioCommand( "BluetoothRadio.doATCommandMode", RADIO_AT, COMMAND_OK, 1000 );
				}

				if( success == false )
				{
					// try to enter command mode
					super.serialPortOut.write( 13 );
					super.serialPortOut.flush();
					AvidUtil.waitHereMs( 100 );
					// A CR, a 100 ms pause, then COMMAND_MODE. Command mode counts as entered if
					// an OK arrives within 3 s or the last response contains OK. AT must then
					// answer before success is reported.
					sendRadioCommand( "BluetoothRadio.doATCommandMode", COMMAND_MODE );
					success = waitForOKResponse( "BluetoothRadio.doATCommandMode", 3000 );

					if( success || super.lastSendRadioCommandResponse.indexOf( "OK" ) >= 0 )
					{
						success = sendRadioCommand( "BluetoothRadio.doATCommandMode", RADIO_AT, COMMAND_OK, 1000 );
					}
				}
			}
			catch( IOException e )
			{
				Logger.log( "BluetoothRadio.doATCommandMode", e );
			}
		}
		return success;
	}


	/**
	 * startNetworkConnection creates a data connection into the destinationAddress bluetooth device to the UUID service name
	 * @param destinationAddress is the bluetooth address of the device to connect to
	 * @param uuid is the Universal Unique Service name of the service to connect to (id/port to connect in for serial services)
	 * @return true if successful else false
	 */
	public boolean startNetworkConnection( String destinationAddress, String uuid )
	{
		boolean debug = Logger.isDebug();

		boolean success = false;

		// first register with the network, if needed
		if( activeConnection == false )
		{
			boolean radioStarted = isStarted();

			// A radio that is not started is started first, which already resets it. resetRadio
			// below then runs again.
			if( radioStarted == false )
				radioStarted = start( super.app, super.communicator );


			if( radioStarted == false )
			{
				Logger.debugln( "BluetoothRadio.startNetworkConnection", "Start Failed" );
				return success;
			}
			
			try
			{

				super.radioStatus.radioEnabled = false;
				super.radioStatus.inRange = false;

				// we may have a valid connection, lets verify

				success = resetRadio();


				if( success == true )
				{
					// ATUCL clears all the listed devices from a previous ATDI
					success = sendRadioCommand( "BluetoothRadio.startNetworkConnection", "ATUCL".getBytes(), 1000 );

					if( success == true )
					{
						// now attempt to connect to the server
						success = sendRadioCommand( "BluetoothRadio.startNetworkConnection", ( "ATDM" + "," + destinationAddress + "," + uuid ).getBytes(), 3000 );

						if( success == true )
						{
							
							if ( debug )
							{
								Logger.debugln( "BluetoothRadio.startNetworkConnection", "Connection started" );
							}					
							
							// lets wait until we get a CONNECT message from the device or until we time out
							
							long startTime = System.currentTimeMillis();
							
							success = false;
							
							// Lines other than CONNECT are ignored. Each read may block up to 30
							// s, and the loop stops after 30 s total. A read that starts near the
							// end can stretch the wait to almost 60 s.
							do
							{
								// device connected may have some more network negotiation to do
								String responseStr  = AvidUtil.readLineIgnoringControlChars( serialPortIn, 30000 );
								
								if( AvidUtil.isSet( responseStr ) )
								{
									if( debug )
									{
										Logger.debugln( "BluetoothRadio.startNetworkConnection", "<-- " + responseStr );
									}
									
									if( responseStr.startsWith( "CONNECT") )
									{
										super.radioStatus.radioEnabled = true;
										super.radioStatus.inRange = true;
										success = true;
									}
								}
								
							} while( success == false && ( System.currentTimeMillis() - startTime < 30000L ) );


							if ( success )
							{
								if ( debug )
								{
									Logger.debugln( "BluetoothRadio.startNetworkConnection", "Connection active");
								}	
								activeConnection = true;
							}
							else
							{
								if ( debug )
								{
									Logger.debugln( "BluetoothRadio.startNetworkConnection", "Connection failed to connect to " + destinationAddress + " for UUID " + uuid );
								}					
							}					

						}
						else
						{
							if ( debug )
							{
								Logger.debugln( "BluetoothRadio.startNetworkConnection", "Connection failed to " + destinationAddress + " for UUID " + uuid);
							}
						}
					}
					else
					{
						if ( debug )
						{
							Logger.debugln( "BluetoothRadio.startNetworkConnection", "Bluetooth modem not responding" );
						}
					}
				}
				else
				{
					if ( debug )
					{
						Logger.debugln( "BluetoothRadio.startNetworkConnection", "Bluetooth modem not responding" );
					}
				}
			}
			catch( Exception e )
			{
				Logger.log( "BluetoothRadio.startNetworkConnection", e );
				success = false;
			}

		}
		else
		{
			if ( debug )
			{
				Logger.debugln( "BluetoothRadio.startNetworkConnection", "Already active network connection" );
			}
			success = true;
		}

		return success;
	}


	/**
	 * startNetworkConnection creates a data connection to the destinationAddress device using the service UUID 1101
	 * @return true if successful else false
	 */
	public boolean startNetworkConnection()
	{
		// With no arguments, this connects to the configured destination address with the service
		// UUID "1101".
		return startNetworkConnection( this.destinationAddress, "1101" );
	}


	/**
	 * stopNetworkConnection terminates the data connection that has been created.
	 * @return true if successful else false
	 */
	public boolean stopNetworkConnection()
	{

		disconnectRadio( false );
		// These flags are cleared even when disconnectRadio could not get an ATDH response.
		activeConnection = false;
		farDeviceConnected = false;
		return true;

	}

	/**
	 * isNetworkActive return true if the radio network is currently active else return false
	 * @return true if successful else false
	 */
	public boolean isNetworkActive()
	{
		return activeConnection;
	}

	/**
	 * getRSSI method if implemented will return a current signal strength level, if not implemented return -1
	 * @return RSSI signal strength as read with AT+CSQ, -1 if it could not be read
	 */
	public synchronized int getRSSI()
	{
		boolean debug = Logger.isDebug();
		// The value is reset first so a stale reading is never returned. It changes only if the
		// AT+CSQ response handling sets it.
		super.radioStatus.rssi = -1;

		try
		{
			if( sendRadioCommandToActiveRadio( "BluetoothRadio.getRSSI", "AT+CSQ".getBytes(), true, 10000, 2 ) )
			{
				if( super.radioStatus.rssi != -1 )
				{
					if ( debug )
					{
						Logger.debugln( "BluetoothRadio.getRSSI", super.radioName + " RSSI=" + super.radioStatus.rssi );
					}
					super.updateRadioModemListenerRadioStatus( super.radioStatus, RadioStatus.UPDATED_RSSI );
				}
				else
				{
					if ( debug )
					{
						Logger.debugln( "BluetoothRadio.getRSSI", "Error reading RSSI for " + super.radioName );
					}
				}
			}
			else
			{
				Logger.log( "BluetoothRadio.getRSSI", "ERROR sending command to Radio to read RSSI" );
			}
		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.getRSSI", e );
		}

		return super.radioStatus.rssi;
	}

	/**
	 * getStatusString method returns the current status of the radio
	 * @return Status as a String object, empty for this radio
	 */
	public String getStatusString()
	{
		return "";
	}


	// receiveDataString
	public final String receiveDataString()
	{
		return receiveDataString( 0 );
	}

	// receiveDataString
	public final String receiveDataString( int timeoutMilliseconds )
	{

		String msgStr = null;
		// extract the message from the queue
		Message msg = (Message)receivedMsgQueue.waitUntilGet( timeoutMilliseconds );

		if( msg != null )
		{
			msgStr = msg.getDataString();

		}

		return msgStr;
	}

	// receiveDataByteArray
	public final int receiveDataByteArray( byte[] databuf, int offset, int maxBytes )
	{
		return receiveDataByteArray( databuf, offset, maxBytes, 0 );
	}

	// receiveDataByteArray
	public final int receiveDataByteArray( byte[] databuf, int offset, int maxBytes, int timeoutMilliseconds )
	{
		int numberOfBytes = 0;
		byte msgbuf[];
		// extract the message from the queue
		Message msg = (Message)receivedMsgQueue.waitUntilGet( timeoutMilliseconds );
		// With no message before the timeout, 0 is returned and databuf is left untouched.
		if( msg != null )
		{
			msgbuf = msg.getDataBuffer();
			if( msgbuf != null )
			{
				numberOfBytes = msgbuf.length;

				// A message longer than maxBytes is cut to maxBytes and the rest is lost. The
				// return value is the number of bytes copied.
				if( numberOfBytes <= maxBytes )
				{
					ArrayUtils.arraycopy( msgbuf, 0, databuf, offset, numberOfBytes );
				}
				else
				{
					// not enough room, truncate to maxBytes
					ArrayUtils.arraycopy( msgbuf, 0, databuf, offset, maxBytes );
					numberOfBytes = maxBytes;
				}

			}
		}
		return numberOfBytes;
	}

	/**
	 * sendDataString method sends a string over the bluetooth connection
	 * @param dataStr
	 * @return true if successful else false
	 */
	public final boolean sendDataString( String dataStr )
	{
		boolean debug = Logger.isDebug();

		boolean success = false;

		// set the LED to show we're sending something

		this.setLed( 1 );

		try
		{
			// first connect to the network and then send, if not connected wait until connected

			success = startNetworkConnection();

			if( success == true )
			{
				success = false;
				// The lock covers only the write and the timestamp. Connecting and disconnecting
				// happen outside it.
				synchronized( serverSpinLock )
				{
					// send the actual data

					sendBytes( "BluetoothRadio.sendDataString", dataStr.getBytes() );

					super.radioStatus.updateLastCommunicationsTimestamp();

					success = true;
				}

			}
			else
			{
				if ( debug )
				{
					Logger.debugln( "BluetoothRadio.sendDataString", "Network connection didn't start" );
				}
			}
		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.sendDataString", "Exception sending", e );
		}
		finally
		{

			try
			{
				if( communicator != null )
				{
					// The connection is dropped only when the send queue holds at most one entry.
					// With more waiting, it stays up so the next send skips the reset and ATDM
					// steps.
					if( communicator.getSendQueueSize() <= 1 )
					{
						// only disconnect after we have sent all messages,, otherwise, it will be a costly process

						stopNetworkConnection();
					}
				}
			}
			catch( Exception e )
			{
				Logger.log( "BluetoothRadio.sendDataString", e );
			}
		}

		this.setLed( 2 );

		return success;
	}

	/**
	 * sendDataByteArray method sends a byte array over the bluetooth connection
	 * @param dataByteArray
	 * @return true if successful else false
	 */
	public final boolean sendDataByteArray( byte[] dataByteArray )
	{
		boolean debug = Logger.isDebug();

		boolean success = false;

		// set the LED to show we're sending something

		this.setLed( 1 );

		try
		{
			// first connect to the network and then send, if not connected wait until connected

			success = startNetworkConnection();

			if( success == true )
			{
				success = false;
				synchronized( serverSpinLock )
				{
					// send the actual data

					sendBytes( "BluetoothRadio.sendDataByteArray", dataByteArray );

					super.radioStatus.updateLastCommunicationsTimestamp();

					success = true;
				}

			}
			else
			{
				if ( debug )
				{
					Logger.debugln( "BluetoothRadio.sendDataByteArray", "Network connection didn't start" );
				}
			}
		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.sendDataByteArray", "Exception sending", e );
		}
		finally
		{

			try
			{
				if( communicator != null )
				{
					if( communicator.getSendQueueSize() <= 1 )
					{
						// only disconnect after we have sent all messages,, otherwise, it will be a costly process

						stopNetworkConnection();
					}
				}
			}
			catch( Exception e )
			{
				Logger.log( "BluetoothRadio.sendDataByteArray", e );
			}
		}

		this.setLed( 2 );

		return success;
	}

	/**
	 * getMaximumMessageSize method returns the maximum message size that this protocol can send
	 * @return Length of maximum message size available by this radio module
	 */
	public int getMaximumMessageSize()
	{
		return -1;
	}

	
	
	
	
	/**
	 * Polling the M2M-XML server is not supported by this radio
	 * 
	 * @return always false
	 */
	public boolean pollM2mxmlServer()
	{
		return false;
	}

	
	/**
	 * Discover any devices in range of the antenna
	 * @param maxNumberOfDevices is the maximum number of devices to find
	 * @param inquiryCode is the inquiry code to use
	 * @param timeout in milliseconds
	 * @return Array of BluetoothDevice objects with the discovered device list, a zero size array if none discovered,
	 *         null if the serial port is not opened
	 */
	public BluetoothDevice[] discoverDevices( int maxNumberOfDevices, int inquiryCode, int timeout )
	{
	
        boolean debug           		= Logger.isDebug();
		boolean debug2          		= Logger.isDebugLevel2();
	
        boolean watchDogAlreadyActive 	= super.watchDogTimer.isMonitoringItem( this );
		if( watchDogAlreadyActive == false )
			super.watchDogTimer.startMonitoringItem( this );
		else super.watchDogTimer.resetWatchDogTimer( this );


		BluetoothDevice devices[] = null;
		
		if( super.serialPortOpen == true )
		{
			try
			{						
				boolean success = sendRadioCommand( "BluetoothRadio.discoverDevices", "ATUCL".getBytes(), 3000 );
				
						
				if( success == true )
				{	
					// The command is "ATDI,<max>,<inquiry code as 8 hex digits>", for example
					// "ATDI,5," followed by the code.
					success = sendRadioCommand( "BluetoothRadio.discoverDevices", ( "ATDI" + "," + maxNumberOfDevices + "," + 
							AvidUtil.getUnsignedIntAsHexString(inquiryCode,8) ).getBytes(), 3000 );
					
					if( success == true )
					{
						int numberOfResults = 0;
						long startTime = System.currentTimeMillis();
						String responseStr = null;
						String results[] = null;
						
						mainloop: while( System.currentTimeMillis() - startTime < timeout )
						{
							// Each read may wait the full timeout, so the loop can run close to
							// twice the timeout.
							responseStr = AvidUtil.readLineIgnoringControlChars( serialPortIn, timeout );
							
							if( AvidUtil.isSet( responseStr ) )
							{
								if( debug2 )
								{
									Logger.debugln( "BluetoothRadio.discoverDevices", (numberOfResults + 1) + " " + responseStr );
								}							
								
								try
								{
									// The modem ends the result list with a "DONE" line.
									if( responseStr.equals( "DONE" ) )
									{
										break mainloop;
									}
									else
									{									
										// The array is created when the first result line arrives.
										// With no results, devices stays null until the finally
										// block.
										if( numberOfResults == 0 )
											devices = new BluetoothDevice[maxNumberOfDevices];
									
										devices[numberOfResults] = new BluetoothDevice();
										
										results = AvidUtil.parseString( responseStr, ',' );
										// A line without exactly three fields still takes a slot
										// with default values and is counted.
										if( results.length == 3 )
										{
											// Address and class of device are hex text. For
											// example, class "300" gives 768.
											devices[numberOfResults].address = Long.parseLong( results[0], 0x10 );
											devices[numberOfResults].classOfDevice = Integer.parseInt( results[1], 0x10 );
											devices[numberOfResults].name = results[2];
											
											if ( debug )
											{
												Logger.debugln( "BluetoothRadio.discoverDevices", "Device " + (numberOfResults + 1) + " " + devices[numberOfResults].toString() );
											}
										}
										numberOfResults++;
									}
								}
								catch( Exception e )
								{
									Logger.log( "BluetoothRadio.discoverDevices", e.toString() + " parsing " + responseStr );
								}								
							}
						}						
						
						// copy all elements found into a new array and return it
						if( numberOfResults > 0 && numberOfResults < maxNumberOfDevices )
						{
							BluetoothDevice realDevices[] = new BluetoothDevice[numberOfResults];
							System.arraycopy( devices, 0, realDevices, 0, numberOfResults );
							devices = realDevices;
						}		
					}
					else 
					{
						Logger.log( "BluetoothRadio.discoverDevices", "Device not responding to ATDI to discover devices");
					}
					
				}
				else
				{
					Logger.log( "BluetoothRadio.discoverDevices", "Device not responding to ATUCL to clear list");
				}
				
			}
			catch( Exception e )
			{
				Logger.log( "BluetoothRadio.discoverDevices", e );
			}
			finally
			{
				// make sure we return at least a zero size array
				if( devices == null )
					devices = new BluetoothDevice[0];
				
				if( watchDogAlreadyActive == false )
					super.watchDogTimer.stopMonitoringItem( this );
							
			}

		}
		else
		{
			Logger.log( "BluetoothRadio.discoverDevices", "Serial Port is not opened, cannot sdiscover devices" );
		}
		
		return devices;
	}
	
	
	
	/**
	 * setRadioFeature methods sets some specific feature(s) for the radio modem with additional options
	 * @param featureID associated to this feature to set
	 * @param objectParameters objects containing additional specific information for the feature
	 * @return always false, no features are supported by this radio
	 */
	public boolean setRadioFeature( int featureID, Object objectParameters[] )
	{
		return false;
	}	

	
	/**
	 * This method returns the radio identifier, for this radio the Bluetooth address of the device
	 * 
	 * @return String with the Bluetooth address, or the radio MSN from the radio status if already set
	 */
	public String getRadioMSN()
	{
		// An address of 0 or less means the address is not known. A known address is returned
		// without asking the radio again, and after that the radio MSN from the status.
		if( bluetoothAddress > 0 )
			return String.valueOf(bluetoothAddress);
		else if( AvidUtil.isSet( super.radioStatus.radioMSN ) )
			return super.radioStatus.radioMSN;
		else
		{			
			boolean debug           = Logger.isDebug();
			
			try
			{
						
				// The address is cleared before AT+CNUM. It stays 0, and "0" is returned, unless
				// the response handling for this command sets it.
				bluetoothAddress = 0;				
				boolean success = sendRadioCommandToActiveRadio( "BluetoothRadio.getRadioMSN", "AT+CNUM".getBytes(), true, 10000, 1 );
				
				
				if ( success == true )
				{
					if( bluetoothAddress > 0 )
					{
						if ( debug )
						{
							Logger.debugln( "BluetoothRadio.getRadioMSN", super.radioName + " Bluetooth Address = " + bluetoothAddress );
						}
					}
					else
					{
						if ( debug )
						{
							Logger.debugln( "BluetoothRadio.getRadioMSN", "Error reading Bluetooth address for " + super.radioName );
						}
					}
				}
				else
				{
					Logger.log( "BluetoothRadio.getRadioMSN", "ERROR reading Bluetooth Address from Radio" );
				}
								
			}
			catch( Exception e )
			{
				Logger.log( "BluetoothRadio.getRadioMSN", e );
			}
	
			return String.valueOf(bluetoothAddress);		
		}
	}	
	
	/**
	 * unsolicitedLine puts each line from the far device into the receivedMsgQueue once connected,
	 * the lines of the modem itself (CONNECT, the ATDI results) stay for startNetworkConnection and discoverDevices
	 * @param line is the line read from the modem
	 */
	protected void unsolicitedLine( String line )
	{
		// Once CONNECT has been seen, every later line counts as data from the far device and goes
		// to the queue as one message. Until then, lines go to the parent handler, so
		// startNetworkConnection and discoverDevices can read them.
		if( farDeviceConnected )
		{
			Message msg = new Message();
			// Each message holds one line as bytes in the platform default charset.
			msg.setDataBuffer( line.getBytes() );
			receivedMsgQueue.add( msg );
		}
		else
		{
			// The CONNECT line itself sets the flag and is passed to the parent, not queued. Only
			// the lines after it become messages. The flag stays set until disconnectRadio or
			// stopNetworkConnection clears it.
			farDeviceConnected = line.startsWith( "CONNECT" );
			super.unsolicitedLine( line );
		}
	}

	/**
	 * modemStatus method notifies this object of events from the radio modem
	 * @param modemStatusMessage tag name of the modem status response event
	 * @param is input stream containing additional modem status inforamtion, if provided
	 * @return always 0
	 */
	public int modemStatus( String modemStatusMessage, InputStream is )
	{
		String header, value;
		int found, i;
		int modemStatus = 0;
		
		try
		{					
			found = modemStatusMessage.indexOf( ':' );
			// Only messages with a non-empty header before a colon are counted and forwarded. A
			// message with no colon, or one starting with a colon, is ignored.
			if( found > 0 )
			{								
				eventCounter++;
				
				// Example: "+XYZ: 5" gives header "+XYZ" and value "5".
				header = modemStatusMessage.substring( 0, found ).trim().toUpperCase();
				

				// found always comes from indexOf, so this branch always runs. A trailing colon
				// yields an empty value.
				if( found < modemStatusMessage.length() )
					value = modemStatusMessage.substring( found + 1 ).trim();
				else
					value = "";
				
						
				Logger.log( "BluetoothRadio.modemStatus", "Unknown STATUS MESSAGE = " + modemStatusMessage );

				if( super.radioModemListenerList != null && super.radioModemListenerList.size() > 0 )
				{
					for( i = 0; i < super.radioModemListenerList.size(); i++ )
					{
						// notify others about the modem status message
						( (RadioModemListener)super.radioModemListenerList.elementAt( i ) ).modemStatus( header, value );
					}
				}	
			}
		}
		catch( Exception e )
		{
			Logger.log( "BluetoothRadio.modemStatus", e );
		}
		
		header = null;
		value = null;
		modemStatusMessage = null;
	
		// This always returns 0. Listeners receive the header already trimmed and upper-cased.
		return modemStatus;
	}	
	
	public long getBluetoothAddress()  { return bluetoothAddress; }	

	public String getBluetoothDeviceName()  { return bluetoothDeviceName; }
	public void setBluetoothDeviceName(String deviceName)  { bluetoothDeviceName = deviceName; }
	
	public int getClassOfDevice()  { return bluetoothClassOfDevice; }
	public void setClassOfDevice(int device)  { bluetoothClassOfDevice = device; }
	
	public String getServiceName()  { return serviceName; }
	public void setServiceName(String name)  { serviceName = name; }
	
	public String getDestinationAddress()  { return destinationAddress; }
	public boolean setDestinationAddress(String address) { destinationAddress = address; return true; }
	public boolean setDestinationAddress(long address) 
	{ 
		// The address is formatted as hex with width 12, which covers the 48 bits of a Bluetooth
		// address.
		destinationAddress = AvidUtil.getUnsignedLongAsHexString(address, 12); 
		return true; 
	}

	public String getServerIPAddress()  { return serverIPAddress; }
	public void setServerIPAddress(String ipAddress)  { serverIPAddress = ipAddress; }

	public int getServerPortAddress()  { return serverPortAddress; }
	public void setServerPortAddress(int port)  { serverPortAddress = port; }
	
	public String getServerHttpPage()  { return serverHttpSendPage; }
	public void setServerHttpPage(String page)  { serverHttpSendPage = page; }	
	
}
