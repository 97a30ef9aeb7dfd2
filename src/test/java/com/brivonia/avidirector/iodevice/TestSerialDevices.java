package com.brivonia.avidirector.iodevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivonia.avidirector.AppHarness;
import com.brivonia.avidirector.PtyPair;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The serial devices GPS_NMEA_Receiver, TempTrack and BPI216_SerialLCD, each on its own
 * pseudo-terminal, loaded from the configuration and addressed with M2M-XML at the portal end.
 * The test plays the devices: the GPS sends NMEA sentences, the TempTrack answers 'G'.
 */
public class TestSerialDevices
{
	static PtyPair gps, gpsContinuous, tempTrack, lcd;
	static AppHarness harness;
	static volatile boolean running = true;

	/// The NMEA sentences the GPS sends every 200 ms, none if null
	static volatile String[] gpsSentences;

	/// The TempTrack's answer to 'G', and the number of times it was asked since it was set
	static String tempTrackReply = "72.5\r150\rk";
	static int tempTrackReads;

	@BeforeClass
	public static void start() throws Exception
	{
		gps = new PtyPair("TestSerialDevices-gps");
		System.setProperty("javax.comm.serial5", gps.codeEnd);
		tempTrack = new PtyPair("TestSerialDevices-temptrack");
		System.setProperty("javax.comm.serial6", tempTrack.codeEnd);
		lcd = new PtyPair("TestSerialDevices-lcd");
		System.setProperty("javax.comm.serial7", lcd.codeEnd);
		gpsContinuous = new PtyPair("TestSerialDevices-gps-continuous");
		System.setProperty("javax.comm.serial8", gpsContinuous.codeEnd);

		Thread gpsUnit = new Thread("GPS")
		{
			public void run()
			{
				try
				{
					while (running)
					{
						String[] sentences = gpsSentences;
						if (sentences != null)
							for (String sentence : sentences)
								gps.write(sentence);
						Thread.sleep(200);
					}
				}
				catch (Exception e) { }
			}
		};
		gpsUnit.setDaemon(true);
		gpsUnit.start();

		Thread tempTrackUnit = new Thread("TempTrack")
		{
			public void run()
			{
				try
				{
					while (running)
					{
						if (tempTrack.read(200) == 'G')
						{
							String reply;
							synchronized (TestSerialDevices.class)
							{
								reply = tempTrackReply;
								tempTrackReads++;
								TestSerialDevices.class.notifyAll();
							}
							tempTrack.write(reply);
						}
					}
				}
				catch (Exception e) { }
			}
		};
		tempTrackUnit.setDaemon(true);
		tempTrackUnit.start();

		harness = new AppHarness("TestSerialDevices",
				"GPS_NMEA_RECEIVER=com.brivonia.avidirector.iodevice.GPS_NMEA_Receiver\n"
				+ "GPS_NMEA_RECEIVER.SERIAL_PORT=serial5\n"
				+ "GPS_NMEA_RECEIVER.SERIAL_PORT_TIMEOUT=5000\n"
				+ "GPS_NMEA_RECEIVER.MAX_BAD_READINGS=3\n"
				+ "GPS_CONTINUOUS=com.brivonia.avidirector.iodevice.GPS_NMEA_Receiver\n"
				+ "GPS_CONTINUOUS.SERIAL_PORT=serial8\n"
				+ "GPS_CONTINUOUS.M2MXML_ADDRESS=GPS_CONTINUOUS\n"
				+ "GPS_CONTINUOUS.SERIAL_PORT_TIMEOUT=10000\n"
				+ "GPS_CONTINUOUS.CONTINUOUS=true\n"
				+ "TEMP_TRACK=com.brivonia.avidirector.iodevice.TempTrack\n"
				+ "TEMP_TRACK.SERIAL_PORT=serial6\n"
				+ "BPI216=com.brivonia.avidirector.iodevice.BPI216_SerialLCD\n"
				+ "BPI216.SERIAL_PORT=serial7\n");
	}

	@AfterClass
	public static void stop()
	{
		running = false;
		harness.close();
		gps.close();
		gpsContinuous.close();
		tempTrack.close();
		lcd.close();
	}

	static String send(String command, int seq, String address, String properties) throws Exception
	{
		return send(command, seq, address, properties, null);
	}

