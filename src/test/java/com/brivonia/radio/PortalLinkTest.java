package com.brivonia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import avid.BenchProgram;

import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.PtyPair;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

/**
 * The radios as the application's portal link, each started as M2MApp starts the radio named in
 * its configuration, on a socat pair whose other end the test plays: a message from the portal is
 * processed and answered. The HTTP radios reach the portal stand-in M2MPortal (run as its main);
 * AeroComm carries the M2M-XML as it is over its serial line, BluetoothRadio over its data
 * connection, Boomer3 in MPAKs (the modem stand-in masc-modem.py); IO1500 only sends.
 */
public class PortalLinkTest
{
	/**
	 * Asks for DEVICE_ID; ini() sets it to PL1, which ANSWER carries both as td and as message.
	 */
	static final String COMMAND = "<msg><Command name=\"configurationQuery\" seq=\"1\"><Property name=\"DEVICE_ID\"/></Command></msg>";
	static final String ANSWER = "<msg td=\"PL1\"><Response seq=\"1\" resultCode=\"0\" message=\"PL1\"/></msg>";
	static final String HELLO = "<msg><Percept address=\"TEST\" seq=\"100\">hello</Percept></msg>";

	/**
	 * Writes the configuration: the radio under key R on the port (here a device path: each test its
	 * own, as a port name keeps the path it was first opened with), DEVICE_ID PL1, the default M2Mlet
	 * and the lines given
	 */
	static File ini(String radioClass, String port, String lines) throws Exception
	{
		// A new file per test, deleted when the JVM exits.
		File ini = File.createTempFile("PortalLinkTest", ".ini");
		ini.deleteOnExit();
		FileWriter writer = new FileWriter(ini);
		// ACTIVE_COMMUNICATOR=true makes the portal pick R when it looks for the radio key.
		writer.write("DEVICE_ID=PL1\nR=com.brivonia.radio." + radioClass + "\nR.SERIAL_PORT=" + port + "\n"
				+ "R.ACTIVE_COMMUNICATOR=true\nMLET=avid.New_M2Mlet\n" + lines);
		writer.close();
		return ini;
	}

