package com.brivonia.avidirector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <P>This is the logging and debug output class of the application. All members are static.
 *
 * Log entries are time stamped "caller: message" lines. The last entries are kept in memory
 * (for the L command and the Status device), echoed to the console unless the echo is switched
 * off (quiet mode) and appended to the log file when logging is on.
 *
 * Debug output goes to the console only, and only when debug mode is on. Debug level 1 is the
 * normal debug output, level 2 the extra detailed output.
 *
 */
public class Logger
{
	public static final String REVISION = "$Revision: 1 $";

	/// Name of the log file, in the working directory
	static final String LOG_FILE_NAME = "M2MApp.log";

	/// Number of log entries kept in memory
	static final int MAX_LAST_LOG_MESSAGES = 10;

	/// Debug output on or off
	public static boolean debugMode;

	/// 0 = off, 1 = normal debug, 2 = extra debug
	public static int debugLevel;

	private static PrintStream out = System.out;
	private static boolean logging;
	private static boolean echoLogToConsole = true;
	private static boolean interactiveMode;
	private static PrintStream logFile;

	private static final String[] lastLogMessages = new String[MAX_LAST_LOG_MESSAGES];
	private static int lastLogMessageCount;
	private static int lastLogMessageNext;

	private static final Object lock = new Object();

	/**
	 * Resets the logger: debug off, logging to file off, echo to the console on,
	 * the kept log entries cleared and the console set to System.out.
	 */
	public static void initialize()
	{
		synchronized (lock)
		{
			closeLogFile(true);
			out = System.out;
			debugMode = false;
			debugLevel = 0;
			echoLogToConsole = true;
			interactiveMode = false;
			lastLogMessageCount = 0;
			lastLogMessageNext = 0;
		}
	}

	/**
	 * Sets the console stream that log and debug output is printed to
	 */
	public static void setPrintStream(PrintStream printStream)
	{
		if (printStream != null) out = printStream;
	}

	/**
	 * Switches debug mode on or off. Switching it on sets debug level 1 if no level was set,
	 * switching it off sets the level to 0.
	 */
	public static void setDebug(boolean debug)
	{
		debugMode = debug;
		if (!debug) debugLevel = 0;
		else if (debugLevel == 0) debugLevel = 1;
	}

	public static boolean isDebug()
	{
		return debugMode;
	}

	public static void setDebugLevel(int level)
	{
		debugLevel = level;
	}

	public static int getDebugLevel()
	{
		return debugLevel;
	}

	/**
	 * @return true if debug mode is on with the extra debug level (2)
	 */
	public static boolean isDebugLevel2()
	{
		return debugMode && debugLevel >= 2;
	}

	/**
	 * Switches writing the log entries to the log file on or off
	 */
	public static void setLogging(boolean enable)
	{
		synchronized (lock)
		{
			logging = enable;
			if (!enable) closeLogFile(true);
		}
	}

	public static void setInteractiveMode(boolean interactive)
	{
		interactiveMode = interactive;
	}

	/**
	 * Switches printing the log entries on the console on or off (off in quiet mode)
	 */
	public static void setEchoLogToConsole(boolean echo)
	{
		echoLogToConsole = echo;
	}

	/**
	 * Log an entry without a caller name
	 */
	public static void log(String msg)
	{
		addLogEntry(timeStamp() + ' ' + msg);
	}

	/**
	 * Log an entry as "caller: msg"
	 */
	public static void log(String caller, String msg)
	{
		addLogEntry(timeStamp() + ' ' + caller + ": " + msg);
	}

	/**
	 * Log an exception. The stack trace is printed on the console in debug mode.
	 */
	public static void log(String caller, Throwable t)
	{
		addLogEntry(timeStamp() + ' ' + caller + ": " + t);
		if (debugMode) t.printStackTrace(out);
	}

	/**
	 * Log a message with an exception. The stack trace is printed on the console in debug mode.
	 */
	public static void log(String caller, String msg, Throwable t)
	{
		addLogEntry(timeStamp() + ' ' + caller + ": " + msg + ' ' + t);
		if (debugMode) t.printStackTrace(out);
	}

