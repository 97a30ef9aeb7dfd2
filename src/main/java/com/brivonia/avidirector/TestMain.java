package com.brivonia.avidirector;

import java.io.IOException;
import java.io.InputStream;

/**
 * <P>Console harness for the test programs (TestRadio, TestIODevices).
 * It hands the command line options to the TestMainListener, lets it initialize,
 * then shows its command prompt, reads a command line from the console and passes
 * the command number and the words of the line to the listener, until the operator
 * types the quit key or the listener calls exit().
 *
 * @see TestMainListener
 */
public class TestMain
{
	public static final String REVISION = "$Revision: 1 $";

	/** Typed at the command prompt to leave the test program */
	public static final String QUIT_KEY = "q";

	/** Console input */
	private static InputStream in = System.in;

	/** Cleared by exit() to stop the command loop */
	private static volatile boolean running;

	/** Command to run before the next prompt, 0 for none */
	private static volatile int doCommand;

	/** Set when the console input has ended */
	private static boolean endOfInput;

	/**
	 * Run a test program: options, initialization, then the command loop.
	 *
	 * @param listener the test program
	 * @param args the command line
	 * @param optionString the valid options, as for GetOpt ("x:" takes an argument)
	 */
	public static void main(TestMainListener listener, String[] args, String optionString)
	{
		in = System.in;
		running = true;
		doCommand = 0;
		endOfInput = false;

		// Hand over the command line options
		GetOpt getOpt = new GetOpt(args, optionString);
		int option;
		// exit() called from onOption stops option handling. An invalid option has INVALID_OPTION
		// set and its letter in the low 7 bits.
		while (running && (option = getOpt.getopt()) != -1)
		{
			if ((option & GetOpt.INVALID_OPTION) != 0)
				System.out.println("Invalid option -" + (char) (option & 0x7F) + " on command line");
			else
				listener.onOption(option, getOpt.optArgGet());
		}

		// onExit() runs even if initialization fails or exit() was called.
		if (running && listener.onInitialization())
		{
			while (running)
			{
				int cmd = doCommand;
				String[] tokens;
				// A queued command runs without a prompt, with only its number as a token.
				if (cmd != 0)
				{
					// Run the queued command first
					doCommand = 0;
					tokens = new String[] { String.valueOf(cmd) };
				}
				else
				{
					String prompt = listener.getCommandPrompt();
					System.out.print(prompt);
					// A multi-line prompt is a menu, so the quit line is added under it.
					if (prompt.indexOf('\n') >= 0)
						System.out.print("\n" + QUIT_KEY + ". Quit\n> ");
					System.out.flush();

					String line = readLine().trim();
					if (line.length() == 0)
					{
						// Blank lines bring the prompt back; only the end of console input leaves
						// the loop.
						if (endOfInput)
							break;
						continue;
					}

					// The line was trimmed before the split, so tokens[0] is the command and the
					// rest are its words.
					tokens = line.split("\\s+");
					if (tokens[0].equalsIgnoreCase(QUIT_KEY))
						break;
					try
					{
						cmd = Integer.parseInt(tokens[0]);
					}
					catch (NumberFormatException e)
					{
						System.out.println("Please enter a valid command");
						continue;
					}
				}

				try
				{
					listener.onCommand(cmd, tokens);
				}
				catch (Exception e)
				{
					System.out.println("Exception in command " + cmd + ": " + e.toString());
				}
			}
		}

		listener.onExit();
		running = false;
	}

	/**
	 * Read a line from the console, without its CR/LF.
	 *
	 * @return the line, empty if the console input has ended
	 */
	public static String readLine()
	{
		StringBuffer line = new StringBuffer(80);
		try
		{
			int c;
			while ((c = in.read()) != '\n')
			{
				// At end of input the part of the line read so far is returned.
				if (c < 0)
				{
					endOfInput = true;
					break;
				}
				// CR is dropped, so CRLF input gives the same line as LF.
				if (c != '\r')
					line.append((char) c);
			}
		}
		catch (IOException e)
		{
			endOfInput = true;
		}
		return line.toString();
	}

	/**
	 * Stop the command loop once the current call returns.
	 */
	public static void exit()
	{
		running = false;
	}

	/**
	 * Queue a command to run before the next command prompt.
	 *
	 * @param cmd the command number
	 */
	public static void setDoCommand(int cmd)
	{
		doCommand = cmd;
	}

	/**
	 * @return the console input stream
	 */
	public static InputStream getIn()
	{
		return in;
	}
}
