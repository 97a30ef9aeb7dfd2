import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import avid.BenchProgram;

import com.brivonia.avidirector.PtyPair;

/**
 * M2MApp as a user runs it: its command line options, its keyboard commands typed while the
 * application runs on a socat pair whose other end plays the portal, and the control options of a
 * second M2MApp call in the board's shell (the stand-in Ish).
 */
public class M2MAppTest
{
	/** The console: what M2MApp prints, with a bounded wait for a text */
	static class Screen extends OutputStream
	{
		private final StringBuffer text = new StringBuffer();

		public synchronized void write(int b)
		{
			text.append((char) b);
			notifyAll();
		}

		public synchronized void write(byte[] b, int off, int len)
		{
			text.append(new String(b, off, len));
			notifyAll();
		}

		/** Waits (<= 15 s) for the text after position from, returns the position after it */
		synchronized int await(String s, int from) throws InterruptedException
		{
			long deadline = System.currentTimeMillis() + 15000;
			int i;
			while ((i = text.indexOf(s, from)) < 0)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) fail("no \"" + s + "\" on the console after:\n" + text.substring(from));
				// Waiting releases the lock, so the app's writes can append and notify; the loop
				// searches again after every wakeup.
				wait(left);
			}
			// The position just past the match, e.g. "ab" found at 10 gives 12.
			return i + s.length();
		}

		public synchronized String toString()
		{
			return text.toString();
		}
	}

	/** The keyboard: what the test types is there at once */
	static class Keyboard extends InputStream
	{
		private final StringBuffer keys = new StringBuffer();

		synchronized void type(String s)
		{
			keys.append(s);
			notifyAll();
		}

		/**
		 * The count of typed, unread chars, so a reader that polls available sees typed input at
		 * once.
		 */
		public synchronized int available()
		{
			return keys.length();
		}

		public synchronized int read()
		{
			while (keys.length() == 0)
			{
				// An interrupt ends the wait as end of stream (-1) to the reader.
				try { wait(); } catch (InterruptedException e) { return -1; }
			}
			char c = keys.charAt(0);
			keys.deleteCharAt(0);
			return c;
		}
	}

	final Screen out = new Screen();
	final Screen err = new Screen();
	final Keyboard keyboard = new Keyboard();
	final InputStream systemIn = System.in;
	final PrintStream systemOut = System.out;
	final PrintStream systemErr = System.err;

	@Before
	public void console()
	{
		System.setIn(keyboard);
		// Autoflush sends each println to the Screen at once, where await can see it.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restoreConsole()
	{
		System.setIn(systemIn);
		System.setOut(systemOut);
		System.setErr(systemErr);
	}

	/** A configuration with the SerialPortRadio on serial3 and the default M2Mlet */
	static File ini(String deviceID) throws Exception
	{
		File ini = File.createTempFile("M2MAppTest", ".ini");
		ini.deleteOnExit();
		FileWriter writer = new FileWriter(ini);
		writer.write("DEVICE_ID=" + deviceID + "\nSERIALRADIO=com.brivonia.radio.SerialPortRadio\nSERIALRADIO.SERIAL_PORT=serial3\n"
				+ "SERIALRADIO.ACTIVE_COMMUNICATOR=true\nMLET=avid.New_M2Mlet\n");
		writer.close();
		return ini;
	}

	@Test
	public void optionsThatEndAtOnce() throws Exception
	{
		M2MApp.main(new String[] { "-v" });
		M2MApp.main(new String[] { "-h" });
		M2MApp.main(new String[] { "-z" });
		M2MApp.main(new String[] { "-u" });
		M2MApp.main(new String[] { "-c" });
		String console = out.toString();
		assertTrue(console, console.contains("\nAVIDirector-M2M Ver:"));
		assertTrue(console, console.contains("Options are: [-c CONFIG_FILE]"));
		assertFalse(console, console.contains("Starting AVIDirector-M2M"));
		// Carriage returns are dropped so the line endings compare the same on any platform.
		assertEquals("Invalid arguement z on command line\nInvalid arguement u on command line\n"
				+ "Invalid arguement c on command line\n", err.toString().replace("\r", ""));
	}

	@Test
	public void keyboardCommands() throws Exception
	{
		PtyPair portal = new PtyPair("M2MAppTest");
		File ini = ini("KEYS1");
		// The ini names the radio port serial3; this property points serial3 at the code end of
		// the pty pair.
		System.setProperty("javax.comm.serial3", portal.codeEnd);
		// M2MApp.main runs until Q is answered with Y, so it gets its own thread while the test
		// types and reads.
		Thread main = new Thread(() -> M2MApp.main(new String[] { "-c", ini.getPath() }), "M2MAppTest.main");
		try
		{
			main.start();
			// Each await starts where the last match ended, so every text must appear after the
			// one before it.
			int at = out.await("AVIDirectorApp.start: Started", 0);

			keyboard.type("C\n");
			at = out.await("Using configuration file: " + ini.getPath(), at);
			at = out.await("SERIALRADIO.SERIAL_PORT=serial3", at);

			/// the log lines of the app's threads may come between the lines of a display
			keyboard.type("S\n");
			at = out.await("Status Display:\n", at);
			at = out.await("AVIDirector-M2M Ver:", at);
			at = out.await("Radio SerialPortRadio", at);

			keyboard.type("V\n");
			at = out.await("Version Information:\n", at);
			at = out.await("AVIDirector-M2M Ver:", at);

			keyboard.type("U\n");
			at = out.await("Running for 0d 0h ", at);

			/// K: the typed line goes out the portal link as it is, without envelope
			keyboard.type("K\n");
			at = out.await("Enter M2MXML String to send to the Server: ", at);
			String typed = "<msg><Percept address=\"KEYS\" value=\"1\"/></msg>";
			keyboard.type(typed + "\n");
			assertEquals(typed, portal.readLineContaining("KEYS", 15000));

			keyboard.type("Q\n");
			at = out.await("Do you really want to Quit (Y/N) ?", at);
			keyboard.type("Y\n");
			main.join(15000);
			assertFalse("M2MApp did not quit", main.isAlive());
			out.await("Exited M2MApp", at);
		}
		finally
		{
			if (main.isAlive())
			{
				// If the app did not quit, clearing this flag and joining again keeps a running
				// app from outliving the test and holding the pty.
				com.brivonia.avidirector.AVIDirectorApp.appThreadRunning = false;
				main.join(15000);
			}
			portal.close();
		}
	}

	@Test
	public void secondCallInTheShellShowsStatusAndRestarts() throws Exception
	{
		File ini = ini("ISH1");
		try (PtyPair portal = new PtyPair("M2MAppTest-ish");
				BenchProgram shell = new BenchProgram(portal.codeEnd, "se.imsys.system.Ish"))
		{
			shell.type("M2MApp -c " + ini.getPath() + " &");
			shell.expect("AVIDirectorApp.start: Started");

			shell.type("M2MApp -s");
			shell.expect("M2MApp App running, performing control functions.");
			shell.expect("Status Display:");
			shell.expect("Radio SerialPortRadio");

			/// the question ends no line: the answer is typed at once
			shell.type("M2MApp -z");
			shell.type("Y");
			shell.expect("Do you really want to Restart (Y/N) ?");
			shell.expect("AVIDirector-M2M restarted");

			portal.write("<msg><Command name=\"configurationQuery\" seq=\"1\"><Property name=\"DEVICE_ID\"/></Command></msg>\n");
			// After the restart the app still answers with the DEVICE_ID from the ini.
			assertEquals("<msg td=\"ISH1\"><Response seq=\"1\" resultCode=\"0\" message=\"ISH1\"/></msg>",
					portal.readLineContaining("seq=\"1\"", 15000));
		}
	}
}
