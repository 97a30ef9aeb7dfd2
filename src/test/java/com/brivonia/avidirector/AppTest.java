package com.brivonia.avidirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application's message loop, as M2MApp starts it: M2M-XML typed at the portal end of the
 * serial link is processed and each response comes back there.
 */
public class AppTest
{
	static AppHarness harness;

	@BeforeClass
	public static void start() throws Exception
	{
		harness = new AppHarness("apptest", "M2MIODEVICE.TTL1=LOAD\nM2MIODEVICE.TTL1.IOTYPE=DOUT\n"
				+ "M2MIODEVICE.TTL2=LOAD\nM2MIODEVICE.TTL2.IOTYPE=DIN\nMLET=avid.New_M2Mlet\n");
	}

	@AfterClass
	public static void stop()
	{
		harness.close();
	}

	/** The answer to seq n at the portal end (fails after 15 s) */
	static String answer(int seq) throws Exception
	{
		String response = harness.await("seq=\"" + seq + "\"");
		assertNotNull("no answer to seq " + seq, response);
		return response;
	}

	@Test
	public void configurationQueryIsAnswered() throws Exception
	{
		harness.send("<msg><Command name=\"configurationQuery\" seq=\"1\"><Property name=\"SERIALRADIO.SERIAL_PORT\"/></Command></msg>");
		assertEquals("<msg td=\"TEST1\"><Response seq=\"1\" resultCode=\"0\" message=\"serial3\"/></msg>", answer(1));
	}

	@Test
	public void setConfigurationIsSavedInTheIni() throws Exception
	{
		harness.send("<msg><Command name=\"setConfiguration\" seq=\"2\"><Property name=\"newKey\" value=\"42\"/></Command></msg>");
		assertTrue(answer(2).contains("resultCode=\"0\" message=\"Configuration Property NEWKEY set to 42\""));
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(harness.configurationFile);
		saved.load(in);
		in.close();
		assertEquals("42", saved.getProperty("NEWKEY"));
		assertEquals("serial3", saved.getProperty("SERIALRADIO.SERIAL_PORT"));
	}

	@Test
	public void turnOnDrivesTheLoadedPort() throws Exception
	{
		harness.send("<msg><Command name=\"turnOn\" address=\"TTL1\" seq=\"3\"/></msg>");
		String response = answer(3);
		assertTrue(response, response.contains("<Response seq=\"3\" resultCode=\"0\"/>"));
		assertEquals(1, Hardware_API.readPortPin(M2M_IO.IO_PORT, M2M_IO.PORT_TTL1.pin));
	}

	@Test
	public void perceptRequestReadsTheInput() throws Exception
	{
		Hardware_API.writePortPin(M2M_IO.IO_PORT, M2M_IO.PORT_TTL2.pin, 1);
		harness.send("<msg><Command name=\"perceptRequest\" address=\"TTL2\" seq=\"4\"/></msg>");
		String response = answer(4);
		assertTrue(response, response.contains("<Percept address=\"TTL2\" value=\"1\" perceptType=\"bit\""));
		assertTrue(response, response.contains("<Response seq=\"4\" resultCode=\"0\"/>"));
	}

	@Test
	public void commandsForNoLoadedDeviceAreRefusedWithCode4() throws Exception
	{
		harness.send("<msg><Command name=\"turnOn\" address=\"TTL9\" seq=\"5\"/>"
				+ "<Command name=\"perceptRequest\" address=\"TTL9\" seq=\"6\"/>"
				+ "<Command name=\"setConfiguration\" address=\"TTL9\" seq=\"7\"><Property name=\"IOTYPE\" value=\"DIN\"/></Command>"
				+ "<Command name=\"perceptRequest\" seq=\"8\"/></msg>");
		for (int seq = 5; seq <= 7; seq++)
			assertTrue(answer(seq).contains("resultCode=\"4\" message=\"No loaded IODevice for address=TTL9\""));
		assertTrue(answer(8).contains("resultCode=\"4\" message=\"No Device Specified\""));
	}

	@Test
	public void missingPropertyIsRefused() throws Exception
	{
		harness.send("<msg><Command name=\"configurationQuery\" seq=\"9\"><Property name=\"noKey\"/></Command>"
				+ "<Command name=\"configurationQuery\" seq=\"10\"/></msg>");
		assertTrue(answer(9).contains("resultCode=\"6\" message=\"Unknown proprety name NOKEY\""));
		assertTrue(answer(10).contains("resultCode=\"5\""));
	}

	@Test
	public void messagesWithoutAKnownCommandGetNoAnswer() throws Exception
	{
		harness.send("garbage <<");
		harness.send("<msg><Command name=\"bogus\" seq=\"11\"/><Command name=\"reboot\" seq=\"12\"/></msg>");
		String next = harness.portal.readLine(15000);
		assertNotNull(next);
		assertTrue(next, next.contains("<Response seq=\"12\" resultCode=\"5\""));

		/// an empty poll answer of an HTTP radio is no message received
		long lastRX = harness.app.lastRXMessageTime;
		harness.app.processMessage("");
		assertEquals(lastRX, harness.app.lastRXMessageTime);
	}
}
