/*
 * Opens a serial port as 9600 baud, 7 data bits, even parity, one stop bit with no flow control,
 * builds two outgoing and two incoming MASC layer objects on its streams, and starts their
 * threads. The incoming link layer is registered as the port's event listener, so received bytes
 * enter through its serialEvent. Public send methods delegate to the outgoing network or link
 * layer. Package-private callbacks forward events to one optional MascListener. stopDriver stops
 * the threads, closes the port and drops every reference.
 */
package se.elnolia.erv.mobitex.modem.masc;

import com.brivonia.avidirector.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * Starts the additional threads and acts as an interface between 
 * the driver threads and the program.
 *
 */
public class MascDriver{
	
	/**
	 * Set in start before openSerialPort, which uses it to look up the port identifier.
	 */
	private String serialPortName ;
	
	/**
	 * Static, so all instances share one port; openSerialPort opens a new one only while this is
	 * null, and stopDriver resets it to null.
	 */
	static CommPortIdentifier serialPortId;
	static SerialPort serialPort;
	InputStream inputStream;
	OutputStream outputStream;

	MascLinkLayerOut lo;	
	MascNetworkLayerOut no;
	MascLinkLayerIn li;	
	MascNetworkLayerIn ni;
	
	MascListener ml;
	
	/**
	 * Zero until setTerminalMan is called back; passed with every sendMpak.
	 */
	private int terminalMan;
	private int[] grouplist, flexlist;
	
	/**
	 * Volatile because isSerialPortOpen may be read from other threads; true only after both
	 * streams are obtained.
	 */
	private volatile boolean serialPortOpen = false;

	/**
	 * Constructor
	 * 
	 * @throws Exception
	 */
	public MascDriver(String serialPortName) throws Exception{
	  start(serialPortName); 
	}
	
	/**
	 * Starts the threads.
	 * 
	 */
	private void start(String serialPortName) throws TooManyListenersException,Exception
	{
		this.serialPortName = serialPortName;
		
		boolean debug = Logger.isDebug();
		serialPortOpen = false;	
		
		try {
			// The port must be open first because the link layers take its streams; lo is built
			// before no and li, which hold it, and ni before li.
			openSerialPort();
			lo = new MascLinkLayerOut(this, outputStream);
			no = new MascNetworkLayerOut(lo);
			ni = new MascNetworkLayerIn(this);			
			li = new MascLinkLayerIn(this, lo, ni, inputStream);

	
			if(debug)
				if(debug)Logger.debugln("MascDriver()","Starting SerialPort Listeners");			
			// Throws TooManyListenersException if the port already has a listener;
			// notifyOnDataAvailable then routes DATA_AVAILABLE events to li.serialEvent.
			serialPort.addEventListener(li);
			serialPort.notifyOnDataAvailable(true);								
				
			if(debug) Logger.debugln("MascDriver()", "Starting MascLinkLayerIn");
			li.start();

			if(debug) Logger.debugln("MascDriver()", "Starting MascNetworkLayerIn");
			ni.start();

			if(debug) Logger.debugln("MascDriver()", "MascLinkLayerOut");
			lo.start();

			if(debug) Logger.debugln("MascDriver()", "Adding wakeup control frame");
			// Queued behind the started threads; MascLinkLayerOut sends it after its two-second
			// start delay.
			lo.addControlFrame("^!\r");								

		} catch(TooManyListenersException tooManyListenersException){
		    Logger.log("MascDriver()","TooManyListenersException");			
			tooManyListenersException.printStackTrace();
			// Only the message is kept; the original exception type and stack trace are lost to
			// callers.
			throw new Exception(tooManyListenersException.getMessage());
		}		
	}	
	
	/**
	 * Resets the link layers and the incoming network layer but not no; MascLinkLayerIn calls this
	 * when a frame whose sixth character is 'B' passes the acknowledge checks.
	 */
	void initialize()
	{	
		li.initialize();
		ni.initialize();
		lo.initialize();
	}

	public void stopDriver() throws IOException 
	{	
		boolean debug = Logger.isDebug();
		
		if(debug) Logger.debugln("MascDriver.stopDriver", "Removing Serial port listeners");		
		// Events are disabled before the threads stop so no further data is dispatched into layers
		// being torn down.
		if(serialPort != null) serialPort.notifyOnDataAvailable(false);
		if(debug) Logger.debugln("MascDriver.stopDriver", "Stopping MascLinkLayerIn");
		li.stopThread();												
		if(debug) Logger.debugln("MascDriver.stopDriver", "Stopping MascLinkLayerOut");		
		lo.stopThread();												
		if(debug) Logger.debugln("MascDriver.stopDriver", "Stopping MascNetworkLayerIn");		
		ni.stopThread();												
		if(serialPort != null) serialPort.removeEventListener();														
		// Closes streams and port only when serialPortOpen is true and serialPort is not null.
		closeSerialPort();		
		
		// After this the driver cannot be reused: the public send methods dereference no or lo and
		// would throw NullPointerException.
		li = null;
		lo = null;
		ni = null;
		no = null;
		ml = null;
		inputStream = null;
		outputStream = null;
		serialPort = null;
		serialPortId = null;

		if(debug) Logger.debugln("MascDriver.stopDriver", "Stopped MASC Drivers");
	}
	
	public void addMascListener(MascListener ml){
	  this.ml = ml;
	}
	
