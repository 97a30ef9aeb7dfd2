/*
 * Drives a Mobitex radio modem over a serial port through a MascDriver and answers the ADRadio
 * calls of the application. start resets state, reads configuration when an application is given,
 * powers the radio through M2M_IO, creates the driver and registers this object as its listener,
 * then confirms the link by obtaining the terminal MAN. Outgoing data are wrapped in AvidMPAK
 * packets, and sendAvidMPAK blocks on sendNotifier until a driver callback or stop sets sentOK and
 * notifies, or until 45 seconds pass. Incoming MPAKs go into receivedMsgQueue for the receive
 * methods, while network events update the shared radioStatus and the LEDs. A RadioErrorIndicator
 * thread blinks the LEDs while the radio is out of range or disabled, and the watchdog is kicked
 * around the blocking steps.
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
import com.brivonia.avidirector.WatchDogMonitoredClass;
import com.brivonia.avidirector.WatchDogTimer;
import com.dalsemi.system.ArrayUtils;
import com.dalsemi.system.IllegalAddressException;

import java.io.IOException;
import java.util.Timer;

import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

import se.elnolia.erv.mobitex.modem.masc.MascAdapter;
import se.elnolia.erv.mobitex.modem.masc.MascDriver;
import se.elnolia.erv.mobitex.modem.masc.MascMpak;
import se.imsys.system.SNAP;

/**
 * The driver calls the listener methods below (mpakReceived, mpakSent, error and the rest) on its
 * own thread, so they share started, radioStatus and the send flags with the application threads
 * that call start, send and receive.
 */
public final class Boomer3 extends MascAdapter implements ADRadio, ADConstants, Runnable, WatchDogMonitoredClass {
  /**
	 * $Revision: 4 $
	 */
  public final static String REVISION = "$Revision: 4 $";

  /**
   * Default for radioName, and the property key prefix that start falls back to when none was set.
   */
  static final String RADIO_NAME = "Boomer3";

  /**
   * Configuration keys are built as propertyKeyName + '.' + suffix, so with the default prefix
   * this one reads "Boomer3.MOBITEX_GATEWAY_ADDRESS".
   */
  static final String CONFIG_FILE_MOBITEX_GATEWAY_ADDRESS="MOBITEX_GATEWAY_ADDRESS";
  static final String CONFIG_FILE_MOBITEX_GATEWAY_HPID="MOBITEX_GATEWAY_HPID";
  static final String CONFIG_FILE_ENCRYPT_MPAK="ENCRYPT_MPAK";
	public final static int DEFAULT_BAUD_RATE=9600;

  /**
   * Upper bound in milliseconds that sendAvidMPAK waits on sendNotifier for a send outcome; if no
   * callback arrives in time, the send counts as failed.
   */
  static final int MAX_MOBITEX_WAIT_TIME=45000; // 45 seconds
  /**
   * Timeout in milliseconds given to the watchdog when this radio is registered in start.
   */
  static final int WATCH_DOG_TIMEOUT = 120000; // 2 minutes
  /**
   * Shared status holder; it is also the monitor that getRSSI waits on and that handleFrame
   * notifies when a signal reading arrives.
   */
  public RadioStatus radioStatus=new RadioStatus();

  /**
   * Applied to every MPAK built by sendDataString and sendDataByteArray; read from configuration
   * with a default of true.
   */
  boolean encrypt;
  MascDriver md;
  /**
   * Zero means the MAN is not yet known. getRadioMSN polls the driver while it is zero, and
   * mpakReceived compares incoming senders with it to spot packets returned by the network.
   */
  int terminalMan;
  int serverAddress;
  int serverHPID;
  String serialPortName;
  public int serialPortBaudRate;
  /**
   * Parsed from the digits after "serial" in serialPortName and used by start to turn on RTS/CTS
   * flow control.
   */
  int serialPortNum;
  protected int serialPortTimeout;
  int slotNumber;

  // Serial Port Information
  int  serialPortAddress; // Not used in Mobitex
  int   controlRegAddress; // Not used in Mobitex


  protected M2M_IO m2m_io;

	/**
	 * True only after startNetworkConnection has obtained a MAN. sendAvidMPAK refuses to send
	 * while it is false, and stop clears it.
	 */
	private volatile boolean started;
	/**
	 * Incremented by each listener callback so that log lines can be ordered.
	 */
	private volatile int eventCounter;
	private Thread thread;
	private volatile boolean threadRunning;
	/**
	 * Lock and condition for the send handshake. sendAvidMPAK waits on it, and each callback that
	 * decides the outcome sets sentOK, clears waitingForSendAcknowledgement and calls notifyAll
	 * while holding it.
	 */
	private transient Object sendNotifier=new Object();
	private volatile boolean waitingForSendAcknowledgement;
	private volatile boolean sentOK;
	/**
	 * Filled by mpakReceived on the driver thread and drained by the blocking waitUntilGet calls
	 * in the receive methods; start and stop empty it.
	 */
	private Queue receivedMsgQueue=new Queue(64);
	/**
	 * Non-null while an indicator thread should keep blinking. Setting it to null makes the
	 * running thread leave its loop at the next check.
	 */
	RadioErrorIndicator radioErrorIndicator;
	protected String radioName;
	protected String radioDescription;
	protected String propertyKeyName;
  protected AVIDirectorMain app;
  protected Communicator communicator;
  protected WatchDogTimer watchDogTimer;
  protected Timer timer;
  protected int ledColor;
	/**
	 * start reads configuration only while this is false.
	 */
	private boolean configurationRead;

