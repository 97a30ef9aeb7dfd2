package com.brivonia.avidirector;

import com.brivonia.avidirector.iodevice.IODevice;
import com.brivonia.avidirector.iodevice.M2M_IODevice;
import com.brivonia.radio.ADRadio;

import java.util.Timer;

/**
 * <P>This is the interface of the main application as seen by the radios, IO devices,
 * M2Mlets and the M2M-XML parser. It gives them the configuration, the link to the
 * M2M Portal, the board I/O, the shared timers and the application status.
 *
 */
public interface AVIDirectorMain
{
	public static final String REVISION = "$Revision: 1 $";

	/**
	 * Returns the value of a configuration item
	 *
	 * @param key the item key, i.e. PROPERTYKEY.ITEM
	 * @return the value, or null if the item is not set
	 */
	public String getConfigurationItem(String key);

	/**
	 * Returns the value of a configuration item, or the default if it is not set
	 */
	public String getConfigurationItem(String key, String defaultValue);

	/**
	 * Returns the value of a configuration item as an int, or the default if it is not set or not a number
	 */
	public int getConfigurationItem(String key, int defaultValue);

	/**
	 * Returns the value of a configuration item as a long, or the default if it is not set or not a number
	 */
	public long getConfigurationItem(String key, long defaultValue);

	/**
	 * Returns the value of a configuration item as a boolean, or the default if it is not set
	 */
	public boolean getConfigurationItem(String key, boolean defaultValue);

	/**
	 * Returns the value of a configuration item as a double, or the default if it is not set or not a number
	 */
	public double getConfigurationItem(String key, double defaultValue);

	/**
	 * Sets a configuration item and saves the configuration file
	 */
	public void setConfigurationItem(String key, String value);

	/**
	 * Sets a configuration item and saves the configuration file
	 */
	public void setConfigurationItem(String key, int value);

	/**
	 * @return the loaded configuration
	 */
	public Configuration getConfiguration();

	/**
	 * Puts the M2M-XML message body into its envelope and queues it to be sent to the M2M Portal
	 *
	 * @param m2mxmlBody the message body, i.e. Percept and Response elements
	 */
	public void sendMessageToPortal(String m2mxmlBody);

	/**
	 * @return the Communicator talking to the M2M Portal, or null if there is none
	 */
	public Communicator getM2MXMLPortal();

	/**
	 * @return the radio of the Communicator talking to the M2M Portal, or null if there is none
	 */
	public ADRadio getActiveRadio();

	/**
	 * @return a one line status of the application
	 */
	public String getStatusMessage();

	/**
	 * @return the maximum size of a message in bytes, zero or less if there is no limit
	 */
	public int getMaximumMessageSize();

	/**
	 * @return the unique id of this device, null if none is set
	 */
	public String getUniqueDeviceID();

	/**
	 * @return the application name and version
	 */
	public String getApplicationVersion();

	/**
	 * @return the time the application was started (ms)
	 */
	public long getApplicationStartTime();

	/**
	 * @return true once the radios, IO devices and M2Mlets have been started
	 */
	public boolean isStarted();

	/**
	 * @return the timer shared by the IO devices for their periodic readings
	 */
	public Timer getTimer();

	/**
	 * @return the software watch dog timer of the application
	 */
	public WatchDogTimer getWatchDogTimer();

	/**
	 * @return the board I/O
	 */
	public M2M_IO getM2M_IO();

	/**
	 * Returns the loaded M2M_IODevice of a port
	 *
	 * @param port the port number, i.e. M2M_IODevice.TTL1
	 * @return the M2M_IODevice, or null if the port is not loaded
	 */
	public M2M_IODevice getM2M_IODevice(int port);

	/**
	 * Returns the loaded M2M_IODevice of a port
	 *
	 * @param port the port number, i.e. M2M_IODevice.HVC3
	 * @return the M2M_IODevice, or null if the port is not loaded
	 */
	public M2M_IODevice getM2M_IODeviceForAddress(int port);

	/**
	 * Returns the loaded IODevice with a device name
	 *
	 * @param deviceName the name, i.e. GPS_NMEA_RECEIVER
	 * @return the IODevice, or null if there is none
	 */
	public IODevice getIODeviceForDeviceName(String deviceName);

	/**
	 * Reports an error the application cannot go on with. Returns at once, the
	 * application thread acts on it.
	 *
	 * @param errorCode 1 Communicator thread not started, 2 queue overflow,
	 * 5 radio or M2Mlet failure, 6 socket server failure
	 * @param message the text of the error
	 */
	public void fatalError(int errorCode, String message);

	/**
	 * Sets the application LED
	 *
	 * @param color 0 off, 1 red, 2 green, 3 red and green
	 */
	public void setSystemLed(int color);

	/**
	 * Flashes a LED, returns when done
	 */
	public void flashLED(int led, int count, int ledColor, int rateMs, int repeat);

	/**
	 * Flashes a LED in a background thread, unless one is already flashing
	 */
	public void flashLEDBackground(int led, int count, int ledColor, int rateMs, int repeat);

	/**
	 * @return true while a LED is flashing in the background
	 */
	public boolean isFlashingLEDBackground();

	/**
	 * @return the text of a status or error code
	 */
	public String getErrorString(int errorCode);
}
