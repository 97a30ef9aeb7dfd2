package se.imsys.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Stand-in for se.imsys.system.Ish, the SNAP board's shell.
 * <P>The memory figures are this VM's heap (RAM) and the file system of the working directory (flash).
 * <P>main plays the shell: it reads lines <code>ClassName args... [&amp;]</code> and runs that class's
 * main in this same VM, in the foreground, or in the background when the line ends with '&amp;'.
 * So, as on the board, <code>M2MApp -s</code> or <code>TestRadioCmd 3</code> reach the
 * M2MApp or TestRadio started before with '&amp;'. A background program reads an empty System.in
 * (so does every thread it starts); the shell and its foreground programs read the console.
 * "exit" or the end of the input ends the shell.
 */
public class Ish
{
	/// The thread group of the programs started in the background
	static ThreadGroup background = new ThreadGroup("Ish background");

	public static long getFreeRAM()
	{
		Runtime r = Runtime.getRuntime();
		return r.maxMemory() - r.totalMemory() + r.freeMemory();
	}

	public static long getRAMSize()
	{
		return Runtime.getRuntime().maxMemory();
	}

	public static long getFreeFlash()
	{
		return new File(".").getUsableSpace();
	}

	public static long getFlashSize()
	{
		return new File(".").getTotalSpace();
	}

	/**
	 * The shell: runs "ClassName args... [&]" lines read from System.in
	 */
	public static void main(String[] args) throws IOException
	{
		final InputStream console = System.in;
		PrintStream out = System.out;

		System.setIn(new InputStream()
		{
			public int read() throws IOException
			{
				return (inBackground() ? -1 : console.read());
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				return (inBackground() ? -1 : console.read(b, off, len));
			}

			public int available() throws IOException
			{
				return (inBackground() ? 0 : console.available());
			}
		});

		String line;
		while (true)
		{
			out.print("ish> ");
			out.flush();
			if ((line = readLine(console)) == null || line.trim().equals("exit"))
				break;

			Vector words = new Vector();
			String[] tokens = line.trim().split("\\s+");
			for (int i = 0; i < tokens.length; i++)
				if (tokens[i].length() > 0)
					words.addElement(tokens[i]);

			boolean inBackground = false;
			if (words.size() > 0 && words.lastElement().equals("&"))
			{
				inBackground = true;
				words.removeElementAt(words.size() - 1);
			}
			else if (words.size() > 0 && ((String) words.lastElement()).endsWith("&"))
			{
				inBackground = true;
				String last = (String) words.lastElement();
				words.setElementAt(last.substring(0, last.length() - 1), words.size() - 1);
			}
			if (words.size() == 0)
				continue;

			final String className = (String) words.elementAt(0);
			final String[] programArgs = new String[words.size() - 1];
			for (int i = 1; i < words.size(); i++)
				programArgs[i - 1] = (String) words.elementAt(i);

			final Method main;
			try
			{
				main = Class.forName(className).getMethod("main", new Class[] { String[].class });
			}
			catch (Exception e)
			{
				out.println(className + ": no such program (" + e + ")");
				continue;
			}

			Runnable program = new Runnable()
			{
				public void run()
				{
					runMain(main, className, programArgs);
				}
			};

			if (inBackground)
				new Thread(new ThreadGroup(background, className), program, className).start();
			else
				program.run();
		}
	}

	/**
	 * Run a program's main, reporting what it throws
	 */
	static void runMain(Method main, String className, String[] args)
	{
		try
		{
			main.invoke(null, new Object[] { args });
		}
		catch (InvocationTargetException e)
		{
			System.err.println(className + ": " + e.getCause());
			e.getCause().printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println(className + ": " + e);
		}
	}

	/**
	 * @return true when the calling thread belongs to a program started in the background
	 */
	static boolean inBackground()
	{
		for (ThreadGroup g = Thread.currentThread().getThreadGroup(); g != null; g = g.getParent())
			if (g == background)
				return true;
		return false;
	}

	/**
	 * Read one line byte by byte, so nothing after it is taken from the programs' input
	 *
	 * @return the line without its end, or null at the end of the input
	 */
	static String readLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer(80);
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				sb.append((char) c);
		}
		return (c == -1 && sb.length() == 0 ? null : sb.toString());
	}
}