	/**
	 * Default constructor
	 */
	public Boomer3() {
		// Only names are set here; the serial port, the driver and the watchdog are set up when
		// start runs.
		radioName=RADIO_NAME;
		radioDescription="Boomer III Mobitex Radio";
		configurationRead=false;
	}
	//---------------------------------------------------
	// ADRadio methods
	//---------------------------------------------------
	//---------------------------------------------------
	public final boolean start(AVIDirectorMain app, Communicator communicator) {
		this.app=app;
		this.communicator=communicator;
		Logger.debugln("Boomer3.start", "Initializing Wavenet Boomer3 radio "+" Ver:"+AvidUtil.getVersion(REVISION));

		// A second start first stops the existing driver so that the serial port is released
		// before a new MascDriver opens it.
		if(started){
			Logger.log("Boomer3.start", "WARNING-Radio has already been started");
			stopNetworkConnection();
		}

		boolean debug=Logger.isDebug();
		// The prefix has to be set before readConfiguration and watchdog registration, because
		// both use it.
		if(propertyKeyName==null){
			propertyKeyName=RADIO_NAME;
		}

		// Status starts optimistic (in range, on, enabled) so that the first send is not refused
		// before any network event has arrived.
		started=false;
		terminalMan=0;
		radioStatus.inRange=true;
		radioStatus.radioTurnedOn=true;
		radioStatus.radioEnabled=true;
		waitingForSendAcknowledgement=false;
		// Drops MPAKs left from an earlier session.
		receivedMsgQueue.empty();

		// Created once and kept across restarts.
		if(timer==null){
			timer=new Timer("M2MApp.AeroComm_Timer");
		}

		// With an application, the I/O, the watchdog and the configuration come from it, and
		// registration uses propertyKeyName.
		if(app!=null){
			m2m_io=app.getM2M_IO();
			watchDogTimer=app.getWatchDogTimer();
			watchDogTimer.registerWatchDogMonitoredItem(this, propertyKeyName, WATCH_DOG_TIMEOUT);

			if(configurationRead==false){
				readConfiguration(app.getConfiguration());
			}
		}else{
			if(m2m_io==null){
				m2m_io=new M2M_IO();
			}

			if(watchDogTimer==null){
				watchDogTimer=new WatchDogTimer();
			}
			watchDogTimer.registerWatchDogMonitoredItem(this, radioName, WATCH_DOG_TIMEOUT);

			if(serialPortName==null){
				serialPortName="serial3";
				serialPortNum=3;
			}
			
			if(serialPortBaudRate==0){
				serialPortBaudRate=DEFAULT_BAUD_RATE;
			}
		}

		try{
			slotNumber=0;
			// Both LEDs stay lit while initialisation runs; success ends on green and failure
			// leaves them as startNetworkConnection set them.
			setLed(3);

      // Repeated here because configuration may have given no SERIAL_PORT key, which leaves
      // serialPortName null even when an application is present.
      if (serialPortName==null){
      	serialPortName="serial3";
      	serialPortNum=3;
      }

			serialPortAddress=0;

			if(debug){
				Logger.debugln("Boomer3.start", "Enabling M2M Radio serialPort "+serialPortName);
			}

			// Flow control goes by port number, so serialPortNum has to agree with serialPortName
			// at this point.
			SNAP.setRTSCTSFlowControlEnable(serialPortNum, true);
			started=startNetworkConnection();
		}catch(Exception e){
			Logger.log("Boomer3.start", "Exception", e);
		}finally{
			// On success the LEDs run off, green, red, both and end on green, with 100 ms between
			// steps.
			if(started==true){
				Logger.log("Boomer3.start", getRadioName()+" started successfull MAN="+terminalMan);
	      setLed(0);
				AvidUtil.waitHereMs(100);
	      setLed(2);
				AvidUtil.waitHereMs(100);
	      setLed(1);
				AvidUtil.waitHereMs(100);
	      setLed(3);
				AvidUtil.waitHereMs(100);
	      setLed(2);
			}else{
				Logger.log("Boomer3.start", getRadioName()+" Finished but problems initializing, MAN="+terminalMan);
				if(app!=null){
					app.fatalError(5, "Boomer3.start-Cannot initialize the radio modem.");
				}else{
					Logger.log("Boomer3.start", "Cannot initialize the radio modem - FATAL ERROR");
				}
			}
			// Runs in finally, so the radio is unmonitored after startup whatever the outcome.
			watchDogTimer.stopMonitoringItem(this);
		}
		return started;
	}
//---------------------------------------------------
	public boolean start(){
		// Standalone start: no application, so defaults are used and fatal errors are only logged.
		return start((AVIDirectorMain)null, null);
	}
//---------------------------------------------------
	public final boolean isStarted(){
		return started;
	}
//---------------------------------------------------
	public boolean readConfiguration(Configuration config){
		boolean rc=false;
		int index;

		try{
			if(Logger.isDebug()){
				Logger.debugln("Boomer3.readConfiguration", "Reading configuration data");
			}

			serverAddress=config.getItem(propertyKeyName+'.'+CONFIG_FILE_MOBITEX_GATEWAY_ADDRESS, 103087);
			serverHPID=config.getItem(propertyKeyName+'.'+CONFIG_FILE_MOBITEX_GATEWAY_HPID, 137);
			// getPropertyKeyName returns the same propertyKeyName field, so this key uses the same
			// prefix as the others.
			encrypt=config.getItem(getPropertyKeyName()+'.'+CONFIG_FILE_ENCRYPT_MPAK, true);

      // This key has no default, so serialPortName may become null, in which case start falls back
      // to serial3.
      serialPortName=config.getItem(propertyKeyName+'.'+"SERIAL_PORT");
      if (serialPortName!=null){
      	index=serialPortName.indexOf("serial");
      	if (index>=0){
          // Takes the text after "serial": "serial1" gives index 0 and parses "1", and
          // "com_serial12" gives index 4 and parses "12".
          serialPortNum=AvidUtil.parseInt(serialPortName.substring(index+6));
          // A result of Integer.MAX_VALUE is treated as unparseable and becomes port 0.
          if (serialPortNum==Integer.MAX_VALUE){
          	serialPortNum=0;
          }
      	}
      }
      
      serialPortBaudRate=config.getItem(propertyKeyName+'.'+"SERIAL_PORT_BAUDRATE", DEFAULT_BAUD_RATE);
      serialPortTimeout=config.getItem(propertyKeyName+'.'+"SERIAL_PORT_TIMEOUT", 3000);
      // Static setter, so the inversion flag applies to M2M_IO as a whole and not only to this
      // radio.
      M2M_IO.setInvertRadioPowerOnSignal(config.getItem(propertyKeyName+'.'+"INVERT_RADIO_PWRON", false));

			Logger.log("Boomer3.readConfiguration", "Configuration read, initializing modem radio");
			rc=true;
		}catch(Exception e){
			Logger.log("Boomer3.readConfiguration", e);
		}
		return rc;
	}
//---------------------------------------------------
	/**
	 *
	 * @return boolean   true=success
	 */
	public boolean startRadioConnection(){
		boolean debug=Logger.isDebug();
		boolean rc=isStarted();

		if(rc==false){
			try{
				rc=start((AVIDirectorMain)null, null);
			}catch(Exception e){
				Logger.log("Boomer3.startRadioConnection", e);
			}
		}
		
		if(debug==true){
			if(rc==true){
				Logger.debugln("Boomer3.startRadioConnection", "Started OK");
			}else{
				Logger.debugln("Boomer3.startRadioConnection", "Error Starting");
			}
		}
		
		return rc;
	}
//---------------------------------------------------
	public final boolean setRadioOn(boolean on){
		if(m2m_io!=null){
			if(on){
				boolean radioWasOn=m2m_io.getRadioPwrOn();
				boolean rc=m2m_io.setRadioPwrOn(true);

				// If radio was previously turned off, it take some time for it to initialize
				// So wait 15 seconds before returning.
				if((rc==true)&& (radioWasOn==false)){
				  if(Logger.isDebug()){
				  	Logger.debugln("Boomer3.setRadioOn", "Waiting 15 seconds for Radio to initialize");
				  }
					AvidUtil.waitHere(15);
				}
				return rc;
			}else{
				return m2m_io.setRadioPwrOn(false);
			}
		}else{
			return false;
		}
	}
//---------------------------------------------------
	/**
	 * Notifies waiting threads that this thread has started, then ends
	 */
	public final void run(){
		Logger.debugln("Boomer3.run", "Starting");
		threadRunning=true;

    // Notify waiting processes that we have started
		synchronized (this){
			this.notifyAll();
		}

		threadRunning=false;
		Logger.debugln("Boomer3.run", "Ending");
	}
//---------------------------------------------------
	/**
	 * Stops the MASC driver and turns the radio off
	 *
	 */
	public final boolean stop(){
		boolean debug=Logger.isDebug();

		if(debug==true){
			Logger.debugln("Boomer3.stop", "Stopping");
		}

		threadRunning=false;
		started=false;
		radioStatus.inRange=true;
		// Clearing the field makes a running RadioErrorIndicator leave its loop, and that thread
		// then finishes its last pass before it exits.
		radioErrorIndicator=null;
		
		if(waitingForSendAcknowledgement==true){
			synchronized(sendNotifier){
				waitingForSendAcknowledgement=false;
				sentOK=false;
				sendNotifier.notifyAll();
			}
		}

		if(md!=null){
			try{
				if(debug==true){
					Logger.debugln("Boomer3.stop", "Stopping MASCdriver");
				}
				md.stopDriver();
				if(debug==true){
					Logger.debugln("Boomer3.stop", "MASCDriver stopped");
				}
			}catch(IOException e){
				Logger.log("Boomer3.stop", "IOException stopping driver", e);
			}
		}

		if(debug==true){
			Logger.debugln("Boomer3.stop", "Turning Radio OFF");
		}
		setRadioOn(false);
		setLed(0);
		receivedMsgQueue.empty();
		
		// The watchdog is cancelled only in standalone mode, where start created it. It is set to
		// null either way, so a later standalone start builds a new one.
		if(watchDogTimer!=null){
			watchDogTimer.removeMonitoredItem(this);
			if(app==null){
				watchDogTimer.cancel();
			}
			watchDogTimer=null;
		}

		if(debug==true){
			Logger.debugln("Boomer3.stop", "Stopped");
		}
		return true;
	}
//---------------------------------------------------
	/**
	 *
	 * Turns the power to the radio transceiver on
	 *
	 * @return boolean  true
	 */
	public final boolean resetRadio(){
		boolean rc=false;
		Logger.debugln("Boomer3.resetRadio","Resetting Radio");

		boolean watchDogTimerMonitored=watchDogTimer.isMonitoringItem(this);
		if(watchDogTimerMonitored==false){
			watchDogTimer.startMonitoringItem(this);
		}else{
			watchDogTimer.resetWatchDogTimer(this);
		}

		setRadioOn(true);
		rc=true;
		Logger.debugln("Boomer3.resetRadio","Radio reset correctly");

		if(watchDogTimerMonitored==false){
			watchDogTimer.stopMonitoringItem(this);
		}
		return rc;
	}
//---------------------------------------------------
	/**
	 *
	 * Logs the requested power state of the radio transceiver
	 *
	 */
	public final boolean powerRadio(boolean on){
		// Only logs the request and returns true; power is switched through setRadioOn.
		Logger.debugln("Boomer3.powerRadio","Powering Radio = "+on);
		return true;
	}
//---------------------------------------------------
	/**
	 * Start radio.
	 *
	 */

