package com.brivonia.avidirector;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application's message loop, as M2MApp starts it: M2M-XML typed at the portal end of the
 * serial link is processed and each response comes back there.
 */
public class AppTest
{
	/**
	 * One application serves every test in the class, so each test uses its own seq numbers and
	 * answers are matched by seq.
	 */
	static AppHarness harness;

	@BeforeClass
	public static void start() throws Exception
	{
		harness = new AppHarness("apptest", "MLET=avid.New_M2Mlet\n");
	}

	@AfterClass
	public static void stop()
	{
		harness.close();
	}

	/** The answer to seq n at the portal end (fails after 15 s) */
	static String answer(int seq) throws Exception
	{
		// The closing quote keeps seq 1 from matching seq="12".
		String response = harness.await("seq=\"" + seq + "\"");
		assertNotNull("no answer to seq " + seq, response);
		return response;
	}

	@Test
	public void commandsForNoLoadedDeviceAreRefusedWithCode4() throws Exception
	{
		harness.send("<msg><Command name=\"turnOn\" address=\"TTL9\" seq=\"5\"/>"
				+ "<Command name=\"perceptRequest\" address=\"TTL9\" seq=\"6\"/>"
				+ "<Command name=\"setConfiguration\" address=\"TTL9\" seq=\"7\"><Property name=\"IOTYPE\" value=\"DIN\"/></Command>"
				+ "<Command name=\"perceptRequest\" seq=\"8\"/></msg>");
		// Each of the three TTL9 commands gets its own refusal.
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
		// A configurationQuery with no Property is answered with code 5.
		assertTrue(answer(10).contains("resultCode=\"5\""));
	}

	@Test
	public void messagesWithoutAKnownCommandGetNoAnswer() throws Exception
	{
		harness.send("garbage <<");
		harness.send("<msg><Command name=\"bogus\" seq=\"11\"/><Command name=\"reboot\" seq=\"12\"/></msg>");
		// Takes the very next line, so no answer may come for the garbage or for seq 11; a line
		// left over from another test would break this.
		String next = harness.portal.readLine(15000);
		assertNotNull(next);
		assertTrue(next, next.contains("<Response seq=\"12\" resultCode=\"5\""));
	}
}