	/** Sends the command and returns its answer; the messages that came before it are added to skipped, if given */
	static String send(String command, int seq, String address, String properties, List<String> skipped) throws Exception
	{
		harness.send("<msg><Command name=\"" + command + "\" address=\"" + address + "\" seq=\"" + seq + "\">"
				+ (properties == null ? "" : properties) + "</Command></msg>");
		return PortalLines.await(harness, skipped, "seq=\"" + seq + "\"");
	}

	/** An NMEA sentence with its checksum */
	static String nmea(String body)
	{
		int checksum = 0;
		for (int i = 0; i < body.length(); i++)
			checksum ^= body.charAt(i);
		return "$" + body + "*" + String.format("%02X", checksum) + "\r\n";
	}

	/** The location the GPS answers while it sends the sentence */
	static String gpsLocation(int seq, String sentence) throws Exception
	{
		gpsSentences = new String[] { nmea(sentence) };
		try
		{
			String answer = send("perceptRequest", seq, "GPS_NMEA_RECEIVER", null);
			assertNotNull("answer to " + sentence, answer);
			assertTrue(answer, answer.contains("perceptType=\"location\"") && answer.contains("<Response seq=\"" + seq + "\" resultCode=\"0\"/>"));
			return PortalLines.value(answer, "GPS_NMEA_RECEIVER");
		}
		finally
		{
			gpsSentences = null;
		}
	}

	@Test
	public void gpsAnswersLocationFromNmea() throws Exception
	{
		assertEquals("48.117300,011.516666", gpsLocation(1, "GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"));
	}

	@Test
	public void gpsSentencesParsedIntoDecimalDegrees() throws Exception
	{
		assertEquals("-48.117300,-011.516666", gpsLocation(2, "GPRMC,123519,A,4807.038,S,01131.000,W,022.4,084.4,230394,003.1,W"));
		assertEquals("49.008333,-123.185333", gpsLocation(3, "GPGLL,4900.500,N,12311.120,W,225444,A"));
	}

	@Test
	public void gpsWithoutFixAnswersError() throws Exception
	{
		gpsSentences = new String[] {
				nmea("GPGGA,123519,4807.038,N,01131.000,E,0,00,,,M,,M,,"),
				nmea("GPGLL,4807.038,N,01131.000,E,123519,V"),
				nmea("GPRMC,123519,V,4807.038,N,01131.000,E,,,230394,,") };
		try
		{
			String answer = send("perceptRequest", 4, "GPS_NMEA_RECEIVER", null);
			assertNotNull(answer);
			assertTrue(answer, answer.contains("<Response seq=\"4\" resultCode=\"4\" message=\"Error acquiring GPS GPS data invalid\"/>"));
			assertFalse(answer, answer.contains("<Percept"));
		}
		finally
		{
			gpsSentences = null;
		}
	}

	/** In continuous mode a request is answered with the continuous reader's last reading, not by reading the port */
	@Test
	public void continuousGpsAnswersWithItsLastReading() throws Exception
	{
		byte[] sentence = nmea("GPGLL,4900.500,N,12311.120,W,225444,A").getBytes("ISO-8859-1");
		GPS_NMEA_Receiver receiver = (GPS_NMEA_Receiver) harness.app.getIODeviceForAddress("GPS_CONTINUOUS");
		long deadline = System.currentTimeMillis() + 10000;
		while (receiver.getLastGPSReading() == null || !receiver.getLastGPSReading().validReading)
		{
			assertTrue("no reading in continuous mode", System.currentTimeMillis() < deadline);
			gpsContinuous.write(sentence); // again and again: each read drops what came before it
			Thread.sleep(200);
		}
		/// The GPS is silent now: the reader's next reading ends 10 s (its SERIAL_PORT_TIMEOUT) after its last
		String answer = send("perceptRequest", 6, "GPS_CONTINUOUS", null);
		assertEquals(answer, "49.008333,-123.185333", PortalLines.value(answer, "GPS_CONTINUOUS"));
	}