	public boolean startNetworkConnection(){
		boolean rc=false;
		boolean debug=Logger.isDebug();

		if (debug){
			Logger.debugln("Boomer3.startNetworkConnection","Starting "+getRadioName()+" port "+serialPortName+" @ "+serialPortBaudRate+" baud");
		}

		try{
			// Reset the Radio
		  rc=resetRadio();

			if(rc==true){
				if (debug){
					Logger.debugln("Boomer3.startNetworkConnection","Waiting for "+getRadioName()+" Modem to Initialize");
				}

				if(debug==true){
					Logger.debugln("Boomer3.startNetworkConnection","Starting Mobitex MASC driver");
				}
				// Red while the driver starts; green on success, or both LEDs if no MAN arrives.
				setLed(1);

				// Start Driver
        watchDogTimer.resetWatchDogTimer(this);
        // Opening the driver can throw NoSuchPortException, PortInUseException or
        // UnsupportedCommOperationException, which are logged in the catch blocks below.
        md=new MascDriver(serialPortName);
		    // From here on, the driver delivers frames and events to the listener methods of this
		    // class.
		    md.addMascListener(this);
				if(debug==true){
					Logger.debugln("Boomer3.startNetworkConnection","MascDriver started");
				}

				// First test working correctly by asking for the MAN number
        if(debug==true){
        	Logger.debugln("Boomer3.startNetworkConnection","Asking for MAN");
        }

        // Reset to zero so that getRadioMSN queries the modem instead of returning a MAN kept from
        // an earlier session.
        terminalMan=0;
        getRadioMSN();

        if(terminalMan>0){
        	rc=true;
        	if(debug==true){
        		Logger.debugln("Boomer3.startNetworkConnection","TerminalMAN="+terminalMan);
        	}

        	radioStatus.carrierName="Velocita";    // hardcoded
          setLed(2);
        }else{
        	rc=false;
          Logger.log("Boomer3.startNetworkConnection","ERROR, cannot determine device MAN number");
          setLed(3);

					// Same fatal code 5 as in start, so a missing MAN can be reported twice: here
					// and again in start's finally block.
					if(app!=null){
						app.fatalError(5, "Boomer3.startNetworkConnection-Cannot initialize the radio modem");
					}else{
						Logger.log("Boomer3.startNetworkConnection", "Cannot initialize the radio modem - FATAL ERROR");
					}
        }
			}else{
				Logger.log("Boomer3.startNetworkConnection", "Radio didn't reset correctly, cannot start");
			}
    }catch(IOException e){
      Logger.log("Boomer3.startNetworkConnection", "IO Exception on Boomer3 serial port");
		}catch(NoSuchPortException ne){
      Logger.log("Boomer3.startNetworkConnection", "Specified serial port ("+serialPortName+") does not exist");
		}catch(PortInUseException pe){
      Logger.log("Boomer3.startNetworkConnection", "Serial port "+serialPortName+" is in use by another application");
		}catch(IllegalAddressException ae){
	 	  Logger.log("Boomer3.startNetworkConnection", ae);
    }catch(UnsupportedCommOperationException ue){
	 	  Logger.log("Boomer3.startNetworkConnection", "Unable to configure port:"+serialPortName);
    }catch(Exception e){
	 	  Logger.log("Boomer3.startNetworkConnection", "Exception", e);
		}

		// Kicks the watchdog after the blocking steps above, which include up to 15 seconds of MAN
		// polling.
		watchDogTimer.resetWatchDogTimer(this);
  	return rc;
  }
//---------------------------------------------------
  public boolean stopNetworkConnection(){
		boolean rc=false;
  	boolean debug=Logger.isDebug();

    if(md!=null){
			try{
				if(debug==true){
					Logger.debugln("Boomer3.stopNetworkConnection", "Stopping MASCdriver");
				}
        watchDogTimer.resetWatchDogTimer(this);
				md.stopDriver();
				if(debug==true){
					Logger.debugln("Boomer3.stopNetworkConnection", "MASCDriver stopped");
				}
			}catch(IOException e){
				Logger.log("Boomer3.stopNetworkConnection", "IOException stopping driver", e);
			}
		}
		return rc;
  }
//---------------------------------------------------
  /**
   * <p><b>Method:</b> isNetworkActive<br>
   *  Test to see if the radio is started and in range.
	 *
	 */
	public boolean isNetworkActive()
  {
    // Both conditions must hold: a started radio that has reported leaving network contact is not
    // active.
    return started && radioStatus.inRange;
  }
  //---------------------------------------------------
	public final String receiveDataString(){
		return receiveDataString(0);
	}
//---------------------------------------------------
	public final String receiveDataString(int timeoutMs){
		String rc=null;
		AvidMPAK msg=(AvidMPAK)receivedMsgQueue.waitUntilGet(timeoutMs);

		if(msg!=null){
			rc=msg.getDataString();
		}
		return rc;
	}
//---------------------------------------------------
	/**
   * <p><b>Method:</b> receiveDataByteArray<br>
   *@param dataBuf
   *@param maxLength
   * @param offset location in buffer to start placing data
	 *
	 */
	public final int receiveDataByteArray(byte[] dataBuf, int offset, int maxLength){
		return receiveDataByteArray(dataBuf, offset, maxLength, 0);
	}
	//---------------------------------------------------
	/**
   * <p><b>Method:</b> receiveDataByteArray<br>
	 *
   * @param dataBuf
   * @param offset location in buffer to start placing data
   *@param maxLength
	 *
	 */
	public final int receiveDataByteArray(byte[] dataBuf, int offset, int maxLength,
		int timeoutMs){

		// Returns the number of bytes copied, or 0 when no MPAK arrived or it had no data. The
		// caller must leave room from offset. Example: a 120-byte MPAK with maxLength 100 copies
		// 100 bytes and returns 100, and the other 20 bytes are lost because the MPAK has left the
		// queue.
		int len=0;
		AvidMPAK msg=(AvidMPAK)receivedMsgQueue.waitUntilGet(timeoutMs);
		if(msg!=null){
			byte dataBuf2[]=msg.getDataBuffer();
			if(dataBuf2!=null){
				len=dataBuf2.length;
				if(len<=maxLength){
					ArrayUtils.arraycopy(dataBuf2, 0, dataBuf, offset, len);
				}else{
					ArrayUtils.arraycopy(dataBuf2, 0, dataBuf, offset, maxLength);
					len=maxLength;
				}
			}
		}
		return len;
	}
	//---------------------------------------------------
	/**
   * <p><b>Method:</b> sendDataString<br>
   * Sends the string as an MPAK to the configured server.<br>
	 *
   *@param dataStr
   *@return true if the MPAK was sent
	 *
	 */
	public final boolean sendDataString(String dataStr){
		boolean rc=false;
		Logger.debugln("Boomer3.sendDataString", "Server="+serverAddress+" dataStr="+dataStr);

    try{
	    AvidMPAK mpak=new AvidMPAK();
      mpak.setAddressee(serverAddress);
      mpak.setHPID(serverHPID);
      mpak.setPacketType(AvidMPAK.AVIDMPAK_TYPE_DATA);
      int len=dataStr.length();
      // Strings longer than MAX_AVIDMPAK_SIZE characters are cut to that size and logged, not
      // refused.
      if(len>AvidMPAK.MAX_AVIDMPAK_SIZE){
      	Logger.log("Boomer3.sendDataString", "Data String truncated, length="+len+" "+dataStr);
      	dataStr=dataStr.substring(0, AvidMPAK.MAX_AVIDMPAK_SIZE);
      }

      mpak.setDataString(dataStr);
		  mpak.setPacketEncryption(encrypt);

			rc=sendAvidMPAK(mpak);
    }catch(Exception e){
      Logger.log("Boomer3.sendDataString", "Exception", e);
    }
		return rc;
	}
	//---------------------------------------------------
	/**
   * <p><b>Method:</b> sendDataByteArray<br>
	 * @param messageBuf
   *@return true if the MPAK was sent
	 *
	 */
	public final boolean sendDataByteArray(byte[] messageBuf){
		boolean rc=false;
		Logger.debugln("Boomer3.sendDataByteArray", "Server="+serverAddress+" dataStr="+messageBuf);

    try{
	    AvidMPAK mpak=new AvidMPAK();
      mpak.setAddressee(serverAddress);
      mpak.setHPID(serverHPID);
      mpak.setPacketType(AvidMPAK.AVIDMPAK_TYPE_DATA);
      int len=messageBuf.length;
      if(len>AvidMPAK.MAX_AVIDMPAK_SIZE){
      	Logger.log("Boomer3.sendDataByteArray", "Data array truncated, length="+len);
      	byte[] messageBuf2=new byte[AvidMPAK.MAX_AVIDMPAK_SIZE];
      	System.arraycopy(messageBuf, 0, messageBuf2, 0, AvidMPAK.MAX_AVIDMPAK_SIZE);
      	messageBuf=messageBuf2;
      	messageBuf2=null;
      }

      mpak.setDataBuffer(messageBuf);
		  mpak.setPacketEncryption(encrypt);
			rc=sendAvidMPAK(mpak);
    }catch(Exception e){
      Logger.log("Boomer3.sendDataByteArray", "Exception", e);
    }
		return rc;
	}
	//---------------------------------------------------
	/**
	 * Get the maximum length of a message
	 *
	 */
  public int getMaximumMessageSize(){
  	return AvidMPAK.MAX_AVIDMPAK_SIZE;
  }
	//---------------------------------------------------
  /**
	 * This command is meaningless with the Mobitex network, as such it is unsupported.
	 *
	 */
  public boolean pollM2mxmlServer(){
    // Always false.
    return false;
  }
	//---------------------------------------------------
  /**
	 * Set a feature of the radio that is implementation dependent
	 *
	 */
  public boolean setRadioFeature(int feature, Object[] data){
    // No features are supported; always returns false.
    return(false);
  }
	//---------------------------------------------------
	/**
	 * Returns the RSSI
	 *
	 */
	public int getRSSI()
	{
	  radioStatus.rssi = -1;

		int rc = radioStatus.rssi;

		md.addInformationFrame("F A02:");

  //synchronized in order to protect notify
		synchronized(radioStatus){
			if (radioStatus.rssi == -1){
			  // If it's already notified, don't wait it again.
				try{
					radioStatus.wait(10000);   // Wait up to 10 seconds
				}catch(IllegalMonitorStateException e){
					Logger.log("Boomer3.getRSSI", "IllegalMonitorStateException in synchronized wait for sendNotifier");
				}catch(InterruptedException e){
					// Continue processing
				}
			}
		}
		
		rc = radioStatus.rssi;
		return rc;
	}
	//---------------------------------------------------
	/**
	 * Returns a string containing the status of the radio tranceiver
	 *
	 */
	public String getStatusString()
	{
		// Always returns an empty string.
		return "";
	}
//---------------------------------------------------
// MOBITEX ONLY METHODS
//---------------------------------------------------
	/**
	 * Set the LED to a predefined status.
	 *  @param  color
	 *
	 */

