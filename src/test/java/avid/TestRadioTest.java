package avid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivonia.radio.ModemEnd;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * avid.TestRadio on the TestMain console harness, with the radio modem played at the other end
 * of a socat pair; TestRadioCmd reaching a TestRadio left running in the board shell (Ish).
 */
public class TestRadioTest
{
	@Test
	public void atModemMenuDialsAndHangsUp() throws Exception
	{
		try (ModemEnd modem = new ModemEnd("TestRadioTest");
				BenchProgram p = new BenchProgram(modem.codeEnd, "avid.TestRadio", "-C", "-r", "atmodem", "-s", "serial3"))
		{
			p.expect("51. Stop Radio");

			p.type("9 AT+CSQ");
			p.expect("+CSQ: 20,0");
			assertEquals("AT+CSQ", modem.await("AT+CSQ", 15000));

			p.type("1 5551234");
			p.expect("PPP Connection is UP");
			assertEquals("ATDT5551234", modem.await("ATD", 1000));

			p.type("6");
			p.expect("PPP Connection active");

			// a socket kept open after a session can be talked to again, then closed
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
			{
				server.setSoTimeout(15000);
				p.type("3 127.0.0.1 " + server.getLocalPort());
				try (Socket peer = server.accept())
				{
					for (String answer : new String[] { "N", "Y" })
					{
						p.expect("for 2-way communication");
						peer.getOutputStream().write("hello\r\n".getBytes());
						p.expect("Read (7 bytes)");
						p.type("\u0011");
						p.expect("Closing session");
						p.type(answer);
						if (answer.equals("N"))
							p.type("3");	// talks to the open socket again
					}
					p.expect("Closing socket");
					p.type("4");
					p.expect("Socket isn't open");
				}
			}

			p.type("77");
			p.expect("Please enter a valid command");

			p.type("2");
			p.expect("Closed PPP Connection");

			p.type("q");
			p.expect("Stopping radio");
			assertEquals(0, p.exitCode());
		}
	}

	@Test
	public void radioMustBeKnownAndHelpEnds() throws Exception
	{
		try (BenchProgram p = new BenchProgram(null, "avid.TestRadio", "-C", "-r", "nosuch"))
		{
			p.expect("Invalid radio: nosuch");
			p.expect("You MUST specify a radio");
			assertEquals(0, p.exitCode());
		}

		try (BenchProgram p = new BenchProgram(null, "avid.TestRadio", "-h"))
		{
			p.expect("Options are");
			assertEquals(0, p.exitCode());
			assertFalse(p.output(), p.output().contains("Radio Test - Initializing"));
		}
	}

	@Test
	public void testRadioCmdReachesBackgroundPPPSession() throws Exception
	{
		try (ModemEnd modem = new ModemEnd("TestRadioCmdTest");
				BenchProgram shell = new BenchProgram(modem.codeEnd, "se.imsys.system.Ish"))
		{
			shell.type("TestRadioCmd 6");
			shell.expect("TestRadio is not running");

			// -B opens PPP and leaves it running; the APN from -a reaches the modem
			shell.type("avid.TestRadio -C -r gprs -a test.apn -B");
			shell.expect("PPP Connection is UP");
			String context = modem.await("AT+CGDCONT", 1000);
			assertTrue(context, context != null && context.contains("\"test.apn\""));

			shell.type("TestRadioCmd 6");
			shell.expect("TestRadioCmd: Executing command 6");
			shell.expect("GPRS APN=test.apn");

			// -B again closes it, and TestRadio is no longer running
			shell.type("avid.TestRadio -C -r gprs -B");
			shell.expect("Closed PPP Connection");
			shell.expect("Stopping radio");
			shell.type("TestRadioCmd 6");
			shell.expect("TestRadio is not running");
			shell.type("exit");
			assertEquals(0, shell.exitCode());
		}
	}
}
