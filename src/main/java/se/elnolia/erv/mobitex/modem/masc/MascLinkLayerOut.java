package se.elnolia.erv.mobitex.modem.masc;

import com.brivonia.avidirector.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Transmits frames to the modem and implements the
 * link layer protocol.
 */
public class MascLinkLayerOut extends Thread{
		
	/**
	 * Both queues are capped at 20; when one is full the oldest frame is dropped. Resends inserted
	 * at the head skip this cap.
	 */
	private static final int MAX_QUEUE_SIZE = 20;
	
	private MascDriver md;
	private OutputStream outputStream;	
	private Vector controlFrameQueue = new Vector(10,10);
	private Vector informationFrameQueue = new Vector(10,10);
	private String lastSentInfoFrame;
	private volatile boolean clearToSend;
	private volatile boolean timeToExit;
	
	private transient volatile RackThread rackThread;	
	private volatile boolean runRackThread;
	
	/**
	 * Constructor
	 */
	MascLinkLayerOut(MascDriver md, OutputStream outputStream) {
		this.md = md;
		this.outputStream = outputStream;
	}
	
	synchronized void initialize()
	{
		controlFrameQueue.removeAllElements();
		informationFrameQueue.removeAllElements();
		lastSentInfoFrame = null;
		// True so the first information frame goes out without waiting for an ACK.
		clearToSend = true;			
		if(rackThread != null && (runRackThread || rackThread.isAlive())) 
		{
			// Only lowers the flag; RackThread exits after its current 10 s sleep.
			runRackThread = false;
		} 
	}
	
	/**
	 * Add a control frame to the queue to be sent to the modem.
	 * Control frames have higher priority than information frames.
	 * 
	 * @param frame -A control frame in MASC format.
	 */
	synchronized void addControlFrame(String frame)
	{
		if(controlFrameQueue.size() >= MAX_QUEUE_SIZE)
			controlFrameQueue.removeElementAt(0);			
		controlFrameQueue.addElement(frame);		
		synchronized(this) { notify(); }
	}
	
	/**
	 * Encodes the information frame and adds it to the queue.
	 * Information frames have lower priority than control frames.
	 * 
	 * @param frame -Information frame with network layer data.
	 */
	synchronized void addInformationFrame(String frame)
	{
		String out_frame = encodeFrame(frame);
			
		if(informationFrameQueue.size() >= MAX_QUEUE_SIZE) 
				informationFrameQueue.removeElementAt(0);
		informationFrameQueue.addElement(out_frame);
		synchronized(this) { notify(); }
	}
	
	synchronized void addLastSentInfoFrame()
	{	
	  // Nothing to resend before the first information frame
	  if(lastSentInfoFrame == null) return;
	  // The resend goes ahead of newer frames.
	  informationFrameQueue.insertElementAt(lastSentInfoFrame,0);
		synchronized(this) { notify(); }
	}
		
	/**
	 * Called when an ACK or a NACK frame has been received from the modem.
	 */
	synchronized void ackOrNackFrameReceived()
	{
		clearToSend = true;
		if(rackThread != null && (runRackThread || rackThread.isAlive()))
		{							
			runRackThread = false; 
		}		
	}
	
	/**
	 * Encodes the information frame to the MASC formated information frame.
	 * 
	 * See also LinkLayerIn: informationFrameReceived()
	 * 
	 * @param frame
	 * @return Encoded frame
	 */
	private String encodeFrame(String frame){
		// Example: "F P:" gives length 12, so the frame becomes "^000C" + "F P:" + two checksum
		// digits + '\r', which is 12 characters.
		int length = frame.length() + 8; // '^', four length digits,
		// two checksum digits and a carriage return
		if(length < 16)
			// pad the length to four hex digits
			frame = "^000" + Integer.toHexString(length).toUpperCase() + frame;  
		else if(length < 256)
			// pad the length to four hex digits
			frame = "^00" + Integer.toHexString(length).toUpperCase() + frame;       
		else if(length < 4096)
			// pad the length to four hex digits
			frame = "^0" + Integer.toHexString(length).toUpperCase() + frame;      
    
		// The checksum covers the prefix, matching check E in MascLinkLayerIn. For ASCII input the
		// XOR stays below 0x80, so two hex digits are enough.
		int checksum = 0; 
		for(int index=0; index<frame.length(); index++)
			checksum = checksum ^ frame.charAt(index);

		if(checksum < 16)
			frame = frame + "0" + Integer.toHexString(checksum).toUpperCase() + "\r";
		else		
			frame = frame + Integer.toHexString(checksum).toUpperCase() + "\r";		    					
		
		return frame;
	}
		
