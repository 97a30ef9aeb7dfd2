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

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
* Class for handling TCPIP communications using the XPort product from Lantronix
* with a serial connection directly to a COM port.
* Messages are sent to the server with HTTP GET requests, and the server can be polled
* for M2MXML messages or can tap the device on the shoulder with a UDP packet.
*/


public class XPort extends AT_Radio_Modem implements ADRadio, ADConstants {

	public static final String RADIO_NAME		= "XPort"; 
 	public static final String REVISION 	= "$Revision: 2 $"; // Revision code

 	// Local variables with defaults
 	String serverIPAddress;
 	int serverPortAddress;
 	String serverHttpSendPage;
 	boolean serverHttpUseHttp11;
 	boolean serverHttpSendUserAgent;
 	String serverHttpM2mxmlPollPage;
 	long serverM2mxmlPollTime;
 	ServerM2MXMLPollingThread serverM2MmxmlPollingThread;
 	/**
 	 * This is volatile because the polling thread reads it.
 	 */
 	volatile boolean serverM2mxmlPollingEnabled;
 	int udpShoulderTapPort;
 	UdpShoulderTapThread udpShoulderTapThread;
 	/**
 	 * This queue is shared by the send path, the poller and the UDP thread. It is emptied on start
 	 * and on stop.
 	 */
 	Queue receivedMsgQueue = new Queue(64);	// Queue to hold received messages

 	private volatile int eventCounter;		// Events received from Lantronix device
 	private volatile int infoEventCounter;	// Info Events received from Lantronix device
 	private volatile int errorEventCounter;	// Error Events received from Lantronix device
 	
 	/**
 	 * This guards the HTTP exchanges with the server.
 	 */
 	private Object serverSpinLock;

	/**
	* Create the XPort radio.
	* This just makes the radio object but does not actually initialize the connection.
	*/
	public XPort() {
		// Construct a Radio_Modem with a particular set of commands
		super();
        super.radioName = RADIO_NAME;
        super.radioDescription ="Lantronix XPort Ethernet Adapter";
        this.serverSpinLock = new Object();	// other Initialization
		super.doATModemCommands	= false;	// Don't do this for normal Xports radios
	}
	
	
	/**
	* Initialize the Radio and open the port.
	* @param aviDirectorMain (AVIDirectorMain) The AVIDirector instance (or null if running standalone)
	* @param communicator (Communicator) The Trasmit/ Receive thread for communicating (or null).
	* @return boolean (True if it opened OK in send and receive mode)
	*/
	public final boolean start(AVIDirectorMain aviDirectorMain, Communicator communicator) {
		super.app = aviDirectorMain;
		super.communicator = communicator;
		Logger.isDebug();

		Logger.log("XPort.start","Initializing "+radioDescription+" Ver:" + AvidUtil.getVersion(REVISION) +"." + AvidUtil.getVersion("$Revision: 27 $"));
		if (super.started)
			Logger.log("XPort.start","WARNING-Radio has already been started");
			
		try {
			setLed(3);
	
			// Read the configuration out of the configuration file		
			if (super.app != null) {
					readConfiguration(this.app.getConfiguration());
			}		
			
			// Start the radio
			super.started = super.start(aviDirectorMain,communicator);
			if (!super.started) {
				Logger.log("XPort.start","Error starting Radio in XPort");
			} // end if tcpip started
			
			// Start the device monitoring for the device
			super.watchDogTimer.startMonitoringItem(this);	// Start monitoring radio
	
			receivedMsgQueue.empty();	// Empty out the queue of messages received for this radio
	
			// Reset Radio
			if (! initializeRadio()) {
				Logger.log("XPort.start","Failed resetting the XPORT");
			}
			
			// Now fill in the status information
			super.radioStatus.inRange = true;
			super.radioStatus.radioEnabled = true;
			super.radioStatus.radioTurnedOn = true;

			// Set up the PPP. Called after turning on the radio
			setPPPUserName("");
			setPPPPassword("");
			setPPPAuthentication("None");
			setKeepPPPUp(true);
			
			// See if need to start a polling thread or UDP receiving thread
			if (AvidUtil.isSet(serverHttpM2mxmlPollPage)) {
				// Nothing shown sets this back to false. Once a poll page has been seen, polling
				// stays enabled.
				serverM2mxmlPollingEnabled = true;	// Enable M2MXML polling if a poll page is configured
			} 
			
			// serverM2mxmlPollTime is in milliseconds and is only read when a poll page is set, so
			// without a poll page no polling thread is made.
			if (serverM2mxmlPollTime > 0 && serverM2mxmlPollingEnabled) {
				Logger.log("XPort.start","Scheduling to poll Server every "+(serverM2mxmlPollTime/1000)+ " seconds");
 				serverM2MmxmlPollingThread = new ServerM2MXMLPollingThread(this);	// Start polling server
			}
			
			// The UDP listener also needs a poll page. Any packet that is not a message triggers
			// pollM2mxmlServer, which does nothing while polling is disabled.
			if (udpShoulderTapPort > 0 && AvidUtil.isSet(serverHttpM2mxmlPollPage)) {
				// If using UDP create the thread to listen for the UDP packets
				Logger.log( "XPort.start","Creating UDP ShoulderTap listener thread for UDP port "+ udpShoulderTapPort);
				udpShoulderTapThread = new UdpShoulderTapThread(this);	// Start UDP Shoulder Tap Thread
			} // end if

			// If PPP was set to keep up then bring it up if it doesn't exist
			if (isKeepPPPUpSet()) {
				Logger.log("XPort.start","Bringing up PPP to keep connection alive");
				if (startPPP(3,10)) {
					Logger.log("XPort.start","PPP Connection established");
				}else {
					Logger.log("XPort.start","Error starting PPP connection");
				}
			} // end if
			
			// If doing UDP and/or Polling then schedule a task to run after 1 minute
			if (udpShoulderTapThread != null || serverM2MmxmlPollingThread != null)
			{
				XPortClosure timerTask = new XPortClosure(this);
				// The timer task is scheduled only when at least one of the two threads was
				// created, 60000 ms after start.
				super.timer.schedule(timerTask, 60 * 1000);  // Run after 1 minute
			} // end if
			
		}catch (Exception e) {
			Logger.log("XPort.start",e);
		}finally  {
			// If the device started correctly then show the led as good
			if (super.started) {
				Logger.log("XPort.start","Finished successfully");
				setLed(2);
			}else {
				Logger.log("XPort.start","Finished but DID NOT initialize correctly");
				// The LED blink has three 2-second pauses, adding about 6 seconds to a failed
				// start.
				setLed(0); AvidUtil.waitHere(2);  setLed(2);   AvidUtil.waitHere(2); setLed(1); AvidUtil.waitHere(2); setLed(3);
			}
			Logger.log("XPort.start","Exit started="+super.started);
			// This runs on every exit path. The monitoring started above therefore covers only the
			// start-up, including when an exception skipped part of it.
			super.watchDogTimer.stopMonitoringItem(this);	// if we started it we must stop it!

		} // end finally
		return super.started;
	}
 	
