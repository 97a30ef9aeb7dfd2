package com.brivonia.avidirector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * <P>This is the configuration file of the application (M2MApp.ini): a java.util.Properties
 * file whose keys are "PROPERTYKEY.ITEM", PROPERTYKEY naming the radio, IO device or M2Mlet.
 *
 * The typed getItem methods return the given default when the item is missing or
 * cannot be read as that type.
 *
 */
public class Configuration
{
	public static final String REVISION = "$Revision: 1 $";

	/// The default configuration file name
	public static final String DEFAULT_FILE_NAME = "M2MApp.ini";

	private final String fileName;
	private final Properties properties;

	/**
	 * @param fileName the configuration file; null for the default M2MApp.ini
	 */
	public Configuration(String fileName)
	{
		this.fileName = (fileName != null) ? fileName : DEFAULT_FILE_NAME;
		this.properties = new Properties();
	}

	/**
	 * Load the configuration file, replacing the items held.
	 *
	 * @param listItems true to log each item read
	 * @return true if the file was read
	 */
	public boolean read(boolean listItems)
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(fileName);
			properties.clear();
			properties.load(in);
			Logger.log("Configuration.read", "Read " + properties.size() + " items from " + fileName);
			if (listItems) Logger.log("Configuration.read", AvidUtil.propertiesToString(properties));
			return true;
		}
		catch (IOException e)
		{
			Logger.log("Configuration.read", "Cannot read " + fileName + ": " + e);
			return false;
		}
		finally
		{
			if (in != null) try { in.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Write the items held back to the configuration file
	 *
	 * @return true if the file was written
	 */
	public boolean save()
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(fileName);
			properties.store(out, "M2MApp configuration");
			return true;
		}
		catch (IOException e)
		{
			Logger.log("Configuration.save", "Cannot write " + fileName + ": " + e);
			return false;
		}
		finally
		{
			if (out != null) try { out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * @return the items held
	 */
	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * @return the value of the item (blanks around it removed), or null if it is missing
	 */
	public String getItem(String key)
	{
		String value = properties.getProperty(key);
		return (value != null) ? value.trim() : null;
	}

	public String getItem(String key, String defaultValue)
	{
		String value = getItem(key);
		return (value != null) ? value : defaultValue;
	}

	public int getItem(String key, int defaultValue)
	{
		int value = AvidUtil.parseInt(getItem(key));
		return (value != Integer.MAX_VALUE) ? value : defaultValue;
	}

	public long getItem(String key, long defaultValue)
	{
		long value = AvidUtil.parseLong(getItem(key));
		return (value != Long.MAX_VALUE) ? value : defaultValue;
	}

	/**
	 * @return true for true/yes/y/1, false for false/no/n/0, otherwise the default
	 */
	public boolean getItem(String key, boolean defaultValue)
	{
		String value = getItem(key);
		if (value == null) return defaultValue;
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y") || value.equals("1")) return true;
		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("n") || value.equals("0")) return false;
		return defaultValue;
	}

	/**
	 * Set the item (save() writes it to the file)
	 */
	public void setItem(String key, String value)
	{
		properties.setProperty(key, value);
	}
}
