import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2Mlet;
import com.brivonia.avidirector.iodevice.Sirit_OEM400_RFIDReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

//-----------------------------------------------------------------------------------
//	This class is a "template" to establish an MLet.
//	Its main purpose is to show how to write an AVI Director MLET.
//		Class name can be any valid java class name. Don't forget the visibility public
//			and to extend class M2Mlet.
//-----------------------------------------------------------------------------------

public
class SerialPort_M2Mlet extends M2Mlet implements Runnable {
      static final String REVISION = "$Revision: 1 $" ;
      static final String CONFIG_FILE_RS232_PORT = "RS232_PORT" ;					//	Property names used in the configuration file
      static final String CONFIG_FILE_RS232_BAUDRATE = "RS232_BAUDRATE" ;
      static final String CONFIG_FILE_RS232_TIMEOUT = "RS232_TIMEOUT" ;
      static final String CONFIG_FILE_RFID_PORT = "RFID_PORT" ;
      static final String HTTP_PARAM_RFIDTAG = "RFID=" ;							//	Message tags when sending message to M2M Portal
      static final String HTTP_PARAM_DATA = "DATA=" ;
      String   rs232Port ;													//	Name of RS232 Serial port to wait for incoming messages
      int		rs232BaudRate ;											//	Baud Rate on Serial Port to use
      int		rs232Timeout ;											//	Timeout for reading a message from RS232 Serial Port in milliseconds
      String   rfidPort ;													//	Name of RS232 Serial Port connected to RFID Reader
      SerialPort        serialPort ;									//	Serial port used with reader - set from property RS232_PORT
      InputStream				      sin ;										//	Used to read from RS232 serial port
      OutputStream            sout ;                      // Used to write to RS232 serial port
      Sirit_OEM400_RFIDReader rfidHFReader ;              // High Freq RFID reader
      Communicator portal ;                               // Used to send messages to AVI M2M Portal
      private   Thread			thread ;											// thread to read RS232 messages
      private   volatile boolean  threadRunning ;							// true while thread is running
      private   volatile boolean  doThread ;									// System sets to false to stop thread
      boolean isDebug ;                   // True to log lots of stuff

//-----------------------------------------------------------------------------------
//--------------------------------------- methods -----------------------------------
//-----------------------------------------------------------------------------------