 	// Start the radio with no arguments
	public boolean start() { 
		return start((AVIDirectorMain) null, (Communicator) null); 
	} // end start

 	 
 	/**
 	* Read the configuration values from the configuration file
 	* @param config 	(Configuration) The configuration class object with the [XPort] section
 	* @return boolean (true if the read was successful)
 	*/
  	public boolean readConfiguration(Configuration config) {
 		boolean result = false;
 		try {
 			result = super.readConfiguration(config);	// First read the standard config

 			// Read Xport specific parameters
 			if (Logger.isDebug()) 
 				Logger.debugln("XPort.readConfiguration","Reading configuration data");
 			
 			super.radioStatus.networkAddress = config.getItem(super.propertyKeyName+'.'+"IP_ADDRESS"); // read IP Address

 			
 			// Server settings
 			serverIPAddress = config.getItem(super.propertyKeyName+'.'+"SERVER_IP_ADDRESS");	// Server IP address  
 			// A missing port or UDP port reads as 0. A UDP port of 0 disables the shoulder-tap
 			// listener.
 			serverPortAddress = config.getItem(super.propertyKeyName+'.'+"SERVER_PORT",0);	// Server TCPIP Port to connect with						
 			serverHttpSendPage = config.getItem(super.propertyKeyName+'.'+"SERVER_HTTP_M2MXML_SEND_PAGE");			  						
 			serverHttpUseHttp11 = config.getItem(super.propertyKeyName+'.'+"SERVER_HTTP_USE_HTTP_11",false);
 			serverHttpSendUserAgent = config.getItem(super.propertyKeyName+'.'+"SERVER_HTTP_SEND_USER_AGENT",false);
 			serverHttpM2mxmlPollPage = config.getItem(super.propertyKeyName+'.'+"SERVER_HTTP_M2MXML_POLL_PAGE");
 			
 			// If polling is not turned off then enable polling the server at regular intervals
 			if (AvidUtil.isSet(serverHttpM2mxmlPollPage)) {
 				// Without a poll page the poll time keeps its previous value, 0 on a new object.
 				serverM2mxmlPollTime = config.getItem(super.propertyKeyName+'.'+"SERVER_M2MXML_POLL_TIME", 0L);	// Amount of time to poll
 			}
 			udpShoulderTapPort = config.getItem(super.propertyKeyName+'.'+"SERVER_M2MXML_UDP_PORT", 0);	// UDP Port of the shoulder tap
 			
 			Logger.log("XPort.readConfiguration","Configuration read, initializing modem radio");

 			// This is set to true whenever no exception was thrown, whatever the base read
 			// returned, so a false from super.readConfiguration is not passed on.
 			result = true;
 		}catch (Exception e) {
 			Logger.log("XPort.readConfiguration",e);
 		}
 		return result;
 	}

 	
  	/**
 	* Open Serial Port and connect to Xport an initialize.
 	* @return boolean (True if opened) and also set super.serialPortOpen
 	* @exception IOException, throws an IOException in case of an error
 	*/
 	public boolean openSerialPort() throws IOException { 
 		if (super.isDebug)
 			Logger.debugln("XPort.openSerialPort","Starting "+super.getRadioName() +" port "+super.serialPortName+
 			" (" +super.serialPortNum+")" +" @ "+super.serialPortBaudRate+" baud");

 		String message = null; 
 		// step records how far setup got, for the error messages: 1 opening the port, 2 port
 		// parameters, 3 flow control, 4 input buffer, 5 output buffer, 6 input stream, 7 output
 		// stream, 8 RTS.
 		int step = 0, mode = 0;

 		try {
 			// Perform setup in case this is called without destroy
 			if (isPPPUp()) {
 				if (super.isDebug)
 					Logger.debugln("XPort.openSerialPort","First stopping an existing PPP session");
 				stopPPPNow();  // If it previously existed then stop/close it First
 			} // end if
 			// LED 3 is shown while connecting, 2 after a good start, 1 while active and 0 after
 			// stop.
 			setLed(3);	// Yellow when started trying to connect or find the XPort
 	 		super.slotNumber = 0;
 	 		if (super.serialPortName == null) {
 	 			// With no port configured, serial3 (number 3) is used.
 	 			super.serialPortName = "serial3";	// Set to the serial COM 3 port if none specified.
 	 			super.serialPortNum = 3;
 	 		} // end if
 	 		super.serialPortAddress = 0;
 	 		if (super.isDebug)
 	 			Logger.debugln("XPort.openSerialPort","Enabling M2M Radio serialPortName " + super.serialPortName);

 	 		step = 1;
 	 		// A port that is already open is reused. Only a null port is looked up and opened,
 	 		// with a 10000 ms wait for ownership.
 	 		if (super.serialPort == null) {
	 	 		// Attempt to Obtain and initialize the comm port
	 	 	     CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(super.serialPortName);
	 	 	     super.serialPort = (SerialPort) cpi.open("AT_Radio_Modem", 10000 );
 	 	 	}
 	 	 	
 	 	 	if (super.isDebugLevel2)
 	 	 		Logger.debugln("XPort.openSerialPort", "setSerialPortParams");
	 	 	step++;
	 		super.serialPort.setSerialPortParams(
	 			super.serialPortBaudRate, 
				SerialPort.DATABITS_8,
	  			SerialPort.STOPBITS_1,
				SerialPort.PARITY_NONE);
	  		
	  		if (super.isDebugLevel2)
 	 			Logger.debugln("XPort.openSerialPort", "setFlowControlMode to NONE");
	  		step++;
	  	    super.serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
	  		step++;
	  	    // Both serial buffers are 8196 bytes.
	  	    super.serialPort.setInputBufferSize(8196);
	  		step++;
	  	    super.serialPort.setOutputBufferSize(8196); // to reduce RS232 overrun errors.
	  		step++;
	  		super.serialPortIn  = super.serialPort.getInputStream();
	  		step++;
	  		super.serialPortOut = super.serialPort.getOutputStream();
	  		step++;
	  		super.serialPort.setRTS(true);

	  	    if (super.isDebug)
	  	    	Logger.debugln("XPort.openSerialPort", "Turning on " + super.getRadioName()+" Modem" );	  	    
	  		// Finished opening serial IO ports set some local flags
	  		setRadioOn(true);	// Turn on the radio since started communication with it
			super.radioStatus.radioTurnedOn = true;	// Turn on the radio flag
			super.serialPortOpen = true;	// Indicate it is open
 	 	 	return true;
 	 	}catch (IOException e) {
			message = "IOException setting up " + " port:" + super.serialPortName + " at step "+step;
			Logger.log("XPort.openSerialPort",message);
			throw new IOException(message); 	    	    	
	  	}catch (NoSuchPortException e) {
	    	message = "Specified serial port (" + super.serialPortName + ") does not exist" + " at step "+step;
	    	Logger.log("XPort.openSerialPort",message);
			throw new IOException(message); 	    	    	
	  	}catch (PortInUseException e) {
			message = "Serial port " + super.serialPortName + " is in use by another application";
			Logger.log("XPort.openSerialPort",message);
			throw new IOException(message); 	    	    	
	    }catch (UnsupportedCommOperationException e) {
	    	message = "Unable to configure port:"+super.serialPortName+" (UnsupportedCommOperation) at step "+step;
		    Logger.log("XPort.openSerialPort",message);
			throw new IOException(message); 	    	    	
	    }catch (Exception e) {
	    	// The catch-all passes on only the message, so callers always get a plain IOException
	    	// and lose the original type.
	    	if (!(e instanceof IOException))
	    		Logger.log("XPort.openSerialPort","Exception: "+e.toString() + " at step "+step);
	    	throw new IOException(e.getMessage()); 	    	    	
	    }
 	}

      
 	/**  
     * Stop the Xport radio connection and disconnect it.
     * @return boolean (True if stopped OK).
     */
    public final boolean stop() {
       	Logger.log("XPort.stop","Stopping");
         
		try {
 		// Stop any polling threads and listening threads
	 		if (serverM2MmxmlPollingThread != null) {
	 			serverM2MmxmlPollingThread.stopThread();
	 			serverM2MmxmlPollingThread = null;
	 		}

	 		if (udpShoulderTapThread != null) {
	 			udpShoulderTapThread.stopThread();
	 			udpShoulderTapThread = null;
	 		}
	 		receivedMsgQueue.empty();	// Empty out the queue of messages received for this radio
 			super.stop();            // Call the device's superclass stop method 
 			setLed(0);
         }catch (Exception e) {
			Logger.log("XPort.stop",e);
		} // end try catch
 		
		Logger.log("XPort.stop","Stopped");
 		return true;
    } // end stop
    
     
    /**
     * Reset the event counters and the XPort radio.
     * @return boolean (True if the device was initialized Successfully).
      */
    public final boolean initializeRadio() {
 		boolean result = false;
 		Logger.isDebug();
 		Logger.isDebugLevel2();
 		
 		try {
			// The event counters are cleared before the reset, so they count only events since
			// this initialization.
			eventCounter = infoEventCounter = errorEventCounter = 0;
			result = super.resetRadio();			
		    // These flags are cleared after the reset. start() sets radioEnabled back to true only
		    // after calling this, so that order must be kept.
		    super.radioStatus.radioEnabled = false;
		    super.radioStatus.dataNetworkAvailable = false;
		   
 		} catch (Exception e) {
 			Logger.log("XPort.initializeRadio", "Exception", e);
 		}
 		return result;
 	}

 		
	/**
	 * Attempt to start a network connection by establishing a PPP connection.
	 * This starts the XPort radio first if it is not already started.
	 * @return (boolean) True if it is ready for use
	 */
	public boolean startNetworkConnection() {
	 	boolean result = false, isDebug = Logger.isDebug();
		if (isPPPUp())
			result = true;  // Already started so return that it is started.
		else {
			if (!isStarted()) {
				// Starting with a null app skips readConfiguration, so the settings from an
				// earlier start stay in effect.
				if (start((AVIDirectorMain) null, (Communicator) null)) {
					if (isDebug) Logger.debugln("XPort.startNetworkConnection","Started Correctly");
				} else {
					if (isDebug) Logger.debugln("XPort.startNetworkConnection","Start Failed");
				}
			}
			if (isStarted())	// Now that try again
	 			result = startPPP();	// If not then start the PPP connection
		}
		return result;
	} // end startNetworkConnection

	 
	/**
	 * Attempt to stop a network connection by closing the socket and the PPP connection
	 * @return (boolean) Always true
	 */
	public boolean stopNetworkConnection() {
 		Logger.isDebug();
 	 	if (super.socketOpen) { 	 		
 	 		try { closeSocket(); } catch (RadioException e) {Logger.log("XPort.stopNetworkConnection",e);}
 	 	}
 	 	if (isPPPUp())	// If the ppp session exists then stop it 
 	 		stopPPP(); 	
		return true;  // Always return True
	} // end stopNetworkConnection
  	  
	
	public boolean isNetworkActive() {
		// For this radio, the network counts as active exactly when PPP is up.
		return isPPPUp();
	}

