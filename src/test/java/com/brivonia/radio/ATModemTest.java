package com.brivonia.radio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import avid.BenchProgram;

import com.brivonia.avidirector.AVIDirectorApp;

import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ATModem as M2MApp starts it: the AT exchange with the modem on serial3 (a socat pair whose
 * other end the test plays), PPP up by dialing, M2M-XML sent to the portal (the stand-in
 * M2MPortal, run as a user runs it) by HTTP GET and the
 * command the portal answers with processed, its response reaching the portal; and the error
 * paths a send rests on: an ERROR reply, no reply from the modem, the server not answering.
 */
public class ATModemTest
{
	/**
	 * ATDT followed by the R.PPP_DIALNUMBER written in start(); the tests wait for this exact dial
	 * line.
	 */
	static final String DIAL = "ATDT5551234";

	static ModemEnd modem;
	static BenchProgram portal;
	static int portalPort;
	static AVIDirectorApp app;

	@BeforeClass
	public static void start() throws Exception
	{
		modem = new ModemEnd("ATModemTest");
		// Chosen before the ini is written, because the radio and the portal both take the port
		// from it and serverNotAnswering... connects to it directly.
		portalPort = PortalLinkTest.freePort();
		// Set before the application starts, so that its serial3 opens the pty end this ModemEnd
		// plays.
		System.setProperty("javax.comm.serial3", modem.codeEnd);
		// SOCKET_TIMEOUT 2000 is the 2 s that serverNotAnswering waits out; the dial number must
		// match DIAL.
		File ini = PortalLinkTest.ini("ATModem", "serial3", "R.POWER_ON_WAIT_TIME=0\n"
				+ "R.PPP_DIALNUMBER=5551234\n"
				+ "R.PPP_CONNECTTIME=1\n"
				+ "R.PPP_HANGTIME=1000\n"
				+ "R.SOCKET_TIMEOUT=2000\n"
				+ PortalLinkTest.server(portalPort));
		// Started before the application, and returns only once the portal prints that it serves
		// R, so the first GET finds it listening.
		portal = PortalLinkTest.portal(ini);
		app = new AVIDirectorApp(ini.getPath());
		app.start();
	}

	@AfterClass
	public static void stop()
	{
		// app is null if start() failed before it was built.
		if (app != null) app.stop();
		modem.close();
		portal.close();
	}

	/** Each test starts with nothing to send and the PPP session hung up */
	@Before
	public void idle() throws Exception
	{
		AT_Radio_Modem radio = (AT_Radio_Modem) app.getActiveRadio();
		long deadline = System.currentTimeMillis() + 15000;
		// A test can leave the queue busy or PPP up; this waits up to 15 s for both to clear
		// before failing.
		while ((app.getActiveCommunicator().getSendQueueSize() > 0 || radio.isPPPUp()) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue("still sending or PPP up", System.currentTimeMillis() < deadline);
		// Drops commands left by earlier tests, so await cannot match a stale dial.
		modem.drain();
	}

	/** What the K command does */
	static void send(String m2mxml)
	{
		app.getActiveCommunicator().addMessageToSendQueue(m2mxml);
	}

	@Test
	public void messageReachesPortalAndItsAnswerIsProcessed() throws Exception
	{
		// Queued before the send, so it is the answer to the first GET; its response carries
		// R.PPP_DIALNUMBER, hence the 5551234 check.
		portal.type("<msg><Command name=\"configurationQuery\" seq=\"1\"><Property name=\"R.PPP_DIALNUMBER\"/></Command></msg>");
		portal.expect("queued for the device");
		send("<msg><Percept address=\"TEST\" seq=\"100\">hello</Percept></msg>");
		assertNotNull("no dial", modem.await(DIAL, 15000));
		portal.expect("M2MPortal: GET /send?msg= from 127.0.0.1");
		portal.expect("M2MPortal: device sent <msg><Percept address=\"TEST\" seq=\"100\">hello</Percept></msg>");
		String response = portal.expect("device sent <msg td=\"PL1\"><Response seq=\"1\"");
		assertTrue(response, response.contains("5551234"));
	}

	@Test
	public void errorReplyEndsTheDialAndTheMessageIsSentLater() throws Exception
	{
		// Every dial gets ERROR until the finally clears this, so later tests dial normally.
		modem.errorTo = "ATDT";
		try
		{
			send("<msg><Percept address=\"TEST\" seq=\"101\">after error</Percept></msg>");
			// each ERROR ends its dial at once (the dial time is 60 s): three attempts
			for (int i = 0; i < 3; i++)
				assertNotNull("dial #" + (i + 1), modem.await(DIAL, 5000));
			// Nothing may reach the portal while every dial fails.
			assertNull("sent without a dial", portal.await("device sent", 1));
		}
		finally
		{
			modem.errorTo = null;
		}
		portal.expect("device sent <msg><Percept address=\"TEST\" seq=\"101\">");
	}

	@Test
	public void silentModemFailsTheSendAndTheMessageIsSentLater() throws Exception
	{
		// The modem records commands but answers none.
		modem.silent = true;
		try
		{
			send("<msg><Percept address=\"TEST\" seq=\"102\">after silence</Percept></msg>");
			assertNotNull(modem.await("AT", 15000));
			// no reply to AT: the escape to command mode, AT again, then the send gives up without dialing
			assertNotNull(modem.await("+++", 15000));
			assertNotNull(modem.await("AT", 15000));
			// 2.5 s with no ATD shows the send gave up instead of dialing.
			assertNull("dialed without a reply", modem.await("ATD", 2500));
			assertNull("sent without a dial", portal.await("device sent", 1));
		}
		finally
		{
			modem.silent = false;
		}
		assertNotNull("no dial after the modem answers again", modem.await(DIAL, 15000));
		portal.expect("device sent <msg><Percept address=\"TEST\" seq=\"102\">");
	}

	@Test
	public void serverNotAnsweringFailsTheSendAndTheMessageIsSentAgain() throws Exception
	{
		// the portal answers one connection after the other: while it waits on this one it answers no GET
		Socket busy = new Socket("127.0.0.1", portalPort);
		try
		{
			send("<msg><Percept address=\"TEST\" seq=\"103\">no answer</Percept></msg>");
			assertNotNull(modem.await(DIAL, 15000));
			// after the socket timeout (2 s) the message is still queued and goes again, over a new dial
			assertNotNull("not dialed again", modem.await(DIAL, 15000));
		}
		finally
		{
			// Closing this lets the portal accept the GETs waiting behind it.
			busy.close();
		}
		// The message went out on both dials, so the portal prints it twice.
		portal.expect("device sent <msg><Percept address=\"TEST\" seq=\"103\">");
		portal.expect("device sent <msg><Percept address=\"TEST\" seq=\"103\">");
	}
}