	public void setLed(int color){
		// sets the led
		if(m2m_io!=null){
			ledColor=color;
			switch(color){
			case 0: // Off
				m2m_io.setRadioGreenLedOn(false);
				m2m_io.setRadioRedLedOn(false);
				break;
			case 1: // RED
				m2m_io.setRadioGreenLedOn(false);
				m2m_io.setRadioRedLedOn(true);
				break;
			case 2: // GREEN
				m2m_io.setRadioGreenLedOn(true);
				m2m_io.setRadioRedLedOn(false);
				break;
			case 3: // GREEN and Red
				m2m_io.setRadioGreenLedOn(true);
				m2m_io.setRadioRedLedOn(true);
				break;
			}
		}
	}
	/**
	 * Temporarily display an error code on the LEDs
		*@param  code  Description of the Parameter
		*@param  sec
		*@param noiseOnTimeMs
		*@param numberOfRepeats
	 *
	 */
	public void flashLED(int code, int sec, int noiseOnTimeMs, int numberOfRepeats){
		if (app != null && app !=null ){
		  app.flashLED(2, code, sec, noiseOnTimeMs, numberOfRepeats);
		}
	}
	//---------------------------------------------------
	/**
	 * Get the application to flash the specified error code in a separate background thread
	 *
	 */
	public  void flashLEDBackground(int code, int sec, int noiseOnTimeMs, int numberOfRepeats)
	{
	  if (app != null && app !=null ){
		  app.flashLEDBackground(2, code, sec, noiseOnTimeMs, numberOfRepeats);
		}
	}