	/**
	* Process a status line from the modem. Nothing is processed for this device.
	* @param status    String to process
	* @param commIn    Stream the status was read from
	* @return int connection status, always 0 (OK)
	*/ 
	public int modemStatus(String status, InputStream commIn) {
		return 0;

	} // end modemStatus


	// Methods useful for this specific device that allow wireless communication
    public void disconnectRadio() {   }	// Nothing special to do after disconnection	
    
	/*****************************************************************************************************
	*  Transmit and receive (internal methods)
	*****************************************************************************************************/

	/** 
	* Return the string of the first message in the queue received.
	* This is returned from the internal queue of messages received and still waiting.
	*
	* @return String with the first message waiting to be received by the application.
	*/
	public final String receiveDataString() {  return receiveDataString(0); } // Convenience Method
	
	/**
	* Similar to receiveDataString but waits up to timeout for a message.
	* 
	* @param timeout (Integer) The amount of time after which if nothing is received return a null.
	* @return String with the data received (or null).
	*/
 	public final String receiveDataString(int timeout) {
		String data = null;
		Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
		if (message != null) data = message.getDataString();
		return data;   		// Return the first string in the receive queue
 	} // end receveDataString
 	
 	
 	/**
 	* Gets the first message waiting in the internal queue of messages received.
 	*
 	* @param data  (byte array) A Buffer that gets the first message received.
 	* @param offset (int)	offset to start filling in the array at
 	* @param maxLength (int) maximum number of bytes to actually fill in the array
 	* @return Int with the number of bytes in the message. This can be bigger than maxLength if we didn't have 
 	* 		   space to copy it.
 	*/
 	public final int receiveDataByteArray(byte[] data, int offset, int maxLength) {
		return receiveDataByteArray(data, offset, maxLength, 0);
 	} // end of receiveDataByteArray
  
 	
 	/**
 	* Gets the first message waiting in the internal queue of messages received.
 	* This waits around until either a message comes in or Timeout happens.
 	*
 	* @param data  (byte array) A Buffer that gets the first message received.
 	* @param offset (int)	offset to start filling in the array at
 	* @param maxLength (int) maximum number of bytes to actually fill in the array
	* @param timeout (Integer) The amount of time after which if nothing is received return 0.
 	* @return Int with the number of bytes in the message. This can be bigger than maxLength if we didn't have 
 	* 		   space to copy it.
 	*/
 	public final int receiveDataByteArray(byte[] data, int offset, int maxLength, int timeout) {
		int length = 0;
		Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
		if (message != null) {
			byte[] messageData = message.getDataBuffer();
			if (messageData != null) {
				length = messageData.length;
				// A message longer than maxLength is cut to maxLength and the rest is dropped, and
				// the returned length is then maxLength. For example, a 700-byte message with
				// maxLength 512 copies 512 bytes and returns 512. The bytes are written from
				// offset, so data must hold offset + maxLength bytes.
				if (length <= maxLength) 
					ArrayUtils.arraycopy(messageData, 0, data, offset, length); 
				else {
					ArrayUtils.arraycopy(messageData, 0, data, offset, maxLength);
					length = maxLength;
				}
			} // end if
		} // end if
 		return length;
 	} // end of receiveDataByteArray
 	
