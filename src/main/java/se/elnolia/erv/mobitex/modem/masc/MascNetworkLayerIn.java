package se.elnolia.erv.mobitex.modem.masc;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;

import java.util.Vector;

/**
 * This class is used to handle the network part of the MASC-DTE interface.
 */
public class MascNetworkLayerIn extends Thread
{
	/**
	 * At most 20 frames wait here; addInformationFrame drops the oldest to make room for a new
	 * one.
	 */
	private static final int MAX_QUEUE_SIZE = 20; 		// The maximum number of frames in the frameQueue.

	private MascDriver driver;							// A reference to the MASC driver.
	private Vector frameQueue = new Vector(10,10);		// Stores the incoming information frames
														// from the phone.

	private volatile boolean timeToExit = false;		// Determines whether to exit the run().


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Creates a <code>MascNetworkLayerIn</code> with the specified
	 * parameters.
	 * @param driver a reference to the MASC driver.
	 */
	MascNetworkLayerIn(MascDriver driver)
	{
		this.driver = driver;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Initializes the <code>MascNetworkLayerIn</code> when the MASC driver starts.
	 */
	synchronized void initialize()
	{
		// Drops frames left from a previous run before the driver starts.
		frameQueue.removeAllElements();
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Converts an MPAK from a <code>String</code> to a <code>MascMpak</code>. The format of the
	 * <code>String</code> is:<br>
	 * <code>sender(6)addressee(6)flags(2)type(2)time(6)data(...)</code><br>
	 * Each number is the count of hex digits of the field in the string.
	 * @param s the string that is to be converted.
	 */
	private MascMpak stringToMpak(String s)
	{
		MascMpak mpak = new MascMpak();
		mpak.sender = Integer.parseInt(s.substring(0,6),16);
		mpak.addressee = Integer.parseInt(s.substring(6,12),16);
		int flags = Integer.parseInt(s.substring(12,14),16);
		// Flag bit 0 is mailbox, bit 1 is posack and bits 5-7 are traffic state. For example,
		// flags 0xA3 give mailbox 1, posack 1 and trafficState 5.
		mpak.mailbox = (byte)(flags & (byte)0x01);
		mpak.posack = (byte) ((flags & (byte)0x02)>>1);
		mpak.trafficState = (byte) ((flags & 0xe0) >> 5);
		// Only the low five bits are the packet type; handleMCommand reads the top two bits as the
		// packet kind.
		mpak.packetType = (byte)(Integer.parseInt(s.substring(14,16),16) & 0x1f);
		mpak.time = Integer.parseInt(s.substring(16,22),16);

		// Other packet types leave text, data and status unset.
		switch(mpak.packetType)
		{
		case MascMpak.PACKET_TYPE_TEXT:
			mpak.text = AvidUtil.decodeHexString(s.substring(22,s.length()));
			break;
		case MascMpak.PACKET_TYPE_DATA:
			mpak.data = AvidUtil.decodeHexStringAsByteArray(s.substring(22,s.length()));
			break;
		case MascMpak.PACKET_TYPE_STATUS:
			mpak.status = Integer.parseInt(s.substring(22,24),16);
			break;
		case MascMpak.PACKET_TYPE_HPDATA:
			// The double cast sign-extends the byte: "7F" gives 127 and "80" gives -128.
			mpak.hpid = (short)(byte)Integer.parseInt(s.substring(22,24),16);
			mpak.data = AvidUtil.decodeHexStringAsByteArray(s.substring(24,s.length()));
		}

		return mpak;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Adds an information frame to the queue. The queue shall never contain more than 20 frames.
	 * @param frame a MASC information frame from the phone.
	 */
	synchronized void addInformationFrame(String frame)
	{
		// When 20 frames are waiting, the oldest is dropped, so a slow handler loses early frames
		// and the queue does not grow.
		if (frameQueue.size() >= MAX_QUEUE_SIZE)
			frameQueue.removeElementAt(0);

		frameQueue.addElement(frame);

		// Send notify as soon as a frame is added, so it will be handled by the run() method.
		synchronized (this)
		{
			notify();
		}
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Handles an information frames from the MASC unit.
	 */
	private void handleFrame(String frame)
	{
		boolean frameHandled = false;

		// An empty frame throws here, and run() logs it.
		switch (frame.charAt(0))
		{
			case 'E': // Error command
				frameHandled = handleECommand(frame);
				break;

			case 'F': // Non-data and service frames
				frameHandled = handleFCommand(frame);
				break;

			case 'M': // Data frame
				frameHandled = handleMCommand(frame);
				break;

			case 'N': // Negative acknowledgement of the data frame
				frameHandled = handleNCommand(frame);
				break;

			case 'R': // Reject from the data frame
				frameHandled = handleRCommand(frame);
				break;
		}

		// Unknown leading letters, and any handler that returns false, pass the raw frame to the
		// driver.
		if (!frameHandled)
		{
			driver.handleFrame(frame);
		}
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Handles an information frame starting with the 'E'-command.
	 * @return <code>true</code> if the frame was handled; <code>false</code> otherwise.
	 */
	private boolean handleECommand(String frame)
	{
		boolean frameHandled = true;
		driver.erroneousCommand();
		return frameHandled;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Handles an information frame starting with the 'F'-command.
	 * @return <code>true</code> if the frame was handled; <code>false</code> otherwise.
	 */
	private boolean handleFCommand(String frame)
	{
		boolean frameHandled = true;

		// The subcommand letter is at index 2, after 'F' and one separator character.
		switch(frame.charAt(2))
		{
		case 'F': // Entering service area
			driver.inNetworkContact();
			break;
		case 'G': // Leaving service area
			driver.outOfNetworkContact();
			break;
		case 'H': // Mobitex packet successfully transmitted
			driver.mpakSent();
			break;
		case 'K': // Error code reported by the MASC unit
			driver.error(Integer.parseInt(frame.substring(3,5),16));
			break;
		case 'O': // The modem has been turned off by the phone
			driver.modemTurnedOff();
			break;
		case 'P': // MASC terminal man
			driver.setTerminalMan(Integer.parseInt(frame.substring(3,9),16));
			break;
		case 'Q': // MASC unit device identity
			driver.mascDeviceId(frame.substring(3,6));
			break;
		case 'S':
			// The two areas are single characters at index 3 and 5; index 4 is skipped.
			char inTrafficArea = frame.charAt(3);
			char outTrafficArea = frame.charAt(5);
			driver.trafficAreaChanged(inTrafficArea, outTrafficArea);
			break;
		default:
			frameHandled = false;
		}

		return frameHandled;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Handles an information frame starting with the 'M'-command.
	 * @return <code>true</code> if the frame was handled; <code>false</code> otherwise.
	 */
	private boolean handleMCommand(String frame)
	{
		boolean frameHandled = true;

		// Drops the first two characters; the MPAK fields start at index 2.
		String packetTails = frame.substring(2,frame.length());

		// The two most significant bits in the packet type field tell what kind of packet
		// the information frame carries.
		switch ((byte)((Integer.parseInt(packetTails.substring(14,16),16) & 0xc0) >> 6))
		{
		// Type byte 0xD1 (11010001) has top bits 3, non-data services, and its low five bits 10001
		// = 17 select the flexlist in handleDTESERV. Top bits 2 fall to default and go to the
		// driver.
		case 0: // Data packet                  00000000 = 0
			MascMpak mpak = stringToMpak(packetTails);
			driver.mpakReceived(mpak);
			break;
		case 1: // Positive acknowledgement (1) 01000000 = 64
			// Positive acknowledgements count as handled but make no driver call.
			break;
		case 3: // Non-data services            11000000 = 192
			frameHandled = handleDTESERV(packetTails);
			break;
		default:
			frameHandled = false;
		}

		return frameHandled;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Handles an information frame starting with the 'N'-command.
	 * @return <code>true</code> if the frame was handled; <code>false</code> otherwise.
	 */
	private boolean handleNCommand(String frame)
	{
		boolean frameHandled = true;

		// Default reason code.
		int reason = -1;

		// Redefine if a true reason code is present.
		if (frame.charAt(1)==' ')
		{
			// A space at index 1 means a two-digit hex reason code follows at index 2-3; otherwise
			// reason stays -1.
			reason = Integer.parseInt(frame.substring(2,4),16);
		}

		// The MPAK starts after the first ':'. With no ':', indexOf gives -1 and the whole frame
		// is parsed.
		String mpakStr = frame.substring(frame.indexOf(':') + 1, frame.length());
		MascMpak mpak = stringToMpak(mpakStr);
		driver.mpakNotSent(mpak,reason);

		return frameHandled;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Handles an information frame starting with the 'R'-command.
	 * @return <code>true</code> if the frame was handled; <code>false</code> otherwise.
	 */
	private boolean handleRCommand(String frame)
	{
		boolean frameHandled = true;

		// Default reason code.
		int reason = -1;

		// Redefine if a true reason code is present.
		if (frame.charAt(1)==' ')
		{
			reason = Integer.parseInt(frame.substring(2,4),16);
		}

		String mpakStr = frame.substring(frame.indexOf(':') + 1, frame.length());
		MascMpak mpak = stringToMpak(mpakStr);
		driver.incorrectMpak(mpak,reason);

		return frameHandled;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Handles a non-data service packet. The frame contains a list and the size of this list.
	 * Check which type of packet this is and call the correct function to handle the list.
	 * @return <code>true</code> if the frame was handled; <code>false</code> otherwise.
	 */
	private boolean handleDTESERV(String packetTails)
	{
		boolean frameHandled = false;
		byte packetType = (byte)(Integer.parseInt(packetTails.substring(14,16),16) & 0x1f);

		switch(packetType)
		{
		case 17:   // Flexlist packet 		(10001)
		{
			// How many flexes is in the frame?
			int listSize = Integer.parseInt(packetTails.substring(16,18),16);
			// Get the flexes from the frame.
			int[] list = new int[listSize];
			for (int i=0; i<listSize; i++)
			{
				// Entry i takes six hex digits from index 18 + 6i, so entry 2 is at 30-35. The
				// count is two hex digits, so there are at most 255 entries.
				list[i] = Integer.parseInt(packetTails.substring(18+i*6,24+i*6),16);
			}
			// Send the list to the MASC driver.
			driver.flexlistReceived(list);
			// The packet type was handled.
			frameHandled = true;
			break;
		}
		case 15: // Group list packet 	(1111)
		{
			// How many groups is in the frame?
			int listSize = Integer.parseInt(packetTails.substring(16,18),16);
			// Get the groups from the frame.
			int[] list = new int[listSize];
			for (int i=0; i<listSize; i++)
			{
				list[i] = Integer.parseInt(packetTails.substring(18+i*6,24+i*6),16);
			}
			// Send the list to the MASC driver.
			driver.grouplistReceived(list);
			// The packet type was handled.
			frameHandled = true;
			break;
		}
		} // End of switch statement.

		// Packet types other than 15 and 17 return false, so handleFrame passes the frame to the
		// driver.
		return frameHandled;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Suggest that the <code>MascNetworkLayerIn</code> should shut down the thread.
	 */
	void stopThread()
	{
		timeToExit = true;
		synchronized (this)
		{
			// notifyAll must be called while holding the monitor. It wakes run() from its wait, so
			// the exit flag is seen at once and not after up to 30 seconds.
			notifyAll();
		}
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * The method that is executing in the separate thread. Execution in the thread is synchronized
	 * with <code>synchronized (this)</code>. If no notification is sent by the
	 * <code>addInformationFrame</code> method or the <code>stopThread</code> method, the
	 * <code>run</code> method wakes up after 30,000 milliseconds. Then handles the frames in
	 * <code>frameQueue</code>. The <code>run</code> method handles the frames one at a time
	 * until there are no frames left in <code>frameQueue</code>.
	 */
	public void run()
	{
		Thread.currentThread().setName("MascNetworkLayerIn");
		String frame = null;
		boolean newFrame = false;

		// Frames still queued when the flag is set are not handled; initialize() clears them on
		// the next start.
		while (!timeToExit)
		{
			// **************************************************************************** //
			// **** Check if there is a frame to be handled																						**** //
			// **************************************************************************** //
			synchronized (this)
			{
				if (frameQueue.size() > 0)
				{
					frame = (String) frameQueue.elementAt(0);
					frameQueue.removeElementAt(0);
					newFrame = true;
				}
			}

			if (newFrame)
			{
				newFrame = false;
				try
				{
					// Handled outside the lock, so addInformationFrame can queue more frames while
					// the driver works on this one.
					handleFrame(frame);
				}
				catch (RuntimeException ex)
				{
					// Any RuntimeException, such as a parse failure or a frame too short for its
					// substrings, is logged and the frame is dropped; the thread keeps running.
					Logger.log("MascNetworkLayerIn.run","Could not handle frame: " + ex);
				}
			}


			// **************************************************************************** //
			// **** If there were no frames to handle, wait													                **** //
			// **************************************************************************** //
			synchronized (this)
			{
				// Waits only if the queue is still empty under the lock, so a frame added while
				// the last one was being handled does not wait for the 30-second timeout.
				if (frameQueue.size() == 0)
				{
					try
					{
						wait(30000);
					}
					catch (IllegalMonitorStateException ex)
					{
						Logger.log("MascNetworkLayerIn.run","IllegalMonitorStateException in synchronized wait");
					}
					catch (InterruptedException ex) { }
				}
			}
		}
	}


	// ----------------------------------------------------------------------------------------- //

} // End of class MascNetworkLayerIn