	//---------------------------------------------------
  public boolean isFlashingLEDBackground(){
		if (app!=null ){
			return app.isFlashingLEDBackground();
		}
		return false;
	}

  //---------------------------------------------------
	/**
   * <p><b>Method:</b> updateInRangeStatus<br>
   *  Updates the in-range status and indicates a change on the LEDs
	 *
	 */
	public void updateInRangeStatus(boolean inRange){
		if(inRange!=radioStatus.inRange){
			radioStatus.inRange=inRange;
			if(inRange==true){
				radioErrorIndicator=null;
				setLed(0);
				AvidUtil.waitHereMs(500);
        setLed(2);
				AvidUtil.waitHereMs(300);
        setLed(1);
				AvidUtil.waitHereMs(300);
        setLed(2);
			}else{
				startRadioErrorIndicator();
			}
		}
	}
	//---------------------------------------------------
	/**
   * <p><b>Method:</b> updateRadioEnabledStatus<br>
   *  Updates the radio enabled status and indicates a change on the LEDs
	 *
	 */
	public void updateRadioEnabledStatus(boolean radioEnabled){
		if(radioEnabled!=radioStatus.radioEnabled){
			radioStatus.radioEnabled=radioEnabled;
			if(radioEnabled==true){
				radioErrorIndicator=null;
				setLed(0);
				AvidUtil.waitHereMs(500);
        setLed(2);
				AvidUtil.waitHereMs(300);
        setLed(1);
				AvidUtil.waitHereMs(300);
        setLed(2);
			}else{
				startRadioErrorIndicator();
			}
		}
	}
	//---------------------------------------------------
	public void startRadioErrorIndicator(){
		if(radioErrorIndicator==null){
			radioErrorIndicator=new RadioErrorIndicator(this);
			radioErrorIndicator.start();
		}
	}
	//---------------------------------------------------
	public void stopRadioErrorIndicator(){
		// The running thread sees the null field at its next loop check and ends.
		radioErrorIndicator=null;
	}
	//---------------------------------------------------
	/**
	 * Send a message to the previously specified server
	 *
	 */
	public final boolean sendAvidMPAK(AvidMPAK mpak){
		if(started==false){
			return false;
		}

		boolean debug=Logger.isDebug();
		boolean rc=false;
		setLed(1);
		boolean watchDogTimerMonitored=watchDogTimer.isMonitoringItem(this);

		if(watchDogTimerMonitored==false){
			watchDogTimer.startMonitoringItem(this);
		}else{
			watchDogTimer.resetWatchDogTimer(this);
		}

    try{
			// Sends only when enabled, turned on and in range; otherwise the MPAK is discarded and
			// false is returned.
			if((radioStatus.radioEnabled==true) && (radioStatus.radioTurnedOn==true)){
				if(radioStatus.inRange==true){
			    synchronized (sendNotifier){
			    	waitingForSendAcknowledgement=true;
			    	sentOK=false;
			      md.sendMpak(mpak);
		        if(debug==true){
		        	Logger.debugln("Boomer3.sendAvidMPAK", "MPAK sent, waiting for status");
		        }

						try{
							sendNotifier.wait(MAX_MOBITEX_WAIT_TIME);
					  }catch(IllegalMonitorStateException e){
						  Logger.log("Boomer3.sendAvidMPAK", "IllegalMonitorStateException in synchronized wait for sendNotifier");
						}catch(InterruptedException e) {
						  Logger.log("Boomer3.sendAvidMPAK", "InterruptedException in synchronized wait for sendNotifier");
						}
				  }
			    rc=sentOK;
			  }else{
		      if(debug==true){
		      	Logger.debugln("Boomer3.sendAvidMPAK", "Not in range, cannot send");
		      }
			  }
			}else{
		    if(debug==true){
		    	if(radioStatus.radioEnabled==false){
		    		Logger.debugln("Boomer3.sendAvidMPAK", "Radio is not enabled on network - discarding message");
		    	}else if(radioStatus.radioTurnedOn==false){
		    		Logger.debugln("Boomer3.sendAvidMPAK", "Radio is not turned on - discarding message");
		    	}
		    }
		    rc=false;
			}
	  }catch(Exception e){
  	  Logger.log("Boomer3.sendAvidMPAK","Exception", e);
	  }finally{
	    if(debug==true){
	    	Logger.debugln("Boomer3.sendAvidMPAK","Status="+rc);
	    }
      // Runs on every path, including the early-discard branches, so the LEDs go back to green
      // after any attempt.
      setLed(2);

			if(watchDogTimerMonitored==false){
				watchDogTimer.stopMonitoringItem(this);
			}
    }
		return rc;
	}
//---------------------------------------------------
	/**
	 * Sends the MPAK to the given server address and HPID
	 *
	 */
	public final boolean sendAvidMPAK(AvidMPAK mpak, int serverAddress, int serverHPID){

		boolean rc=false;

		Logger.debugln("Boomer3.sendAvidMPAK", "Server="+serverAddress+" hpid="+serverHPID);

		try{
		  mpak.setAddressee(serverAddress);
		  mpak.setHPID(serverHPID);
			rc=sendAvidMPAK(mpak);
		}catch(Exception e){
  	  Logger.log("Boomer3.sendAvidMPAK","Exception", e);
		}finally{
		}
		return rc;
	}
	//---------------------------------------------------
	/**
	 * A MASC frame has been received
	 *
	 */
	public final void mascFrameReceived(String frame){
		// Raw frame tracing is logged only at debug level 2 or higher.
		if(Logger.getDebugLevel()>=2){
			if(frame!=null){
				Logger.debugln("Boomer3", "In: "+frame);
			}
		}
	}
//---------------------------------------------------
	/**
	 * A MASC frame has been sent
	 *
	 */
	public final void mascFrameSent(String frame){
		if(Logger.getDebugLevel()>=2){
			if(frame!=null){
				Logger.debugln("Boomer3", "Out: "+frame);
			}
		}
	}
//---------------------------------------------------
	/**
	 * A MPAK has been received
	 *
	 */
	public final void mpakReceived(MascMpak mpak){

		if(mpak!=null){
			setLed(1);

			AvidMPAK avidMpak=new AvidMPAK(mpak);

			if(Logger.getDebugLevel()>=2){
				Logger.debugln("Boomer3", "MPAK received: "+avidMpak.getDataString()+" "+AvidUtil.getByteArrayAsHexString(avidMpak.getDataBuffer(), ','));
			}

			if(avidMpak.sender==terminalMan){
				Logger.log("Boomer3", "MPAK bounced back, Traffic State="+avidMpak.getMpakTrafficState());
				flashLED(avidMpak.getMpakTrafficState(), 3, 250, 2);
			}else{
				// The LED stays red from the line above until the MPAK has been queued.
				receivedMsgQueue.add(avidMpak);
				avidMpak=null;
				setLed(2);
			}
		}
		updateRadioEnabledStatus(true);
	}
//---------------------------------------------------
	/**
	 *  A MPAK has been sent
	 *
	 */
	public final void mpakSent(){
		// Success path of the send handshake: the waiting sender gets sentOK true.
		eventCounter++;
		Logger.debugln("Boomer3", "Event#"+eventCounter+": MPAK was sent to the network");

		if(waitingForSendAcknowledgement==true){
			synchronized(sendNotifier){
				waitingForSendAcknowledgement=false;
				sentOK=true;
				sendNotifier.notifyAll();
			}
		}
		updateRadioEnabledStatus(true);
	}
//---------------------------------------------------
	/**
	 * A<LF> frame has been received
	 *
	 */
	public final void handleFrame(String frame){
		boolean debug=Logger.isDebug();
		int sid=0;
		boolean handled=false;

		switch(frame.charAt(0)){
		case 'F':
			switch(frame.charAt(2)){
			case 'A':
        sid=AvidUtil.parseInt(frame.substring(3, 5));
        switch(sid){

        // Signal Quality
        case 2:
          int rssi = -1;

          rssi = AvidUtil.parseIntHex(frame.substring(6, 8));
          // Integer.MAX_VALUE marks an unparsable value. In that case nothing is stored or
          // notified, and getRSSI waits out its 10 seconds and returns -1.
          if ( rssi != Integer.MAX_VALUE){
  				  synchronized (radioStatus){
						  radioStatus.rssi=rssi;
				      radioStatus.notifyAll();
					  }
          }

          handled=true;
        break;
        }
      break;

			default:
			  break;
		  }
		  break;

		default:
			if(debug==true){
				Logger.debugln("Boomer3.handleFrame", "Unknown MASC Frame. Data="+frame);
			}
		// Frames not starting with 'F' return here, after the debug log, so they skip the handled
		// check below.
		return;
		}

		if(debug==true){
			if(handled==false){
				Logger.debugln("Boomer3.handleFrame", "Unknown MASC Frame. Data="+frame);
			}else{
				Logger.debugln("Boomer3.handleFrame", "Frame="+frame);
			}
		}
	}
//---------------------------------------------------
	/**
	 * Last command was an error
	 *
	 */
	public final void erroneousCommand(){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": Last command was erroneous");

