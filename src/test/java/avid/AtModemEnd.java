package avid;

import com.brivonia.avidirector.PtyPair;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: plays an AT radio modem at the test end of a socat pair. Each command line gets
 * OK, a dial CONNECT, and the registration and signal queries the radios' start waits for get
 * their answers. The command lines are kept for the test to read.
 */
public class AtModemEnd implements AutoCloseable
{
	public final PtyPair pair;
	private final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	private volatile boolean running = true;

	public AtModemEnd(String name) throws Exception
	{
		pair = new PtyPair(name);
		Thread modem = new Thread("AtModemEnd " + name)
		{
			public void run()
			{
				try
				{
					while (running)
					{
						String command = pair.readLine(200);
						if (command == null)
							continue;
						command = command.trim().toUpperCase();
						commands.add(command);
						if (command.startsWith("ATD"))
							pair.write("\r\nCONNECT\r\n");
						else if (command.equals("AT+CREG?"))
							pair.write("\r\n+CREG: 1,1\r\n\r\nOK\r\n");
						else if (command.equals("AT+CGREG?"))
							pair.write("\r\n+CGREG: 1,1\r\n\r\nOK\r\n");
						else if (command.equals("AT+CSQ"))
							pair.write("\r\n+CSQ: 20,0\r\n\r\nOK\r\n");
						else
							pair.write("\r\nOK\r\n");
					}
				}
				catch (Exception e) { }
			}
		};
		modem.setDaemon(true);
		modem.start();
	}

	/** The next command line starting with the text (other lines are skipped), or null after timeoutMs */
	public String awaitCommand(String start, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis())
		{
			String command = commands.poll(left, TimeUnit.MILLISECONDS);
			if (command != null && command.startsWith(start))
				return command;
		}
		return null;
	}

	public void close()
	{
		running = false;
		pair.close();
	}
}
