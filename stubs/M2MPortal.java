import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

/**
 * <P>Stand-in for the M2M portal, the server that the radios reaching it by HTTP GET
 * (ATModem, MultiTechWavecom, XPort, IO270, ...) send their M2M-XML to and poll for commands.
 *
 * It listens at the address and port that M2MApp.ini gives the radio
 * (<code>RADIO.SERVER_IP_ADDRESS</code>, <code>RADIO.SERVER_PORT</code>). Each GET it receives
 * (send page or poll page) is printed with the M2M-XML it carries, %-decoded from the URL, and
 * is answered with the next M2M-XML line queued for the device, or with an empty body.
 *
 * Lines typed on its standard input:
 * <pre>
 *   &lt;M2MXML ...&gt;...&lt;/M2MXML&gt;   queue this M2M-XML for the device (any line not a command)
 *   tap [port [text]]              send the UDP shoulder tap to the device (its RADIO.IP_ADDRESS,
 *                                  else the server address; port default RADIO.SERVER_M2MXML_UDP_PORT);
 *                                  without a text the device polls the portal
 *   quit                           end
 * </pre>
 * Usage: <code>java M2MPortal [CONFIG_FILE [RADIO_KEY]]</code>, default M2MApp.ini and the radio key
 * that has a SERVER_PORT (the ACTIVE_COMMUNICATOR one first).
 */
public class M2MPortal implements Runnable
{
	public static final String REVISION = "$Revision: 1 $";

	Properties config = new Properties();
	String radioKey;
	ServerSocket serverSocket;
	LinkedList queue = new LinkedList();

	public static void main(String[] args) throws Exception
	{
		M2MPortal portal = new M2MPortal();
		portal.readConfiguration(args.length > 0 ? args[0] : "M2MApp.ini", args.length > 1 ? args[1] : null);
		portal.start();
		portal.readCommands();
		System.exit(0);
	}

	/**
	 * Reads the configuration file and finds the radio key whose server this portal is
	 */
	void readConfiguration(String fileName, String key) throws IOException
	{
		FileInputStream in = new FileInputStream(fileName);
		try {
			config.load(in);
		} finally {
			in.close();
		}
		radioKey = key;
		if (radioKey == null) {
			for (Enumeration e = config.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				if (name.endsWith(".SERVER_PORT")) {
					String k = name.substring(0, name.length() - ".SERVER_PORT".length());
					if (radioKey == null || "true".equalsIgnoreCase(config.getProperty(k + ".ACTIVE_COMMUNICATOR"))) radioKey = k;
				}
			}
		}
		if (radioKey == null || getItem("SERVER_IP_ADDRESS") == null || getItem("SERVER_PORT") == null)
			throw new IOException(fileName + " has no RADIO.SERVER_IP_ADDRESS and RADIO.SERVER_PORT" + (key == null ? "" : " for " + key));
	}

	String getItem(String item)
	{
		String value = config.getProperty(radioKey + '.' + item);
		return value == null ? null : value.trim();
	}

	void start() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(getItem("SERVER_IP_ADDRESS")), Integer.parseInt(getItem("SERVER_PORT"))));
		System.out.println("M2MPortal: serving " + radioKey + " at " + getItem("SERVER_IP_ADDRESS") + ':' + getItem("SERVER_PORT")
			+ " (send page " + getItem("SERVER_HTTP_M2MXML_SEND_PAGE") + ", poll page " + getItem("SERVER_HTTP_M2MXML_POLL_PAGE") + ")");
		System.out.println("M2MPortal: type M2M-XML to queue it for the device, 'tap [port [text]]' for the UDP shoulder tap, 'quit' to end");
		Thread t = new Thread(this, "M2MPortal.server");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Answers the GETs, one connection after the other
	 */
	public void run()
	{
		while (true) {
			try {
				Socket socket = serverSocket.accept();
				try {
					answer(socket);
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				System.out.println("M2MPortal: " + e);
			}
		}
	}

	void answer(Socket socket) throws IOException
	{
		socket.setSoTimeout(10000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String requestLine = in.readLine();
		if (requestLine == null) return;
		String header;
		do {
			header = in.readLine();
		} while (header != null && header.length() > 0);

		// "GET <page><escaped M2M-XML> HTTP/1.x"; the escaped text may hold spaces of its own
		String uri = requestLine;
		if (uri.startsWith("GET ")) uri = uri.substring(4);
		int version = uri.lastIndexOf(" HTTP/");
		if (version >= 0) uri = uri.substring(0, version);
		String decoded = unEscape(uri);
		int xml = decoded.indexOf('<');
		System.out.println("M2MPortal: GET " + (xml < 0 ? decoded : decoded.substring(0, xml)) + " from " + socket.getInetAddress().getHostAddress());
		if (xml >= 0) System.out.println("M2MPortal: device sent " + decoded.substring(xml));

		String body;
		synchronized (queue) {
			body = queue.isEmpty() ? "" : (String) queue.removeFirst();
		}
		System.out.println("M2MPortal: answered " + (body.length() == 0 ? "(nothing queued)" : body));
		byte[] data = body.getBytes("UTF-8");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + data.length
			+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(data);
		out.flush();
	}

	/**
	 * Decodes the %XX escapes of a URL (as AvidUtil.escapeURLchars writes them), other characters as they are
	 */
	static String unEscape(String s) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hex = (c == '%') ? hexValue(s, i + 1) : -1;
			if (hex >= 0) {
				bytes.write(hex);
				i += 2;
			} else {
				bytes.write(String.valueOf(c).getBytes("UTF-8"));
			}
		}
		return bytes.toString("UTF-8");
	}

	static int hexValue(String s, int i)
	{
		if (i + 2 > s.length()) return -1;
		int hi = Character.digit(s.charAt(i), 16);
		int lo = Character.digit(s.charAt(i + 1), 16);
		return (hi < 0 || lo < 0) ? -1 : hi * 16 + lo;
	}

	/**
	 * Reads the lines typed on standard input until quit or end of input
	 */
	void readCommands() throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) continue;
			if (line.equalsIgnoreCase("quit")) break;
			if (line.equals("tap") || line.startsWith("tap ")) {
				tap(line.substring(3).trim());
			} else {
				synchronized (queue) {
					queue.addLast(line);
					System.out.println("M2MPortal: queued for the device (" + queue.size() + " waiting)");
				}
			}
		}
	}

	/**
	 * Sends the UDP shoulder tap: "[port [text]]"
	 */
	void tap(String args)
	{
		try {
			String portStr = args;
			String text = "poll";
			int space = args.indexOf(' ');
			if (space > 0) {
				portStr = args.substring(0, space);
				text = args.substring(space + 1).trim();
			}
			if (portStr.length() == 0) portStr = getItem("SERVER_M2MXML_UDP_PORT");
			String host = getItem("IP_ADDRESS");
			if (host == null || host.length() == 0) host = getItem("SERVER_IP_ADDRESS");
			int port = Integer.parseInt(portStr);
			byte[] data = text.getBytes("UTF-8");
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			} finally {
				socket.close();
			}
			System.out.println("M2MPortal: tapped " + host + ':' + port + " with \"" + text + '"');
		} catch (Exception e) {
			System.out.println("M2MPortal: tap [port [text]] failed: " + e);
		}
	}
}