 	/**
 	 *  Send a string to the server using a HTTP GET request.
 	 *  The reply of the server is queued as a received message.
 	 *  @param  dataStr (String) to send
 	 *  @return (boolean) true if the server returned a reply
 	 */
 	public final boolean sendDataString(String dataStr) { 
 		boolean result = false, isDebug = Logger.isDebug();

 		setLed(1);
 		try { 
 			if (isDebug) Logger.debugln("XPort.sendDataString","Using TCPIP Server="+serverIPAddress+':'+serverPortAddress+serverHttpSendPage+" dataStr="+dataStr);
 			result = startPPP(3,10);	// Start the PPP connection (or re-start it if needed)
 			if (result) {
 				result = false;
 				// This lock serializes HTTP exchanges with the server between this send path and
 				// pollM2mxmlServer, which runs on the polling and UDP threads. The finally below
 				// runs after the lock is released.
 				synchronized(serverSpinLock) {
 					// Do a HTTP get from Server with the page and info
 					String responseStr = super.performHTTPGet(serverIPAddress, serverPortAddress, serverHttpSendPage,AvidUtil.escapeURLchars(dataStr.trim()),null, serverHttpUseHttp11, serverHttpSendUserAgent);
 					if (responseStr != null) {
 						if (isDebug) Logger.debugln("XPort.sendDataString","Server returned="+responseStr);
 						Message message = new Message();
 						message.setDataString(responseStr);
 						receivedMsgQueue.add(message); 
 						result = true;
 					}else {
 						if (isDebug) Logger.debugln("XPort.sendDataString","Nothing returned");
 						result = false;
 					}
 					super.radioStatus.updateLastCommunicationsTimestamp();
 				} // end lock
 			}else if (isDebug) Logger.debugln("XPort.sendDataString","PPP didn't start");
 
 		} catch (RadioException e) {
 			Logger.log("XPort.sendDataString","RadioException sending",e);
 		} catch (Exception e) {
 			Logger.log("XPort.sendDataString","Exception sending",e);
 		} finally {
 			try {
 				if (communicator != null) {
 					// PPP is released only when at most one entry remains in the send queue. While
 					// more sends are waiting, the link is kept for them.
 					if (communicator.getSendQueueSize() <= 1) {	// Only close if this was the last packet
 						if (isServerM2mxmlPollingEnabled()) {	// Poll server right before going down
 							AvidUtil.waitHere(5);	// Wait a few seconds to let the PPP connection settle 
 	 						pollM2mxmlServer();
 						}
 						stopPPP(pppHangTime);	// Don't stop it but let it hang up if not used for a while
 					}
 				}else	// No communicator do it each time
 					stopPPP(pppHangTime);	// Don't stop it but let it hang up if not used for a while
 			} catch (Exception ex) {
 				Logger.log("XPort.sendDataString","Closing socket", ex);
 			}
 		}			
 		setLed(2);
 		return result;
 	} // end sendDataString
 	
 	
 	/**
 	 *  Sending byte arrays is not supported by this radio.
 	 *  @param  dataBuf (byte array) the data
 	 *  @return (boolean) always false
 	 */
 	public final boolean sendDataByteArray(byte[] dataBuf) { 
 		return false;	// Nothing to do
 	} // end sendDataByteArray
   
 
 	/**
 	* Get the maximum message size that is allowed to be sent. 
 	* @return Int with the maximum string size of a message that can be sent or -1 if no message size limit.
 	*/
	public int getMaximumMessageSize() {
		// -1 means there is no size limit.
		return -1;	// No limit	
	} // end getMaximumMessageSize

	