	public final boolean start(AVIDirectorMain app) 
	{
		started = false ;
		this.app = app ;

	  	try
	  	{
        // Add code here which will be carried out when the MLet is started by AVI Director
		    // This code will only be carried out once when the MLet is started

        isDebug = Logger.isDebug() ;
		
          //	Suggested code is to wrap the whole method in a try/catch block to catch any exceptions (see end of method).
          //	For more complicated MLets, you may wish to code individual try/catch blocks around specific sections of your startup code.
	    	
          //	This example uses the properties CONFIG_FILE_RS232_PORT, CONFIG_FILE_RS232_BAUDRATE, CONFIG_FILE_RS232_TIMEOUT
          //	and CONFIG_FILE_RFID_PORT. If a property is not in the config file, its default is used.

        rs232Port = app.getConfigurationItem (                          // get port to listen to serial on
             propertyKeyName + '.' + SerialPort_M2Mlet.CONFIG_FILE_RS232_PORT, "serial1");
        // The int default makes a missing property fall back to 9600 baud.
        rs232BaudRate = app.getConfigurationItem(                       // get port baud rate
             propertyKeyName + '.' + SerialPort_M2Mlet.CONFIG_FILE_RS232_BAUDRATE, 9600);
        rs232Timeout = app.getConfigurationItem(                        // get timeout
             propertyKeyName + '.' + SerialPort_M2Mlet.CONFIG_FILE_RS232_TIMEOUT, 60000);   // could be a while with RFID tag reading

        rfidPort = app.getConfigurationItem (                          // get RS232 port for RFID Reader
             propertyKeyName + '.' + SerialPort_M2Mlet.CONFIG_FILE_RFID_PORT, "serial2");
        Logger.log ("SerialPort_M2Mlet.start", "RS232 Port=" + rs232Port + " @ " + rs232BaudRate + " RFID Port=" + rfidPort + "\nInitializing...") ;

        // rs232Timeout also serves as the time in ms to wait for ownership of the port. A port
        // that is not a SerialPort fails the cast and ends in the generic catch.
        serialPort = (SerialPort)CommPortIdentifier.getPortIdentifier(rs232Port).open("SerialPort_M2Mlet", rs232Timeout);
        serialPort.setSerialPortParams( rs232BaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE );
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        // A receive timeout bounds each direct sin.read() below to 5 s, so a missing ESC or 'i'
        // cannot block the loop indefinitely.
        serialPort.enableReceiveTimeout(5000) ;
        sin = serialPort.getInputStream() ;
        sout = serialPort.getOutputStream() ;

        rfidHFReader = new Sirit_OEM400_RFIDReader() ;
        rfidHFReader.setSerialPortName(rfidPort) ;
        rfidHFReader.setSerialBaudRate(38400) ;
        rfidHFReader.setSerialPortTimeout(5000) ;                     // 5s reader read timeout
        // An interval of 0 means tags are read only when run() asks for them.
        rfidHFReader.setPollingInterval(0);                           // tags must be read when requested
        rfidHFReader.setTagType("ISO");
        // No processor is passed because tags are read on demand with readTagDataString().
        rfidHFReader.start(null);                                     // start the reader without a processor

        // A reader that fails to start is only logged. start() still reports success, and tag
        // reads will then find no tag.
        if (rfidHFReader.isStarted()){
          if (isDebug) {Logger.debugln ("SerialPort_M2Mlet.start", "RFID Reader Initialized OK");}
        } else
          Logger.log ("SerialPort_M2Mlet.start", "Error Initializing RFID Reader");

        // This must stay ahead of thread.start(). run() reads started once and exits at once if it
        // is still false.
        started = true;																	//  MUST set at the end to report success to AVI Director
        
		    	//	If the MLet is to create a thread then the thread should be created and started here.
        thread = new Thread(this) ;								// creates the thread
	      // The monitor is held while the thread starts, so its notifyAll in run() cannot fire
	      // before wait() releases the lock. The wait is capped at 30 s, so start() returns even
	      // if the thread never signals.
	      synchronized (this) {
          try {
	    	     thread.start() ;
	    	     wait(30000) ; } 										// wait for thread to start
	        catch (InterruptedException e)
            { Logger.log ("SerialPort_M2Mlet.start", "InterruptedException starting Thread") ; }
           
		    }
	  	}
      catch (NoSuchPortException e)
      { Logger.log ("SerialPort_M2Mlet.start", "NoSuchPortException: " + e.getMessage()) ; }
	  	catch ( PortInUseException e )
      { Logger.log ("SerialPort_M2Mlet.start", "PortInUseException: " + e.getMessage()) ; }
	  	catch ( UnsupportedCommOperationException e )
      { Logger.log ("SerialPort_M2Mlet.start", "UnsupportedCommOperationException: " + e.getMessage()) ; }
      catch (IOException e)
      { Logger.log ("SerialPort_M2Mlet.start", "IOException: " + e.getMessage()) ; }
      catch (Exception e)
      { Logger.log ("SerialPort_M2Mlet.start", e) ; }

		// false if any exception occurred before started was set, and in that case no thread was
		// created.
		return started ;		// return the value of started - will be true if all started OK
	}
	
    /*---------------------------------------- run  ----------------------------------------*
     * Run the Thread  (only needed if the MLet starts a thread)
     * This code must be written in such a way that it regularly checks boolean doThread for true
     * If the threads does not exit after doThread is set to false, the AVI Director will hang
     * So, if you don't want to check doThread regularly, arrange for a thread exit
     * on an I/O read timeout of if doThread is false.
     *--------------------------------------------------------------------------------------*/
    
