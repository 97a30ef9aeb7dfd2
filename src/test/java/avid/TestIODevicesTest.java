/*
 * Runs avid.TestIODevices as a child process through BenchProgram, typing menu choices at its
 * console and matching lines of its output. The GPS test maps serial3 to the code end of a PtyPair
 * and writes NMEA sentences into the other end. The reader test passes the loopback address with
 * -i to a local socket server that plays the reader and queues each command line it receives.
 */
package avid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivonia.avidirector.PtyPair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * avid.TestIODevices on the TestMain console harness: options, the numbered menus, GPS on a
 * serial port and the Symbol XR400 reader at the address given with -i.
 */
public class TestIODevicesTest
{
	@Test
	public void optionsAndMenuNumbersAreHandled() throws Exception
	{
		try (BenchProgram p = new BenchProgram(null, "avid.TestIODevices", "-x", "-p"))
		{
			p.expect("Invalid option -x on command line");
			p.expect("option -p: Power ON state is Inverted");
			p.expect("Radio Power ON");

			p.type("10");
			p.expect("Set Radio power to false");
			p.type("77");
			p.expect("Please enter a valid command");
			p.type("abc");
			p.expect("Please enter a valid command");
			p.type("q");
			p.expect("Exiting Test Program.");
			assertEquals(0, p.exitCode());
		}

		// -h shows the options and ends before the menu
		try (BenchProgram p = new BenchProgram(null, "avid.TestIODevices", "-h"))
		{
			p.expect("Valid options are:");
			assertEquals(0, p.exitCode());
			// The assertion message is the whole output, so a failure shows where the menu prompt
			// appeared.
			assertFalse(p.output(), p.output().contains("Enter Command"));
		}
	}

	@Test
	public void gpsMenuReadsTheLocation() throws Exception
	{
		try (PtyPair gps = new PtyPair("TestIODevicesTest");
				BenchProgram p = new BenchProgram(gps.codeEnd, "avid.TestIODevices", "-s", "serial3"))
		{
			p.expect("Toggle RDD_PWRON line");
			p.type("1");
			String reading = null;
			long deadline = System.currentTimeMillis() + 15000;
			// The sentence is written again every 300 ms until a reading appears or 15 s pass, so
			// one written before the program reads the port does not decide the test.
			while (reading == null && System.currentTimeMillis() < deadline)
			{
				gps.write("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
				reading = p.await("GPS Reading", 300);
			}
			assertNotNull(p.output(), reading);
			// 4807.038 is 48 degrees plus 7.038 minutes, and 7.038/60 = 0.1173 gives 48.117300;
			// 01131.000 gives 11 + 31/60 = 11.516666.
			assertTrue(reading, reading.contains("Valid=true Lat=48.117300N"));
			assertTrue(reading, reading.contains("Long=011.516666E"));
			assertTrue(reading, reading.contains("Alt=545.4"));
			p.type("q");
			assertEquals(0, p.exitCode());
		}
	}

	@Test
	public void symbolReaderMenuReadsTags() throws Exception
	{
		// The reader: answers each command line with its lines and an empty line
		final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
		// Only the address goes on the command line, so the reader listens on fixed port 3000;
		// binding throws if that port is taken.
		final ServerSocket server = new ServerSocket(3000, 5, InetAddress.getByName("127.0.0.1"));
		Thread reader = new Thread("XR400")
		{
			public void run()
			{
				// Serves one connection: a READ line gets a tag line, any other line gets
				// POWER=100, and each reply ends with an empty line.
				try (Socket s = server.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					OutputStream out = s.getOutputStream();
					String line;
					while ((line = in.readLine()) != null)
					{
						commands.add(line);
						out.write((line.startsWith("READ") ? "E2003411B802011383\r\n\r\n" : "POWER=100\r\n\r\n").getBytes());
						out.flush();
					}
				}
				catch (Exception e) { }
			}
		};
		// A daemon thread lets the test JVM exit even if accept is still blocked; closing the
		// server in finally makes accept throw, and that is swallowed.
		reader.setDaemon(true);
		reader.start();

		try (BenchProgram p = new BenchProgram(null, "avid.TestIODevices", "-i", "127.0.0.1"))
		{
			p.type("4");
			p.expect("Initialized OK");

			p.type("1 2");
			p.expect("Antenna 2 Tag=E2003411B802011383");
			assertEquals("READ 2", commands.poll(15, TimeUnit.SECONDS));

			// Antennas are 1-4
			p.type("1 7");
			p.expect("ERROR, Invalid antenna number");

			// 9 leaves the reader menu (and, as the code has it, also says the command is not valid)
			p.type("9");
			p.expect("Please enter a valid command");
			p.expect("NMEA GPS Receiver Test");
			p.type("q");
			assertEquals(0, p.exitCode());
		}
		finally
		{
			server.close();
		}
	}
}
