package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for javax.comm.CommPort of the Java Communications API (SNAP board):
 * an open port, whose work is handed on to jSerialComm.
 * <P>Reading follows javax.comm: without a receive timeout a read blocks until a byte comes;
 * with enableReceiveTimeout(ms) it returns what has come within ms: read() gives -1 and
 * read(byte[],int,int) gives 0 when nothing came.
 */
public abstract class CommPort
{
	protected String name;

	/// The identifier that opened this port, told when it is closed
	CommPortIdentifier identifier;

	/// The jSerialComm port doing the work
	com.fazecast.jSerialComm.SerialPort port;

	private InputStream inputStream;
	private OutputStream outputStream;

	CommPort(CommPortIdentifier identifier, String name, com.fazecast.jSerialComm.SerialPort port)
	{
		this.identifier = identifier;
		this.name = name;
		this.port = port;
		this.inputStream = new PortInputStream();
		this.outputStream = new PortOutputStream();

		// javax.comm reads block until data comes while no receive timeout is set
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
	}

	public InputStream getInputStream() throws IOException
	{
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException
	{
		return outputStream;
	}

	/**
	 * A read returns what has come within timeoutMs (at least one byte ends the wait)
	 */
	public void enableReceiveTimeout(int timeoutMs) throws UnsupportedCommOperationException
	{
		// On a pseudo-terminal a refused timeout passes without an exception in this stub, unlike
		// javax.comm, which throws UnsupportedCommOperationException when the driver does not
		// support a receive timeout.
		if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, timeoutMs, 0))
			if (!isPseudoTerminal())
				throw new UnsupportedCommOperationException("Receive timeout " + timeoutMs + " refused on " + name);
	}

	boolean isPseudoTerminal()
	{
		return CommPortIdentifier.isPseudoTerminal(port.getSystemPortPath());
	}

	/**
	 * A hint in javax.comm; the driver under jSerialComm keeps its own buffers
	 */
	public void setInputBufferSize(int size)
	{
	}

	/**
	 * A hint in javax.comm; the driver under jSerialComm keeps its own buffers
	 */
	public void setOutputBufferSize(int size)
	{
	}

	/**
	 * Close the port and give up its ownership
	 */
	public void close()
	{
		if (port.isOpen())
		{
			port.closePort();
			identifier.portClosed();
		}
	}

	/**
	 * The port's input: reads through jSerialComm with the receive timeout set on the port
	 */
	class PortInputStream extends InputStream
	{
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return (read(b, 0, 1) == 1 ? (b[0] & 0xff) : -1);
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0)
				return 0;
			int n = port.readBytes(b, len, off);
			if (n < 0)
				throw new IOException("Serial port " + name + " is closed");
			return n;
		}

		public int available() throws IOException
		{
			int n = port.bytesAvailable();
			if (n < 0)
				throw new IOException("Serial port " + name + " is closed");
			return n;
		}

		public long skip(long n) throws IOException
		{
			// InputStream.skip would go on reading after a read timed out with 0
			long skipped = 0;
			byte[] b = new byte[512];
			while (skipped < n)
			{
				int r = read(b, 0, (int) Math.min(b.length, n - skipped));
				if (r <= 0)
					break;
				skipped += r;
			}
			return skipped;
		}
	}

	/**
	 * The port's output: writes through jSerialComm, blocking until all is handed to the driver
	 */
	class PortOutputStream extends OutputStream
	{
		public void write(int b) throws IOException
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			while (len > 0)
			{
				int n = port.writeBytes(b, len, off);
				if (n < 0)
					throw new IOException("Serial port " + name + " write failed");
				off += n;
				len -= n;
			}
		}
	}
}