    public final void run(){
        isDebug = Logger.isDebug();
        try {
          Thread.currentThread().setName("SerialPort_M2Mlet");  // give threads a name (optional)
          // Set before notifyAll so that once start() wakes, stop() will wait for this thread.
          threadRunning = true ;												// true while thread  running so
          doThread = true ;
          synchronized (this){
            notifyAll() ;                                       // notify anyone else who is waiting
          }

          if (started) {
            if (isDebug) {Logger.debugln ("SerialPort_M2Mlet.run", "Thread started");}
            
            // 1024 bytes to begin with. It is doubled further down when nearly full.
            byte messageBuffer[] = new byte[1024] ;   // buffer to hold incoming chars
            int bufferChars = 0 ;                       // total chars in buffer (1 less message text)
            int msgBuffFree = messageBuffer.length ;    // number of free chars in buffer
            int length ;
            
            boolean resetInput = false;
            long startTime = 0 ;
            app.setSystemLed (0) ;        // led in known state (off)
            
            while (isDoThread()) {
              // Re-read on each pass so a change in debug level takes effect without a restart.
              isDebug = Logger.isDebug();

              //--------------------------------------------------------------------------
              //  Allow data to accumulate in read buffer until message is received which will be
              //  terminated by the 05 char. The 05 must be followed by 27 (ESC) and 'i' to
              //  trigger an RFID tag read. RS232 serial messages are very slow so need to allow
              //  each one a fair 2 or 3 seconds to be sent
              //--------------------------------------------------------------------------

              //--- read data into buffer up to preset amount of time max ---------------------------

              try {
                // Fills messageBuffer from offset bufferChars, using at most msgBuffFree bytes,
                // and gives up after 2000 ms. The 0x05 marks where a message may end.
                length = AvidUtil.readBytesUntilChar (sin, messageBuffer, bufferChars, msgBuffFree, (char)0x05, 2000) ; // 2 sec
                if (length > 0) {
                    app.setSystemLed (2) ;    // led indicates read is working
                    if (startTime == 0) startTime = System.currentTimeMillis() ;  // Time we recieved start of message
                    bufferChars = bufferChars + length ; msgBuffFree = msgBuffFree - length ;
                    if (isDebug) {Logger.debugln ("SerialPort_M2Mlet.run", "Read "+length+" chars, Buffer size = "+bufferChars) ;}
                    // Only the last byte read is checked. A 0x05 earlier in the chunk is treated
                    // as message text.
                    if (messageBuffer[bufferChars - 1] == 0x05) {                             // Have a 05 - could be end of message
                        app.setSystemLed (3) ;    // led indicates 05 found
                        if (isDebug) {Logger.debug("SerialPort_M2Mlet.run", "Found the 05.. ") ;}
                        // The ESC and 'i' bytes are read straight from the stream and never stored
                        // in messageBuffer. Any other byte, or -1, abandons the whole message.
                        if (sin.read() == 0x1b) {                                            // look for the 27 character
                            if (isDebug) {Logger.debug ("27.. ") ;}
                            if (sin.read() == (int)'i'){                                     // look for the i
                                if (isDebug) {Logger.debugln ("105 !") ;}
                                app.setSystemLed (1) ;    // led indicates tag read in progress
                                // The clock restarts at the ESC 'i' trigger, so the 5 s retry
                                // window below is measured from the trigger and not from the first
                                // byte of the message.
                                startTime = System.currentTimeMillis() ;                // Time we recieved start of message
                                String id = rfidHFReader.readTagDataString();                 // read the tag id

                                // An id of 3 characters or fewer counts as no tag. The reader is
                                // polled again until a longer id arrives or 5000 ms have passed.
                                while ((id == null || id.length() <= 3) &&
                                        System.currentTimeMillis() - startTime < 5000 ) {   // will timeout if no tag found 
                                  id = rfidHFReader.readTagDataString();                      // loop until valid tag read or timeout
                                }

                                if (id != null && id.length() > 3){
                                  if (isDebug) {Logger.debug("SerialPort_M2Mlet.run", "Read Tag="+id) ;}

                                  if (portal == null)
                                    portal = app.getM2MXMLPortal();       // get mechanism to send to AVI M2M Portal

                                  if (portal != null) {
                                    app.setSystemLed (3) ;    // led indicates about to send

                                    StringBuffer msgBuff = new StringBuffer (80) ;
                                    msgBuff.append ("?");
                                    msgBuff.append (HTTP_PARAM_RFIDTAG) ;
                                    msgBuff.append (id) ;
                                    // In Java source "\\&" is a backslash followed by an
                                    // ampersand. The message reads "?RFID=<id>\&DATA=<text>".
                                    msgBuff.append ("\\&") ;
                                    msgBuff.append (HTTP_PARAM_DATA) ;
                                    // bufferChars-1 drops the trailing 0x05. If the buffer held
                                    // only the 0x05, DATA is sent as a single space so the
                                    // parameter is never empty.
                                    if (bufferChars > 1)
                                      msgBuff.append (new String(messageBuffer, 0, bufferChars-1)) ;
                                    else
                                      msgBuff.append(" ");

                                    String msg = msgBuff.toString() ;
                                    if (isDebug) {Logger.debugln ("SerialPort_M2Mlet.run", "Msg="+msg) ;}
                                    portal.addMessageToSendQueue(msg);    // send to the portal
                                    msgBuff = null ;
                                    msg = null ;
                                  } // have portal
                                } else {
                                  if (isDebug) {Logger.debug ("SerialPort_M2Mlet.run", "No Tag Read or Error reading Tag");}
                                } // tag does not exist

                                resetInput = true ;                                     // Reset the read buffers ready to read new data
                              } else {
                                  if (isDebug) {Logger.debugln(" ERROR");}
                                  resetInput = true ;                                     // Reset the read buffers ready to read new data
                              }
                          } else {
                            if (isDebug) {Logger.debugln(" ERROR");}
                            resetInput = true ;                                         // Reset the read buffers ready to read new data
                          }
                        } else {
                          // The buffer only grows when no 0x05 ended the chunk and fewer than 10
                          // bytes are free. Example: with bufferChars=1020 in a 1024 buffer, the
                          // new size is 2048 and msgBuffFree becomes 1028.
                          if (msgBuffFree < 10) {
                            app.setSystemLed (3) ;    // led indicates buffer being resized
                            if (isDebug) {Logger.debugln ("SerialPort_M2Mlet.run", "Doubling buffer size");}
                            byte tempBuff[] = new byte[messageBuffer.length * 2] ;
                            System.arraycopy(messageBuffer, 0, tempBuff, 0, bufferChars) ;
                            messageBuffer = null ;
                            messageBuffer = tempBuff ;
                            tempBuff = null ;
                            msgBuffFree = messageBuffer.length - bufferChars ;
                            app.setSystemLed (2) ;    // led indicates read is working
                          } // check for buffer size too small
                        } // handle 05
                  } else {                                                              // No data received from stream
                      // The timeout only applies to a partly received message. startTime was set
                      // when its first bytes arrived, and the default rs232Timeout is 60000 ms.
                      if (bufferChars > 0)
                        if ((System.currentTimeMillis() - startTime) > rs232Timeout){   // Not received a 05 in the timeout
                            if (isDebug) {Logger.debug ("SerialPort_M2Mlet.run", "No 05 received from RS232 - Resetting input stream") ;}
                            resetInput = true ;                                         // Reset the read buffers ready to read new data
                        }
                  }

                }  catch (NullPointerException e){                            //null port or stream was not open
                  Logger.log("SerialPort_M2Mlet.run", "NullPointerException:"+e.getMessage()) ;
                  resetInput = true;                                          // Reset the read buffers ready to read new data
                } catch (Exception e){
                  Logger.log("SerialPort_M2Mlet.run", "Exception:"+e.toString()) ;
                  resetInput = true;                                          // Reset the read buffers ready to read new data
                } finally {
                  // This runs after a message is handled, after an ESC/'i' mismatch, after a
                  // timeout and after any exception. It discards the buffered bytes. A buffer that
                  // grew keeps its larger size.
                  if (resetInput){
                    app.setSystemLed (0) ;    // led off steady. read abandoned
                    if (isDebug) {Logger.debugln ("SerialPort_M2Mlet.run", "Resetting Read buffers");}
                    resetInput = false ;
                    bufferChars = 0 ;
                    msgBuffFree = messageBuffer.length ;
                    startTime = 0 ;
                  }
                }
                // A 100 ms pause between reads, skipped once stop() has cleared doThread.
                if (doThread) AvidUtil.waitHereMs(100) ;
              } // while thread has not been stopped
            } else {		// if started (a thread failed to start
              Logger.log("SerialPort_M2Mlet.run", "Not started so cannot run thread. Exiting");
            }
          } finally {
            if (isDebug) { Logger.debugln("SerialPort_M2Mlet.run", "Exiting thread") ;}
            app.setSystemLed (0) ;    // led off steady. read abandoned
            // threadRunning is cleared last. stop() keeps spinning until it is false, so nothing
            // here may run after stop() goes on to close the streams.
            thread = null;
            threadRunning = false ;
        }
      }