		// The two-second LED flash runs before the waiting sender is released, so sendAvidMPAK
		// returns false about two seconds after this callback starts.
		setLed(0);
		AvidUtil.waitHere(1);
		setLed(3);
		AvidUtil.waitHere(1);
		setLed(2);

		if(waitingForSendAcknowledgement==true){
			synchronized(sendNotifier){
				waitingForSendAcknowledgement=false;
				sentOK=false;
				sendNotifier.notifyAll();
			}
		}
	}
//---------------------------------------------------
	/**
	 * The modem is in contact with the network
	 *
	 */
	public final void inNetworkContact(){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": Modem in network contact");
		// Regaining contact also marks the radio enabled, so each blinking condition is cleared.
		updateInRangeStatus(true);
		updateRadioEnabledStatus(true);
	}
//---------------------------------------------------
	/**
	 * The modem is not in contact with the network
	 *
	 */
	public final void outOfNetworkContact(){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": Modem not in network contact");
		updateInRangeStatus(false);
	}
//---------------------------------------------------
	/**
	 * The modem has been turned off
	 *
	 */
	public final void modemTurnedOff(){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": Modem has turned off");
		// Makes sendAvidMPAK discard messages. Only start sets radioTurnedOn back to true.
		radioStatus.radioTurnedOn=false;

		setLed(0);
	}
//---------------------------------------------------
	/**
	 * Terminal MAN request was received
	 *
	 */
	public final void setTerminalMan(int man){
		// Called by the driver when it reports the MAN. Storing it here is what makes terminalMan
		// non-zero for startNetworkConnection and for bounce detection.
		eventCounter++;
		terminalMan=man;
		Logger.log("Boomer3", "Event#"+eventCounter+": Terminal MAN is "+terminalMan);
		radioStatus.networkAddress=String.valueOf(man);
	}
//---------------------------------------------------
	/**
	 * MASC Device ID was received
	 *
	 */
	public final void mascDeviceId(String deviceName){
		eventCounter++;
		Logger.debugln("Boomer3", "Event#"+eventCounter+": Modem device="+deviceName);
	}
//---------------------------------------------------
	/**
	 * A MPAK was not sent
	 *
	 */
	public final void mpakNotSent(MascMpak mpak, int errorCode){
		eventCounter++;
		// An errorCode of -1 means the driver supplied no code, so no message text is added.
		if(errorCode!=-1){
			Logger.log("Boomer3", "Event#"+eventCounter+": MPAK was not sent. "+getErrorMessage(errorCode));
		}else{
			Logger.log("Boomer3", "Event#"+eventCounter+": MPAK was not sent.");
		}
		if(waitingForSendAcknowledgement==true){
			synchronized(sendNotifier){
				waitingForSendAcknowledgement=false;
				sentOK=false;
				sendNotifier.notifyAll();
			}
		}

		// Green is set after the flash request returns.
		flashLED(1, 3, 1000, 1); // TODO Appropriate Error code?
		setLed(2);
	}
//---------------------------------------------------
	/**
	 * Incorrect MPAK delivered from network
	 *
	 */
	public final void incorrectMpak(MascMpak mpak, int errorCode){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": Incorrect MPAK returned. "+getErrorMessage(errorCode));
		// The waiting sender is released with sentOK true, so sendAvidMPAK reports this case as a
		// successful send.
		if(waitingForSendAcknowledgement==true){
			synchronized(sendNotifier){
				waitingForSendAcknowledgement=false;
				sentOK=true;
				sendNotifier.notifyAll();
			}
		}

		flashLED(2,3, 1000, 1); // TODO Set to correct error code
		setLed(2);
	}
//---------------------------------------------------
	/**
	 * A Grouplist was received from the network
	 *
	 */
	public void grouplistReceived(int[] groupList){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": Group List Received. "+AvidUtil.concat(groupList, ","));
	}
//---------------------------------------------------
	/**
	 * A Flexlist was received from the network
	 *
	 */
	public void flexlistReceived(int[] flexList){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": Flex List Received. "+AvidUtil.concat(flexList, ","));
	}
