import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2Mlet;
import com.brivonia.avidirector.iodevice.IODevice;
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

public class Delfi_M2Mlet extends M2Mlet implements Runnable {

	static final String REVISION = "$Revision: 1 $";
	
	// AVIDirector app Configuration File strings for reading configuration information
	static final String CONFIG_FILE_RS232_PORT = "RS232_PORT";
	static final String CONFIG_FILE_RS232_BAUDRATE = "RS232_BAUDRATE";
	static final String CONFIG_FILE_RS232_TIMEOUT = "RS232_TIMEOUT";
	static final String CONFIG_FILE_RFID_PORT = "RFID_PORT";
	static final String CONFIG_FILE_SERVER = "SERVER";
	
	static final String HTTP_PARAM_RFIDTAG = "RFID=";
	static final String HTTP_PARAM_DATA = "DATA=";
	
	String rs232Port;
	int rs232BaudRate;
	int rs232Timeout;
	String rfidPort;
	SerialPort serialPort;
	InputStream sin;
	OutputStream sout;	
	Sirit_OEM400_RFIDReader rfidHFReader;
	Communicator portal;
	
	// Thread to run for receiving data
    private Thread thread;
    private volatile boolean threadRunning;
	private volatile boolean doThread;
	
	boolean isDebug;

	/**
	* Init the RS232 port and the RFID reader, then start the receive thread. 
	*/
	public final boolean start(AVIDirectorMain app) {
		// If any setup step throws, started stays false and start() returns false.
		started = false;
		this.app = app;
		
		try {
			// Set this to get the running status of debugging
			isDebug = Logger.isDebug();
		
			// Read the Config values.
			rs232Port = this.app.getConfigurationItem(propertyKeyName+"."+CONFIG_FILE_RS232_PORT, "serial1");
			rs232BaudRate = this.app.getConfigurationItem(propertyKeyName+"."+CONFIG_FILE_RS232_BAUDRATE, 9600); 
			rs232Timeout = this.app.getConfigurationItem(propertyKeyName+"."+CONFIG_FILE_RS232_TIMEOUT, 60000);
			rfidPort = this.app.getConfigurationItem(propertyKeyName+"."+CONFIG_FILE_RFID_PORT, "serial2");
			
			Logger.log("Delfi_M2Mlet.start", "RS232 Port="+rs232Port+" @ "+rs232BaudRate+" RFID Port="+rfidPort + "\nInitializing...");
			
			// Set up RS232 port
			CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(rs232Port);	
			// rs232Timeout is used both as the time to wait for the port to open and as the time a
			// partial message may wait for its 0x05.
			serialPort = (SerialPort)identifier.open("Delfi_M2Mlet", rs232Timeout);	
			serialPort.setSerialPortParams(rs232BaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// This bounds every blocking read on sin, including the two single-byte reads after
			// the 0x05.
			serialPort.enableReceiveTimeout(5000);
			sin = serialPort.getInputStream();
			sout = serialPort.getOutputStream();

			// Set up the RFID Reader
			rfidHFReader = new Sirit_OEM400_RFIDReader();
			rfidHFReader.setSerialPortName(rfidPort);
			rfidHFReader.setSerialBaudRate(38400);
			rfidHFReader.setSerialPortTimeout(5000);
			rfidHFReader.setPollingInterval(0);		// Set to turn off read polling
			rfidHFReader.setTagType("ISO");
			rfidHFReader.start(null);
			if (rfidHFReader.isStarted()) {
				if (isDebug)
					Logger.debugln("Delfi_M2Mlet.start", "RFID Reader Initialized OK");				
			} else
				Logger.log("Delfi_M2Mlet.start", "Error Initializing RFID Reader");
			
			
			// This must be set before the thread starts, because run() reads it and exits at once
			// if it is false.
			started = true;
		
			// Create a Thread to loop on
			thread = new Thread(this);
			
			// Block here until the thread runs..
			synchronized(this) {
				try {
					thread.start();
					// The thread is started while this object's lock is held, so run() cannot call
					// notifyAll() until wait() has released the lock and the wake-up is never
					// missed. If run() never gets there, start() carries on after 30 seconds.
					wait(30000);	// This will end as soon as run() calls notifyAll() on this object
				} catch(InterruptedException ie) {
						Logger.log("Delfi_M2Mlet.start", "InterruptedException starting Thread");
				}
			}
		}
		catch( NoSuchPortException e )
		{
			Logger.log("Delfi_M2Mlet.start", "NoSuchPortException: " + e.getMessage() );
		}
		catch( PortInUseException e )
		{
			Logger.log("Delfi_M2Mlet.start", "NoSuchPortException: " + e.getMessage() );
		}
		catch( UnsupportedCommOperationException e )
		{
			Logger.log("Delfi_M2Mlet.start", "NoSuchPortException: " + e.getMessage() );
		}
		catch( IOException e )
		{
			Logger.log("Delfi_M2Mlet.start", "IOException: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Logger.log("Delfi_M2Mlet.start", e );
		}
		return started;
	}
	
	
	
	public final void run()
    {
    	isDebug = Logger.isDebug();

    	try {
    		Thread.currentThread().setName("Delfi_M2Mlet");
			// This is set before start() is released, so a stop() called right after start()
			// returns still waits for this thread to finish.
			threadRunning = true;
			doThread = true;
			
			// Unblock start() ...
			synchronized(this) {
				notifyAll();
			}
			
			if(started) {
				if (isDebug)
					Logger.debugln("Delfi_M2Mlet.run", "Thread started");

				// Data input buffer
				int bufferSize = 1024;
				byte buffer[] = new byte[bufferSize];
				int readIntoBufferPosition = 0, readLength = bufferSize;
				boolean doReset = false;
				long startTimeMillis = 0;

				app.setSystemLed(0);
				while(doThread) {
					isDebug = Logger.isDebug();
					
					try {
						
						//
						// Wait here for chars on RS232
						//
						// The return value is the number of bytes placed in the buffer.
						int pointer = AvidUtil.readBytesUntilChar(sin, buffer, readIntoBufferPosition, readLength, (char)0x05, 2000);
					
						if(pointer > 0) {
							app.setSystemLed(2);

							// Update the buffer control variables
							if (startTimeMillis == 0)
								startTimeMillis = System.currentTimeMillis();
							
							readIntoBufferPosition += pointer;
							readLength -= pointer;

							if (isDebug)
								Logger.debugln("Delfi_M2Mlet.run", "Read " + pointer + " chars, Buffer size = " + readIntoBufferPosition);
							
							//
							// Check for the 05
							//
							if(buffer[readIntoBufferPosition - 1] == 0x05) {
								app.setSystemLed(3);
								if (isDebug)
									Logger.debug("Delfi_M2Mlet.run", "Found the 05.. ");

								//
								// Check for 1b and 'i' in the serial data
								//
								if (sin.read() == 0x1b)  {
									if (isDebug)
										Logger.debug("27.. ");										
									
									// The two bytes after 0x05 are read straight from the port and
									// are not kept in the buffer. Only 0x1b followed by 0x69
									// triggers a tag read; any other pair resets the buffer and
									// drops the message.
									pointer = sin.read();
									if (pointer == 0x69) {
										if (isDebug)
											Logger.debugln("105 !");
										app.setSystemLed(1);

										// Attempt to read RFID
										// Leave a 5 second timeout here...
										startTimeMillis = System.currentTimeMillis();
										String tagData;
										// The reader is read at least once, then retried until a
										// tag longer than 3 characters arrives or 5 seconds have
										// passed. A result of 3 characters or fewer counts as no
										// tag.
										do {
											tagData = rfidHFReader.readTagDataString();
										} while ((tagData == null || tagData.length() <= 3) && (System.currentTimeMillis() - startTimeMillis < 5000));

										if(tagData != null && tagData.length() > 3) {
											if (isDebug)
												Logger.debug("Delfi_M2Mlet.run", "Read Tag=" + tagData);
											
											// Try to send message up to server
											if (portal == null)	// Check if initialized yet
												portal = app.getM2MXMLPortal();
											
											// With no portal, the tag and serial data are
											// discarded, but the buffer is still reset below.
											if (portal != null) {
												app.setSystemLed(3);

												// Create Message
												StringBuffer msg = new StringBuffer(80);
												msg.append("?");	// This will start the human readable message
												// Add the RFID data
												msg.append(HTTP_PARAM_RFIDTAG);
												msg.append(tagData);
													
												// Add terminator and data header
												msg.append("\\&");
												// The literal above appends a backslash and then
												// '&', so the message reads
												// ?RFID=<tag>\&DATA=<serial data>.
												msg.append(HTTP_PARAM_DATA);
													
												// Add data from serial port
												if(readIntoBufferPosition > 1)		// Drop the trailing 0x05
													msg.append(new String(buffer,0,readIntoBufferPosition-1));
												else
													msg.append(" ");	// Add a space if nothing sent
													
												String msgStr = msg.toString();
												if (isDebug)
													Logger.debugln("Delfi_M2Mlet.run", "Msg=" + msgStr);
												portal.addMessageToSendQueue(msgStr);
												msg = null;
												msgStr = null;
											}
										} else if (isDebug)
											Logger.debug("Delfi_M2Mlet.run", "No Tag Read or Error reading Tag");

										// Reset after processing message
										doReset = true;											
									} else {
										if (isDebug)
											Logger.debugln(" ERROR");
										
										// Reset after processing message
										doReset = true;											
									}
								} else {
									if (isDebug)
										Logger.debugln(" ERROR");	
									
									// Reset after processing message
									doReset = true;											
								}
								
							} else if (readLength < 10) {
								// Need to increase buffer size
								app.setSystemLed(3);
								if (isDebug)
									Logger.debugln("Delfi_M2Mlet.run", "Doubling buffer size");
								
								// The buffer grows when fewer than 10 free bytes remain, and it
								// has no upper limit. For example, with 1024 bytes and 1016
								// filled, it becomes 2048 bytes and readLength becomes 1032.
								byte tempBuffer[] = new byte[buffer.length*2];	// Double size
								System.arraycopy(buffer, 0, tempBuffer, 0, readIntoBufferPosition);	// Copy existing data into buffer
								buffer = null;
								buffer = tempBuffer;
								tempBuffer = null;
								
								// Update buffer controller
								readLength = buffer.length - readIntoBufferPosition;
								
								app.setSystemLed(2);
							}
						} else {
							//
							// Nothing read within the read timeout.
							// Reset if a partial message has waited longer than rs232Timeout; the reset is done below.
							//
							if(readIntoBufferPosition > 0 && System.currentTimeMillis() - startTimeMillis > rs232Timeout) {
								if (isDebug)
									Logger.debug("Delfi_M2Mlet.run", "No 05 received from RS232 - Resetting input stream");
								
								// Reset after allowing time out
								doReset = true;
							}
						}
					}
					catch(NullPointerException npe) {
						Logger.log("Delfi_M2Mlet.run", "NullPointerException:" + npe.getMessage());
						
						// Reset after any error
						doReset = true;											
						
					} 
					catch(Exception e) {
						Logger.log("Delfi_M2Mlet.run", "Exception:" + e.toString());
						
						// Reset after any error
						doReset = true;											
					}
					
					finally {
						// Reinstate the byte counter to zero to start again.
						if(doReset) {
							app.setSystemLed(0);
							if (isDebug)
								Logger.debugln("Delfi_M2Mlet.run", "Resetting Read buffers");
							readIntoBufferPosition = 0;
							// After a reset the enlarged buffer is kept and all of it is free
							// again.
							readLength = buffer.length;
							doReset = false;
							// The next bytes that arrive restart the timer for a partial message.
							startTimeMillis = 0;
						}
					}

					// This pauses 100 ms between reads, but skips the pause once stop() has been
					// requested.
					if(doThread)
						AvidUtil.waitHereMs(100);
				}
				
			} else {
				Logger.log("Delfi_M2Mlet.run", "Not started so cannot run thread. Exiting");
			}
    	} finally {
			if (isDebug)
				Logger.debugln("Delfi_M2Mlet.run", "Exiting thread");
			
			app.setSystemLed(0);
			thread = null;
			threadRunning = false;
    	}
    }
    
	/**
	 * Every key is accepted; nothing is changed here.
	 */
	public boolean processSetConfigurationItem(String key, String oldValue, String newValue, String sequenceNumberStr) {
		if(isDebug)
			Logger.debugln("Delfi_M2Mlet.processSetConfigurationItem", "Unknown Property "+key);
        return true;
    }
	
	public final void stop() {
		if(app != null)
			Logger.log("Delfi_M2Mlet.stop", "Stopping");
		
		doThread = false;
		// stop() waits until run() has left its loop and cleared threadRunning. It can wait
		// through the current pass, including a tag poll of up to 5 seconds. If the thread was
		// never started, the flag is false and this does not wait.
		while (threadRunning)
			AvidUtil.waitHere(1);

		if(rfidHFReader != null)
			try { rfidHFReader.stop(); } catch(Exception exc) {}
		
		if(sout != null) {
			try { sout.flush(); sout.close(); sout = null; } catch(IOException ioe) {}
		}
		if(sin != null) {
			try { sin.close(); sin = null; } catch(IOException ioe) {}
		}
		if(serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
		thread = null;
		
		Logger.log("Delfi_M2Mlet.stop", "Stopped");
	}
	
	public String getAppName()
	{
		return("M2Mlet");
	}
	
	public String getDescription()
    {
        return("Delfi RS-232 / RFID M2Mlet.");
    }
}
