package avid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivonia.avidirector.PtyPair;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * avid.TestMascModem: the MASC driver on serial3 asks the Mobitex modem for the terminal MAN and
 * sends an MPAK, here to a modem played by the test at the other end of a socat pair.
 * The program itself waits 15 s twice while it starts, so two reads wait up to 20 s.
 */
public class TestMascModemTest
{
	/** A MASC information frame: ^, length (4 hex), body, checksum (2 hex, XOR of what precedes), CR */
	static String frame(String body)
	{
		// Length counts the whole frame: for body "F H:" it is 1 + 4 + 4 + 2 + 1 = 12, so "000C".
		String f = "^" + String.format("%04X", body.length() + 8) + body;
		int check = 0;
		for (int i = 0; i < f.length(); i++)
			check ^= f.charAt(i);
		return f + String.format("%02X", check) + "\r";
	}

	@Test
	public void terminalManIsAskedAndMpakSent() throws Exception
	{
		final BlockingQueue<String> mpaks = new LinkedBlockingQueue<String>();
		try (final PtyPair modem = new PtyPair("TestMascModemTest");
				BenchProgram p = new BenchProgram(modem.codeEnd, "avid.TestMascModem"))
		{
			// The modem: acknowledges each information frame, answers F P: (terminal MAN) and an MPAK (M) with F H: (sent)
			Thread modemThread = new Thread("MASC modem")
			{
				public void run()
				{
					try
					{
						// Acknowledgements alternate '0' and '1', one per information frame.
						char seq = '0';
						boolean started = false;
						for (String f; (f = modem.readLine(60000)) != null; )
						{
							// Frames shorter than 6 or with a control character second are not
							// information frames and get no acknowledgement.
							if (f.length() < 6 || "*?!&#".indexOf(f.charAt(1)) >= 0)
							{
								// Only the first "^!" before any information frame is answered
								// with "^*-".
								if (f.equals("^!") && !started)
									modem.write("^*-\r");
								continue;
							}
							started = true;
							modem.write("^*" + seq + "\r");
							seq = (seq == '0' ? '1' : '0');
							// Skips '^' and the 4-digit length and drops the 2 checksum digits;
							// readLine has already removed the CR.
							String body = f.substring(5, f.length() - 2);
							// 01922F in hex is 102959, the terminal MAN the program must print.
							if (body.startsWith("F P"))
								modem.write(frame("F P01922F:"));
							else if (body.startsWith("M"))
							{
								mpaks.add(body);
								modem.write(frame("F H:"));
							}
						}
					}
					catch (Exception e) { }
				}
			};
			// Daemon, so a modem still waiting on readLine does not keep the test VM alive.
			modemThread.setDaemon(true);
			modemThread.start();

			// 20 s because the program itself waits 15 s during start-up.
			p.expect("Starting MASC driver on serial3", 20000);
			p.expect("Terminal MAN is 102959", 20000);
			p.expect("MPAK#1 sent OK");

			// Addressee 103087 (0192AF), HPID 137 (89), the M2M-XML Percepts as hex
			String mpak = mpaks.poll(1, TimeUnit.SECONDS);
			assertNotNull(mpak);
			// The body begins with the terminal MAN 01922F as answered above, then the addressee.
			assertTrue(mpak, mpak.startsWith("M:01922F0192AF") && mpak.contains("0089"));
			assertTrue(mpak, mpak.contains(hex("<Percept perceptType=\"string\" address=\"RFIDTAG\" value=\"E007000001F2BEB6\"/>")));

			p.expect("Do you want to send it again?");
			p.type("y");
			p.expect("MPAK#2 sent OK");
			p.expect("Do you want to send it again?");
			p.type("n");
			p.expect("Driver stopped");
			assertEquals(0, p.exitCode());
		}
	}

	/**
	 * Each char becomes two hex digits, which holds only for chars below 256.
	 */
	static String hex(String text)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			sb.append(String.format("%02X", (int) text.charAt(i)));
		return sb.toString();
	}
}