	/** A free port of 127.0.0.1, for the portal stand-in */
	static int freePort() throws Exception
	{
		// Port 0 lets the system choose; the socket closes on return so the portal can bind the
		// port.
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	/** The lines that point the HTTP radio R at the portal stand-in on the port */
	static String server(int port)
	{
		return "R.SERVER_IP_ADDRESS=127.0.0.1\nR.SERVER_PORT=" + port + "\nR.SERVER_HTTP_M2MXML_SEND_PAGE=/send?msg=\n";
	}

	/** Starts the portal stand-in M2MPortal, as its main, for the radio R of the configuration */
	static BenchProgram portal(File ini) throws Exception
	{
		// Returns only after "serving R", so the portal is bound before any radio GET.
		BenchProgram portal = new BenchProgram(null, "M2MPortal", ini.getPath());
		portal.expect("M2MPortal: serving R");
		return portal;
	}

	/**
	 * Starts the application with the HTTP radio on the line at the device path and the portal
	 * stand-in; the command queued at the portal is the answer to the radio's next GET (here one that
	 * sends what the K command types) and its response comes back
	 */
	static void commandFromThePortalIsAnswered(String radioClass, String line, String lines) throws Exception
	{
		File ini = ini(radioClass, line, lines + server(freePort()));
		AVIDirectorApp app = null;
		try (BenchProgram portal = portal(ini))
		{
			// Queued before the application starts, so the first GET gets it as its answer.
			portal.type(COMMAND);
			portal.expect("queued for the device");
			app = new AVIDirectorApp(ini.getPath());
			app.start();
			app.getActiveCommunicator().addMessageToSendQueue(HELLO);
			portal.expect("M2MPortal: device sent " + HELLO);
			portal.expect("M2MPortal: device sent " + ANSWER);
		}
		finally
		{
			// The portal is already closed here, since try-with-resources closes it before finally
			// runs.
			if (app != null) app.stop();
		}
	}

	@Test
	public void io270() throws Exception
	{
		try (ModemEnd modem = new ModemEnd("PortalLinkTest-io270"))
		{
			// IO270 talks AT, so it needs ModemEnd's replies; XPort below gets a bare pair with no
			// one answering on the other end.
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
			// No TTL9 device is loaded, so the answer is resultCode 4.
			radio.write("<msg><Command name=\"turnOn\" address=\"TTL9\" seq=\"1\"/></msg>");
			StringBuilder answer = new StringBuilder();
			// Reads byte by byte until "</msg>" or until a read gets nothing within 30 s;
			// assertEquals then shows what came.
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

	/** The module dials the configured device; the command the far device sends once connected is answered */
	@Test
	public void bluetoothRadio() throws Exception
	{
		AVIDirectorApp app = null;
		try (ModemEnd modem = new ModemEnd("PortalLinkTest-bt"))
		{
			// Set before start, so it is in place for the first ATDM.
			modem.farLine = COMMAND;
			app = new AVIDirectorApp(ini("BluetoothRadio", modem.codeEnd, "R.POWER_ON_WAIT_TIME=0\nR.DESTINATION_ADDRESS=00A0961A2B3C\n").getPath());
			app.start();
			app.getActiveCommunicator().addMessageToSendQueue(HELLO);
			// The dial carries DESTINATION_ADDRESS from the configuration.
			assertEquals("ATDM,00A0961A2B3C,1101", modem.await("ATDM", 20000));
			assertEquals(HELLO, modem.await(HELLO, 10000));
			assertEquals(ANSWER, modem.await(ANSWER, 20000));
		}
		finally
		{
			if (app != null) app.stop();
		}
	}

	/** A message goes out as an HTTP GET on a dialed connection; the radio's receive waits its timeout */
	@Test
	public void io1500() throws Exception
	{
		AVIDirectorApp app = null;
		try (ModemEnd modem = new ModemEnd("PortalLinkTest-io1500"))
		{
			app = new AVIDirectorApp(ini("IO1500", modem.codeEnd, "R.POWER_ON_WAIT_TIME=0\nR.SERVER_IP_ADDRESS=127.0.0.1\n"
					+ "R.SERVER_HTTP_M2MXML_SEND_PAGE=/send?msg=\n").getPath());
			app.start();
			long begin = System.currentTimeMillis();
			// Nothing arrives, so receive returns null only after waiting its 300 ms.
			assertNull(app.getActiveRadio().receiveDataString(300));
			assertTrue("receive did not wait", System.currentTimeMillis() - begin >= 300);

			app.getActiveCommunicator().addMessageToSendQueue(HELLO);
			// IO1500 dials SERVER_IP_ADDRESS itself.
			assertEquals("ATD127.0.0.1", modem.await("ATD", 15000));
			assertEquals("GET /send?msg=" + HELLO + " HTTP/1.0", modem.await("GET", 10000));
			// Plays the server's status line; the radio then hangs up.
			modem.write("HTTP/1.0 200 OK\r\n");
			assertNotNull("no hang-up", modem.await("ATH", 10000));
			long deadline = System.currentTimeMillis() + 10000;
			// The send counts as done only once the queue empties, within 10 s.
			while (app.getActiveCommunicator().getSendQueueSize() > 0 && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			assertEquals("message not counted as sent", 0, app.getActiveCommunicator().getSendQueueSize());
		}
		finally
		{
			if (app != null) app.stop();
		}
	}

	/** A line typed into the modem stand-in reaches the terminal as an MPAK from the gateway; the answer goes back in one */
	@Test
	public void boomer3() throws Exception
	{
		// The pid keeps the device paths of concurrent runs apart.
		String base = "/tmp/PortalLinkTest-boomer3-" + ProcessHandle.current().pid();
		Process socat = PtyPair.startSocat(base + "-radio", base + "-modem");
		AVIDirectorApp app = null;
		try (BenchProgram masc = new BenchProgram(Arrays.asList("python3", new File("stubs/devices/masc-modem.py").getAbsolutePath(), base + "-modem")))
		{
			System.setProperty("javax.comm.serial3", base + "-radio"); // Boomer3 takes the port number from its name
			app = new AVIDirectorApp(ini("Boomer3", "serial3", "R.SERIAL_PORT_BAUDRATE=9600\nR.MOBITEX_GATEWAY_ADDRESS=103087\n"
					+ "R.MOBITEX_GATEWAY_HPID=137\nR.ENCRYPT_MPAK=false\n").getPath());
			app.start();
			masc.type(COMMAND);
			masc.expect("(MPAK text) " + ANSWER, 20000);
		}
		finally
		{
			if (app != null) app.stop();
			// Stopped only after the application, so its port stays open while the application
			// stops.
			socat.destroy();
		}
	}
}
