package com.brivonia.radio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import avid.BenchProgram;

import com.brivonia.avidirector.AVIDirectorApp;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GPRSMultiTechWavecom as M2MApp starts it, on serial3 (a socat pair whose other end the test
 * plays): the AT start with the modem status lines read by the input stream monitor, the GPRS
 * dial, M2M-XML sent by HTTP GET to the portal (the stand-in M2MPortal, run as a user runs it),
 * the portal polled for the command queued there,
 * and that command processed while the PPP session is up (AT+CSQ through +++ and ATO), its
 * response reaching the portal.
 */
public class MultiTechWavecomTest
{
	static ModemEnd modem;
	static BenchProgram portal;
	static AVIDirectorApp app;

	@BeforeClass
	public static void start() throws Exception
	{
		modem = new ModemEnd("MultiTechWavecomTest");
		// Set before the application starts, so serial3 opens this modem's pty end.
		System.setProperty("javax.comm.serial3", modem.codeEnd);
		// The poll page makes the radio poll the portal; STATUS and SHOULDERTAP load the devices
		// the typed commands address.
		File ini = PortalLinkTest.ini("GPRSMultiTechWavecom", "serial3", "R.POWER_ON_WAIT_TIME=0\n"
				+ "R.GPRS_APN=internet\n"
				+ PortalLinkTest.server(PortalLinkTest.freePort())
				+ "R.SERVER_HTTP_M2MXML_POLL_PAGE=/poll?id=\n"
				+ "STATUS=com.brivonia.avidirector.iodevice.Status\n"
				+ "SHOULDERTAP=com.brivonia.avidirector.iodevice.ShoulderTap\n");
		portal = PortalLinkTest.portal(ini);
		app = new AVIDirectorApp(ini.getPath());
		app.start();
	}

	@AfterClass
	public static void stop()
	{
		if (app != null) app.stop();
		modem.close();
		portal.close();
	}

	@Test
	public void messageReachesPortalAndPolledCommandIsProcessed() throws Exception
	{
		// Registration comes from the "+CREG: 1,1" and "+CGREG: 1,1" replies ModemEnd gives.
		assertTrue("not registered: +CREG/+CGREG not handed to modemStatus", app.getActiveRadio().getRadioStatus().isInNetworkContact());
		app.getActiveCommunicator().addMessageToSendQueue("<msg><Percept address=\"TEST\" seq=\"200\">hello</Percept></msg>");
		assertNotNull("no GPRS dial", modem.await("ATD*99***1#", 15000));
		portal.expect("M2MPortal: GET /send?msg= from");
		portal.expect("device sent <msg><Percept address=\"TEST\" seq=\"200\">hello</Percept></msg>");

		// after a send the portal is polled for what waits there
		portal.type("<msg><Command name=\"perceptRequest\" address=\"STATUS.RSSI\" seq=\"201\"/></msg>");
		// Typed after the send, so this command is the answer to the poll.
		portal.expect("M2MPortal: GET /poll?id=PL1 from");

		// the PPP session holds the line: command mode by the escape, AT+CSQ, back online by ATO
		assertNotNull(modem.await("+++", 15000));
		assertNotNull(modem.await("AT+CSQ", 15000));
		assertNotNull(modem.await("ATO", 15000));
		String response = portal.expect("device sent <msg td=\"PL1\">");
		// A value other than -1 shows the reply to AT+CSQ was read.
		assertTrue(response, response.contains("seq=\"201\"") && response.contains("address=\"STATUS.RSSI\"") && !response.contains("value=\"-1\""));
		// Any dial after ATO would mean the session had to be dialed again.
		for (String command : modem.drain())
			assertFalse("PPP session lost after ATO: " + command, command.startsWith("ATD"));
	}

	@Test
	public void shoulderTapMakesTheRadioPollThePortal() throws Exception
	{
		app.getActiveCommunicator().addMessageToSendQueue("<msg><Percept address=\"TEST\" seq=\"299\">tap</Percept></msg>");
		portal.expect("device sent <msg><Percept address=\"TEST\" seq=\"299\">");
		// the poll after the send fetches a command for the ShoulderTap and polls again until nothing
		// waits; the ShoulderTap answers nothing, it polls once more
		portal.type("<msg><Command name=\"perceptRequest\" address=\"SHOULDERTAP\" seq=\"300\"/></msg>");
		portal.expect("M2MPortal: GET /poll?id=PL1 from");
		portal.expect("M2MPortal: GET /poll?id=PL1 from");
		// The next GET must be a poll again, not a send.
		String next = portal.expect("M2MPortal: GET ");
		assertTrue(next, next.startsWith("M2MPortal: GET /poll?id=PL1 from"));
	}
}
