package se.imsys.ppp;

import javax.comm.SerialPort;

/**
 * Stand-in for se.imsys.ppp.PPP, a PPP session of the SNAP board over a radio modem.
 * Here the link is this machine's own network: up() brings it up at once without dialing
 * or touching the serial port, and its local address is the loopback address 127.0.0.1.
 * The session settings are only kept in fields.
 */
public class PPP
{
	String username;
	String password;
	boolean papAuthentication;
	boolean chapAuthentication;
	boolean passive;
	byte[] remoteAddress;

	/// The PPP default MRU
	int mru = 1500;

	volatile boolean up;

	public PPP()
	{
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setAuthenticate(boolean pap, boolean chap)
	{
		this.papAuthentication = pap;
		this.chapAuthentication = chap;
	}

	public void setPassive(boolean passive)
	{
		this.passive = passive;
	}

	public void setMRU(int mru)
	{
		this.mru = mru;
	}

	public int getMRU()
	{
		return mru;
	}

	public void setRemoteAddress(byte[] address)
	{
		this.remoteAddress = address;
	}

	/**
	 * Bring the link up; on this machine it is up at once
	 *
	 * @param port is the serial port the modem is connected on (not used here)
	 */
	public void up(SerialPort port)
	{
		up = true;
	}

	public boolean isUp()
	{
		return up;
	}

	public void down()
	{
		up = false;
	}

	public void close()
	{
		up = false;
	}

	/**
	 * @return the local IP address of the link: 127.0.0.1
	 */
	public byte[] getLocalIp()
	{
		return new byte[] { 127, 0, 0, 1 };
	}
}