//---------------------------------------------------
	/**
	 * The traffic area has changed
	 *
	 */
	public void trafficAreaChanged(int status, int invalidIdPermission){
		eventCounter++;
		StringBuffer sb=new StringBuffer(80);
		sb.append("Event#"+eventCounter);
		sb.append(": Traffic Area has changed. ");
		if(status==0){
			sb.append("Mobile entered a subscribed traffic area; ");
		}else{
			sb.append("Mobile left a subscribed traffic area; ");
		}

		if(invalidIdPermission==0){
			sb.append("Invalid IDs may not be used. ");
		}else{
			sb.append("Invalid IDs may be used.");
		}
		Logger.log("Boomer3", sb.toString());
		sb=null;
	}
	//---------------------------------------------------
	/**
	 * Handles an error code reported by the modem
	 *
	 */
	public void error(int errorCode){
		eventCounter++;
		Logger.log("Boomer3", "Event#"+eventCounter+": "+getErrorMessage(errorCode));

		boolean updateNow=false;
		switch(errorCode){
		  case 1:
		  	updateRadioEnabledStatus(false);
		 		updateInRangeStatus(true);
		  	break;
		  case 2:
		  	updateRadioEnabledStatus(true);
		 		updateInRangeStatus(true);
		  	break;
		  case 3:
		  	break;
		  case 4:
		  	updateRadioEnabledStatus(false);
		 		updateInRangeStatus(true);
		  	break;
		  case 5:
		  	break;
		  case 6:
		  	break;
		  case 7:
		  	break;
		  case 8:
		  	break;
		  case 9:
		  	break;
		  case 10:
	    	flashLED(3,3, 1000, 1); //
		  	break;
		  case 11:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 12:
	    	flashLED(3,3, 1000, 1); //
		  	break;
		  case 13:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 14:
		  	break;
		  case 15:
		  	break;
		  case 16:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
		  	break;
		  case 17:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
		  	break;
		  case 18:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
		  	break;
		  case 19:
		  	break;
		  case 20:
		  	break;
		  case 21:
		  	break;
		  case 22:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
		  	break;
		  case 23:
	    	flashLED(3,3, 1000, 1); //
		  	break;
		  case 24:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
		  	break;
		  case 25:
		  	break;
		  case 26:
		  	break;
		  case 27:
		  	break;
		  case 28:
		  	break;
		  case 29:
		  	break;
		  case 31:
		  	break;
		  case 81:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 82:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 83:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 84:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 85:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 86:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 97:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 98:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 99:
	    	flashLED(3,3, 1000, 1);
		  	break;
		  case 100:
		  	break;
		  case 101:
		  	break;
		  case 102:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
		  	break;
		  case 103:
	    	flashLED(4,3, 1000, 1); //
		  	break;
		  case 160:
				updateNow=false; // Don't change the radio's status
	    	flashLED(3,3, 1000, 1); //
		  	break;
		  case 224:
	    	flashLED(4,3, 1000, 1); //
		  	break;
		  case 240:
				updateNow=false; // Don't change the radio's status
	    	flashLED(3,3, 1000, 1); //
		  	break;
		  case 241:
		  	// Modem battery is OK - Ignore
		  	break;
		  case 248:
		  	radioStatus.radioTurnedOn=false;
				setLed(0);
		  	break;
		  case 249:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
		  	break;
		  case 250:
	    	flashLED(3,3, 1000, 1); //
		  	break;
		  case 251:
	    	flashLED(3,3, 1000, 1); // Battery is low
		  	break;
		  case 252:
		  	updateRadioEnabledStatus(false); // TODO radioEnabled is not the only criteria
				if(app!=null){
					app.fatalError(5, "Fatal Mobitex Radio Error");
				}
		  	break;
		  case 253:
		  	break;
		  default:
	    	flashLED(5,3, 1000, 1); //
		  	break;
		}
	}
	//---------------------------------------------------
	public final String getErrorMessage(int errorCode){
		// Starts with "ERROR 0x" and the upper-case hex value. Example: 252 gives "ERROR 0xFC -
		// FATAL Radio Error". Reserved codes also append the value once more through
		// getUnsignedByteAsHexString.
		StringBuffer sb=new StringBuffer(128);
		sb.append("ERROR 0x").append(Integer.toHexString(errorCode).toUpperCase()).append(" - ");

		switch(errorCode){
		case 1:
			sb.append("DIE-The radio modem has received an order from the network to stop all user traffic.");
			break;
		case 2:
			sb.append("LIVE-The radio modem has received an order from the network to resume user traffic");
			break;
		case 4:
			sb.append("Modem is in manual mode and not connected with the network");
			break;
		case 3:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;

		case 5:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 6:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 7:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 8:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 9:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 10:
			sb.append("Reception buffer is full, that is, the radio modem cannot receive more MPAKs from the network");
			break;
		case 11:
			sb.append("Buffer memory free, that is, the radio modem starts to receive MPAKs from the network");
			break;
		case 12:
			sb.append("Receive buffers for data from AVIDirector are full");
			break;
		case 13:
			sb.append("Receive buffers for data from AVIDirector are free");
			break;

		case 14:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 15:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 16:
			sb.append("DIE-The radio modem returns an MPAK to the AVIDirector during DIE mode");
			break;
		case 17:
			sb.append("The radio modem returns an MPAK to the AVIDirector during SPEECH mode");
			break;
		case 18:
			sb.append("The radio modem returns an MPAK to the AVIDirector during MANUAL mode");
			break;
		case 19:
			sb.append("The radio modem returns an MPAK to the AVIDirector because the transmission buffer is full");
			break;
		case 20:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 21:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 22:
			sb.append("Login request denied, MAN already exists in the flexlist");
			break;
		case 23:
			sb.append("Login request denied, the flexlist is full");
			break;
		case 24:
			sb.append("The MPAK\u00b4s sender MAN is neither the TMAN (Terminal subscription MAN), nor in the flexlist");
			break;
		case 25:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 26:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 27:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 28:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 29:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 31:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;

		case 81:
			sb.append("Invalid MPAK type, must not be transmitted.");
			break;
		case 82:
			sb.append("Invalid MPAK state");
			break;
		case 83:
			sb.append("Invalid MPAK flags");
			break;
		case 84:
			sb.append("Invalid send list");
			break;
		case 85:
			sb.append("Invalid MPAK length");
			break;
		case 86:
			sb.append("Invalid addressee in MPAK");
			break;
		case 97:
			sb.append("TEMP_DEFAULT_LIST received from AVIDirector is incorrect");
			break;
		case 98:
			sb.append("MPAK returned on command (frame FI or FO)");
			break;
		case 99:
			sb.append("User tries to change into already ACTIVE mode (express/battery save)");
			break;
		case 100:
			sb.append("0x").append(AvidUtil.getUnsignedByteAsHexString(errorCode)).append(" is a reserved Error Code");
			break;
		case 101:
			sb.append("Mode change already activated. The message will be sent if two equal mode change orders are given consecutively");
			break;
		case 102:
			sb.append("Invalid network ID");
			break;
		case 103:
			sb.append("Mode MPAK with invalid parameter");
			break;
		case 160:
			sb.append("Transmission buffer is full, buffer is not large enough for an MPAK of maximum length");
			break;
		case 224:
			sb.append("Radio transmission has failed");
			break;
		case 240:
			sb.append("Transmit queue is full, i.e. number of MPAKs has reached the upper limit");
			break;
		case 241:
			sb.append("Modem battery is OK");
			break;
		case 248:
			sb.append("Radio modem's transmitter has been turned off");
			break;
		case 249:
			sb.append("Incompatible radio transceiver module");
			break;
		case 250:
			sb.append("Battery is low");
			break;
		case 251:
			sb.append("Modem battery is LOW");
			break;
		case 252:
			sb.append("FATAL Radio Error");
			break;
		case 253:
			sb.append("Other error, the radio modem is not able to transmit any MPAKs");
			break;


		default:
			sb.append("Unknown Code");
			break;
		}

		String returnString=sb.toString();
		sb=null;
		return returnString;
	}
  //---------------------------------------------------
	public RadioStatus getRadioStatus() {
	  return radioStatus;
	}
  //---------------------------------------------------
  // ADRadio Methods
  //---------------------------------------------------
	public final String getRadioName(){
		return radioName;
	}
	//---------------------------------------------------
	public String getRadioMSN(){
		// A known MAN is returned from the cache. Otherwise it polls the driver up to 15 times,
		// one second apart. If no MAN arrives it returns radioStatus.networkAddress, which then
		// keeps its earlier value. Needs md to be set.
		if(terminalMan!=0){
			return String.valueOf(terminalMan);
		}else{
		  for(int counter=0; counter<15; counter++){	// Try 15 seconds
        md.requestTerminalMan();
			  terminalMan=md.getTerminalMan();
			  
			  if(terminalMan>0){
			    radioStatus.networkAddress=String.valueOf(terminalMan);
			    break;
			  }
			  AvidUtil.waitHere(1);
		  }
		  
		  return radioStatus.networkAddress;
		}
	}
	//---------------------------------------------------
	/**
	 * Sets the name to refer to this specific radio
	 *
	 */
	public final void setRadioName(String name){
		radioName=name;
	}
	//---------------------------------------------------
	public final String getRadioDescription(){
		return radioDescription;
	}
	//---------------------------------------------------
	public final void setRadioDescription(String description){
		radioDescription=description;
	}
	//---------------------------------------------------
	public final String getPropertyKeyName(){
		return propertyKeyName;
	}
	//---------------------------------------------------
	public final void setPropertyKeyName(String name){
		propertyKeyName=name;
	}
	/**
	 * Opens the serial port, that was associated with the radio device on startup
	 *
	 *@return boolean   true=success
	 */
	public final boolean openSerialPort(){
		// True only when a driver exists and opening raised no exception. Before start there is no
		// driver, so this returns false.
		boolean rc=false;
		try{
			if(md!=null){
		  	md.openSerialPort();
		  	rc=true;
			}
		}catch(Exception e){
			Logger.log("Boomer3.openSerialPort", e);
		}
		return rc;
	}
	//---------------------------------------------------
	public final boolean isSerialPortOpen(){
		if(md!=null){
	  	return md.isSerialPortOpen();
		}
		return false;
	}
	//---------------------------------------------------
	/**
	 * Closes the serial port, that was associated with the radio device on startup
	 *
	 *@return boolean   true=success
	 */
	public final boolean closeSerialPort(){
		// Mirrors openSerialPort: true only when a driver exists and closing raised no exception.
		boolean rc=false;
		try{
			if(md!=null){
		  	md.closeSerialPort();
		  	rc=true;
			}
		}catch(Exception e){
			Logger.log("Boomer3.closeSerialPort", e);
		}
		return rc;
	}

 //---------------------------------------------------
	/**
	 *
	 * @return String
	 */
	public String getSerialPort(){
		return serialPortName;
	}
	//---------------------------------------------------
	/**
	 *
	 * @param devName
	 */
	public void setSerialPort(String devName){
		// Only the name changes, not serialPortNum, and the new name takes effect at the next
		// start.
		serialPortName=devName;
	}
	//---------------------------------------------------
	/**
	 *
	 * @return int
	 */
	public int getSerialPortBaudRate(){
		return serialPortBaudRate;
	}