	/**
	 * Stops the thread.
	 */
	synchronized void stopThread()
	{
		timeToExit = true;	
		runRackThread = false;		
		synchronized(this) { notify(); }
	}

	public void run() { 
		
		setName("MascLinkLayerOut");
		try{
		//Initial delay before sending
			Thread.sleep(2000);
		} catch(InterruptedException e){}

		while(!timeToExit){	
			
			/* FIRST PRIORITY
			 * If there are control frames in the queue then send the first frame
			 * in the queue, otherwise pass on to the next if() statement.
			 */
			synchronized(this){			
				if(controlFrameQueue.size() > 0) 
				{
					String frame = (String)controlFrameQueue.elementAt(0);
					try{							
						// A write error is ignored; the frame is still reported and removed from
						// the queue.
						outputStream.write(frame.getBytes());
					}catch(IOException e){	}
					
					// notify program
					md.mascFrameSent(frame);
					
					controlFrameQueue.removeElementAt(0);
				}
			}
			
			/* SECOND PRIORITY 
			 * If there are information frames in the queue and we are clear to send
			 * then send the first frame in the queue. 
			 */
			synchronized(this){
				// Only one information frame is outstanding at a time; clearToSend stays false
				// until an ACK or NACK arrives.
				if(informationFrameQueue.size() > 0 && clearToSend) 
				{
					String frame = (String)informationFrameQueue.elementAt(0);
					try{							
						outputStream.write(frame.getBytes());
					}catch(IOException e){ }
					informationFrameQueue.removeElementAt(0);
					// notify program
					md.mascFrameSent(frame);		
					lastSentInfoFrame = frame;
					clearToSend = false;	
					
					// Start a thread that sends RACK frames until an ACK or NACK is received
					if(!runRackThread) 
					{				
						rackThread = null; // Enables garbage collection for all old threads
						rackThread = new RackThread(this);
						rackThread.start();								
					}						
				}							
			}
			
			/* THRID PRIORITY
			 * If there are no frames to send (control or information) then 
			 * wait for a control or information frame to be added to the queue.
			 */
			synchronized(this){			
				if(controlFrameQueue.size() == 0 && informationFrameQueue.size() == 0) 
				{
					try{ 
						// The 30 s limit makes the loop re-check timeToExit even if no notify
						// arrives.
						wait(30000);
					} catch(IllegalMonitorStateException e) 
					{
						Logger.log("MascLinkLayerOut.run", "IllegalMonitorStateException in synchronized wait");					
					}
					catch(InterruptedException e){}
				}
			}
		}
	}
		
	private static class RackThread extends Thread 
	{		
		private final MascLinkLayerOut outer;
		
		private RackThread(MascLinkLayerOut out)
		{
			outer = out;
		}
		
		public void run()
		{		
			// Exits without sending if another RackThread already holds the flag.
			if(outer.runRackThread) return;  // Another thread is running
			outer.runRackThread = true;				
			setName("RackThread");
			// Stops when the flag is cleared or a newer thread has replaced this one in
			// rackThread.
			while(outer.runRackThread && outer.rackThread == this)
			{
				try{ Thread.sleep(10000); }catch(InterruptedException e){}
				// If a ACK or NACK frame has not been received within
				// 10 s a RACK frame is sent.
				if(outer.runRackThread && outer.rackThread == this) {
					// Sends a RACK every 10 s until an ACK or NACK clears the flag.
					outer.addControlFrame("^!\r");
				}
			}				
		}		
	}
}
