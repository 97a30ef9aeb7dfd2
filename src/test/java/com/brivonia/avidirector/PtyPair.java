package com.brivonia.avidirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a pseudo-terminal pair made with socat. The code under test opens
 * {@link #codeEnd} (mapped to a port name with the javax.comm.&lt;name&gt; property);
 * the test reads and writes the other end, {@link #testEnd}, line by line, or byte by byte for
 * a device that speaks binary (each byte that arrives is there for both kinds of read).
 */
public class PtyPair implements AutoCloseable
{
	public final String codeEnd;
	public final String testEnd;
	private final Process socat;
	private final OutputStream out;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final BlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();

	public PtyPair(String name) throws Exception
	{
		// The process id in the path keeps test VMs that run at the same time from sharing links.
		String base = "/tmp/" + name + "-" + ProcessHandle.current().pid();
		codeEnd = base + "-code";
		testEnd = base + "-test";
		socat = startSocat(codeEnd, testEnd);
		// Opened only after startSocat has seen both links.
		out = new FileOutputStream(testEnd);
		final InputStream in = new FileInputStream(testEnd);
		Thread reader = new Thread("PtyPair " + name)
		{
			public void run()
			{
				StringBuilder line = new StringBuilder();
				try
				{
					int c;
					while ((c = in.read()) >= 0)
					{
						// Every byte, CR and LF included, is queued for byte reads even when it
						// also makes a line; the queue is unbounded, so bytes never read just
						// stay.
						bytes.add(c);
						// CR and LF both end a line; empty lines are dropped, so CRLF yields a
						// single line.
						if (c == '\n' || c == '\r')
						{
							if (line.length() > 0) lines.add(line.toString());
							line.setLength(0);
						}
						else line.append((char) c);
					}
				}
				catch (IOException e) { }
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts socat linking a pty pair to the two paths; returns it once both ends exist */
	public static Process startSocat(String codeEnd, String testEnd) throws Exception
	{
		// raw with echo=0 passes bytes unchanged and echoes nothing back to the writer.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + codeEnd, "pty,raw,echo=0,link=" + testEnd)
				.redirectErrorStream(true).start();
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s until socat has made both links.
		while (!(new File(codeEnd).exists() && new File(testEnd).exists()))
		{
			if (System.currentTimeMillis() > deadline) throw new IOException("socat did not make " + codeEnd);
			Thread.sleep(20);
		}
		return socat;
	}

	/** Writes text to the test end. */
	public void write(String text) throws IOException
	{
		write(text.getBytes("ISO-8859-1"));
	}

	/** Writes bytes to the test end. */
	public synchronized void write(byte[] b) throws IOException
	{
		out.write(b);
		out.flush();
	}

	/** The next byte that arrived at the test end, or -1 after timeoutMs. */
	public int read(long timeoutMs) throws InterruptedException
	{
		Integer b = bytes.poll(timeoutMs, TimeUnit.MILLISECONDS);
		return b == null ? -1 : b;
	}

	/** The next n bytes that arrived at the test end, or null if they do not all come within timeoutMs. */
	public byte[] read(int n, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
		{
			// Once the deadline has passed, each remaining byte is still waited for 1 ms.
			int c = read(Math.max(1, deadline - System.currentTimeMillis()));
			if (c < 0) return null;
			b[i] = (byte) c;
		}
		return b;
	}

	/** Next non-empty line that arrived at the test end, or null after timeoutMs. */
	public String readLine(long timeoutMs) throws InterruptedException
	{
		return lines.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Next line containing the given text (other lines are skipped), or null after timeoutMs. */
	public String readLineContaining(String text, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		// Same timing as BenchProgram.await: skipped lines are consumed, and the total wait stays
		// within timeoutMs.
		for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis())
		{
			String line = readLine(left);
			if (line != null && line.contains(text)) return line;
		}
		return null;
	}

	public void close()
	{
		socat.destroy();
	}
}
