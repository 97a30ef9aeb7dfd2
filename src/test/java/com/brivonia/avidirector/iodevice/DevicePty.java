package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.PtyPair;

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
 * Test helper: a serial device on a socat pseudo-terminal pair. The end the code opens is mapped
 * to a port name (system property javax.comm.&lt;name&gt;, set here, so before the app starts);
 * the test plays the device at the other end, byte by byte.
 */
class DevicePty implements AutoCloseable
{
	final String codeEnd;
	private final Process socat;
	private final OutputStream out;
	private final BlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();

	DevicePty(String name, String portName) throws Exception
	{
		String base = "/tmp/" + name + "-" + ProcessHandle.current().pid();
		codeEnd = base + "-code";
		String testEnd = base + "-test";
		socat = PtyPair.startSocat(codeEnd, testEnd);
		System.setProperty("javax.comm." + portName, codeEnd);
		out = new FileOutputStream(testEnd);
		final InputStream in = new FileInputStream(testEnd);
		Thread reader = new Thread("DevicePty " + name)
		{
			public void run()
			{
				try
				{
					int c;
					while ((c = in.read()) >= 0)
						bytes.add(c);
				}
				catch (IOException e) { }
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** The next byte the code wrote, or -1 after timeoutMs */
	int read(long timeoutMs) throws InterruptedException
	{
		Integer b = bytes.poll(timeoutMs, TimeUnit.MILLISECONDS);
		return b == null ? -1 : b;
	}

	/** n bytes the code wrote, or null if they do not all come within timeoutMs */
	byte[] read(int n, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
		{
			int c = read(Math.max(1, deadline - System.currentTimeMillis()));
			if (c < 0) return null;
			b[i] = (byte) c;
		}
		return b;
	}

	/** Writes bytes as the device */
	synchronized void write(byte[] b) throws IOException
	{
		out.write(b);
		out.flush();
	}

	void write(String text) throws IOException
	{
		write(text.getBytes("ISO-8859-1"));
	}

	public void close()
	{
		socat.destroy();
	}
}