//---------------------------------------------------
	/**
	 *
	 * @param baudRate
	 */
	public void setSerialPortBaudRate(int baudRate){
		// Stored for the next start; start only substitutes the default when this is 0.
		serialPortBaudRate=baudRate;
	}
//---------------------------------------------------
	/**
	 *
	 * @return int
	 */
	public int getSerialPortTimeout(){
		return serialPortTimeout;
	}
//---------------------------------------------------
	/**
	 *
	 * @param timeout
	 */
	public void setSerialPortTimeout(int timeout){
		serialPortTimeout=timeout;
	}
  //---------------------------------------------------
	public WatchDogTimer getWatchDogTimer() {
	  return watchDogTimer;
	}

  //---------------------------------------------------
	/**
	 *
	 *@param wd
	 */
	public void setWatchDogTimer(WatchDogTimer wd) {
	  // In standalone mode start keeps a watchdog set here. With an application, start replaces it
	  // with the application's watchdog.
	  watchDogTimer = wd;
	}

	//---------------------------------------------------
	/**
	 * Check the ADRadio interface to see if this flag is used
	 *@return  If true, the radio handles the complete message data, including the
	 * data type.  If false, it is handled by AV_Protocol
	 *
	 */
	public boolean isAVIDirectorM2M(){
		// Always true, and setAVIDirectorM2M below ignores its flag.
		return true;
	}
	//---------------------------------------------------
	public void setAVIDirectorM2M(boolean flag){
	}
	//---------------------------------------------------
	//---------------------------------------------------
	//  ADRadio Methods
	//---------------------------------------------------
  //---------------------------------------------------
	protected static class RadioErrorIndicator extends Thread{
		private final Boomer3 radio;
		//---------------------------------------------------
		protected RadioErrorIndicator(final Boomer3 radio){
			this.radio=radio;
		}
		//---------------------------------------------------
		public void run(){
			setName("RadioErrorIndicator");
			// The loop runs only while the radio still records this indicator and a fault
			// condition remains. Clearing the field, or restoring both flags, ends it.
			while((radio.radioErrorIndicator!=null) && ((radio.radioStatus.inRange==false) || (radio.radioStatus.radioEnabled==false))){
				radio.setLed(3);
				if(radio.radioStatus.inRange==false){
					AvidUtil.waitHere(1);
				}else if(radio.radioStatus.radioEnabled==false){
					AvidUtil.waitHere(3);
				}

				if((radio.radioStatus.inRange==true) && (radio.radioStatus.radioEnabled==true)){
					// Skips the red phase once both conditions are restored; the loop test then
					// fails and the thread exits.
					continue;
				}
				radio.setLed(1);
				AvidUtil.waitHere(1);
			}

			// Clearing the field on exit lets startRadioErrorIndicator launch a new thread the
			// next time a fault appears.
			radio.radioErrorIndicator=null;
		}
	}
}
