package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AppHarness;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: reads the messages that arrive at the portal end of an AppHarness.
 */
class PortalLines
{
	/**
	 * The next message that contains all the parts, or null after 15 s. The messages skipped on
	 * the way are added to skipped, if given.
	 */
	static String await(AppHarness harness, List<String> skipped, String... parts) throws InterruptedException
	{
		// There is one deadline for the whole wait. Each read gets only the time left, so skipped
		// messages never extend the 15 s.
		long deadline = System.currentTimeMillis() + 15000;
		for (long left = 15000; left > 0; left = deadline - System.currentTimeMillis())
		{
			String line = harness.portal.readLine(left);
			// If no line comes within the time left, the wait ends at once.
			if (line == null) return null;
			boolean all = true;
			for (String part : parts)
				all &= line.contains(part);
			if (all) return line;
			if (skipped != null) skipped.add(line);
		}
		return null;
	}

	static String await(AppHarness harness, String... parts) throws InterruptedException
	{
		return await(harness, null, parts);
	}

	/** The value="..." of the Percept for the address in the message, or null */
	static String value(String message, String address)
	{
		if (message == null) return null;
		// Pattern.quote keeps the dot of addresses such as STATUS.UPTIME literal. Only the first
		// matching Percept counts.
		Matcher m = Pattern.compile("<Percept address=\"" + Pattern.quote(address) + "\" value=\"([^\"]*)\"").matcher(message);
		return m.find() ? m.group(1) : null;
	}
}
