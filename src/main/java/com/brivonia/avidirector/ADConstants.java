package com.brivonia.avidirector;

/**
 * <P>These are the constants shared by the IO devices and the radios that implement this interface.
 *
 * Names that ADRadio also declares (REVISION, CONFIG_FILE_*) must not be declared here: the
 * radios implement both interfaces.
 *
 */
public interface ADConstants
{
	/// New line byte ending the lines sent to a device
	public static final byte NEWLINE_BYTE = (byte) '\n';
}