 	/**
	 *  Poll the server for new M2MXML messages until it has no more waiting.
	 *  @return (boolean) true if at least one new message was received and false if no message (or error)
	 */
	public boolean pollM2mxmlServer() {
		boolean result = false, isDebug = Logger.isDebug();
		boolean isDebugLevel2 = Logger.isDebugLevel2();
		boolean wasPPPbefore = false;
		boolean gotMessage = false;
		
		// When polling is disabled, this only logs and returns false, without touching the
		// network.
		if (!serverM2mxmlPollingEnabled) {				
			Logger.log("XPort.pollM2mxmlServer","Server M2MXML Polling is not enabled");
		}else {
			if (isDebug) Logger.debugln("XPort.pollM2mxmlServer","Polling server "+serverIPAddress+" for M2MXML messages");
		
			try { 
				// PPP is hung up in the finally block only if this poll brought it up. A session
				// that was already in use, such as the one held by the UDP thread, is left alone.
				wasPPPbefore = isPPPInUse();
				if (startPPP(3,10)) {	// Start the PPP connection (or re-start it if needed)
					synchronized(serverSpinLock) {
						isDebug = Logger.isDebug();
						isDebugLevel2 = Logger.isDebugLevel2();
						// This repeats one HTTP GET per queued message. It stops at the first
						// reply with no "<msg" or "<M2MXML", at a null reply, or at an exception.
						do {
							result = false;
							// Do a HTTP get from Server with the page and info
							
							String request = serverHttpM2mxmlPollPage;
							if (app != null) {
								// The device id is appended with no separator, so the configured
								// poll page must already end with whatever the server expects
								// before the id.
								request +=  app.getUniqueDeviceID();	// Pass in the device id if connected to the AVI_Director
							}
							
							if (isDebug) Logger.debugln("XPort.pollM2mxmlServer","HTTP Request="+request);
							String responseStr = super.performHTTPGet(serverIPAddress, serverPortAddress,request);
							if (responseStr != null) {
								if (isDebugLevel2) Logger.debugln("XPort.pollM2mxmlServer","Server returned="+responseStr);
		
								// Only add the message if it actually exists
								int msgStartIdx = responseStr.indexOf("<msg");
								if (msgStartIdx < 0) msgStartIdx = responseStr.indexOf("<M2MXML");  // See if it is M2MXML
	
								if (msgStartIdx >= 0) {
									String msgStr = AvidUtil.unEscapeURLchars(responseStr.substring(msgStartIdx));	// In case the server encoded it
									if (isDebug) Logger.debugln("XPort.pollM2mxmlServer","Server returned="+msgStr);
									else  Logger.log("XPort.pollM2mxmlServer","Server returned M2MXML message");
		
									Message message = new Message();
									message.setDataString(msgStr);
									receivedMsgQueue.add(message); 
									result = true;	// True that we received a message
									gotMessage = true;
								}else {
									if (gotMessage) {
										if (isDebug) Logger.debugln("XPort.pollM2mxmlServer","No more M2MXML messages waiting");										
										result = false;
									}else {
										if (isDebug) Logger.debugln("XPort.pollM2mxmlServer","No M2MXML messages waiting");
										result = false;
									}
								}
							}else {
								if (isDebug) Logger.debugln("XPort.pollM2mxmlServer","Nothing returned from server");
								result = false;
							}
							super.radioStatus.updateLastCommunicationsTimestamp();
						} while (result);	// Keep asking until we don't have any more messages
					}
				}else Logger.log("XPort.pollM2mxmlServer","PPP didn't start");
		
				 } catch (RadioException e) {
					 Logger.log("XPort.pollM2mxmlServer","RadioException sending",e);
				 } catch (Exception e) {
					 Logger.log("XPort.pollM2mxmlServer","Exception sending",e);
				 } finally {
					 try {
						 if (!wasPPPbefore) stopPPP(pppHangTime);	// Don't stop it but let it hang up if not in use
					 } catch (Exception ex) {
						 Logger.log("XPort.pollM2mxmlServer","stopPPP", ex);
					 }
				 }
		}	// end if
 		// gotMessage is returned rather than result, because result is always false once the loop
 		// ends. gotMessage stays true if any pass queued a message.
 		return gotMessage;
	 } // end pollM2mxmlServer

	 
	 /**
	 * Indicates if the Server M2MXML polling is enabled.
	 */
	public boolean isServerM2mxmlPollingEnabled() {	return serverM2mxmlPollingEnabled; }
	 
