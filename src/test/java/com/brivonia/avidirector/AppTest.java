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
	static AppHarness harness;

	@BeforeClass
	public static void start() throws Exception
	{
		harness = new AppHarness("apptest", "M2MIODEVICE.TTL1=LOAD\nM2MIODEVICE.TTL1.IOTYPE=DOUT\n");
	}

	@AfterClass
	public static void stop()
	{
		harness.close();
	}

	@Test
	public void configurationQueryIsAnswered() throws Exception
	{
		harness.send("<msg><Command name=\"configurationQuery\" seq=\"1\"><Property name=\"SERIALRADIO.SERIAL_PORT\"/></Command></msg>");
		String response = harness.await("seq=\"1\"");
		assertNotNull(response);
		assertTrue(response, response.contains("serial3"));
	}
}
