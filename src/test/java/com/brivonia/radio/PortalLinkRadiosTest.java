package com.brivonia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.PtyPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * BluetoothRadio, IO1500 and Boomer3 as the app's portal link, each started as M2MApp starts it
 * with its modem at the other end of a socat pair: a message the app sends reaches the far end,
 * and (BluetoothRadio, Boomer3) a command from the far end is answered there.
 */
public class PortalLinkRadiosTest
{
	static final String PERCEPT_REQUEST = "<msg><Command name=\"perceptRequest\" address=\"STATUS.UPTIME\" seq=\"5\"/></msg>";
	static final String HELLO = "<msg><Percept address=\"TEST\" seq=\"100\">hello</Percept></msg>";

	/**
	 * Starts the app with the STATUS device and the radio KEY of the class as the portal link on
	 * the port (a name per test: the javax.comm stand-in keeps the first mapping of a name), with
	 * the radio's other items; DEVICE_ID is the key
	 */
	static AVIDirectorApp start(String port, String device, String key, String className, String... items) throws Exception
	{
		System.setProperty("javax.comm." + port, device);
		File ini = File.createTempFile("PortalLinkRadiosTest", ".ini");
		ini.deleteOnExit();
		FileWriter writer = new FileWriter(ini);
		writer.write("STATUS=com.brivonia.avidirector.iodevice.Status\nDEVICE_ID=" + key + "\n"
				+ key + "=com.brivonia.radio." + className + "\n"
				+ key + ".SERIAL_PORT=" + port + "\n"
				+ key + ".ACTIVE_COMMUNICATOR=true\n");
		for (String item : items)
			writer.write(key + "." + item + "\n");
		writer.close();
		AVIDirectorApp app = new AVIDirectorApp(ini.getPath());
		app.start();
		return app;
	}

	/** The next line starting with the text (others are skipped), or null after timeoutMs */
	static String await(BlockingQueue<String> lines, String start, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis())
		{
			String line = lines.poll(left, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(start)) return line;
		}
		return null;
	}

	/**
	 * The modem end as the Bluetooth module and the IO1500 answer (ModemEnd answers ATDM with
	 * CONNECT alone): OK then CONNECT to ATDM (the first one followed by the far device's line),
	 * CONNECT to another dial, OK to the other AT commands (the hang-up ATDH too) and to "+++",
	 * nothing to data. Every line is kept.
	 */
	static class AtModem extends Thread
	{
		final PtyPair pty;
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		volatile String farLine;

		AtModem(PtyPair pty, String farLine)
		{
			this.pty = pty;
			this.farLine = farLine;
			setDaemon(true);
			start();
		}

		public void run()
		{
			try
			{
				for (String line; (line = pty.readLine(60000)) != null; )
				{
					line = line.trim();
					if (line.startsWith("ATDM"))
					{
						pty.write("\r\nOK\r\n\r\nCONNECT\r\n" + (farLine != null ? farLine + "\r\n" : ""));
						farLine = null;
					}
					else if (line.startsWith("ATD") && !line.startsWith("ATDH")) pty.write("\r\nCONNECT\r\n");
					else if (line.startsWith("AT") || line.equals("+++")) pty.write("\r\nOK\r\n");
					lines.add(line);
				}
			}
			catch (Exception e) { }
		}
	}

	@Test
	public void bluetoothRadioSendsToTheFarDeviceAndAnswersItsCommand() throws Exception
	{
		try (PtyPair pty = new PtyPair("PortalLinkBT"))
		{
			AtModem modem = new AtModem(pty, PERCEPT_REQUEST);
			AVIDirectorApp app = start("serial1", pty.codeEnd, "BT", "BluetoothRadio",
					"POWER_ON_WAIT_TIME=0", "DESTINATION_ADDRESS=00A0961A2B3C");
			try
			{
				app.getActiveCommunicator().addMessageToSendQueue(HELLO);
				assertEquals("ATDM,00A0961A2B3C,1101", await(modem.lines, "ATDM", 20000));
				assertEquals(HELLO, await(modem.lines, "<msg>", 10000));
				String answer = await(modem.lines, "<msg td=\"BT\"><Percept address=\"STATUS.UPTIME\"", 20000);
				assertNotNull("the far device's command not answered", answer);
				assertTrue(answer, answer.endsWith("<Response seq=\"5\" resultCode=\"0\"/></msg>"));
			}
			finally
			{
				app.stop();
			}
		}
	}

	@Test
	public void io1500SendsAnHttpGetAndWaitsBetweenSends() throws Exception
	{
		try (PtyPair pty = new PtyPair("PortalLinkIO1500"))
		{
			AtModem modem = new AtModem(pty, null);
			AVIDirectorApp app = start("serial2", pty.codeEnd, "IO1500", "IO1500", "POWER_ON_WAIT_TIME=0",
					"SERVER_IP_ADDRESS=127.0.0.1", "SERVER_HTTP_M2MXML_SEND_PAGE=/send?msg=");
			try
			{
				long begin = System.currentTimeMillis();
				assertNull(app.getActiveRadio().receiveDataString(300));
				assertTrue("receive did not wait", System.currentTimeMillis() - begin >= 300);

				app.getActiveCommunicator().addMessageToSendQueue(HELLO);
				assertEquals("ATD127.0.0.1", await(modem.lines, "ATD", 15000));
				assertEquals("GET /send?msg=" + HELLO + " HTTP/1.0", await(modem.lines, "GET", 10000));
				pty.write("HTTP/1.0 200 OK\r\n");
				assertNotNull("no hang-up", await(modem.lines, "ATH", 10000));
				long deadline = System.currentTimeMillis() + 10000;
				while (app.getActiveCommunicator().getSendQueueSize() > 0 && System.currentTimeMillis() < deadline)
					Thread.sleep(50);
				assertEquals("message not counted as sent", 0, app.getActiveCommunicator().getSendQueueSize());
			}
			finally
			{
				app.stop();
			}
		}
	}

	@Test
	public void boomer3AnswersAnMpakFromTheGateway() throws Exception
	{
		String base = "/tmp/PortalLinkB3-" + ProcessHandle.current().pid();
		Process socat = PtyPair.startSocat(base + "-radio", base + "-modem");
		final Process masc = new ProcessBuilder("python3", "stubs/devices/masc-modem.py", base + "-modem")
				.redirectErrorStream(true).start();
		final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();
		Thread reader = new Thread("masc-modem.py")
		{
			public void run()
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(masc.getInputStream(), "ISO-8859-1"));
					for (String line; (line = in.readLine()) != null; )
						printed.add(line.trim());
				}
				catch (Exception e) { }
			}
		};
		reader.setDaemon(true);
		reader.start();
		AVIDirectorApp app = null;
		try
		{
			app = start("serial3", base + "-radio", "B3", "Boomer3", "SERIAL_PORT_BAUDRATE=9600",
					"MOBITEX_GATEWAY_ADDRESS=103087", "MOBITEX_GATEWAY_HPID=137", "ENCRYPT_MPAK=false");
			OutputStream typed = masc.getOutputStream();
			typed.write((PERCEPT_REQUEST + "\n").getBytes("ISO-8859-1"));
			typed.flush();
			String answer = await(printed, "(MPAK text) <msg td=\"B3\"><Percept address=\"STATUS.UPTIME\"", 20000);
			assertNotNull("the gateway's command not answered", answer);
			assertTrue(answer, answer.endsWith("<Response seq=\"5\" resultCode=\"0\"/></msg>"));
		}
		finally
		{
			if (app != null) app.stop();
			masc.destroy();
			socat.destroy();
		}
	}
}