	/** 
	 * Set a particular radio feature. No features are supported by this radio.
	 * @param feature (int) The feature to set
	 * @param value (Object or Array of them) The value or values to set depending on specified feature
	 * @return boolean always false
	 */
	public boolean setRadioFeature(int feature, Object[] value) {
		return false;
	} // end setRadioFeature

	// Methods for getting special information about the radio
	public String getRadioMSN() { return "";} 
	/**
	 * This radio always reports 100.
	 */
	public int getRSSI() { return 100; }
	
	public String getStatusString() { return ""; }
	
	
	/*****************************************************************************************************
	*  Set and Get Parameter methods
	*****************************************************************************************************/  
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
	public void setUdpShoulderTapPort(int udpShoulderTapPort) {
		this.udpShoulderTapPort = udpShoulderTapPort;
	}
	
	/*****************************************************************************************************
	*  Thread to poll the server to see if it has any M2MXML messages for the device. This is used
	*  if the device is set to Server M2MXML polling in the configuration file.
	*****************************************************************************************************/
	static class ServerM2MXMLPollingThread extends ThreadStatus {
		private volatile boolean runThread;
		private volatile long lastTimeRan;
		private final XPort xport;
		
		ServerM2MXMLPollingThread(final XPort xportRadio) {
			this.xport = xportRadio;
		}

		/**
		* Run continuously and poll the server at the specified intervals. 
		*/
		public void run() {
			boolean isDebug = Logger.isDebug();
			Logger.isDebugLevel2();

			if (isDebug)
				Logger.debugln("XPort.ServerM2MXMLPollingThread.run","Polling server");

			if (xport.serverM2mxmlPollTime > 0) {
				runThread = true;
				setName("XPort.ServerM2MXMLPollingThread");	// Nice name
				// The loop also ends once polling is disabled, not only when stopThread is called.
				while (runThread && xport.serverM2mxmlPollingEnabled) {
					lastTimeRan = System.currentTimeMillis();
					try {
						xport.pollM2mxmlServer();
						if (runThread) { // if still running thread then pause, otherwise just end
							// The wait is done in 10-second slices, so stopThread is seen within
							// about 10 seconds, or after a poll in progress ends. That is well
							// inside stopThread's 30-second wait.
							long waitUntil = System.currentTimeMillis() + xport.serverM2mxmlPollTime;
							do {
								AvidUtil.waitHere(10); // Sleep for a while	
							}	while (runThread && waitUntil > System.currentTimeMillis());
						} // end if
					}catch (Exception e) {
						Logger.log("XPort.ServerM2MXMLPollingThread.run",e);
					}
				} // end while
				// stopThread's wait returns on this notify or after 30 seconds, whichever comes
				// first.
				synchronized(this) { this.notifyAll(); }	// In case waiting for this thread to end unblock the one waiting	
			}else {
				// A zero poll time ends the thread at once without the notifyAll above, so a
				// stopThread call then waits out its full 30 seconds.
				Logger.log("XPort.ServerM2MXMLPollingThread.run", "SERVER_M2MXML_POLL_TIME must to non zero to start polling");
			}
			runThread = false;
			// This clears the outer reference when the thread ends on its own. stop() clears it
			// too after stopping the thread.
			xport.serverM2MmxmlPollingThread = null;	// clear the polling thread since we are gone
			if (isDebug)
				Logger.debugln("XPort.ServerM2MXMLPollingThread.run","Ended");
		} // end run() thread

