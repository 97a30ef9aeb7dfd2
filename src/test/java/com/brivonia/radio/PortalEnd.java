package com.brivonia.radio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the M2M portal as the radios reach it, an HTTP server on 127.0.0.1 (a plain
 * socket: the radios send '<' unescaped in the URL). Each GET is kept for the test,
 * %-decoded, and answered with the next body queued by the test, or an empty one.
 * While {@link #hold} is set a GET is taken but never answered.
 */
public class PortalEnd implements AutoCloseable
{
	public final int port;
	private final ServerSocket serverSocket;
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private final ConcurrentLinkedQueue<String> toDevice = new ConcurrentLinkedQueue<String>();
	private final List<Socket> held = new ArrayList<Socket>();

	/** GETs are taken but not answered while set */
	public volatile boolean hold;

	public PortalEnd() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		port = serverSocket.getLocalPort();
		Thread server = new Thread("PortalEnd")
		{
			public void run()
			{
				try
				{
					while (true)
					{
						Socket socket = serverSocket.accept();
						try
						{
							answer(socket);
						}
						catch (IOException e) { }
					}
				}
				catch (IOException e) { }
			}
		};
		server.setDaemon(true);
		server.start();
	}

	void answer(Socket socket) throws IOException
	{
		socket.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String request = in.readLine();
		for (String header = request; header != null && header.length() > 0;) header = in.readLine();
		if (request == null)
		{
			socket.close();
			return;
		}
		// what to answer is settled before the test sees the GET
		boolean holding = hold;
		String body = holding ? null : toDevice.poll();
		int version = request.lastIndexOf(" HTTP/");
		requests.add(decode(request.substring(request.startsWith("GET ") ? 4 : 0, version < 0 ? request.length() : version)));
		if (holding)
		{
			synchronized (held)
			{
				held.add(socket);
			}
			return;
		}
		byte[] data = (body == null ? "" : body).getBytes("UTF-8");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(data);
		out.flush();
		socket.close();
	}

	static String decode(String s) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
			{
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else bytes.write(String.valueOf(c).getBytes("UTF-8"));
		}
		return bytes.toString("UTF-8");
	}

	/** Queues a body for the next GET */
	public void queue(String body)
	{
		toDevice.add(body);
	}

	/** The next GET (decoded page and data) containing the text, others skipped, or null after timeoutMs */
	public String await(String text, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis())
		{
			String request = requests.poll(left, TimeUnit.MILLISECONDS);
			if (request != null && request.contains(text)) return request;
		}
		return null;
	}

	/** The GETs received and not yet taken */
	public List<String> drain()
	{
		List<String> list = new ArrayList<String>();
		requests.drainTo(list);
		return list;
	}

	public void close()
	{
		try
		{
			serverSocket.close();
			synchronized (held)
			{
				for (Socket socket : held) socket.close();
			}
		}
		catch (IOException e) { }
	}
}
