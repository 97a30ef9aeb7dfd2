package com.brivonia.radio;

import static org.junit.Assert.assertEquals;

import avid.BenchProgram;

import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.PtyPair;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * IO270, XPort and AeroComm as the application's portal link, each started as M2MApp starts the
 * radio named in its configuration, on a socat pair whose other end the test plays: a
 * message from the portal is processed and answered. The HTTP radios reach the portal stand-in
 * M2MPortal (run as its main); AeroComm carries the M2M-XML as it is over its serial line.
 */
public class PortalLinkTest
{
	/**
	 * Writes the configuration: the radio under key R on the port (a device path: each test its own,
	 * as a port name keeps the path it was first opened with), DEVICE_ID PL1, the default M2Mlet and
	 * the lines given
	 */
	static File ini(String radioClass, String port, String lines) throws Exception
	{
		File ini = File.createTempFile("PortalLinkTest", ".ini");
		ini.deleteOnExit();
		FileWriter writer = new FileWriter(ini);
		writer.write("DEVICE_ID=PL1\nR=com.brivonia.radio." + radioClass + "\nR.SERIAL_PORT=" + port + "\n"
				+ "R.ACTIVE_COMMUNICATOR=true\nMLET=avid.New_M2Mlet\n" + lines);
		writer.close();
		return ini;
	}

	/**
	 * Starts the application with the HTTP radio on the line at the device path and the portal
	 * stand-in; the command queued at the portal is the answer to the radio's next GET (here one that
	 * sends what the K command types) and its response comes back
	 */
	static void commandFromThePortalIsAnswered(String radioClass, String line, String lines) throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int portalPort = free.getLocalPort();
		free.close();
		File ini = ini(radioClass, line, lines + "R.SERVER_IP_ADDRESS=127.0.0.1\nR.SERVER_PORT=" + portalPort + "\n"
				+ "R.SERVER_HTTP_M2MXML_SEND_PAGE=/send?msg=\n");
		AVIDirectorApp app = null;
		try (BenchProgram portal = new BenchProgram(null, "M2MPortal", ini.getPath()))
		{
			portal.expect("M2MPortal: serving R");
			portal.type("<msg><Command name=\"configurationQuery\" seq=\"1\"><Property name=\"DEVICE_ID\"/></Command></msg>");
			portal.expect("queued for the device");
			app = new AVIDirectorApp(ini.getPath());
			app.start();
			app.getActiveCommunicator().addMessageToSendQueue("<msg><Percept address=\"TEST\" seq=\"100\">hello</Percept></msg>");
			portal.expect("M2MPortal: device sent <msg><Percept address=\"TEST\" seq=\"100\">hello</Percept></msg>");
			portal.expect("M2MPortal: device sent <msg td=\"PL1\"><Response seq=\"1\" resultCode=\"0\" message=\"PL1\"/></msg>");
		}
		finally
		{
			if (app != null) app.stop();
		}
	}

	@Test
	public void io270() throws Exception
	{
		try (ModemEnd modem = new ModemEnd("PortalLinkTest-io270"))
		{
			commandFromThePortalIsAnswered("IO270", modem.codeEnd, "R.PHONE_NUMBER=5551234\n");
		}
	}

	@Test
	public void xport() throws Exception
	{
		try (PtyPair line = new PtyPair("PortalLinkTest-xport"))
		{
			commandFromThePortalIsAnswered("XPort", line.codeEnd, "");
		}
	}

	/**
	 * A command within the radio's 80-byte read, its answer within its 128-byte message size; a
	 * shorter read ends with the listener's 15 s receive timeout
	 */
	@Test
	public void aeroComm() throws Exception
	{
		AVIDirectorApp app = null;
		try (PtyPair radio = new PtyPair("PortalLinkTest-aerocomm"))
		{
			app = new AVIDirectorApp(ini("AeroComm", radio.codeEnd, "R.SERIAL_PORT_BAUDRATE=57600\nR.DESTINATION_ADDRESS=0\n").getPath());
			app.start();
			radio.write("<msg><Command name=\"turnOn\" address=\"TTL9\" seq=\"1\"/></msg>");
			StringBuilder answer = new StringBuilder();
			for (int c; !answer.toString().endsWith("</msg>") && (c = radio.read(30000)) >= 0;)
				answer.append((char) c);
			assertEquals("<msg td=\"PL1\"><Response seq=\"1\" resultCode=\"4\" message=\"No loaded IODevice for address=TTL9\"/></msg>",
					answer.toString());
		}
		finally
		{
			if (app != null) app.stop();
		}
	}
}
