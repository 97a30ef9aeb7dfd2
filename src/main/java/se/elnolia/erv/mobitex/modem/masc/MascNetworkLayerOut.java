package se.elnolia.erv.mobitex.modem.masc;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.radio.AvidMPAK;

/**
 * This class is used to send information frames to the phone for which the interface uses
 * DTE services.
 */
public class MascNetworkLayerOut
{
	private MascLinkLayerOut linkLayer; // Reference at the MASC link layer instance of the class.

	// ----------------------------------------------------------------------------------------- //

	/**
	 * Creates a <code>MascNetworkLayerOut</code> with the specified parameters.
	 * @param linkLayer a reference to the <code>MascLinkLayerOut</code>.
	 */
	MascNetworkLayerOut(MascLinkLayerOut linkLayer)
	{
		this.linkLayer = linkLayer;
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Sends an 'F I:' CANCEL MPAK TRANSMISSION command to the MASC unit.
	 */
	void cancelLastMpak()
	{
		// Each command is one information frame, with the subcommand letter at index 2 and a
		// closing ':'.
		linkLayer.addInformationFrame("F I:");
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Sends an 'F M0:' TRANSMITTER OFF command to the MASC unit.
	 */
	void turnTransmitterOff()
	{
		linkLayer.addInformationFrame("F M0:");
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Sends an 'F M1:' TRANSMITTER ON command to the MASC unit.
	 */
	void turnTransmitterOn()
	{
		linkLayer.addInformationFrame("F M1:");
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Sends an 'F O:' MODEM OFF command to the MASC unit.
	 */
	void turnOffModem()
	{
		linkLayer.addInformationFrame("F O:");
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Sends an 'F P:' REQUEST MASC TERMINAL MAN command to the MASC unit.
	 */
	void requestTerminalMan()
	{
		linkLayer.addInformationFrame("F P:");
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Sends an 'F R<old>,<new>:' REREGISTER NETWORK ID command to the MASC unit.
	 */
	void changeNetworkId(int oldNetworkId, int newNetworkId)
	{
		// Each ID is written as four hex digits, so old 1 and new 18 give "F R0001,0012:".
		String cmd = new StringBuffer().append("F R").append(AvidUtil.getUnsignedIntAsHexString(oldNetworkId,4)).
		append(",").append(AvidUtil.getUnsignedIntAsHexString(newNetworkId,4)).append(":").toString();

		linkLayer.addInformationFrame(cmd);
	}


	// ----------------------------------------------------------------------------------------- //

	/**
	 * Sends an MPAK to the MASC unit.
	 */
	void sendMpak(MascMpak mpak, int mobitexId)
	{
		// mpakStr = the MPAK in a string, according to the MASC interface specification.
		String mpakStr = "M:";

		// Create the MPAK head, in hex digits:
		// sender(6)addressee(6)flags(2)type(2)time(6)data(...)
		mpakStr = new StringBuffer().append(mpakStr).append(AvidUtil.getUnsignedIntAsHexString(mobitexId,6)).
		append(AvidUtil.getUnsignedIntAsHexString(mpak.addressee,6)).
		append(AvidUtil.getUnsignedIntAsHexString((mpak.mailbox + (mpak.posack<<1)),2)).
		append(AvidUtil.getUnsignedIntAsHexString(mpak.packetType,2)).append("000000").toString();

		// The header gives the sender as mobitexId, not mpak.sender. It leaves the trafficState
		// bits at zero and sends time as 000000. Mailbox 1 with posack 1 gives flags 03. Packet
		// types other than these four send the header only.
		switch(mpak.packetType)
		{
			case MascMpak.PACKET_TYPE_TEXT:
				mpakStr = new StringBuffer().append(mpakStr).append(AvidUtil.getStringAsHexString(mpak.text)).toString();
				break;
			case MascMpak.PACKET_TYPE_DATA:
				mpakStr = new StringBuffer().append(mpakStr).append(AvidUtil.getByteArrayAsHexString(mpak.data)).toString();
				break;
			case MascMpak.PACKET_TYPE_STATUS:
				mpakStr = new StringBuffer().append(mpakStr).append(AvidUtil.getUnsignedIntAsHexString(mpak.status,2)).toString();
				break;
			case MascMpak.PACKET_TYPE_HPDATA:
				mpakStr = new StringBuffer().append(mpakStr).append(AvidUtil.getUnsignedIntAsHexString(mpak.hpid,2)).toString();
				// For an AvidMPAK, the bytes from getMPAKByteArray() are sent in place of the data
				// field.
				if (mpak instanceof AvidMPAK)
					mpakStr = new StringBuffer().append(mpakStr).append(AvidUtil.getByteArrayAsHexString(((AvidMPAK) mpak).getMPAKByteArray())).toString();
				else
					mpakStr = new StringBuffer().append(mpakStr).append(AvidUtil.getByteArrayAsHexString(mpak.data)).toString();
		}

		// The frame is "M:" followed by the header in the layout that stringToMpak parses.
		linkLayer.addInformationFrame(mpakStr);
	}

} // End of class MascNetworkLayerOut
