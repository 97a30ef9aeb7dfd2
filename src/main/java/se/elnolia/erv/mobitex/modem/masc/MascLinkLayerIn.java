package se.elnolia.erv.mobitex.modem.masc;

import com.brivonia.avidirector.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * Receives frames from the modem and implements the
 * link layer protocol.
 */
public class MascLinkLayerIn extends Thread implements SerialPortEventListener{
      
	private MascDriver md;
	private MascLinkLayerOut lo;
	private MascNetworkLayerIn ni;
	private InputStream inputStream;
	/**
	 * '-' means no sequence number yet; otherwise the value alternates between '0' and '1'.
	 */
	private volatile char lastSentSequ = '-';
	private volatile char lastReceivedSequ = '-';
	/**
	 * Set by a parity event and cleared by the next frame reaching check G, so one error rejects
	 * one frame that passed checks A to F.
	 */
	private volatile boolean parityError;
	private volatile boolean timeToExit;
	private static final boolean SERIAL_EVENT_DEBUG = false;	
	
	/**
	 * Constructor
	 */
	MascLinkLayerIn(MascDriver md,
										MascLinkLayerOut lo,
										MascNetworkLayerIn ni,
										InputStream inputStream) {
	  this.md = md;								
		this.lo = lo;
		this.ni = ni;
		this.inputStream = inputStream;
	}
	
	synchronized void initialize()
	{
		lastSentSequ = '-';
		lastReceivedSequ = '-';
		parityError = false;
	}

	/**
	 * Checks if the received frame is an ACK, NACK, 
	 * RACK, SENS, SACK or an information frame.
	 * The frame type determine the coming actions.
	 *   
	 * @param frame - A received frame from the modem
	 */
	private void mascFrameReceived(String frame)
	{		
		// Information frames carry a hex length digit at index 1, so they never match these
		// control characters. A one-character frame throws, and serialEvent catches it.
		switch(frame.charAt(1))
		{
			case '*':
				ackFrameReceived(frame);
				break;
			case '?':
				nackFrameReceived(frame);
				break;
			case '!':
				rackFrameReceived(frame);
				break;
			case '&':
				sackFrameReceived(frame);
				break;
			case '#':
				sensFrameReceived(frame);
				break;
			default:
				informationFrameReceived(frame);
		}	
	}
	
	/**
	 * The last sent information frame is queued again if the
	 * sequence number is "-" or equals the last received one.
	 * 
	 * @param frame
	 */
	private void ackFrameReceived(String frame)
	{
		char seq = frame.charAt(2);
		// The last information frame is resent on '-' or on a repeated sequence number; a new
		// number only clears to send.
		if(seq == '-') lo.addLastSentInfoFrame();
		else{
			if(seq == lastReceivedSequ) lo.addLastSentInfoFrame();		
		}
		lastReceivedSequ = seq;  
		// Clear to send is restored whether or not a resend was queued.
		lo.ackOrNackFrameReceived();
	}
	
	private void nackFrameReceived(String frame)
	{
		lo.addLastSentInfoFrame();
		lo.ackOrNackFrameReceived();
	}
	
	/**
	 * Answers a RACK frame with an acknowledge frame
	 * carrying the last sent sequence number.
	 * 
	 * @param frame
	 */
	private void rackFrameReceived(String frame)
	{
		// The RACK is answered with the current number, without toggling it.
		lo.addControlFrame("^*" + lastSentSequ + "\r");
	}
	
	private void sensFrameReceived(String frame)
	{}
	
	private void sackFrameReceived(String frame)
	{}
	
	/**
	 * Check if the information frame fulfill acknowledge 
	 * criterias. If yes then an acknowledge-frame is sent
	 * to the modem, otherwise a negative-acknowledge-frame
	 * is sent if the nack criterias are fulfilled.
	 *   
	 * @param frame
	 */
	private void informationFrameReceived(String frame){		
		if(ackCriteriaFulfilled(frame)){
			// Index 5 is the first character after '^' and the four length digits.
			if(frame.charAt(5) == 'B')  // Reply to a previous ENT-frame
			{			
             	// Reset the driver layers
            	md.initialize();            	 
            	
				// Set default sequence number=0
               	lastSentSequ = '0';                           	
            	// md.initialize has just reset lastSentSequ and emptied lo's queues, so this ACK
            	// and the two frames after it must be queued afterwards.
            	lo.addControlFrame("^*" + lastSentSequ + "\r");              	
              	 
            	// Reset LAIF/CTCH
              	lo.addInformationFrame("B 47E,0:"); 

             	// Power off mobile
               	lo.addInformationFrame("F P:");
			}
			else{  // Ordinary information frame.
				// Toggles the number: '-' becomes '0', then '1', then '0'.
				if(lastSentSequ == '0')
					lastSentSequ = '1';
				else
					lastSentSequ = '0';
				lo.addControlFrame("^*" + lastSentSequ + "\r");

				// Drops "^LLLL" and the two checksum digits plus '\r'. For "^000Bab:CC\r" this
				// gives "ab:".
				String netFrame = frame.substring(5, frame.length()-3);
				ni.addInformationFrame(netFrame);	
			}
		} 
		else if(nackCriteriaFulfilled(frame))
		{
			lo.addControlFrame("^?\r");
		}
	}
	