	/**
	 * Print the message on the console in any case, and log it
	 */
	public static void displayAndLog(String caller, String msg)
	{
		if (!echoLogToConsole) out.println(caller + ": " + msg);
		log(caller, msg);
	}

	/**
	 * Print a line on the console
	 */
	public static void println(String msg)
	{
		out.println(msg);
	}

	/**
	 * Start a debug line (no new line)
	 */
	public static void debug(String caller, String msg)
	{
		if (debugMode) out.print(debugTimeStamp() + ' ' + caller + ": " + msg);
	}

	/**
	 * Continue a debug line (no new line)
	 */
	public static void debug(String text)
	{
		if (debugMode) out.print(text);
	}

	/**
	 * End a debug line
	 */
	public static void debugln()
	{
		if (debugMode) out.println();
	}

	/**
	 * End a debug line with the text
	 */
	public static void debugln(String msg)
	{
		if (debugMode) out.println(msg);
	}

	public static void debugln(String caller, String msg)
	{
		if (debugMode) out.println(debugTimeStamp() + ' ' + caller + ": " + msg);
	}

	public static void debugln(String caller, Throwable t)
	{
		if (debugMode)
		{
			out.println(debugTimeStamp() + ' ' + caller + ": " + t);
			t.printStackTrace(out);
		}
	}

	public static void debugln(String caller, String msg, Throwable t)
	{
		if (debugMode)
		{
			out.println(debugTimeStamp() + ' ' + caller + ": " + msg + ' ' + t);
			t.printStackTrace(out);
		}
	}

	/**
	 * Flush and close the log file.
	 *
	 * @param stopLogging true to switch logging to the file off as well, false to reopen the
	 *                    file with the next log entry
	 */
	public static void closeLogFile(boolean stopLogging)
	{
		synchronized (lock)
		{
			if (logFile != null)
			{
				logFile.flush();
				logFile.close();
				logFile = null;
			}
			if (stopLogging) logging = false;
		}
	}

	/**
	 * @return the last log entries, oldest first, one per line
	 */
	public static String getLastLogMessages()
	{
		String[] messages = getLastLogMessagesToStrArray();
		StringBuffer sb = new StringBuffer(messages.length * 80);
		for (int i = 0; i < messages.length; i++)
		{
			if (i > 0) sb.append('\n');
			sb.append(messages[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the last log entries, oldest first (an empty array if there are none)
	 */
	public static String[] getLastLogMessagesToStrArray()
	{
		synchronized (lock)
		{
			String[] messages = new String[lastLogMessageCount];
			int first = (lastLogMessageNext - lastLogMessageCount + MAX_LAST_LOG_MESSAGES) % MAX_LAST_LOG_MESSAGES;
			for (int i = 0; i < lastLogMessageCount; i++)
				messages[i] = lastLogMessages[(first + i) % MAX_LAST_LOG_MESSAGES];
			return messages;
		}
	}

	/**
	 * Keep the entry, print it on the console and write it to the log file
	 */
	private static void addLogEntry(String line)
	{
		synchronized (lock)
		{
			lastLogMessages[lastLogMessageNext] = line;
			lastLogMessageNext = (lastLogMessageNext + 1) % MAX_LAST_LOG_MESSAGES;
			if (lastLogMessageCount < MAX_LAST_LOG_MESSAGES) lastLogMessageCount++;

			if (echoLogToConsole) out.println(line);

			if (logging)
			{
				try
				{
					if (logFile == null) logFile = new PrintStream(new FileOutputStream(LOG_FILE_NAME, true));
					logFile.println(line);
					logFile.flush();
				}
				catch (IOException e)
				{
					out.println("Logger: cannot write " + LOG_FILE_NAME + ": " + e);
					logging = false;
				}
			}
		}
	}

	private static String timeStamp()
	{
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	private static String debugTimeStamp()
	{
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
	}
}
