package se.imsys.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for se.imsys.net.Ping of the SNAP board, done with InetAddress.isReachable
 * (an ICMP echo when the VM may send one, else a TCP probe of port 7).
 */
public class Ping
{
	/// Time to wait for the answer
	static final int TIMEOUT_MS = 5000;

	/**
	 * Ping a node once
	 *
	 * @param addr is the node to ping
	 * @param ttl is the time to live of the request
	 * @param buf is the request's data buffer (not sent here)
	 * @return the round trip time in ms
	 * @throws IOException when the node does not answer in time
	 */
	public static long pingNode(InetAddress addr, int ttl, byte[] buf) throws IOException
	{
		long start = System.currentTimeMillis();
		if (!addr.isReachable(null, ttl, TIMEOUT_MS))
			throw new IOException("No answer from " + addr.getHostAddress());
		return System.currentTimeMillis() - start;
	}
}
