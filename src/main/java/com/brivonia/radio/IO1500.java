package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.comm.UnsupportedCommOperationException;

/**
 * Implementation of ADRadio interface for the Motorola IO1500 Radio.
 * 
 */
public class IO1500 extends AT_Radio_Modem implements ADRadio, ADConstants, Runnable{
	static final String REVISION = "$Revision: 3 $";
	static final String RADIO_NAME = "IO1500";
	/**
	 * Only this exact status line counts as success; a reply of "HTTP/1.1 200 OK" or any non-200
	 * status does not match.
	 */
	static final byte[] RADIO_SERVER_RESPONSE = "HTTP/1.0 200 OK".getBytes();
	String serverAddress,
		   serverHttpSendPage;
	
	// Variables used to keep track of Radio Status and Status Change notifications
	volatile boolean inRange, radioTurnedOn, radioEnabled;
	
	// ***** Thread used for calling Radio Status Change Listener side methods **********
	private Thread thread;									// Thread used to start Polling Task execution
	private volatile boolean threadRunning;
	// **********************************************************************************
	
	/************************************************************************************
	 * Class constructor for Radio Modem using AT Commands
	 */
	public IO1500(){
		super();
		super.radioName = RADIO_NAME;
		super.radioDescription = "Motorola IO1500 Radio";
	}
	
