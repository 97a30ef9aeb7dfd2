/*
 * ATModem drives a dial-up modem on a serial port as an ADRadio. It brings up PPP to reach an HTTP
 * server, sends outgoing text as an HTTP GET request, and queues the server's reply as a received
 * message. start reads the configuration and resets the modem. Depending on that configuration, it
 * also brings PPP up and creates a server-polling thread and a UDP listener thread. Three paths
 * feed receivedMsgQueue: sendDataString, pollM2mxmlServer and the UDP thread. The receive methods
 * drain it. serverSpinLock lets only one HTTP exchange run at a time between the sender and the
 * poller, and stop shuts both threads down before the base class stops the modem.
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

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class ATModem extends AT_Radio_Modem
    implements ADRadio, ADConstants
{
    /**
     * Static string read from version control software
     */
    public final static String REVISION    = "$Revision: 2 $";
    /**
     * Copied into the base class's radioName by the constructor.
     */
    public final static String RADIO_NAME  = "ATModem";

    /**
     * Server information
     */
    String  serverIPAddress;
    /**
     * Read from SERVER_PORT with a default of 0; both HTTP paths pair it with serverIPAddress.
     */
    int     serverPortAddress;
    /**
     * Page path that sendDataString passes to performHTTPGet, with the URL-escaped data string as
     * the request data.
     */
    String  serverHttpSendPage;
    boolean serverHttpUseHttp11;
    boolean serverHttpSendUserAgent;

    /**
     * When set, start enables polling, and pollM2mxmlServer appends the application's unique
     * device ID to it on every request.
     */
    String  serverHttpM2mxmlPollPage;
    /**
     * Poll interval in milliseconds. It is read only when the poll page is set, so otherwise it
     * stays 0 and no polling thread is created; 300000 would be logged as "every 300 seconds".
     */
    long    serverM2mxmlPollTime;
    ServerM2MXMLPollingThread   serverM2MmxmlPollingThread;
    /**
     * Volatile because the polling thread's loop condition reads it while other threads run start
     * or pollM2mxmlServer.
     */
    volatile boolean            serverM2mxmlPollingEnabled;

    /**
     * UDP port for shoulder-tap packets; the default of 0 means start creates no listener.
     */
    int     udpShoulderTapPort;
    UdpShoulderTapThread    udpShoulderTapThread;
    
    /**
     * Shared inbox: HTTP replies and UDP messages are added here and taken by the receive methods;
     * start and stop both empty it.
     */
    Queue receivedMsgQueue               = new Queue(64);

    /**
     * Reset to zero by initializeRadio; volatile since several threads may touch the modem object.
     */
    private volatile int eventCounter;
    private volatile int infoEventCounter;
    private volatile int errorEventCounter;
    /**
     * Monitor held around each HTTP exchange, so a send and a poll never talk to the server at the
     * same time over the one PPP link.
     */
    private Object       serverSpinLock;

    
    /**
     * Pairs of text and replacement applied to outgoing data by AvidUtil.replaceText. "%" is
     * listed first so that, if the pairs are applied in order, the percent signs added by later
     * replacements are not escaped again; for example "a b" becomes "a%20b". The "&" entry
     * produces "&amp;" rather than a percent escape.
     */
    public static String [][] URLSubstitutions =
    {
        { "%", "%25" },
        { " ", "%20" },
        { "&", "&amp;" },
        { "\"", "%22" },
        { "\r", "%0D" },
        { "\n", "%0A" },
    };
    /**
     * Constructor
     */
    public ATModem()
    {
        // The base constructor runs first, so the name and description set next override its
        // values.
        super();

        super.radioName                = RADIO_NAME;
        super.radioDescription         = "AT Modem";
        serverSpinLock                 = new Object();

        // With an empty phone number the dial string is just "ATDT" unless a value is set
        // elsewhere before dialling.
        doATModemCommands           	= true;
        pppPhoneNumber              	= "";
    }

    /**
     * Steps run in a fixed order: configuration, base class start, radio reset, status flags,
     * thread creation, optional PPP bring-up. The result reflects only the base class start; a
     * later failure is logged but does not clear it.
     */
    public final boolean start(AVIDirectorMain avd_app, Communicator communicator)
    {
        app           = avd_app;
        this.communicator = communicator;

        Logger.log("ATModem.start","Initializing " + radioDescription + " Ver:"
        						+ AvidUtil.getVersion(REVISION) + "."
        						+ AvidUtil.getVersion("$Revision: 27 $"));

        // A repeated start only warns and then runs the whole sequence again, re-reading
        // configuration and recreating threads.
        if (started)
            Logger.log("ATModem.start","WARNING-Radio has already been started");

        try {

            setLed(3);

            if (app != null)
            {
                // The no-argument start passes a null app, so configuration is skipped and the
                // fields keep their current values.
                readConfiguration(app.getConfiguration());
            }
            // Base class start must come after readConfiguration, since the subclass fields it
            // relies on are set there.
            started = super.start(avd_app, communicator);                // start base class

            if (!started) Logger.log("ATModem.start","Error starting Modem in AT_Radio");
            // The watchdog monitors the modem only while start runs; the finally block stops it on
            // every exit path.
            watchDogTimer.startMonitoringItem(this);

            // initialize private data
            receivedMsgQueue.empty();

            // initialize the radio hardware
            if (!initializeRadio())
            {
                // A failed reset is only logged; start continues and marks the radio as on.
                Logger.log("ATModem.start", "Failed resetting the ATModem");
            }

            // turn on the radio
            radioStatus.inRange       		= true;
            radioStatus.radioEnabled       	= true;
            // These flags are set whatever initializeRadio returned, which overrides its
            // radioEnabled=false. The line that follows raises any pppDialTime of 10000 ms or less
            // to 60000, for example 5000 becomes 60000.
            radioStatus.radioTurnedOn		= true;

            // Default the PPP establishment time to one minute if it's too small
            if (pppDialTime <= 10000)	pppDialTime = 60000;

            if (AvidUtil.isSet(serverHttpM2mxmlPollPage))
            {
            	// Polling is switched on only by the presence of a poll page; nothing in start
            	// switches it off.
            	serverM2mxmlPollingEnabled = true;
            }

            // A polling thread object is built only when both an interval and a poll page exist; a
            // poll time of 0 leaves serverM2MmxmlPollingThread null.
            if ((serverM2mxmlPollTime > 0) && serverM2mxmlPollingEnabled)
            {
                Logger.log("ATModem.start", "Scheduling to poll Server every " + (serverM2mxmlPollTime/1000L) + " seconds");

                serverM2MmxmlPollingThread  = new ServerM2MXMLPollingThread(this);
            }

            // The listener also needs a poll page, because any packet that is not a direct server
            // message makes the thread poll the server.
            if ((udpShoulderTapPort > 0) && AvidUtil.isSet(serverHttpM2mxmlPollPage))
            {
            	// create a new Listener Thread
                Logger.log("ATModem.start", "Creating UDP ShoulderTap listener thread for UDP port " + udpShoulderTapPort);
                udpShoulderTapThread = new UdpShoulderTapThread(this);
            }
            
            // With keep-PPP-up set, the link is brought up now rather than on the first send.
            if (isKeepPPPUpSet())
            {
                Logger.log("ATModem.start", "Bringing up PPP to keep connection alive");

                boolean result = startPPP();
                if (result)
                {
                    Logger.log("ATModem.start", "PPP Connection established");
                }
                else
                {
                    Logger.log("ATModem.start", "Error starting PPP connection");
                }
            }

            if ((udpShoulderTapThread != null) || (serverM2MmxmlPollingThread != null))
            {
                // Scheduled 60000 ms after start, and only when at least one of the two thread
                // objects was created.
                ATModemClosure pollTimeOutTimerTask = new ATModemClosure(this);
                timer.schedule(pollTimeOutTimerTask, 60000L);
            }
        }
        catch (Exception e)
        {
            // Any exception ends the sequence early; started keeps whatever value it had reached.
            Logger.log("ATModem.start", e);
        }
        finally
        {
            if (started)
            {
                Logger.log("ATModem.start", "Finished successfully");
                // The LED is set to 2 on success.
                setLed(2);
            }
            else
            {
                Logger.log("ATModem.start", "Finished but DID NOT initialize correctly");
                // On failure the LED steps through 0, 2, 1 and 3, pausing 2 seconds between steps,
                // and ends on 3.
                setLed(0);
                AvidUtil.waitHere(2);
                setLed(2);
                AvidUtil.waitHere(2);
                setLed(1);
                AvidUtil.waitHere(2);
                setLed(3);
            }

            Logger.log("ATModem.start", "Exit");
            // Matches startMonitoringItem above; it runs even when an exception ended the try
            // block.
            watchDogTimer.stopMonitoringItem(this);
        }

        return started;
    }

    public boolean start()
    {
        // Null app and communicator skip configuration. In sendDataString, a null communicator
        // means PPP is always scheduled to drop after a send.
        return start(null,null);
    }
    
    /**
     * Read the configuration data needed by the class from the AVIDirectorSystem
     * Configuration class
     */
    public boolean readConfiguration(Configuration config)
    {
        // Every key is the instance's propertyKeyName, a dot and a fixed suffix. Missing integer
        // and boolean items fall back to the defaults passed to getItem.
        boolean  result      = false;

        try {
            // read the AT_Radio_Modem configuration data
            result = super.readConfiguration(config);

            if (Logger.isDebug()) Logger.debugln("ATModem.readConfiguration", "Reading configuration data");

            // read the network address 
            radioStatus.networkAddress = config.getItem(propertyKeyName + '.' + "IP_ADDRESS");

            // read the server information
            serverIPAddress   	  	= config.getItem(propertyKeyName + '.' + "SERVER_IP_ADDRESS");
            // A missing SERVER_PORT yields 0.
            serverPortAddress 		= config.getItem(propertyKeyName + '.' + "SERVER_PORT",0);

            serverHttpSendPage        	= config.getItem(propertyKeyName + '.' + "SERVER_HTTP_M2MXML_SEND_PAGE" );
            serverHttpUseHttp11     		= config.getItem(propertyKeyName + '.' + "SERVER_HTTP_USE_HTTP_11",false);
            serverHttpSendUserAgent     = config.getItem(propertyKeyName + '.' + "SERVER_HTTP_SEND_USER_AGENT",false);
            serverHttpM2mxmlPollPage    = config.getItem(propertyKeyName + '.' + "SERVER_HTTP_M2MXML_POLL_PAGE");
		    // The poll interval is read only when a poll page exists, so a configured interval
		    // without a page has no effect.
		    if (AvidUtil.isSet(serverHttpM2mxmlPollPage))
		    {
                serverM2mxmlPollTime    = config.getItem(propertyKeyName + '.' + "SERVER_M2MXML_POLL_TIME",0L);
		    }
            
            udpShoulderTapPort     		= config.getItem(propertyKeyName + '.' + "SERVER_M2MXML_UDP_PORT",0);

            Logger.log("ATModem.readConfiguration", "Configuration read, initializing modem radio");
            // Returns true whenever no exception was thrown, whatever the base class
            // readConfiguration returned.
            result = true;
        }
        catch (Exception e)
        {
            Logger.log("ATModem.readConfiguration", e);
        }

        return result;
    }

    /**
     * Opens and configures the modem serial port and turns the radio on
     */
    public boolean openSerialPort()
        throws IOException
    {
        // step records how far setup got, so each failure message can say which call failed.
        int step;

        if (isDebug) Logger.debugln("XPort.openSerialPort", "Starting " + getRadioName() +
                                    " port " + serialPortName + " (" + serialPortNum + ") @ " +
                                    serialPortBaudRate + " baud");
        step = 0;
        try {

            // An active PPP session is stopped first because reopening and reconfiguring the port
            // would break it.
            if (isPPPUp()) 
            {
            	if (isDebug) Logger.debugln("XPort.openSerialPort", "First stopping an existing PPP session");
                stopPPPNow();
            }

            setLed(3);

            slotNumber       = 0;
            // With no configured port name, the modem defaults to "serial3", port number 3.
            if (serialPortName == null)
            {
                serialPortName = "serial3";
                serialPortNum  = 3;
            }
            serialPortAddress = 0;
            if (isDebug) Logger.debugln("XPort.openSerialPort", "Enabling M2M Radio serialPortName "
                                        + serialPortName);

            step++;
            // An already open port is reused. Otherwise the port is opened under the owner name
            // "AT_Radio_Modem", waiting up to 10000 ms if another owner holds it.
            if (serialPort == null)
            {
                serialPort = (SerialPort)CommPortIdentifier.getPortIdentifier(serialPortName).open("AT_Radio_Modem",10000);
            }

            if (isDebugLevel2) Logger.debugln("XPort.openSerialPort", "setSerialPortParams");
            step++;
            // Fixed framing of 8 data bits, 1 stop bit and no parity; only the baud rate comes
            // from configuration.
            serialPort.setSerialPortParams(serialPortBaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

            // turn off flow control - always
            if (isDebugLevel2) Logger.debugln("XPort.openSerialPort", "setFlowControlMode to NONE");
            step++;
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

            // set the in & out buffer sizes
            step++;
            // Input and output buffers are both requested at 8196 bytes.
            serialPort.setInputBufferSize(8196);
            step++;
            serialPort.setOutputBufferSize(8196);

            step++;
            serialPortIn     = serialPort.getInputStream();
            step++;
            serialPortOut    = serialPort.getOutputStream();
            step++;

            // RTS is raised here; disconnectRadio drops it briefly to hang up the modem.
            serialPort.setRTS(true);

            // always enable radio at startup
            if (isDebug) Logger.debugln("XPort.openSerialPort", "Turning on " + getRadioName() + " Modem");
            setRadioOn(true);

            radioStatus.radioTurnedOn  = true;

            // assume serial port is open
            serialPortOpen             = true;
        }
        catch (IOException ioe)
        {
            // Step numbers map to calls: 1 open, 2 line parameters, 3 flow control, 4 input
            // buffer, 5 output buffer, 6 input stream, 7 output stream, 8 RTS and power-on. For
            // example, "at step 4" means setInputBufferSize failed.
            String trace = "IOException setting up  port:" + serialPortName + " at step " + step;
            Logger.log("XPort.openSerialPort", trace);
            throw new IOException(trace);
        }
        catch (NoSuchPortException nspe)
        {
            String trace = "Specified serial port (" + serialPortName +
                ") does not exist" + " at step " + step;
            Logger.log("XPort.openSerialPort", trace);
            throw new IOException(trace);
        }
        catch (PortInUseException piue)
        {
            String trace = "Serial port " + serialPortName + " is in use by another application";
            Logger.log("XPort.openSerialPort", trace);
            throw new IOException(trace);
        }
        catch (UnsupportedCommOperationException ucoe)
        {
            String trace = "Unable to configure port:" + serialPortName +
                " (UnsupportedCommOperation) at step " + step;
            Logger.log("XPort.openSerialPort", trace);
            throw new IOException(trace);
        }
        catch (Exception e)
        {
            if (!(e instanceof IOException))
            {
                Logger.log("XPort.openSerialPort", "Exception: " + e.toString() + " at step " + step);
            }
            // Every failure reaches the caller as an IOException, so callers handle a single
            // exception type.
            throw new IOException(e.getMessage());
        }

        return true;
    }

    /**
     * Stops both worker threads before the base class. Each stopThread can block for up to 30
     * seconds waiting for its thread to signal. The method always returns true; exceptions are
     * only logged.
     */
    public final boolean stop()
    {
    	Logger.log("ATModem.stop","Stopping");

        try {
        	if (serverM2MmxmlPollingThread != null)
        	{
        		serverM2MmxmlPollingThread.stopThread();
        		serverM2MmxmlPollingThread = null;
        	}

        	if (udpShoulderTapThread != null)
        	{
        		udpShoulderTapThread.stopThread();
        		udpShoulderTapThread = null;
        	}

            // Messages still queued are discarded, so nothing received before a stop is returned
            // after a restart.
            receivedMsgQueue.empty();

            super.stop();
            
            setLed(0);
        }
        catch (Exception e)
        {
            Logger.log("ATModem.stop",e);
        }

        Logger.log("ATModem.stop", "Stopped");
        return true;
    }

    /**
     * Resets the watchdog before and after the reset, because resetting and sending AT commands
     * can take long enough to trip it. The returned value comes from sendAdditionalATCommands
     * alone, since it overwrites the resetRadio result.
     */
    public final boolean initializeRadio()
    {
        boolean result = false;

        try {
            // set counters
            eventCounter      = 0;
            infoEventCounter  = 0;
            errorEventCounter = 0;

            watchDogTimer.resetWatchDogTimer(this);

            // reset the radio
            result = super.resetRadio();
            
            result = sendAdditionalATCommands();

            // The radio is left disabled and the data network unavailable; start sets radioEnabled
            // back to true right after calling this.
            radioStatus.radioEnabled         = false;
            radioStatus.dataNetworkAvailable     = false;

            watchDogTimer.resetWatchDogTimer(this);
        }
        catch (Exception e)
        {
            Logger.log("ATModem.initializeRadio", "Exception", e);
        }

        return result;
    }

    /**
     * Enters command mode and then makes at most 3 dial attempts. Each attempt waits up to
     * pppDialTime for the connect response, and retries pause pppConnectTime first. With
     * pppDialTime at 60000 and three failures, dialling alone takes about 3 minutes plus two
     * pauses.
     */
    public boolean dialPPPConnectionToRadio()
	{
		boolean result = false;
		boolean debug = Logger.isDebug();
		int     dialAttempts;
		
		try
		{
			result = enterCommandMode(true);
			// An abort request is checked before the first dial and after each attempt, so a dial
			// already in progress runs to its timeout.
			if (result && !isPPPAbort())
			{
				dialAttempts = 0;
				do 
				{
					// The pause is skipped on the first attempt and applied only between retries.
					if (dialAttempts > 0)
					{
						AvidUtil.waitHere(pppConnectTime);
					}
					if (debug) Logger.debugln("ATModem.dialPPPConnectionToRadio", "Dialing PPP server at " + pppPhoneNumber + " waiting for Connect is " + pppDialTime/1000 + " sec");
                    result = sendRadioCommand("ATModem.dialPPPConnectionToRadio",
                                              ("ATDT" + pppPhoneNumber).getBytes(),
                                              RADIO_CONNECT_RESPONSE,
                                              pppDialTime);
                    dialAttempts++;
                    // pppStartTimer is cleared after every attempt, whether it succeeded or not.
                    pppStartTimer = 0;
					if (debug) Logger.debugln("ATModem.dialPPPConnectionToRadio", "Connect Status=" + result + " attempt #" + dialAttempts);
				} while (!result && !isPPPAbort() && (dialAttempts < 3));
			}
			else
			{
				Logger.log("ATModem.dialPPPConnectionToRadio","Modem not responding, cannot connect");
			}
		}
		catch (IOException ioe)
		{
			Logger.log("ATModem.dialPPPConnectionToRadio", ioe);
		}
		return result;    
	}
    
  /**
   * Hangs up the radio by toggling the RTS line
   */
  public void disconnectRadio()
  {
      // Dropping RTS for 600 ms hangs up the modem; raising it again and waiting 500 ms gives the
      // modem time to settle before the next command.
      if (serialPort != null)
      {
      	if (Logger.isDebug()) Logger.debugln("ATModem.disconnectRadio", "Hanging up Radio");

          serialPort.setRTS(false);
          AvidUtil.waitHereMs(600);
          serialPort.setRTS(true);
          AvidUtil.waitHereMs(500);
      }

      if (Logger.isDebugLevel2()) Logger.debugln("ATModem.disconnectRadio", "Radio disconnected");
  }
    
	/**
	 * An existing PPP link counts as success. Otherwise the modem is started if needed, and PPP is
	 * tried only if the modem is then started; a failed start returns false.
	 */
	public boolean startNetworkConnection()
	{
		boolean result = false;
		boolean debug = Logger.isDebug();
		
		if (isPPPUp())
		{
			result = true;
		}
		else
		{
			if (!isStarted())
			{
				// try to start
				if (start(app, communicator))
				{
	                if (debug) Logger.debugln("ATModem.startNetworkConnection", "Started Correctly");
				}
				else
				{
	                if (debug) Logger.debugln("ATModem.startNetworkConnection", "Start Failed");
				}
			}

			// Start PPP connection to the radio device
			if (isStarted())
			{
				result = startPPP();
			}
		}
		return result;
	}

	public boolean stopNetworkConnection()
	{
		// The socket is closed before PPP so it does not outlive the link; a RadioException is
		// logged and PPP is still stopped. The method always returns true.
		if (socketOpen)
		{
			try
			{
				closeSocket();
			}
			catch (RadioException re)
			{
				Logger.log("ATModem.stopNetworkConnection", re);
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
		// Network activity is judged only by PPP state, not by any open socket.
		return isPPPUp();
	}

    public int modemStatus(String status, InputStream in)
    {
        // Ignores both arguments and always reports status 0.
        return 0;
    }

    public final String receiveDataString()
    {
        // Passes a timeout of 0 on to the queue's waitUntilGet.
        return receiveDataString(0);
    }

    /**
     * Returns null when no message arrives within the timeout; only string messages carry useful
     * text here.
     */
    public final String receiveDataString(int timeout)
    {
        String    resultString = null;
        Message   msg          = (Message)receivedMsgQueue.waitUntilGet(timeout);

        if (msg != null)
        {
            resultString = msg.getDataString();
        }

        return resultString;
    }

    public final int receiveDataByteArray(byte [] buffer, int index, int maxlen)
    {
        return receiveDataByteArray(buffer, index, maxlen, 0);
    }

    /**
     * Copies the next message's bytes into buffer starting at index. A message longer than maxlen
     * is cut: 100 bytes with maxlen 64 copies 64 and returns 64. It returns 0 when nothing arrives
     * or the message has no byte buffer. The caller must provide room for index plus maxlen bytes.
     */
    public final int receiveDataByteArray(byte [] buffer, int index, int maxlen, int timeout)
    {
        Message        msg    = (Message)receivedMsgQueue.waitUntilGet(timeout);
        byte []        data;
        int            length = 0;

        if (msg != null)
        {
            data  = msg.getDataBuffer();

            if (data != null)
            {
                length = data.length;
                if ((data != null) && (length <= maxlen))
                {
                    ArrayUtils.arraycopy(data,0,buffer,index,length);
                }
                else
                {
                    ArrayUtils.arraycopy(data,0,buffer,index,maxlen);
                    length = maxlen;
                }
            }
        }

        return length;
    }

    /**
     * Sends the trimmed, escaped text as an HTTP GET and queues the server's reply for the receive
     * methods. Returns true only when a reply came back. The finally block decides whether to poll
     * and when PPP is released. A null dataStr throws inside the try, is logged, and yields false.
     */
    public final boolean sendDataString(String   dataStr)
    {
        boolean debug = Logger.isDebug();
        boolean result          = false;
        
    	setLed(1);
        try
        {
        	if (debug) Logger.debugln("ATModem.sendDataString", "Using TCPIP Server=" + serverIPAddress + ':' + serverPortAddress + serverHttpSendPage + " dataStr=" + dataStr);
  
            result = startPPP();
            if (result == true)
            {
	            result                  = false;
	            // Holding the lock keeps a concurrent poll from using the link in the middle of
	            // this exchange.
	            synchronized(serverSpinLock)
	            {
		            // The page, escaped data, HTTP/1.1 choice and User-Agent choice all come from
		            // configuration; the fifth argument is passed as null.
		            String serverMsg = performHTTPGet(serverIPAddress, serverPortAddress, serverHttpSendPage,
		                    AvidUtil.replaceText(dataStr.trim(), URLSubstitutions),
		                    null,
		                    serverHttpUseHttp11,
		                    serverHttpSendUserAgent);
		
		            if (serverMsg != null)
		            {
		                // receive response
		            	if (debug) Logger.debugln("ATModem.sendDataString", "Server returned=" + serverMsg);
		                Message   new_msg       = new Message();
		                new_msg.setDataString(serverMsg);
		                // The reply is queued as a string message, so receiveDataString returns it
		                // to the caller.
		                receivedMsgQueue.add(new_msg);
		                result = true;
		            }
		            else
		            {
		            	if (debug) Logger.debugln("ATModem.sendDataString", "Nothing returned");
		                result = false;
		            }
		
		            // The timestamp is updated even when the server returned nothing, since the
		            // link was still used.
		            radioStatus.updateLastCommunicationsTimestamp();
	            }
            }
            else
            {
            	if (debug) Logger.debugln("ATModem.sendDataString", "PPP didn't start");
            }
        }
        catch (RadioException rx)
        {
            Logger.log("ATModem.sendDataString", "RadioException sending", rx);
        }
        catch (Exception rx)
        {
            Logger.log("ATModem.sendDataString", "Exception sending", rx);
        }
        finally
        {
            try
            {
	            if (communicator != null)
	            {
	                // PPP is released only when at most one item is waiting in the send queue;
	                // with 3 queued, the link stays up for the next send.
	                if (communicator.getSendQueueSize() <= 1)
	                {
	                    if (isServerM2mxmlPollingEnabled())
	                    {
	                        // When polling is enabled, waits 5 seconds and then polls, so replies
	                        // waiting on the server are collected before PPP drops.
	                        AvidUtil.waitHere(5);
	                        pollM2mxmlServer();
	                    }
	
	                    // stopPPP is given pppHangTime, so the link is not dropped at once.
	                    stopPPP(pppHangTime);
	                }
	            }
	            else
	            {
	                stopPPP(pppHangTime);
	            }
            } catch (Exception e)
            {
                Logger.log("ATModem.sendDataString", "Closing socket",e);
            }
        }
        
    	setLed(2);
        return result;
    }

    public final boolean sendDataByteArray(byte [] buffer)
    {
        // Byte-array sending is not supported; this always returns false.
        return false;
    }

    public int getMaximumMessageSize()
    {
        // Always returns -1 rather than a size limit.
        return -1;
    }

    /**
     * Repeats HTTP GETs on the poll page until a reply contains no message. Each message found is
     * unescaped and queued. Returns true if at least one message was queued. PPP is released
     * afterwards only if this call found it unused.
     */
    public boolean pollM2mxmlServer()
    {
        String	serverMsg;
        boolean debug        = Logger.isDebug();
        boolean debugLevel2  = Logger.isDebugLevel2();

        if (!serverM2mxmlPollingEnabled)
        {
            Logger.log("ATModem.pollM2mxmlServer","Server M2MXML Polling is not enabled");
            return false;
        }

        Logger.log("ATModem.pollM2mxmlServer","Polling server " + serverIPAddress + " for M2MXML messages");

        boolean  result      = false;
        boolean  pppWasInUse = false;
        int 	 posn;
        
        try
        {
        	// Recorded before startPPP, so a link another caller is already using is not torn down
        	// by the finally block.
        	pppWasInUse = isPPPInUse();
            result = startPPP();
            if (result == true)
            {
	            synchronized(serverSpinLock)
	            {
	                result = false;
	                // The debug flags are read again because the lock may have been held for a
	                // while by a send.
	                debug        = Logger.isDebug();
	                debugLevel2  = Logger.isDebugLevel2();
	                String httpRequest;
	
	                do
	                {
	                    posn        = -1;
	                    serverMsg   = null;
	                    httpRequest = serverHttpM2mxmlPollPage;
	
	                    if (app != null) 
	                    {
	                        // The device ID is appended directly to the page text; a page of
	                        // "/poll?id=" becomes "/poll?id=" followed by the ID.
	                        httpRequest = httpRequest + app.getUniqueDeviceID();
	                    }
	
	                    if (debug) Logger.debugln("ATModem.pollM2mxmlServer", "HTTP Request=" + httpRequest);
	
	                    serverMsg = performHTTPGet(serverIPAddress, serverPortAddress, httpRequest);
	
	                    if (serverMsg != null)
	                    {
	                        // receive response
	                        if (debugLevel2) Logger.debugln("ATModem.pollM2mxmlServer", "Server returned=" + serverMsg);
	                        // "<msg" is searched first and "<M2MXML" only as a fallback. Text
	                        // before the match is dropped before unescaping.
	                        posn = serverMsg.indexOf("<msg");
	                        if (posn < 0)
	                        {
	                            posn = serverMsg.indexOf("<M2MXML");
	                        }
	                        
	                        if (posn >= 0)
	                        {
	                            String   msgXML = AvidUtil.unEscapeURLchars(serverMsg.substring(posn));
	                            if (debug) Logger.debugln("ATModem.pollM2mxmlServer", "Server returned=" + msgXML);
	                            else       Logger.log("ATModem.pollM2mxmlServer", "Server returned M2MXML message");
	                            
	                            Message   new_msg       = new Message();
	                            new_msg.setDataString(msgXML);
	                            receivedMsgQueue.add(new_msg);
	                            result = true;
	                        }
	                        else
	                        {
	                            // result tells a first empty reply apart from an empty reply after
	                            // one or more messages were already taken.
	                            if (result)
	                            {
	                                if (debug) Logger.debugln("ATModem.pollM2mxmlServer", "No more M2MXML messages waiting");
	                            }
	                            else
	                            {
	                            	if (debug) Logger.debugln("ATModem.pollM2mxmlServer", "No M2MXML messages waiting");
	                            }
	                        }
	                    }
	                    else
	                    {
	                    	// A null reply also ends the loop, because posn stays -1.
	                    	Logger.log("ATModem.pollM2mxmlServer", "Nothing returned from server");
	                    }
	                    radioStatus.updateLastCommunicationsTimestamp();
	                } while (posn >= 0);
	            }

            }
            else
            {
            	Logger.log("ATModem.pollM2mxmlServer", "PPP didn't start");
            }
        }
        catch (RadioException rx)
        {
            Logger.log("ATModem.pollM2mxmlServer", "RadioException sending", rx);
        }
        catch (Exception e)
        {
            Logger.log("ATModem.pollM2mxmlServer", "Exception sending", e);
        }
        finally
        {
        	try
        	{
        		// Releasing with pppHangTime leaves the link up briefly; it is skipped when PPP
        		// was already in use before the poll.
        		if (!pppWasInUse)
        		{
        			stopPPP(pppHangTime);
        		}
        	} catch (Exception e)
        	{
        		Logger.log("ATModem.pollM2mxmlServer","stopPPP",e);
        	}
        }

        return result;
    }

    public boolean isServerM2mxmlPollingEnabled()
    {
        // Set true by start when a poll page exists; the polling thread also stops when this is
        // false.
        return serverM2mxmlPollingEnabled;
    }

    public boolean setRadioFeature(int familyCode, Object [] featureData)
    {
        return false;
    }

    public String getRadioMSN()
    {
    	return "";
    }
    
    /**
     * A fixed value of 100; no signal strength is read from the modem.
     */
    public int getRSSI()
    {
    	return 100;
    }

    public String getStatusString()
    {
        return "";
    }

    public String getServerIPAddress()
    {
        return serverIPAddress;
    }

    public void setServerIPAddress(String serverIPAddress)
    {
        this.serverIPAddress = serverIPAddress;
    }

    public int getServerPortAddress()
    {
        return serverPortAddress;
    }

    public void setServerPortAddress(int serverPortAddress)
    {
        this.serverPortAddress = serverPortAddress;
    }

    public String getServerHttpPage()
    {
    	// This accessor pair reads and writes the send page, not the poll page.
    	return serverHttpSendPage;
    }

    public void setServerHttpPage(String serverHttpPage)
    {
    	this.serverHttpSendPage = serverHttpPage;
    }

    public void setServerHttpUseHttp11(boolean serverHttpUseHttp11)
    {
        this.serverHttpUseHttp11 = serverHttpUseHttp11;
    }

    public void setServerHttpSendUserAgent(boolean serverHttpSendUserAgent)
    {
        this.serverHttpSendUserAgent = serverHttpSendUserAgent;
    }

	public String getServerHttpM2mxmlPollPage()
	{
		return serverHttpM2mxmlPollPage;
	}

	public void setServerHttpM2mxmlPollPage(String serverHttpM2mxmlPollPage)
	{
		this.serverHttpM2mxmlPollPage = serverHttpM2mxmlPollPage;
	}

	public long getServerM2mxmlPollTime()
	{
		return serverM2mxmlPollTime;
	}

	public void setServerM2mxmlPollTime(long serverM2mxmlPollTime)
	{
		this.serverM2mxmlPollTime = serverM2mxmlPollTime;
	}

	public int getUdpShoulderTapPort()
	{
		return udpShoulderTapPort;
	}

	public void setUdpShoulderTapPort(int udpShoulderTapPort)
	{
		this.udpShoulderTapPort = udpShoulderTapPort;
	}

	/**
	 * Each pass of the loop brings PPP up and asks for it to be kept up. It then refreshes dynamic
	 * DNS if due, binds a new socket on the configured port and waits for one datagram. The socket
	 * is closed in finally, so the port is free for the next pass.
	 */
	static class UdpShoulderTapThread extends ThreadStatus
    {
        DatagramSocket              datagramSocket;
        DatagramPacket              datagramPacket;
        private volatile boolean    runThread;
        private int                 udp_timeout;
        private final ATModem       modem;
        private volatile long       lastTimeRan;
        byte []                     buffer;

        public UdpShoulderTapThread(ATModem modem)
        {
        	this.modem     = modem;
            datagramSocket = null;
            datagramPacket = null;
            // The default receive timeout is 300000 ms, so an idle listener wakes every 5 minutes
            // to rebuild its socket and recheck PPP.
            udp_timeout    = 300000;
            // A 512-byte receive buffer; the excess of any longer datagram is discarded by
            // DatagramSocket.
            buffer         = new byte [512];
        }

        public UdpShoulderTapThread(ATModem modem, int timeout_ms)
        {
        	this.modem     = modem;
            datagramSocket = null;
            datagramPacket = null;
            udp_timeout    = timeout_ms;
            buffer         = new byte [512];
        }

        public void run()
        {
            String  message; 
            boolean debug       = Logger.isDebug();
            boolean debugLevel2 = Logger.isDebugLevel2();

            if (debug) Logger.debugln("Xport.UdpShoulderTapThread.run", "UDPShoulderTap");
 
            // A port of 0 or below ends the thread immediately after logging, without touching
            // PPP.
            if (modem.udpShoulderTapPort > 0)
            {
                runThread = true;
                setName("Xport.UdpShoulderTapThread");
                while (runThread)
                {
                    debug       = Logger.isDebug();
                    debugLevel2 = Logger.isDebugLevel2();

                    lastTimeRan = System.currentTimeMillis();
                    try {
                        if (modem.startPPP())
                        {
                            modem.setLed(1);
                            // Keep-PPP-up is set so the link, and with it the listening address,
                            // stays up between sends.
                            modem.setKeepPPPUp(true);
                            if (modem.checkUpdateDynDNS())
                            {
                                modem.updateDynDNSServer();
                            }
                            else
                            {
                                AvidUtil.waitHereMs(300);
                            }
                            if (debugLevel2) Logger.debugln("Xport.UdpShoulderTapThread.run", "Listening for UDP messages on port " + modem.udpShoulderTapPort + " timeout=" + udp_timeout);
                            datagramSocket = new DatagramSocket(modem.udpShoulderTapPort);
                            // Only a positive timeout is applied, because a timeout of 0 would
                            // make receive block with no limit.
                            if (udp_timeout > 0) datagramSocket.setSoTimeout(udp_timeout);
                            modem.setLed(2);
                            datagramPacket  = new DatagramPacket(buffer, buffer.length);
                            datagramSocket.receive(datagramPacket);
                            if (datagramPacket.getLength() > 0)
                            {
                                modem.setLed(1);
                                message         = new String(buffer,0,datagramPacket.getLength());
                                // Uses InetAddress.toString, which includes a "/" separator; the
                                // check below compares getHostAddress instead.
                                String sender   = datagramPacket.getAddress().toString();
                                Logger.log("Xport.UdpShoulderTapThread.run", "Received from " + sender + ":" + datagramPacket.getPort() + ": " + message);

                                // A packet is queued directly only if it contains "<msg" and its
                                // host address equals the configured server IP. Any other packet,
                                // including one from a different host, is treated as a tap and
                                // triggers a poll.
                                if (message.indexOf("<msg") >= 0
                                        && datagramPacket.getAddress().getHostAddress().equals(modem.serverIPAddress))
                                {
                                    Message   new_msg       = new Message();
                                    new_msg.setSender(sender);
                                    new_msg.setDataBuffer(message.getBytes());
                                    modem.receivedMsgQueue.add(new_msg);
                                }
                                else
                                {
                                    modem.pollM2mxmlServer();
                                }
                                modem.setLed(2);
                            }
                            else
                            {
                                if (debug) Logger.debugln("Xport.UdpShoulderTapThread.run", "Empty packet received");
                            }
                        }
                        else
                        {
                            if (debug) Logger.debugln("Xport.UdpShoulderTapThread.run", "Error starting PPP connection, retrying in 60 seconds");
                            // When PPP cannot be started, the thread waits 60 seconds before the
                            // next pass.
                            AvidUtil.waitHere(60);
                        }
                    }
                    catch (IOException ste)
                    {
                        // A receive timeout and a socket closed by stopThread both arrive here as
                        // IOException subclasses; the loop then rechecks runThread.
                        if (debugLevel2) Logger.debugln("Xport.UdpShoulderTapThread.run", "Timeout");
                    }
                    catch (Exception e)
                    {
                        Logger.log("Xport.UdpShoulderTapThread.run",e);
                    }
                    finally
                    {
                        if (datagramSocket != null)
                        {
                            datagramSocket.close();
                            datagramSocket = null;
                        }
                        datagramPacket = null;
                    }
                }

                // Wakes stopThread, which waits on this same object.
                synchronized(this)
                {
                    notify();
                }
            }
            else
            {
                Logger.log("Xport.UdpShoulderTapThread.run", "SERVER_M2MXML_UDP_PORT must be a valid port number to start UDPListener");
            }

            // The modem's reference is cleared and PPP is stopped once the loop ends, even if
            // other users still want the link.
            modem.udpShoulderTapThread = null;
            if (modem.isPPPUp()) modem.stopPPP();

            if (debug) Logger.debugln("Xport.UdpShoulderTapThread.run", "Ended");
        }
        
        /**
         * Clears the run flag and closes the socket, which breaks a blocked receive. It then waits
         * up to 30 seconds for run to signal that it has left its loop.
         */
        public void stopThread()
        {
            if (Logger.isDebug()) Logger.debugln("ATModem.UdpShoulderTapThread.stopThread", "Stopping UDP Listener");
            runThread = false;
            if (datagramSocket != null)
            {
                try
                {
                    datagramSocket.setSoTimeout(1000);
                    datagramSocket.close();
                }
                catch (SocketException se)
                {
                }
            }
            synchronized (this)
            {
                try
                {
                    wait(30000);
                }
                catch (IllegalMonitorStateException imse)
                {
                    Logger.log("ATModem.UdpShoulderTapThread.stopThread","IllegalMonitorStateException in synchronized wait");
                }
                catch (InterruptedException ie)
                {
                    Logger.log("ATModem.UdpShoulderTapThread.stopThread","InterruptedException stopping Thread");
                }
            }
        }

        public String getThreadStatus()
        {
            StringBuffer  status = new StringBuffer(80);

            status.append("runThread=").append(runThread);
            // Reports the modem's IP string together with the listening port and timeout.
            status.append(" Listening on UDP IP ").append(modem.networkIPAddressStr).
                   append(" port ").append(modem.udpShoulderTapPort).append(" timeout=").append(udp_timeout);
            
            if (lastTimeRan > 0)
            {
                // Shows how many seconds have passed since the last loop pass, and only after the
                // loop has run at least once.
                status.append(" Last ran ").append((System.currentTimeMillis() - lastTimeRan)/1000L).append(" sec ");
            }
            return status.toString();
        }

        public long getLastTimeThreadRan()
        {
            return lastTimeRan;
        }
    }
    
    /**
     * Polls the server and then waits the configured interval. The wait is made of 10-second
     * sleeps, so stopThread is noticed within about 10 seconds; a 60000 ms interval means six
     * sleeps.
     */
    static class ServerM2MXMLPollingThread extends ThreadStatus
    {
        private volatile boolean runThread;
        private final ATModem   modem;
        private volatile long   lastTimeRan;

        ServerM2MXMLPollingThread(ATModem modem)
        {
            this.modem    = modem;
        }

        public void run()
        {
            long     pollUntil;
            boolean  debug       = Logger.isDebug();

            if (debug) Logger.debugln("ATModem.ServerM2MXMLPollingThread.run", "Polling server");
 
            // A poll time of 0 or less ends the thread at once and clears the modem's reference to
            // it.
            if (modem.serverM2mxmlPollTime > 0)
            {
                runThread = true;
                setName("ATModem.ServerM2MXMLPollingThread");
                // The loop also ends when polling is disabled, without any call to stopThread.
                while (runThread && modem.serverM2mxmlPollingEnabled)
                {
                    lastTimeRan = System.currentTimeMillis();
                    try {
                        modem.pollM2mxmlServer();
                        // Skips the interval wait when a stop arrived during the poll.
                        if (runThread)
                        {
                            // wait for the message interval time
                            pollUntil = System.currentTimeMillis() + modem.serverM2mxmlPollTime;
                            do
                            {
                                // Waiting in 10-second steps rather than one long sleep lets a
                                // cleared runThread end the wait early.
                                AvidUtil.waitHere(10);
                            } while (runThread && (pollUntil > System.currentTimeMillis()));
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.log("ATModem.ServerM2MXMLPollingThread.run",e);
                    }
                }

                synchronized(this)
                {
                    notify();
                }
            }
            else
            {
                Logger.log("ATModem.ServerM2MXMLPollingThread.run", "SERVER_M2MXML_POLL_TIME must to non zero to start polling");
            }

            runThread = false;
            // Clears the modem's reference so a later start can create a fresh thread.
            modem.serverM2MmxmlPollingThread = null;

            if (debug) Logger.debugln("ATModem.ServerM2MXMLPollingThread.run", "Ended");
        }
        
        /**
         * Clears the flag and waits up to 30 seconds for run to signal; a poll already under way
         * finishes first.
         */
        public void stopThread()
        {
            if (Logger.isDebug()) Logger.debugln("ATModem.ServerM2MXMLPollingThread.stopThread", "Stopping Server polling");
            runThread = false;
            synchronized (this)
            {
                try
                {
                    wait(30000);
                }
                catch (IllegalMonitorStateException imse)
                {
                    Logger.log("ATModem.ServerM2MXMLPollingThread.stopThread","IllegalMonitorStateException in synchronized wait");
                }
                catch (InterruptedException ie)
                {
                    Logger.log("ATModem.ServerM2MXMLPollingThread.stopThread","InterruptedException stopping Thread");
                }
            }
        }

        public String getThreadStatus()
        {
            StringBuffer  status = new StringBuffer(80);

            status.append("runThread=").append(runThread);
            // The interval is shown in whole seconds, so 90500 ms is shown as 90.
            status.append(" Polling every ").append((modem.serverM2mxmlPollTime/1000L)).append(" sec ");
            
            if (lastTimeRan > 0)
            {
                status.append(" Last ran ").append((System.currentTimeMillis() - lastTimeRan)/1000L).append(" sec ");
            }
            return status.toString();
        }

        public long getLastTimeThreadRan()
        {
            return lastTimeRan;
        }
    }
}