		/**
		* Stop the server from polling in a controlled fashion with waiting if this was running
		*/
		public void stopThread() {
			if (Logger.isDebug())
				Logger.debugln("XPort.ServerM2MXMLPollingThread.stopThread","Stopping Server polling");
			this.runThread = false; 
			synchronized(this) {
				try { 
					this.wait(30 * 1000);  // Wait up to 30 seconds 
				}	catch (IllegalMonitorStateException emse) {
					Logger.log("XPort.ServerM2MXMLPollingThread.stopThread","IllegalMonitorStateException in synchronized wait");
				}catch (InterruptedException e) {
					Logger.log("XPort.ServerM2MXMLPollingThread.stopThread","InterruptedException stopping Thread");
				} // end try/catch
			}	// end synchronized block	
		} // end stopThread

		/**
		* Return a status of the polling String
		*/
		public String getThreadStatus() {
			StringBuffer status = new StringBuffer(80);
			status.append("runThread=").append(this.runThread);
			// The poll time is kept in milliseconds and shown in seconds, so 300000 is shown as
			// 300 sec.
			status.append(" Polling every ").append((xport.serverM2mxmlPollTime / 1000)).append(" sec ");
			
			if (lastTimeRan > 0) 	// Only if it has run at least once
				status.append(" Last ran ").append(((System.currentTimeMillis() - lastTimeRan)/ 1000)).append(" sec ");
			
			return status.toString();
		} // end getThreadStatus
		
		/**
		* Get the last time the thread ran (good for a timer to determine if the thread is limping along at all)
		* @return long of the last time  (0 if has never run).
		*/
		public long getLastTimeThreadRan() { return lastTimeRan; }
		
	} // end class ServerM2MXMLPollingThread

	
	/*****************************************************************************************************
	*  Thread to Listen to UDP (like from a shoulder tap) to see if it has any M2MXML messages for the device.
	*  A UDP packet holding a message is queued directly, any other packet makes the device poll the server.
	*****************************************************************************************************/
	static class UdpShoulderTapThread extends ThreadStatus {
		DatagramSocket datagramSocket;	// UDP Datagram for communication
		DatagramPacket datagramPacket;	// The Datagram packet that contains the connection we received
		/**
		 * A datagram longer than 512 bytes is truncated to the buffer length by
		 * DatagramSocket.receive.
		 */
		byte[] buffer;					// 512 byte buffer to hold the data
		private volatile boolean  runThread;
		private int udp_timeout;
		private volatile long lastTimeRan;
		private final XPort xport;
		
		public UdpShoulderTapThread(final XPort xportRadio) {
			this.xport = xportRadio;
			datagramSocket = null;
			datagramPacket = null;
			// The default receive timeout is 5 minutes, 300000 ms. After each timeout PPP is
			// checked and the socket is rebuilt.
			udp_timeout = 5 * (60 * 1000);	// 5 minutes
			buffer = new byte[512];			// Set the buffer sizes
			lastTimeRan = 0;
		}
		
		public UdpShoulderTapThread(final XPort xportRadio, final int udp_timeout) {
			this.xport = xportRadio;
			datagramSocket = null;
			datagramPacket = null;
			this.udp_timeout = udp_timeout;
			buffer = new byte[512];	// Set the buffer sizes
			lastTimeRan = 0;
		}
		