	/*************************************************************************************
	 * Open/start the Serial port at the default baud rate and reboot and initialize the radio
	 * 
	 * @return true if Serial port opened and Radio rebooted and reinitialized
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final boolean start(final AVIDirectorMain app, Communicator networkComm) {
		// Stored before super.start() so the no-argument start() can later restart with the same
		// application and communicator.
		super.app 			 = app;
		super.communicator 	 = networkComm;
		Logger.debugln("IO1500.start", "Initializing Wavenet Boomer3 radio");
		
		Logger.isDebug();
		
		// A second call is not refused; it logs and runs the full start sequence again.
		if(started == true){
			Logger.log("IO1500.start", "WARNING-Radio has already been started");
		}
		
		try{
			// Replaced by the superclass result; if super.start() throws, started keeps the value
			// it had before this call.
			started = super.start(app, networkComm);
			if(started == true){
				// Keys are the radio's property prefix plus a suffix, e.g. prefix "R1" gives
				// "R1.SERVER_IP_ADDRESS".
				serverAddress = super.app.getConfigurationItem(super.propertyKeyName + '.' + "SERVER_IP_ADDRESS");
				serverHttpSendPage = super.app.getConfigurationItem(super.propertyKeyName + '.' + "SERVER_HTTP_M2MXML_SEND_PAGE");

				/** Set status variables that are common across different radio modem types */
				inRange = true;
				radioEnabled = true;
				radioTurnedOn = true;
				// Copied into the shared radioStatus so status readers in the superclass see the
				// same values as the fields here.
				super.radioStatus.inRange = inRange;
				super.radioStatus.radioEnabled = radioEnabled;
				super.radioStatus.radioTurnedOn = radioTurnedOn;
				started = true;
			}
		}catch(Exception e){
			Logger.log("IO1500.start", "Exception", e);
		}finally{
			if(started == true){
				Logger.log("IO1500.start", "Finished successfully");
			}else{
				Logger.log("IO1500.start", "Finished but problems initializing");
			}
		}
		return started;
	}
	
	/*************************************************************************************
	 * Open/start the Serial port at the default baud rate and reboot and initialize the radio
	 * This method called by ADRadio.start()
	 * 
	 * @return true if Serial port opened and Radio rebooted and reinitialized
	 */
	
	@Override
	public boolean start(){
		// Reuses whatever application and communicator the last start(app, networkComm) call
		// stored.
		return start(super.app, super.communicator);
	}	
	

	
	/*************************************************************************************
	 * See ADRadio interface
	 * 
	 */
	public final boolean isStarted(){
		return started;
	}
	
	
	/************************************************************************************
	 * Main Thread body. Notifies any thread waiting on this object and ends.
	 * 
	 ***********************************************************************************/
	final public void run() {
		// Wakes one thread blocked in receiveDataString(), which then returns null.
		Logger.log("IO1500.run", "Starting");
		threadRunning = true;
		// notify() must hold this object's monitor, otherwise it throws
		// IllegalMonitorStateException.
		synchronized(this){
			notify();
		}
		threadRunning = false;
		Logger.log("IO1500.run", "Ending");
	}
	
	
	/*************************************************************************************
	 * Close the serial port, kill the thread and perform cleanup operations necessary.
	 * 
	 * @return true if stopped successfully, false if there were problems
	 */	
	@Override
	final public boolean stop(){
		Logger.log("IO1500.stop", "Closing");
		// Cleared before the serial port is closed by super.stop(); the method reports true
		// whatever super.stop() does.
		threadRunning = false;

		super.stop();
		
		Logger.log("IO1500.stop", "Closed");
		return true;
	}
	
	
	/*************************************************************************************
	 * Reboot the radio
	 * 
	 * @return true if reboot to radio was successful
	 */		
	@Override
	final public boolean resetRadio(){
		return super.resetRadio();
	}
	
	
	/************************************************************************************
	 * Start a Data Network Connection to the WAN
	 * 
	 * @return true if network connection started and WAN is available
	 */
	public boolean startNetworkConnection(){
		return false;
	}
	
	
	/************************************************************************************
	 * Stop a Data Network Connection to the WAN
	 * 
	 * @return true if network connection was already stopped or if stopNetworkConnection
	 * 			procedure was successful
	 */
	public boolean stopNetworkConnection(){
		return false;
	}
	
	
	/************************************************************************************
	 * Inquiry into radio status
	 * 
	 * @return true if radio is started and network connection available, false otherwise 
	 */	
	public boolean isNetworkActive(){
		return false;
	}
	
	
	/*************************************************************************************
	 * Wait for incoming data from Server
	 * 
	 * @return string if there was incoming data and all of the radio states were correct, null otherwise
	 */	
	public final String receiveDataString(){
		return receiveDataString(0);
	}
	
	
	/*************************************************************************************
	 * Wait for incoming data from Server
	 * 
	 * @par timeoutMilliseconds number of milli-seconds to wait for receipt, 0 means forever
	 * @return string if there was incoming data and all of the radio states were correct, null otherwise
	 */	
	public final String receiveDataString(final int timeoutMilliseconds){
		// No receive path: nothing comes within the timeout
		try{
			// wait() needs the monitor. A timeout of 0 blocks until run() notifies or the thread
			// is interrupted, and a negative timeout throws IllegalArgumentException.
			synchronized(this){
				wait(timeoutMilliseconds);
			}
		}catch(InterruptedException e){
		}
		// Null is returned on timeout, on notify and on interrupt alike; the interrupt is
		// swallowed and not re-asserted.
		return null;
	}
	
	
	/*************************************************************************************
	 * Receive an array of bytes from the Server into the specified byte array
	 * 
	 * @par buffer byte array to copy incoming bytes into
	 * @par offset offset into byte array 
	 * @par maxLength limit on how much to write into byte array
	 * @return the number of bytes receive
	 */		
	public final int receiveDataByteArray(final byte[] buffer, final int offset, final int maxLength){
		return receiveDataByteArray(buffer, offset, maxLength, 0);
	}
	
	
	/*************************************************************************************
	 * Wait for incoming data from Server
	 * 
	 * @par buffer byte array to copy incoming bytes into
	 * @par offset offset into byte array 
	 * @par maxLength limit on how much to write into byte array
	 * @par timeoutMilliseconds number of milli-seconds to wait for receipt, 0 means forever
	 * @return number of bytes received if there was incoming data and all of the radio states were correct, -1 otherwise
	 */		
	public final int receiveDataByteArray(final byte[] buffer, final int offset, final int maxLength, final int timeoutMilliseconds){		
		return -1;
	}

	
	/*************************************************************************************
	 * Same as sendDataByteArray
	 */	
	public final boolean sendDataString(String sendData){
		try{
			// Any exception from the modem exchange, including a null address, is logged and
			// turned into false, so callers never see it.
			return sendHttpGet(serverAddress, serverHttpSendPage, sendData);
		}catch(Exception e){
			Logger.log("IO1500.sendDataString", "Exception", e);
			return false;
		}
	}
	
	
	/*************************************************************************************
	 * Send data to the Server
	 * 
	 * @par sendData the data to send to the Server
	 * @return true if data send and all of the radio states were correct, false otherwise
	 */		
	public final boolean sendDataByteArray(final byte[] sendData){
		return false;
	}
	
	
	/*************************************************************************************
	 * Maximum message size
	 * 
	 * @return maximum message size this radio can send and receive in one packet
	 */		
	public int getMaximumMessageSize(){
		return -1;
	}	
	
	
	/*************************************************************************************
	 * Register with the WAN and communicate with the M2M-x-mlServer to fetch mailbox
	 * messages
	 * 
	 * @return true if successfully fetched messages from the cloud server
	 */
	public boolean pollM2mxmlServer(){
		return false;
	}
	
	
	/*************************************************************************************
	 * See ADRadio interface
	 * 
	 */
	public final boolean isInNetworkContact(){
		// Set true by start(); nothing in this class sets it false.
		return inRange;
	}
	
	
	/*************************************************************************************
	 * See ADRadio interface
	 * 
	 */
	public final boolean isRadioEnabled(){
		// Both flags must be true; start() sets both.
		return radioEnabled && radioTurnedOn;
	}
	
	
	/*************************************************************************************
	 * Return the Receive Signal Strength Indicator
	 * 
	 * @return RSSI value in dB, -1 if error getting value
	 */		
	public int getRSSI(){
		return -1;
	}
	
	
	/*************************************************************************************
	 * Return the radio status as a string
	 * 
	 * @return status string
	 */	
	public String getStatusString(){
		return "";
	}

	
	/*************************************************************************************
	 * Flash an Green/Red LED
	 * 
	 * @par colorCode 1 means Red LED, 2 means Green LED, 0 means both LEDs
	 * @par minOnTime the shortest on time for LED in milliseconds
	 * @par maxOnTime the longest on time for LED in milliseconds
	 */
	public void flashLED(int colorCode, int minOnTime, int maxOnTime, int count) {
		// Does nothing until start() has supplied the application.
		if (app != null)
			app.flashLED(2, colorCode, minOnTime, maxOnTime, count);
	}

	
	/*************************************************************************************
	 * Flash an Green/Red LED in a background thread
	 * 
	 * @par colorCode 1 means Red LED, 2 means Green LED, 0 means both LEDs
	 * @par minOnTime the shortest on time for LED in milliseconds
	 * @par maxOnTime the longest on time for LED in milliseconds
	 */
	public void flashLEDBackground(int colorCode, int minOnTime, int maxOnTime, int count) {
		if (app != null)
			app.flashLEDBackground(2, colorCode, minOnTime, maxOnTime, count);
	}

	
	/*************************************************************************************
	 * Determines if any LEDs are currently flashing
	 * 
	 * @return true if an LED flash is currently in process
	 */
	public boolean isFlashingLEDBackground() {
		if (app != null)
			return app.isFlashingLEDBackground();
		else
			return false;
	}	
	
	/*************************************************************************************
	 * Send data to the Server using AvidNet APIs
	 * 
	 * @return true if data transmission was successful and correct acknowledgement received from server
	 */		
	public final boolean sendAvidMPAK(AvidMPAK message) {
		return false;
	}
	
	
	/*************************************************************************************
	 * Wait for incoming data from Server using AvidNet APIs
	 * 
	 * @return message array if packet was received, null if nothing received, if timeout reached,
	 * 		   or if invalid message received
	 */

	public final AvidMPAK receiveAvidMPAK() {
		return null;
	}
	
	
	/*************************************************************************************
	 * Wait for incoming data from Server using AvidNet APIs
	 * 
	 * @par timeoutMilliseconds number of milli-seconds to wait for receipt, 0 means forever
	 * @return message array if packet was received, null if nothing received, if timeout reached, 
	 * 		   or if invalid message received
	 */	
	
	public final AvidMPAK receiveAvidMPAK(final int timeoutMilliseconds) {
		return null;
	}

	
	/*************************************************************************************
	 * Issue an http request using the modem
	 * 
	 * @par host the server address
	 * @par path the URL of the resource on the server
	 * @par query internet query data to send the server
	 * 
	 * @throws UnsupportedCommOperationException in case of error building serial port parameters
	 * @throws IOException in case of error with serial port I/O
	 * 
	 * @return the results
	 */
	public final boolean sendHttpGet(String ip, String path, String query) throws UnsupportedCommOperationException, IOException {
		boolean success = false;
		// The debug flag is read once, so one call logs consistently even if the level changes
		// meanwhile.
		boolean isDebug = Logger.isDebug();
		
		// A plain AT probe comes first; if the modem does not answer, nothing is dialled and the
		// result is false.
		if(super.sendRadioCommand("IO1500.sendHttpGet", RADIO_AT)){
			// A 3 s receive timeout is used during the exchange; the configured serialPortTimeout
			// is put back after hangup.
			super.serialPort.enableReceiveTimeout(3 * 1000);
			// The address bytes follow the connect command, and the connect reply must arrive
			// within 30 s.
			success = super.sendRadioCommand("IO1500.sendHttpGet", RADIO_CONNECT, ip.getBytes(), RADIO_CONNECT_RESPONSE, 30 * 1000);
			if(success == true){
				if(isDebug){
					Logger.debugln("IO1500.sendHttpGet", "Connected to Server at " + ip);
				}
							
				// Builds "GET " + path + query + " HTTP/1.0", e.g. path "/in?" and query "a=1"
				// give "GET /in?a=1 HTTP/1.0". Nothing is inserted between path and query, so path
				// must end with its own separator.
				StringBuffer sendBuffer = new StringBuffer(64);
				sendBuffer.append("GET ");
				sendBuffer.append(path);
				sendBuffer.append(query);
				sendBuffer.append(" HTTP/1.0");
				
				// Logged before the line breaks are added, so the log entry stays on one line.
				if(isDebug){
					Logger.debugln("IO1500.sendHttpGet", "Sending " + sendBuffer.toString());
				}

				// The empty line (CRLF CRLF) ends the HTTP/1.0 header block; without it the server
				// keeps waiting for more headers.
				sendBuffer.append('\r');
				sendBuffer.append('\n');
				sendBuffer.append('\r');
				sendBuffer.append('\n');
				// getBytes() uses the platform default charset.
				byte[] toServer = sendBuffer.toString().getBytes();
	
				// Success now depends only on seeing RADIO_SERVER_RESPONSE within 30 s; the
				// earlier connect result is overwritten.
				success = super.sendRadioCommand("IO1500.sendHttpGet", toServer, RADIO_SERVER_RESPONSE, false, 30 * 1000);
				String result = null;
				if(isDebug == true){
					Logger.debugln("IO1500.sendHttpGet", "Sending to Server, status=" + success);
				}
				
				// Runs whether or not the request succeeded, so every connected call returns to
				// command mode and hangs up.
				this.doATCommandMode();
				super.sendRadioCommand("IO1500.sendHttpGet", RADIO_HANGUP);
				// Restores the normal receive timeout for later commands.
				super.serialPort.enableReceiveTimeout(super.serialPortTimeout);
			}else{
				Logger.log("IO1500.sendHttpGet", "Error connecting to Server at " + ip);				
			}
		}else{
			if(isDebug){
				Logger.debugln("IO1500.sendHttpGet", "Radio not responding, reinitializing");
			}
		}
		return(success);
	}

	
	/********************************************************************************
	 * Returns the MSN (Modem Serial Number) of the radio
	 * 
	 * @return the MSN (Modem Serial Number) of the radio, empty if none
	 */
	public String getRadioMSN() {
		return "";
	}
	
	
	public boolean setRadioFeature(int feature, Object[] args) {
		return false;
	}
	

	/********************************************************************************
	 * No implementation yet for Remote Diagnostic methods 
	 */

	public int modemStatus(String status, InputStream in) {
		return 0;
	}
	
	// ********************* End of Remote Diagnostic methods ***************************
}
