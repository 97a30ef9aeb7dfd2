package com.brivonia.radio;

import com.brivonia.avidirector.PtyPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the modem end of a {@link PtyPair}, played by the test. The radio
 * opens {@link #codeEnd}; each command line that reaches this end (and the escape "+++") is
 * kept for the test and answered as an AT modem does: OK, CONNECT to a dial and to ATO (OK then
 * CONNECT to a Bluetooth ATDM, OK to its hang-up ATDH), the registration and signal replies a radio's
 * start waits for. The test can make it silent, answer ERROR to the commands that start with a
 * given text, and play the far end of a connection.
 */
public class ModemEnd implements AutoCloseable
{
	public final String codeEnd;
	private final PtyPair pair;
	private final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	private volatile boolean running = true;

	/** No answer at all while set */
	public volatile boolean silent;
	/** Commands starting with this text are answered ERROR (null: none) */
	public volatile String errorTo;
	/** Written after the CONNECT to the next ATDM, as the far device's first line (null: none) */
	public volatile String farLine;

	public ModemEnd(String name) throws Exception
	{
		pair = new PtyPair(name);
		codeEnd = pair.codeEnd;
		// Reads the radio's bytes into lines until close() clears running; any exception also ends
		// it.
		Thread modem = new Thread("ModemEnd " + name)
		{
			public void run()
			{
				StringBuilder line = new StringBuilder();
				try
				{
					while (running)
					{
						// Waits at most 200 ms, so a cleared running flag is seen soon; a negative
						// result brings no byte.
						int c = pair.read(200);
						if (c < 0) { }
						else if (c == '\r' || c == '\n')
						{
							// The CR and LF of one line end give an empty line the second time,
							// which is skipped.
							if (line.length() > 0) answer(line.toString().trim());
							line.setLength(0);
						}
						else
						{
							line.append((char) c);
							// The escape has no line end, so it is matched as soon as the third
							// plus arrives.
							if ("+++".equals(line.toString()))
							{
								answer("+++");
								line.setLength(0);
							}
						}
					}
				}
				catch (Exception e) { }
			}
		};
		// Daemon, so a test that never calls close() does not keep the JVM alive.
		modem.setDaemon(true);
		modem.start();
	}

	/** Answers a command, then hands it to the test (so that the test's changes apply to the next one) */
	void answer(String command) throws IOException
	{
		String cmd = command.toUpperCase();
		// Read once, so a change by the test during this answer cannot split the check.
		String fail = errorTo;
		if (silent) { }
		else if (fail != null && cmd.startsWith(fail)) reply("ERROR");
		else if (cmd.startsWith("ATDM"))
		{
			// Checked before the general ATD case, so a Bluetooth dial gets OK before CONNECT.
			reply("OK", "CONNECT");
			if (farLine != null) reply(farLine);
			farLine = null;
		}
		else if ((cmd.startsWith("ATD") && !cmd.startsWith("ATDH")) || cmd.equals("ATO")) reply("CONNECT");
		else if (cmd.equals("AT+CREG?")) reply("+CREG: 1,1", "OK");
		else if (cmd.equals("AT+CGREG?")) reply("+CGREG: 1,1", "OK");
		else if (cmd.equals("AT+CSQ")) reply("+CSQ: 20,0", "OK");
		else reply("OK");
		// Recorded even when silent or answered ERROR, so await sees every command.
		commands.add(command);
	}

	void reply(String... lines) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Each line is framed as a verbose result code: "OK" goes out as "\r\nOK\r\n".
		for (String line : lines) sb.append("\r\n").append(line).append("\r\n");
		pair.write(sb.toString());
	}

	/** Writes text to the radio, as the far end of a connection */
	public void write(String text) throws IOException
	{
		pair.write(text);
	}

	/** The next command starting with the text (others are skipped), or null after timeoutMs */
	public String await(String start, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		// left shrinks with each skipped command, so the whole wait never exceeds timeoutMs.
		for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis())
		{
			String command = commands.poll(left, TimeUnit.MILLISECONDS);
			// Case does not matter; skipped commands are gone from the queue for later awaits.
			if (command != null && command.toUpperCase().startsWith(start.toUpperCase())) return command;
		}
		return null;
	}

	/** The commands received and not yet taken */
	public List<String> drain()
	{
		List<String> list = new ArrayList<String>();
		commands.drainTo(list);
		return list;
	}

	public void close()
	{
		running = false;
		pair.close();
	}
}