	/**
	 * Checks if this frame fullfill the criterias of
	 * an acknowledge frame.
	 * 
	 * @param frame
	 * @return True if the frame answers all criterias,
	 * 				 otherwise false.
	 */
	private boolean ackCriteriaFulfilled(String frame)
	{	
		try {
			// ^LLLLSS:<ent><chk>	
			if(frame.charAt(0) != '^') return false;								// A
			int colonIndex = frame.indexOf(':');							// B
			if(colonIndex != frame.lastIndexOf(':')) return false;	// C							
			// The declared length counts the whole frame, including '^' and '\r': "^000B..." must
			// be exactly 11 characters.
			if(Integer.parseInt(frame.substring(1,5),16) !=				// D
				 frame.length()) return false;             		
			int checksum = 0;
			// XOR of every character before the checksum digits, including '^' and the length, the
			// same way encodeFrame builds it.
			for(int i=0; i<frame.length()-3; i++) checksum ^= frame.charAt(i);// E               
			if(Integer.parseInt(frame.substring(frame.length()-3,frame.length()-1),16) != checksum) 
				return false;				
			String str = frame.substring(5,colonIndex);		//Extract ent 	
			for(int i=0; i<str.length(); i++){							  // F
				char ch = str.charAt(i);
				if(ch < 0x20 || ch > 0x7D) return false; 
				else if(ch == ':')return false;
				else if(ch == '^')return false;
			}
			str = frame.substring(colonIndex+1,frame.length()-3); //Extract ent' 
			for(int i=0; i<str.length(); i++){							  // F
				char ch = str.charAt(i);
				// ent' must be uppercase hex; str still holds ent' for the second H check.
				if(!((ch >= 48 && ch <= 57) || (ch >= 65 && ch <= 70))) return false;
			}					
			if(parityError){											// G
				parityError = false;
				return false;
			}	
			if(frame.length() > 1150) return false;							// H
			if(str.length() > 1120) return false;					// H
									// I
			if((str = frame.substring(5,colonIndex)).length() > 256) return false;
			if(frame.charAt(frame.length()-1) != '\r') return false;               
		}			 
		catch(Exception e) {
			// Any parse or index error rejects the frame, which then goes to the NACK check.
			return false;
		}			
		return true;
	}
	
	/**
	 * If the criteria for an acknowledge frame isn't fulfilled 
	 * this function is called to check the criteria for a
	 * negative-acknowledge frame.
	 *     
	 * @param frame
	 * @return True if the frame answers the criterias,
	 * 				   otherwise false.
	 */
	private boolean nackCriteriaFulfilled(String frame)
	{
		try {
			if(frame.charAt(0) != '^') return false;                      									  // A  
			if(frame.indexOf(':') != frame.lastIndexOf(':')) return false;                // B 
			// A frame shorter than 10 characters is ignored without a NACK.
			if(frame.length() < 10) return false;                                         // C         
			if(frame.charAt(frame.length()-1) != '\r') return false;                      // D   
		}
		catch(Exception e){ return false; }
		return true;
	}
	
	/**
	 * Used to stop the operation of this class
	 */
	void stopThread()
	{
		// References are cleared so that an event arriving later fails into serialEvent's
		// catch-all instead of sending.
		timeToExit = true;
		md = null;
		lo = null;
		ni = null;
		inputStream = null;
	}
	
	public void run() {
	}
	
	public void serialEvent(SerialPortEvent e) {
		try {			
			StringBuffer sb = new StringBuffer();
			int available = 0;
			boolean running = true;       
			switch(e.getEventType())
			{	    
			 // Data available at the serial port
				case SerialPortEvent.DATA_AVAILABLE:								
					long currTimeMillis = System.currentTimeMillis();
					try {
						// Reads until '\r', end of stream or 1000 ms with no new bytes, polling
						// every 100 ms. Bytes after the '\r' in the same batch stay unread in the
						// stream.
						while(running && !timeToExit) {
							available = inputStream.available();
							if(available > 0) {									
								// The timer restarts on each batch, so the 1000 ms limit is idle
								// time, not total time.
								currTimeMillis = System.currentTimeMillis();
								for(int i=0; i<available; i++) {		
									int b = inputStream.read();
									if(b != -1) sb.append((char)b);
									
									// If end of line or end of transmission
									// then exit from loop									
									if(b == '\r' || b == -1) {
										running = false;
										break;
									}									
								}
							}
							else if(!timeToExit){
							  //Check for timeout
								if((System.currentTimeMillis()-currTimeMillis)>1000) {
									running = false;
								} else {
									try { sleep(100); } catch(InterruptedException ie){}  // Wait 100 ms								
								}
							} else
							 running = false;
						}
					} catch( IOException ioe) {
						Logger.log("MascLinkLayerIn.serialEvent", "IOException: " + ioe.getMessage());
					}
					// A frame cut off by the timeout is still passed on; without its '\r' it fails
					// both criteria checks.
					if( !timeToExit && sb.length() > 0 ) {
						String frame = new String (sb);
						mascFrameReceived(frame);
						// notify program
						md.mascFrameReceived(frame);						
					}
		        break;
    	  	// Parity error
				case 128:
					parityError = true;
					Logger.debugln("MascLinkLayerIn.serialEvent","Parity Error");	
				break;
			}						
		} catch (Exception ex) {
			// The catch-all keeps exceptions from escaping onto the port's event thread.
			Logger.log("MascLinkLayerIn.serialEvent","General exception",ex);
		}	
	}
}