		/**
		* Run continuously and listen for UDP messages 
		*/
		public void run() {
			boolean isDebug = Logger.isDebug();
			boolean isDebugLevel2 = Logger.isDebugLevel2();

			if (isDebug)
				Logger.debugln("Xport.UdpShoulderTapThread.run","UDPShoulderTap");
			if (xport.udpShoulderTapPort <= 0) 
				Logger.log("Xport.UdpShoulderTapThread.run", "SERVER_M2MXML_UDP_PORT must be a valid port number to start UDPListener");
			else {
				runThread = true;
				setName("Xport.UdpShoulderTapThread");	// Nice name
				while (runThread) {
					isDebug = Logger.isDebug();
					isDebugLevel2 = Logger.isDebugLevel2();
					lastTimeRan = System.currentTimeMillis();
					try {
						// When PPP does not come up, the loop waits 60 seconds before the next
						// try.
						if (!xport.startPPP(3,10)) {	// Start the listen PPP connection (or re-start it if needed)
							if (isDebug)
								Logger.debugln("Xport.UdpShoulderTapThread.run","Error starting PPP connection, retrying in 60 seconds");
							AvidUtil.waitHere(60);	// Wait a minute to retry
						}else {
							xport.setLed(1);					// Indicate when active
							// Once PPP has come up for listening, it is kept up for good. The link
							// is dropped only when the thread ends, below.
							xport.setKeepPPPUp(true);	// Keep the PPP connection up from now on
							if (xport.checkUpdateDynDNS()) {
								xport.updateDynDNSServer();
							}else
								AvidUtil.waitHereMs(300);	// Wait just a little bit
							
							if (isDebugLevel2)
								Logger.debugln("Xport.UdpShoulderTapThread.run","Listening for UDP messages on port " + xport.udpShoulderTapPort + " timeout="+udp_timeout);

							// Create nonbroadcast socket wait for a packet and handle it
							datagramSocket = new DatagramSocket(xport.udpShoulderTapPort);
							if (udp_timeout > 0)
								datagramSocket.setSoTimeout(udp_timeout);
							xport.setLed(2);					// Indicate when listening
							datagramPacket = new DatagramPacket(buffer, buffer.length);								
							datagramSocket.receive(datagramPacket);	// Blocking wait
	
							if (datagramPacket.getLength() > 0) { // if a packet (more than zero) Handle it
								xport.setLed(1);					// Indicate when active
								// The bytes are decoded with the platform default charset.
								String messageStr = new String(buffer,0, datagramPacket.getLength());
								String senderName = datagramPacket.getAddress().toString();		// Name/IP address of sender								
								
								Logger.log("Xport.UdpShoulderTapThread.run","Received from "+senderName + ":"+ datagramPacket.getPort()+": "+messageStr);
								// A packet is queued directly only if it contains "<msg" and its
								// sender's dotted address exactly equals serverIPAddress. A host
								// name in SERVER_IP_ADDRESS never matches here. Any other packet
								// only makes the device poll the server.
								if (messageStr.indexOf("<msg") >= 0 && datagramPacket.getAddress().getHostAddress().equals(xport.serverIPAddress)) {
									Message message = new Message();
									message.setSender(senderName);
									message.setDataBuffer(messageStr.getBytes());
									xport.receivedMsgQueue.add(message); 
								}else { // Otherwise assume this is poke the thing to check the server for messages
									xport.pollM2mxmlServer();
								}
								xport.setLed(2);
							}else { // Empty packet?
								if (isDebug)
									Logger.debugln("Xport.UdpShoulderTapThread.run", "Empty packet received");
							}
						}
					}catch (IOException e) {	// Timeout
						if (isDebugLevel2) Logger.debugln("Xport.UdpShoulderTapThread.run", "Timeout");
					}catch (Exception e) {
						Logger.log("Xport.UdpShoulderTapThread.run",e);
					} finally {
						// The socket is closed on every pass, whether the receive succeeded, timed
						// out or failed.
						if (datagramSocket != null) { datagramSocket.close(); datagramSocket = null; }
						datagramPacket = null;
					} // end finally
				} // end while
				synchronized(this) { this.notifyAll(); }	// In case waiting for this thread to end unblock the one waiting			
			}
			xport.udpShoulderTapThread = null;
			// When the listener ends, PPP is stopped outright rather than left to hang up later.
			if (xport.isPPPUp())
				xport.stopPPP();
			if (isDebug)
				Logger.debugln("Xport.UdpShoulderTapThread.run","Ended");
		} // end run

		/**
		* Stop the UDP thread from listening
		*/
		public void stopThread() {
			if (Logger.isDebug())
				Logger.debugln("XPort.UdpShoulderTapThread.stopThread","Stopping UDP Listener");
			runThread = false;	
			if (datagramSocket != null) { 
				try {
					// Closing the socket makes a blocked receive throw at once, so the run loop
					// can see runThread is false.
					datagramSocket.setSoTimeout(1000); // 1 second
					datagramSocket.close();
				}catch (SocketException se) {}
			} // end if
			synchronized(this) {
				try { 
					this.wait(30 * 1000);  // Wait up to 30 seconds 
				}	catch (IllegalMonitorStateException emse) {
					Logger.log("XPort.UdpShoulderTapThread.stopThread","IllegalMonitorStateException in synchronized wait");
				}catch (InterruptedException e) {
					Logger.log("XPort.UdpShoulderTapThread.stopThread","InterruptedException stopping Thread");
				} // end try/catch
			}	// end synchronized block	
		} // end stopThread

		/**
		* Return a status of the UDP socket being listened to
		*/
		public String getThreadStatus() {
			StringBuffer status = new StringBuffer(80);
			status.append("runThread=").append(this.runThread);
			status.append(" Listening on UDP IP ").append(xport.networkIPAddressStr).append(" port ").append(xport.udpShoulderTapPort);
			status.append(" timeout=").append(udp_timeout);
			
			if (lastTimeRan > 0) 	// Only if it has run at least once
				status.append(" Last ran ").append(((System.currentTimeMillis() - lastTimeRan)/ 1000)).append(" sec ");
			
			return status.toString();
		} // end getThreadStatus
		
		/**
		* Get the last time the thread ran (good for a timer to determine if the thread is limping along at all)
		* @return long of the last time  (0 if has never run).
		*/
		public long getLastTimeThreadRan() { return lastTimeRan; }
	} // end class UdpShoulderTapThread
	
 } // end Class Xport