	/** A request is answered even when its reading did not move by its delta, the light under LIGHT_LEVEL */
	@Test
	public void tempTrackAnswersTemperatureAndLight() throws Exception
	{
		synchronized (TestSerialDevices.class)
		{
			tempTrackReply = "72.5\r150\rk";
		}
		String answer = send("perceptRequest", 10, "TEMP_TRACK.TEMPERATURE", null);
		assertEquals(answer, "72.5", PortalLines.value(answer, "TEMP_TRACK.TEMPERATURE"));
		assertNotNull(PortalLines.await(harness, "<Response seq=\"10\" resultCode=\"0\"/>"));

		// the light was read with the temperature and has not moved since: answered all the same
		answer = send("perceptRequest", 11, "TEMP_TRACK.LIGHT", null);
		assertEquals(answer, (150 + 99) / 3.54, Double.parseDouble(PortalLines.value(answer, "LIGHT_LEVEL")), 0.001);
		assertNotNull(PortalLines.await(harness, "<Response seq=\"11\" resultCode=\"0\"/>"));
	}

	/** Sets the TempTrack's answer and waits until it was asked twice */
	static void tempTrackAnswersTwice(String reply) throws InterruptedException
	{
		synchronized (TestSerialDevices.class)
		{
			tempTrackReply = reply;
			tempTrackReads = 0;
			long deadline = System.currentTimeMillis() + 10000;
			while (tempTrackReads < 2 && System.currentTimeMillis() < deadline)
				TestSerialDevices.class.wait(deadline - System.currentTimeMillis());
			assertEquals("TempTrack polls", 2, tempTrackReads);
		}
	}

	@Test
	public void tempTrackPollingReportsOnlyBigChanges() throws Exception
	{
		synchronized (TestSerialDevices.class)
		{
			tempTrackReply = "60.0\r0\rk";
		}
		List<String> early = new ArrayList<String>();
		String answer = send("setConfiguration", 20, "TEMP_TRACK", "<Property name=\"POLLTIME\" value=\"300\"/>", early);
		assertTrue(answer, answer.contains("resultCode=\"0\""));
		try
		{
			// the first poll runs at once, so its Percept may come before the answer
			String first = "<Percept address=\"TEMP_TRACK\" value=\"60.0\"";
			if (!early.toString().contains(first))
				assertNotNull(PortalLines.await(harness, first));

			// changes of less than 3 degrees and 15 light units are not reported
			tempTrackAnswersTwice("62.0\r50\rk");
			tempTrackAnswersTwice("63.5\r60\rk");
			List<String> skipped = new ArrayList<String>();
			String temperature = PortalLines.await(harness, skipped, "<Percept address=\"TEMP_TRACK\" value=\"63.5\"");
			assertNotNull(skipped.toString(), temperature);
			for (String message : skipped)
				assertFalse(message, message.contains("value=\"62.0\"") || message.contains("LIGHT_LEVEL\" value=\"42.09"));
			String light = PortalLines.await(harness, "<Percept address=\"LIGHT_LEVEL\"");
			assertEquals(light, (60 + 99) / 3.54, Double.parseDouble(PortalLines.value(light, "LIGHT_LEVEL")), 0.001);
		}
		finally
		{
			answer = send("setConfiguration", 21, "TEMP_TRACK", "<Property name=\"POLLTIME\" value=\"0\"/>");
			assertTrue(answer, answer.contains("resultCode=\"0\""));
		}
	}

	@Test
	public void lcdConfigurationIsQueriedAndSet() throws Exception
	{
		String answer = send("configurationQuery", 30, "BPI216", "<Property name=\"SERIAL_PORT\"/>");
		assertTrue(answer, answer.contains("<Response seq=\"30\" resultCode=\"0\" message=\"serial7\"/>"));
		answer = send("setConfiguration", 31, "BPI216", "<Property name=\"SERIAL_PORT\" value=\"serial9\"/>");
		assertTrue(answer, answer.contains("resultCode=\"0\" message=\"Configuration Property BPI216.SERIAL_PORT changed from serial7 to serial9\""));
		answer = send("configurationQuery", 32, "BPI216", "<Property name=\"SERIAL_PORT\"/>");
		assertTrue(answer, answer.contains("message=\"serial9\""));
	}

	@Test
	public void lcdDisplaysMessageOnTwoLines() throws Exception
	{
		BPI216_SerialLCD display = (BPI216_SerialLCD) harness.app.getIODeviceForAddress("BPI216");
		display.displayMessage("Temperature 72.5F in Room 12 of the hall");
		byte[] expected = ("\u00FE\u0001Temperature 72.5\u00FE\u00C0F in Room 12 of ").getBytes("ISO-8859-1");
		assertArrayEquals(expected, lcd.read(expected.length, 5000));
		assertEquals("nothing after the 32 characters", -1, lcd.read(200));
	}
}
