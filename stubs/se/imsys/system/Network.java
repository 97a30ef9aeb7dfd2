package se.imsys.system;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Stand-in for se.imsys.system.Network of the SNAP board:
 * the DNS servers are those set, else the IPv4 nameservers of this machine's /etc/resolv.conf
 * (0.0.0.0 when there is none), and IP addresses are turned into text for real.
 * Setting a DNS server only keeps it here; this machine's resolver is not changed.
 */
public class Network
{
	static byte[] primaryDNS;
	static byte[] secondaryDNS;

	public static void setPrimaryDNS(byte[] address)
	{
		primaryDNS = address;
	}

	public static void setSecondaryDNS(byte[] address)
	{
		secondaryDNS = address;
	}

	public static byte[] getPrimaryDNS()
	{
		return (primaryDNS != null ? primaryDNS : getDNS(0));
	}

	public static byte[] getSecondaryDNS()
	{
		return (secondaryDNS != null ? secondaryDNS : getDNS(1));
	}

	/**
	 * @param ip is an IP address, most significant byte first
	 * @return the address in dotted text form, e.g. "127.0.0.1"
	 */
	public static String byteToStringIP(byte[] ip)
	{
		StringBuffer sb = new StringBuffer(16);
		for (int i = 0; i < ip.length; i++)
		{
			if (i > 0)
				sb.append('.');
			sb.append(ip[i] & 0xff);
		}
		return sb.toString();
	}

	/**
	 * @param index is 0 for the first nameserver, 1 for the second
	 * @return that IPv4 nameserver, or 0.0.0.0
	 */
	static byte[] getDNS(int index)
	{
		Vector servers = new Vector();
		try
		{
			BufferedReader in = new BufferedReader(new FileReader("/etc/resolv.conf"));
			try
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					String[] words = line.trim().split("\\s+");
					if (words.length >= 2 && words[0].equals("nameserver") && words[1].matches("[0-9.]+"))
						servers.addElement(InetAddress.getByName(words[1]).getAddress());
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
		}
		return (index < servers.size() ? (byte[]) servers.elementAt(index) : new byte[4]);
	}
}
