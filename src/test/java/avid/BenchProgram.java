package avid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a bench program's main in a child java process (in a temp directory, on
 * this VM's classpath), types lines at its console and reads its console output line by line.
 */
public class BenchProgram implements AutoCloseable
{
	private final Process process;
	private final OutputStream console;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	/// Everything read so far, for failure messages
	private final StringBuffer output = new StringBuffer();

	/**
	 * @param serial3 device path that the port name serial3 is mapped to, or null
	 */
	public BenchProgram(String serial3, String mainClass, String... args) throws IOException
	{
		this(javaCommand(serial3, mainClass, args));
	}

	/** Runs the command (a stand-in script, say) as a bench program */
	public BenchProgram(List<String> command) throws IOException
	{
		// Files the program writes land in this directory, and deleteOnExit removes it only if it
		// is empty when this VM exits.
		File dir = Files.createTempDirectory("bench").toFile();
		dir.deleteOnExit();
		// Standard error is merged into the one stream, so a stack trace shows among the awaited
		// lines and in failure messages, and a single reader drains both.
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		console = process.getOutputStream();
		final InputStream in = process.getInputStream();
		Thread reader = new Thread("BenchProgram " + command.get(command.size() - 1))
		{
			public void run()
			{
				// Chars are taken one per byte, matching the ISO-8859-1 bytes that type writes.
				StringBuilder line = new StringBuilder();
				try
				{
					int c;
					while ((c = in.read()) >= 0)
					{
						// StringBuffer because this thread appends while the test thread calls
						// output().
						output.append((char) c);
						if (c == '\n')
						{
							lines.add(line.toString());
							line.setLength(0);
						}
						else if (c != '\r')
							line.append((char) c);
					}
				}
				catch (IOException e) { }
				// A last line without a newline is still queued once the stream ends.
				if (line.length() > 0)
					lines.add(line.toString());
			}
		};
		// Daemon, so a child that never closes its output does not keep the test VM alive.
		reader.setDaemon(true);
		reader.start();
	}

	static List<String> javaCommand(String serial3, String mainClass, String... args)
	{
		List<String> command = new ArrayList<String>();
		// The child uses this VM's own java binary and classpath, so it runs the same classes as
		// the test.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		if (serial3 != null)
			command.add("-Djavax.comm.serial3=" + serial3);
		command.add(mainClass);
		for (String arg : args)
			command.add(arg);
		return command;
	}

	/** Types one line at the program's console */
	public void type(String line) throws IOException
	{
		console.write((line + "\n").getBytes("ISO-8859-1"));
		console.flush();
	}

	/** The next output line containing the text (other lines are skipped), or null after timeoutMs */
	public String await(String text, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		// The remaining time is recomputed each pass, so skipped lines never stretch the wait past
		// timeoutMs. Skipped lines are consumed, so awaits must follow the output order.
		for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis())
		{
			String line = lines.poll(left, TimeUnit.MILLISECONDS);
			if (line != null && line.contains(text))
				return line;
		}
		return null;
	}

	/** As await, 15 s */
	public String await(String text) throws InterruptedException
	{
		return await(text, 15000);
	}

	/** The next output line containing the text; fails the test, showing the output, if none comes within 15 s */
	public String expect(String text) throws InterruptedException
	{
		return expect(text, 15000);
	}

	/** As expect, waiting up to timeoutMs */
	public String expect(String text, long timeoutMs) throws InterruptedException
	{
		String line = await(text, timeoutMs);
		if (line == null)
			throw new AssertionError("No line with \"" + text + "\" in the output:\n" + output());
		return line;
	}

	/** The exit code once the program has ended, or -1000 if it still runs after 15 s */
	public int exitCode() throws InterruptedException
	{
		// -1000 makes an assertEquals on the exit code fail instead of blocking on a program that
		// never ends.
		return (process.waitFor(15, TimeUnit.SECONDS) ? process.exitValue() : -1000);
	}

	/** All the output read so far */
	public String output()
	{
		return output.toString();
	}

	public void close()
	{
		// Kills the program whether or not it has already ended.
		process.destroyForcibly();
	}
}
