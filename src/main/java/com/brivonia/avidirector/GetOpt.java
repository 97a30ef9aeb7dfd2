package com.brivonia.avidirector;

/**
 * <P>This is the command line option parser, in the way of the C getopt.
 *
 * The option string lists the option letters; a letter followed by ':' takes an argument,
 * given either right after the letter ("-cfile") or as the next argument ("-c file").
 * Options can be grouped ("-dl"). Parsing stops at the first argument that is not an
 * option, or after "--".
 *
 * An option that is not in the option string, or that lacks its argument, is returned
 * with the high bit set (0x80 | letter), so callers mask it with 0x7F to show it.
 *
 */
public class GetOpt
{
	public static final String REVISION = "$Revision: 1 $";

	/// Flag set on an option letter that is unknown or lacks its argument
	static final int INVALID_OPTION = 0x80;

	private final String[] args;
	private final String options;

	/// Index of the argument being parsed
	private int argIndex;

	/// Position of the next option letter in the argument being parsed (0 = start a new argument)
	private int charIndex;

	/// Argument of the last option returned
	private String optArg;

	/**
	 * @param args the command line arguments
	 * @param options the option letters, ':' after a letter that takes an argument
	 */
	public GetOpt(String[] args, String options)
	{
		this.args = (args != null) ? args : new String[0];
		this.options = (options != null) ? options : "";
	}

	/**
	 * @return the next option letter, 0x80 | letter for an invalid one, -1 when there are no more
	 */
	public int getopt()
	{
		optArg = null;

		if (charIndex == 0)
		{
			if (argIndex >= args.length) return -1;
			String arg = args[argIndex];
			if (arg == null || arg.length() < 2 || arg.charAt(0) != '-') return -1;
			if (arg.equals("--"))
			{
				argIndex++;
				return -1;
			}
			charIndex = 1;
		}

		String arg = args[argIndex];
		char c = arg.charAt(charIndex++);
		boolean lastInArg = (charIndex >= arg.length());

		int pos = (c == ':') ? -1 : options.indexOf(c);
		if (pos < 0)
		{
			if (lastInArg) nextArg();
			return INVALID_OPTION | (c & 0x7F);
		}

		if (pos + 1 < options.length() && options.charAt(pos + 1) == ':')
		{
			if (!lastInArg)
			{
				optArg = arg.substring(charIndex);
				nextArg();
			}
			else
			{
				nextArg();
				if (argIndex >= args.length) return INVALID_OPTION | c;
				optArg = args[argIndex++];
			}
		}
		else if (lastInArg) nextArg();

		return c;
	}

	/**
	 * @return the argument of the last option returned, null if it has none
	 */
	public String optArgGet()
	{
		return optArg;
	}

	private void nextArg()
	{
		argIndex++;
		charIndex = 0;
	}
}
