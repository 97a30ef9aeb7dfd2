package com.brivonia.avidirector;

/**
 * <P>A test program that runs on the TestMain console harness.
 * TestMain hands it the command line options, lets it initialize, shows its
 * command prompt and passes it each numbered command typed by the operator.
 *
 * @see TestMain
 */
public interface TestMainListener
{
	public static final String REVISION = "$Revision: 1 $";

	/**
	 * Called once for each option on the command line.
	 *
	 * @param option the option character
	 * @param value the option's argument, or null if it takes none
	 */
	public void onOption(int option, String value);

	/**
	 * Called after the options have been handed over.
	 *
	 * @return true to run the command loop, false to skip it
	 */
	public boolean onInitialization();

	/**
	 * @return the command prompt (menu) shown before each command is read
	 */
	public String getCommandPrompt();

	/**
	 * Run a command typed by the operator.
	 *
	 * @param cmd the command number
	 * @param tokens the words of the command line, tokens[0] being the command itself
	 */
	public void onCommand(int cmd, String[] tokens) throws Exception;

	/**
	 * Called when the command loop has ended, to release what the test program holds.
	 */
	public void onExit();
}
