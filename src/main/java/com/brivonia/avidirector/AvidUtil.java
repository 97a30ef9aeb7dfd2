package com.brivonia.avidirector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <P>This is the class of the static helper methods used all over the application:
 * waits, number parsing, string splitting and quoting, hex and byte conversions,
 * reading lines and bytes from a stream with a timeout, time strings and the thread list.
 *
 * The parsing methods never throw: an invalid number gives Integer.MAX_VALUE (or
 * Long.MAX_VALUE), which the callers test for.
 *
 */
public class AvidUtil
{
	public static final String REVISION = "$Revision: 1 $";

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/// Poll period while waiting for input on a stream
	private static final int READ_POLL_MS = 5;

	/// readLine ended the last line on a CR: a LF right after it belongs to that line
	private static boolean lastLineEndedWithCR;

	/**
	 * Wait here for the number of seconds
	 */
	public static void waitHere(int seconds)
	{
		waitHereMs(seconds * 1000);
	}

	/**
	 * Wait here for the number of milliseconds
	 */
	public static void waitHereMs(int ms)
	{
		if (ms <= 0) return;
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * @return true if the string is not null and not empty
	 */
	public static boolean isSet(String s)
	{
		return s != null && s.length() > 0;
	}

	/**
	 * Parse a decimal number. Blanks around the number and surrounding double quotes
	 * (as in the numeric fields of AT command replies) are ignored.
	 *
	 * @return the number, or Integer.MAX_VALUE if the string is null or not a number
	 */
	public static int parseInt(String s)
	{
		s = numberText(s);
		if (s == null) return Integer.MAX_VALUE;
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Parse a hexadecimal number (without 0x)
	 *
	 * @return the number, or Integer.MAX_VALUE if the string is null or not a hex number
	 */
	public static int parseIntHex(String s)
	{
		s = numberText(s);
		if (s == null) return Integer.MAX_VALUE;
		try
		{
			return Integer.parseInt(s, 16);
		}
		catch (NumberFormatException e)
		{
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Parse a decimal long number
	 *
	 * @return the number, or Long.MAX_VALUE if the string is null or not a number
	 */
	public static long parseLong(String s)
	{
		s = numberText(s);
		if (s == null) return Long.MAX_VALUE;
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			return Long.MAX_VALUE;
		}
	}

	/**
	 * @return the text of a number without blanks and surrounding quotes, null if there is none
	 */
	private static String numberText(String s)
	{
		if (s == null) return null;
		s = s.trim();
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') s = s.substring(1, s.length() - 1).trim();
		return s.length() > 0 ? s : null;
	}

	/**
	 * @return true for a Y/Yes answer, "true" or "1"; false otherwise (also for null)
	 */
	public static boolean parseBoolean(String s)
	{
		if (s == null) return false;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equals("1") || (s.length() > 0 && Character.toUpperCase(s.charAt(0)) == 'Y');
	}

	/**
	 * Split the string on the separator. Empty fields are kept as "", except with a blank
	 * separator, where runs of blanks count as one.
	 *
	 * @return the fields (an empty array for null)
	 */
	public static String[] parseString(String s, char separator)
	{
		Vector fields = new Vector();
		if (s != null)
		{
			int start = 0;
			while (true)
			{
				int end = s.indexOf(separator, start);
				String field = (end < 0) ? s.substring(start) : s.substring(start, end);
				if (separator != ' ' || field.length() > 0) fields.addElement(field);
				if (end < 0) break;
				start = end + 1;
			}
		}
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	/**
	 * Split a comma separated line. Commas inside double quotes do not split, the quotes
	 * are kept (see unquoteString) and empty fields are kept as "".
	 *
	 * @return the fields (an empty array for null)
	 */
	public static String[] parseCSVString(String s)
	{
		Vector fields = new Vector();
		if (s != null)
		{
			boolean inQuotes = false;
			int start = 0;
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '"') inQuotes = !inQuotes;
				else if (c == ',' && !inQuotes)
				{
					fields.addElement(s.substring(start, i));
					start = i + 1;
				}
			}
			fields.addElement(s.substring(start));
		}
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	/**
	 * @return the string without blanks around it and without its surrounding double quotes
	 */
	public static String unquoteString(String s)
	{
		if (s == null) return null;
		s = s.trim();
		if (s.startsWith("\"")) s = s.substring(1);
		if (s.endsWith("\"")) s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Split len bytes of the buffer from off on the separator. Empty fields are null.
	 */
	public static String[] parseCharArray(byte[] buf, int off, int len, char separator)
	{
		Vector fields = new Vector();
		int end = off + len;
		if (end > buf.length) end = buf.length;
		int start = off;
		for (int i = off; i <= end; i++)
		{
			if (i == end || buf[i] == (byte) separator)
			{
				fields.addElement((i > start) ? new String(buf, start, i - start, StandardCharsets.ISO_8859_1) : null);
				start = i + 1;
			}
		}
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	/**
	 * Split the buffer up to its first 0 byte on the separator. Empty fields are null.
	 */
	public static String[] parseCharArray(byte[] buf, char separator)
	{
		int len = 0;
		while (len < buf.length && buf[len] != 0) len++;
		return parseCharArray(buf, 0, len, separator);
	}

	/**
	 * @return the number of a "$Revision: 27 $" string ("27")
	 */
	public static String getVersion(String revision)
	{
		return getKeyWordString(revision);
	}

	/**
	 * @return the value of a "$Keyword: value $" string
	 */
	public static String getKeyWordString(String keyword)
	{
		if (keyword == null) return "";
		String s = keyword.trim();
		if (s.startsWith("$"))
		{
			int colon = s.indexOf(':');
			s = (colon < 0) ? "" : s.substring(colon + 1);
			if (s.endsWith("$")) s = s.substring(0, s.length() - 1);
		}
		return s.trim();
	}

	/**
	 * @return the bytes as upper case hex, 2 digits each, without separator
	 */
	public static String getByteArrayAsHexString(byte[] buf)
	{
		return getByteArrayAsHexString(buf, 0, buf.length, '\0');
	}

	public static String getByteArrayAsHexString(byte[] buf, char separator)
	{
		return getByteArrayAsHexString(buf, 0, buf.length, separator);
	}

	public static String getByteArrayAsHexString(byte[] buf, int off, int len)
	{
		return getByteArrayAsHexString(buf, off, len, '\0');
	}

	/**
	 * @return len bytes from off as upper case hex, 2 digits each, the separator between
	 *         them ('\0' for none)
	 */
	public static String getByteArrayAsHexString(byte[] buf, int off, int len, char separator)
	{
		StringBuffer sb = new StringBuffer(len * 3);
		for (int i = off; i < off + len; i++)
		{
			if (i > off && separator != '\0') sb.append(separator);
			appendHexByte(sb, buf[i]);
		}
		return sb.toString();
	}

	/**
	 * @return len bytes from off, last byte first, as hex (see getByteArrayAsHexString)
	 */
	public static String getByteArrayAsReverseHexString(byte[] buf, int off, int len, char separator)
	{
		StringBuffer sb = new StringBuffer(len * 3);
		for (int i = off + len - 1; i >= off; i--)
		{
			if (i < off + len - 1 && separator != '\0') sb.append(separator);
			appendHexByte(sb, buf[i]);
		}
		return sb.toString();
	}

	public static String getByteArrayAsStringWithHexCodes(byte[] buf)
	{
		return getByteArrayAsStringWithHexCodes(buf, 0, buf.length);
	}

	/**
	 * @return the printable bytes as text and the others as hex codes in brackets ("OK[0D][0A]")
	 */
	public static String getByteArrayAsStringWithHexCodes(byte[] buf, int off, int len)
	{
		StringBuffer sb = new StringBuffer(len * 2);
		for (int i = off; i < off + len; i++)
		{
			int c = buf[i] & 0xFF;
			if (c >= 32 && c < 127) sb.append((char) c);
			else
			{
				sb.append('[');
				appendHexByte(sb, buf[i]);
				sb.append(']');
			}
		}
		return sb.toString();
	}

	/**
	 * @return the 2 hex digits of the low byte of the value
	 */
	public static String getUnsignedByteAsHexString(int value)
	{
		StringBuffer sb = new StringBuffer(2);
		appendHexByte(sb, value);
		return sb.toString();
	}

	/**
	 * @return the value as exactly digits upper case hex digits (higher bits dropped,
	 *         negative values taken as unsigned)
	 */
	public static String getUnsignedIntAsHexString(int value, int digits)
	{
		return getUnsignedLongAsHexString(value & 0xFFFFFFFFL, digits);
	}

	/**
	 * @param prefix true to put "0x" in front
	 */
	public static String getUnsignedIntAsHexString(int value, int digits, boolean prefix)
	{
		return getUnsignedLongAsHexString(value & 0xFFFFFFFFL, digits, prefix);
	}

	/**
	 * @return the value as exactly digits upper case hex digits
	 */
	public static String getUnsignedLongAsHexString(long value, int digits)
	{
		char[] chars = new char[digits];
		for (int i = digits - 1; i >= 0; i--)
		{
			chars[i] = HEX_DIGITS[(int) (value & 0xF)];
			value >>>= 4;
		}
		return new String(chars);
	}

	/**
	 * @param prefix true to put "0x" in front
	 */
	public static String getUnsignedLongAsHexString(long value, int digits, boolean prefix)
	{
		return (prefix ? "0x" : "") + getUnsignedLongAsHexString(value, digits);
	}

	/**
	 * @return the characters of the string (8 bit) as hex pairs
	 */
	public static String getStringAsHexString(String s)
	{
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		return getByteArrayAsHexString(bytes);
	}

	/**
	 * @return the string of the hex pairs (8 bit characters), null if it is not hex
	 */
	public static String decodeHexString(String hex)
	{
		byte[] bytes = decodeHexStringAsByteArray(hex);
		return (bytes == null) ? null : new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the bytes of the hex pairs ("CCC0C101" gives CC C0 C1 01), null if it is not hex
	 */
	public static byte[] decodeHexStringAsByteArray(String hex)
	{
		if (hex == null || hex.length() % 2 != 0) return null;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) return null;
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	/**
	 * @return one byte for each hex element ("0D" or "D"), null if an element is not a hex byte
	 */
	public static byte[] decodeHexStringArrayAsByteArray(String[] hexBytes)
	{
		byte[] bytes = new byte[hexBytes.length];
		for (int i = 0; i < hexBytes.length; i++)
		{
			int value = parseIntHex(hexBytes[i]);
			if (value < 0 || value > 0xFF) return null;
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	/**
	 * @return the value as an unsigned byte (0..255)
	 */
	public static int getUnsignedByte(int value)
	{
		return value & 0xFF;
	}

	/**
	 * @return the unsigned value of len bytes from off, most significant byte first
	 */
	public static int byteArrayToInt(byte[] buf, int off, int len)
	{
		int value = 0;
		for (int i = off; i < off + len; i++)
			value = (value << 8) | (buf[i] & 0xFF);
		return value;
	}

	/**
	 * @return the unsigned value of len bytes from off, least significant byte first
	 */
	public static int byteArrayToIntIntel(byte[] buf, int off, int len)
	{
		int value = 0;
		for (int i = off + len - 1; i >= off; i--)
			value = (value << 8) | (buf[i] & 0xFF);
		return value;
	}

	/**
	 * Write the value into len bytes from off, most significant byte first
	 */
	public static void intToByteArray(int value, byte[] dst, int off, int len)
	{
		for (int i = off + len - 1; i >= off; i--)
		{
			dst[i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * Write the value into len bytes from off, least significant byte first
	 */
	public static void intToByteArrayIntel(int value, byte[] dst, int off, int len)
	{
		for (int i = off; i < off + len; i++)
		{
			dst[i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * @return a new array of len bytes holding the value, most significant byte first
	 */
	public static byte[] intToByteArray(int value, int len)
	{
		byte[] bytes = new byte[len];
		intToByteArray(value, bytes, 0, len);
		return bytes;
	}

	/**
	 * Discard the bytes waiting on the stream
	 */
	public static void clearInputStream(InputStream in)
	{
		try
		{
			while (in.available() > 0)
			{
				if (in.read() < 0) break;
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Read a line from the console, blocking until CR or LF (or the end of the stream).
	 *
	 * @return the line without CR/LF, "" for an empty line (never null)
	 */
	public static String readLine(InputStream in)
	{
		StringBuffer sb = new StringBuffer(80);
		try
		{
			int c;
			while ((c = in.read()) >= 0)
			{
				if (c == '\n' && lastLineEndedWithCR && sb.length() == 0)
				{
					lastLineEndedWithCR = false;
					continue;
				}
				lastLineEndedWithCR = (c == '\r');
				if (c == '\r' || c == '\n') break;
				sb.append((char) c);
			}
		}
		catch (IOException e)
		{
		}
		return sb.toString();
	}

	/**
	 * Read a line from a modem: control characters are skipped, the line ends at CR or LF
	 * once some text was read.
	 *
	 * @return the line, or what was read when the timeout ran out ("" if nothing)
	 */
	public static String readLineIgnoringControlChars(InputStream in, int timeoutMs)
	{
		StringBuffer sb = new StringBuffer(80);
		long endTime = System.currentTimeMillis() + timeoutMs;
		try
		{
			while (true)
			{
				if (in.available() > 0)
				{
					int c = in.read();
					if (c < 0) break;
					if (c == '\r' || c == '\n')
					{
						if (sb.length() > 0) break;
					}
					else if (c >= ' ') sb.append((char) c);
				}
				else if (System.currentTimeMillis() >= endTime) break;
				else waitHereMs(READ_POLL_MS);
			}
		}
		catch (IOException e)
		{
		}
		return sb.toString();
	}

	/**
	 * Read the bytes that arrive before the timeout, until the buffer is full
	 *
	 * @return the number of bytes read
	 */
	public static int readBytes(InputStream in, byte[] buf, int timeoutMs)
	{
		int count = 0;
		long endTime = System.currentTimeMillis() + timeoutMs;
		try
		{
			while (count < buf.length)
			{
				int available = in.available();
				if (available > 0)
				{
					int n = in.read(buf, count, Math.min(available, buf.length - count));
					if (n < 0) break;
					count += n;
				}
				else if (System.currentTimeMillis() >= endTime) break;
				else waitHereMs(READ_POLL_MS);
			}
		}
		catch (IOException e)
		{
		}
		return count;
	}

	/**
	 * Read into buf from off until the terminator (which is stored too), maxLen bytes or the timeout
	 *
	 * @return the number of bytes read (0 if nothing came)
	 */
	public static int readBytesUntilChar(InputStream in, byte[] buf, int off, int maxLen, char terminator, int timeoutMs)
	{
		int count = 0;
		long endTime = System.currentTimeMillis() + timeoutMs;
		try
		{
			while (count < maxLen && off + count < buf.length)
			{
				if (in.available() > 0)
				{
					int c = in.read();
					if (c < 0) break;
					buf[off + count++] = (byte) c;
					if ((byte) c == (byte) terminator) break;
				}
				else if (System.currentTimeMillis() >= endTime) break;
				else waitHereMs(READ_POLL_MS);
			}
		}
		catch (IOException e)
		{
		}
		return count;
	}

	/**
	 * Read into buf from its start until the terminator, the end of the buffer or the timeout
	 *
	 * @return the number of bytes read (0 if nothing came)
	 */
	public static int readBytesUntilChar(InputStream in, byte[] buf, char terminator, int timeoutMs)
	{
		return readBytesUntilChar(in, buf, 0, buf.length, terminator, timeoutMs);
	}

	/**
	 * %-encode the characters that are not allowed as such in the query of an HTTP GET
	 * (UTF-8, blank as %20)
	 */
	public static String escapeURLchars(String s)
	{
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length() * 2);
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.!~*'()".indexOf(c) >= 0)
				sb.append((char) c);
			else
			{
				sb.append('%');
				appendHexByte(sb, c);
			}
		}
		return sb.toString();
	}

	/**
	 * Decode the %XX sequences of the string (UTF-8); other characters are kept as they are
	 */
	public static String unEscapeURLchars(String s)
	{
		if (s == null || s.indexOf('%') < 0) return s;
		byte[] src = s.getBytes(StandardCharsets.UTF_8);
		byte[] dst = new byte[src.length];
		int n = 0;
		for (int i = 0; i < src.length; i++)
		{
			if (src[i] == '%' && i + 2 < src.length && Character.digit((char) src[i + 1], 16) >= 0 && Character.digit((char) src[i + 2], 16) >= 0)
			{
				dst[n++] = (byte) ((Character.digit((char) src[i + 1], 16) << 4) | Character.digit((char) src[i + 2], 16));
				i += 2;
			}
			else dst[n++] = src[i];
		}
		return new String(dst, 0, n, StandardCharsets.UTF_8);
	}

	/**
	 * Replace each pairs[i][0] with pairs[i][1], in the order of the pairs
	 */
	public static String replaceText(String s, String[][] pairs)
	{
		if (s == null) return null;
		for (int i = 0; i < pairs.length; i++)
			s = s.replace(pairs[i][0], pairs[i][1]);
		return s;
	}

	/**
	 * @return the numbers joined with the separator
	 */
	public static String concat(int[] values, String separator)
	{
		StringBuffer sb = new StringBuffer();
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (i > 0) sb.append(separator);
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Sort the strings in place, ascending
	 */
	public static void sortStringArray(String[] strings)
	{
		Arrays.sort(strings);
	}

	/**
	 * @return the properties as "key=value" lines, sorted by key
	 */
	public static String propertiesToString(Properties properties)
	{
		if (properties == null) return "";
		Vector keys = new Vector();
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); )
			keys.addElement(e.nextElement());
		String[] names = new String[keys.size()];
		keys.copyInto(names);
		Arrays.sort(names);
		StringBuffer sb = new StringBuffer(names.length * 40);
		for (int i = 0; i < names.length; i++)
		{
			if (i > 0) sb.append('\n');
			sb.append(names[i]).append('=').append(properties.getProperty(names[i]));
		}
		return sb.toString();
	}

	/**
	 * @return the time of the calendar as HH:mm:ss
	 */
	public static String getCalendarTimeString(Calendar calendar)
	{
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/**
	 * @return the local date and time of the milliseconds as yyyy/MM/dd HH:mm:ss
	 */
	public static String getDateTimeString(long ms)
	{
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(ms));
	}

	/**
	 * @return {days, hours, minutes, seconds} of the milliseconds
	 */
	public static int[] getTimeAsDayHourMinutesSeconds(long ms)
	{
		long seconds = ms / 1000;
		return new int[] { (int) (seconds / 86400), (int) (seconds / 3600 % 24), (int) (seconds / 60 % 60), (int) (seconds % 60) };
	}

	/**
	 * @return the current UTC time as yyyyMMddHHmmss
	 */
	public static String getUTCTimeStampYYYYMMDDhhmmss()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * @return one line per live thread: name, priority, daemon flag and, for a ThreadStatus
	 *         thread, its status
	 */
	public static String getThreadList()
	{
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		int n = Thread.enumerate(threads);
		StringBuffer sb = new StringBuffer(n * 60);
		for (int i = 0; i < n; i++)
		{
			Thread t = threads[i];
			if (i > 0) sb.append('\n');
			sb.append(t.getName()).append(" pri=").append(t.getPriority());
			if (t.isDaemon()) sb.append(" daemon");
			if (t instanceof ThreadStatus) sb.append(' ').append(((ThreadStatus) t).getThreadStatus());
		}
		return sb.toString();
	}

	/**
	 * Create an object of the class by its name, with its no-argument constructor
	 *
	 * @return the object, or null if the class cannot be loaded or created
	 */
	public static Object getClassInstance(String className)
	{
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			Logger.log("AvidUtil.getClassInstance", "Cannot create " + className + ": " + e);
			return null;
		}
		catch (LinkageError e)
		{
			Logger.log("AvidUtil.getClassInstance", "Cannot load " + className + ": " + e);
			return null;
		}
	}

	private static void appendHexByte(StringBuffer sb, int value)
	{
		sb.append(HEX_DIGITS[(value >> 4) & 0xF]).append(HEX_DIGITS[value & 0xF]);
	}
}