	public void openSerialPort() throws Exception {    
		
		// When the static identifier is already set, the existing port is only reconfigured and
		// its streams fetched again.
		if (serialPortId == null)
		{
			serialPortId = CommPortIdentifier.getPortIdentifier(serialPortName);
			// Waits up to 4000 ms for ownership of the port.
			serialPort = (SerialPort)serialPortId.open("MascDriver", 4000);
		}
		
		//Configure the SerialPort
		serialPort.setSerialPortParams(9600,
				SerialPort.DATABITS_7,
				SerialPort.STOPBITS_1,
				SerialPort.PARITY_EVEN);
		
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		serialPort.setInputBufferSize(4096);
		serialPort.setOutputBufferSize(4096);
		serialPort.setDTR(true);
				
		// Reads on inputStream block at most 4000 ms.
		serialPort.enableReceiveTimeout(4000);
		inputStream = serialPort.getInputStream();
		outputStream =serialPort.getOutputStream();		
		
		serialPortOpen = true;
		Logger.debugln("MascDriver.openSerialPort", "SerialPortOpen="+serialPortOpen);		
	}	

	public boolean isSerialPortOpen(){
		return serialPortOpen;
	}
	
	public void closeSerialPort() throws IOException{
		if (serialPortOpen)
		{
			if (serialPort != null)
			{
				outputStream.close();
				inputStream.close();
				serialPort.close();
				serialPortId.close(serialPort);
				Logger.debugln("MascDriver.closeSerialPort", "Serial port is closed");		
			}
		}
		serialPortOpen = false;
	}	
	
	/**
	 * Each callback below is dropped silently when no listener has been added.
	 */
	void handleFrame(String frame){
	  if(ml != null) ml.handleFrame(frame);
	}
			
	/**
	 * Add an information frame to the queue to be sent.<BR>
	 * The frame will be encoded by MascLinkLayerOut 
	 * before sent
	 * 
	 * @param text
	 */
	public void addInformationFrame(String text)
	{
		lo.addInformationFrame(text);
	}	
   
    /**
     * Cancels the last sent Mpak
     */
    public void cancelLastMpak(){ 
    	no.cancelLastMpak();
    }  	
    
    /**
     * Turns the transmitter off.
     */
    public void turnTransmitterOff(){
	  no.turnTransmitterOff();
    }
    
    /**
     * Turns the transmitter on.
     */
    public void turnTransmitterOn(){
	  no.turnTransmitterOn();
    }
    
    /**
     * Switches off the modem.
     */
    public void turnOffModem(){
		no.turnOffModem();
    }	   
	
    /**
     * Request terminal manufacture and model
     */
    public void requestTerminalMan(){
      no. requestTerminalMan();  
    }    
	
	/**
	 * Changes the ID number of the terminal. 
	 */
	public void changeNetworkId(int oldNetworkId, int newNetworkId)
	{
		no.changeNetworkId(oldNetworkId, newNetworkId);
	}

	/**
	 * Sends an Mpak
	 */
	public void sendMpak(MascMpak mpak)
	{
		// Uses whatever terminalMan was last reported, or zero if none yet.
		no.sendMpak(mpak, terminalMan);
	}	
	
	void mascFrameReceived(String frame){
		if(ml != null) ml.mascFrameReceived(frame);		
	}
	
	void mascFrameSent(String frame){
		if(ml != null) ml.mascFrameSent(frame);			
	}	
	
	void erroneousCommand(){
		if(ml != null) ml.erroneousCommand();		
	}
	
	void inNetworkContact(){
		if(ml != null) ml.inNetworkContact();		
	}	
	
	void outOfNetworkContact(){
		if(ml != null) ml.outOfNetworkContact();		
	}
	
	void mpakSent(){
		if(ml != null) ml.mpakSent();			
	}
	
	void error(int errorCode){
		if(ml != null) ml.error(errorCode);		
	}	

	void trafficAreaChanged(int newTrafficArea, int trafficState){
		if(ml != null) ml.trafficAreaChanged(newTrafficArea, trafficState);		
	}	
	
	void modemTurnedOff(){
		if(ml != null) ml.modemTurnedOff();			
	}
	
	public int getTerminalMan(){
	  return terminalMan;
	}	
	
	/**
	 * Stored before forwarding so getTerminalMan and later sendMpak calls see the new value.
	 */
	void setTerminalMan(int terminalMan){
	  this.terminalMan = terminalMan;
	  if(ml != null) ml.setTerminalMan(terminalMan);
	}
	
	void mascDeviceId(String id){
		if(ml != null) ml.mascDeviceId(id);			
	}
	
	void mpakReceived(MascMpak mpak){
		if(ml != null) ml.mpakReceived(mpak);			
	}	
	
	/**
	 * Kept in a field as well as forwarded; flexlistReceived does the same.
	 */
	void grouplistReceived(int[] gl){
	  grouplist = gl;
	  if(ml != null) ml.grouplistReceived(gl);		
	}
	
	void flexlistReceived(int[] fl){
	  flexlist = fl;
	  if(ml != null) ml.flexlistReceived(fl);		
	}	
	
	void mpakNotSent(MascMpak mpak, int errorType){
	  if(ml != null) ml.mpakNotSent(mpak, errorType);
	}
	
	void incorrectMpak(MascMpak mpak, int errorType){
	  if(ml != null) ml.incorrectMpak(mpak, errorType);
	}	
}