      /**
       * Reads the volatile flag so that a stop() from another thread is seen.
       */
      private boolean isDoThread() {
        return doThread ;
      }

	/*---------- example method to show you how to use MLET configuration file ----------*
	 * Override the processSetConfigurationItem in the M2Mlet class if you want to handle
     * configuration items using a method other than using the named property.
     *------------------------------------------------------------------------*/
    
    public boolean processSetConfigurationItem (String key, 
			String oldValue, String newValue, String sequenceNumberStr) {
        // Every key is accepted and reported as handled, even though it is logged as unknown.
        if (isDebug) {Logger.debugln("SerialPort_M2Mlet.processSetConfigurationItem", "Unknown Property "+key);}
        return true;
    }
	
    //---------------------------------------- getAppName  ----------------------------------------

    public String getAppName ()        // should be unique name for the mlet
    {
        return ("M2Mlet") ;
    }
	
    /*------------------------------------------- getDescription ------------------------------------------*
     * Gives a description of the Mlet to display on an application shown via N-Link.
     *---------------------------------------------------------------------------------------------*/
    
    public String getDescription() {
        return "Sample RS-232 / RFID M2Mlet.";			//	This is what is displayed on N-Link, so have a go!
    }
	
    //------------------------------------- stop  --------------------------------
    public final void stop() {
        // app is still null if start() was never called, and then the "Stopping" line is skipped.
        if (app != null)
            Logger.log("SerialPort_M2Mlet.stop","Stopping") ;
		
        //	Place code here to stop anything being done.
        //	It should be written to be very quick.

        doThread = false ;										// tell running thread to stop
        while (threadRunning) AvidUtil.waitHere (1) ;           // loop until it has stopped

        //	If there are any threads to stop, they should be stopped here before going on
        
        if (rfidHFReader != null){
          try {
            // Exceptions are ignored so the streams and the port are still closed.
            rfidHFReader.stop();
          } catch (Exception e){     }
        }
        if (sout != null) {
          try {
            // Flushed before close so queued output is written.
            sout.flush();
            sout.close();
            sout = null ;
          }catch (IOException e) {}
        }
        if (sin != null) {                                      // Want to close the RS232 stream
          try {
            sin.close() ;
            sin = null ;
          }catch (IOException e) {}
        }
        // The port is closed after its streams have been closed.
        if (serialPort != null) {
          serialPort.close();
          serialPort = null ;
        }
        thread = null ;
        Logger.log("SerialPort_M2Mlet.stop","Stopped") ;
    }

}
