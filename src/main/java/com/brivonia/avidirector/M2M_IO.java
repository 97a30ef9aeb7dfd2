package com.brivonia.avidirector;

/**
 * <P>The IO of the M2M board: the application and radio LEDs, radio power (with the optionally
 * inverted power signal), radio reset, the AeroComm AUX and XMIT command pins, the RS-232 driver
 * switch, and the TTL, EXT and HVC IO ports (digital in/out, analog in, PWM analog out).
 *
 * <P>All pin levels and analog values go through Hardware_API, which on this machine keeps them
 * in memory. Radio power is on port 20 pin 5, where M2MApp drives it at start-up. The LEDs and the
 * other control pins are on port CONTROL_PORT, and the IO ports on port IO_PORT with the port
 * number of M2M_IODevice (TTL1-18 = 1-18, TTL20-23 = 32-35, EXT1-4 = 49-52, HVC1-4 = 65-68) as
 * pin number: these two ports are this stand-in's own numbering.
 *
 * <P>The LED, radio power and radio reset members are static: they are used both through the class
 * and through the instance that the application hands out.
 *
 * @see Hardware_API
 */
public class M2M_IO
{
	public static final String REVISION = "$Revision: 1 $";

	/// Port configuration bits, used in PortConfiguration.allowedConfiguration and currentConfiguration
	static final int DIGITAL_INPUT = 0x01;
	static final int DIGITAL_OUTPUT = 0x02;
	static final int ANALOG_INPUT = 0x04;
	static final int ANALOG_OUTPUT = 0x08;
	/// The port can be left open (high voltage open collector output), allowed configuration only
	static final int HVC = 0x10;

	/// Highest A/D reading (12 bits)
	static final int MAX_A2D_VALUE = 4095;

	/// Hardware_API port of the radio power pin
	static final int RADIO_POWER_PORT = 20;
	static final int RADIO_POWER_PIN = 5;

	/// Hardware_API port of the LEDs and the other control pins
	static final int CONTROL_PORT = 21;
	static final int APPLICATION_RED_LED_PIN = 0;
	static final int APPLICATION_GREEN_LED_PIN = 1;
	static final int RADIO_RED_LED_PIN = 2;
	static final int RADIO_GREEN_LED_PIN = 3;
	static final int RADIO_RESET_PIN = 4;
	static final int RADIO_AUX_PIN = 5;
	static final int RADIO_XMIT_PIN = 6;
	static final int RS232_ON_PIN = 7;

	/// Hardware_API port of the IO ports, the pin number is the port number of M2M_IODevice
	static final int IO_PORT = 0;

	/// LED numbers of setLED and flashLED
	static final int APPLICATION_LED = 1;
	static final int RADIO_LED = 2;

	/// The stand-in board is the model with the HVC ports
	static final boolean MODEL_100_DEVICE = true;

	/**
	 * <P>Configuration of one IO port of the board.
	 */
	public static class PortConfiguration
	{
		/// Name of the port, e.g. "TTL1", also the default device address
		public String portName;

		/// Bit mask of the configurations the port allows: 1 digital input, 2 digital output, 4 analog input, 8 analog output, 0x10 HVC open
		public int allowedConfiguration;

		/// The configuration the port is in: 1, 2, 4 or 8
		public int currentConfiguration;

		/// Hardware_API pin number of the port (on port IO_PORT)
		int pin;

		/// A/D sampling period in ms
		int a2dSamplingRateMs;

		PortConfiguration(String portName, int pin, int allowedConfiguration)
		{
			this.portName = portName;
			this.pin = pin;
			this.allowedConfiguration = allowedConfiguration;
			this.currentConfiguration = DIGITAL_INPUT;
		}
	}

	/// TTL and EXT ports are individually configurable as digital or analog, input or output
	static final int TTL_CONFIGURATION = DIGITAL_INPUT | DIGITAL_OUTPUT | ANALOG_INPUT | ANALOG_OUTPUT;
	/// TTL20-23 are the serial2 lines, digital only
	static final int SERIAL2_CONFIGURATION = DIGITAL_INPUT | DIGITAL_OUTPUT;
	/// HVC ports are digital, with the open state
	static final int HVC_CONFIGURATION = DIGITAL_INPUT | DIGITAL_OUTPUT | HVC;

	public static final PortConfiguration PORT_TTL1 = new PortConfiguration("TTL1", 1, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL2 = new PortConfiguration("TTL2", 2, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL3 = new PortConfiguration("TTL3", 3, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL4 = new PortConfiguration("TTL4", 4, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL5 = new PortConfiguration("TTL5", 5, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL6 = new PortConfiguration("TTL6", 6, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL7 = new PortConfiguration("TTL7", 7, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL8 = new PortConfiguration("TTL8", 8, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL9 = new PortConfiguration("TTL9", 9, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL10 = new PortConfiguration("TTL10", 10, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL11 = new PortConfiguration("TTL11", 11, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL12 = new PortConfiguration("TTL12", 12, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL13 = new PortConfiguration("TTL13", 13, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL14 = new PortConfiguration("TTL14", 14, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL15 = new PortConfiguration("TTL15", 15, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL16 = new PortConfiguration("TTL16", 16, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL17 = new PortConfiguration("TTL17", 17, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL18 = new PortConfiguration("TTL18", 18, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_TTL20 = new PortConfiguration("TTL20", 32, SERIAL2_CONFIGURATION);
	public static final PortConfiguration PORT_TTL21 = new PortConfiguration("TTL21", 33, SERIAL2_CONFIGURATION);
	public static final PortConfiguration PORT_TTL22 = new PortConfiguration("TTL22", 34, SERIAL2_CONFIGURATION);
	public static final PortConfiguration PORT_TTL23 = new PortConfiguration("TTL23", 35, SERIAL2_CONFIGURATION);
	public static final PortConfiguration PORT_EXT1 = new PortConfiguration("EXT1", 49, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_EXT2 = new PortConfiguration("EXT2", 50, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_EXT3 = new PortConfiguration("EXT3", 51, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_EXT4 = new PortConfiguration("EXT4", 52, TTL_CONFIGURATION);
	public static final PortConfiguration PORT_HVC1 = new PortConfiguration("HVC1", 65, HVC_CONFIGURATION);
	public static final PortConfiguration PORT_HVC2 = new PortConfiguration("HVC2", 66, HVC_CONFIGURATION);
	public static final PortConfiguration PORT_HVC3 = new PortConfiguration("HVC3", 67, HVC_CONFIGURATION);
	public static final PortConfiguration PORT_HVC4 = new PortConfiguration("HVC4", 68, HVC_CONFIGURATION);

	/// Current radio power state
	public static boolean radioPowerOnState = false;

	/// Do not power the radio off at start-up
	public static boolean forceRadioPowerOn = false;

	/// The radio power pin is active low (configuration INVERT_RADIO_PWRON)
	public static boolean invertRadioPowerOnSignal = false;

	public M2M_IO()
	{
	}

	//------------
	// LEDs
	//------------

	public static void setApplicationRedLedOn(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, APPLICATION_RED_LED_PIN, on ? 1 : 0);
	}

	public static void setApplicationGreenLedOn(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, APPLICATION_GREEN_LED_PIN, on ? 1 : 0);
	}

	public static void setRadioRedLedOn(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, RADIO_RED_LED_PIN, on ? 1 : 0);
	}

	public static void setRadioGreenLedOn(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, RADIO_GREEN_LED_PIN, on ? 1 : 0);
	}

	/**
	 * Sets the color of a LED.
	 *
	 * @param led 1 for the application LED, 2 for the radio LED
	 * @param color 0 off, 1 red, 2 green, 3 red and green
	 */
	public static void setLED(int led, int color)
	{
		if (led == APPLICATION_LED)
		{
			setApplicationRedLedOn((color & 1) != 0);
			setApplicationGreenLedOn((color & 2) != 0);
		}
		else if (led == RADIO_LED)
		{
			setRadioRedLedOn((color & 1) != 0);
			setRadioGreenLedOn((color & 2) != 0);
		}
	}

	/**
	 * @param led 1 for the application LED, 2 for the radio LED
	 * @return the color of the LED: 0 off, 1 red, 2 green, 3 red and green
	 */
	static int getLED(int led)
	{
		if (led == APPLICATION_LED)
			return Hardware_API.readPortPin(CONTROL_PORT, APPLICATION_RED_LED_PIN) | Hardware_API.readPortPin(CONTROL_PORT, APPLICATION_GREEN_LED_PIN) << 1;
		if (led == RADIO_LED)
			return Hardware_API.readPortPin(CONTROL_PORT, RADIO_RED_LED_PIN) | Hardware_API.readPortPin(CONTROL_PORT, RADIO_GREEN_LED_PIN) << 1;
		return 0;
	}

	/**
	 * Flashes a LED, then gives it back its color. Blocks until done.
	 *
	 * @param led 1 for the application LED, 2 for the radio LED
	 * @param count number of flashes in a group
	 * @param color color of the flashes, as for setLED
	 * @param rateMs on time and off time of a flash in ms
	 * @param repeat number of groups, with a pause of two flashes between them
	 */
	public void flashLED(int led, int count, int color, int rateMs, int repeat)
	{
		int previousColor = getLED(led);
		for (int r = 0; r < repeat; r++)
		{
			if (r > 0) AvidUtil.waitHereMs(2 * rateMs);
			for (int i = 0; i < count; i++)
			{
				setLED(led, color);
				AvidUtil.waitHereMs(rateMs);
				setLED(led, 0);
				AvidUtil.waitHereMs(rateMs);
			}
		}
		setLED(led, previousColor);
	}

	//------------
	// Radio control
	//------------

	/**
	 * @param invert true if the radio power pin is active low
	 */
	public static void setInvertRadioPowerOnSignal(boolean invert)
	{
		invertRadioPowerOnSignal = invert;
	}

	/**
	 * Powers the radio on or off, driving the power pin high for on, or low when the signal is inverted.
	 *
	 * @param on true to power the radio on
	 * @return true if done
	 */
	public static boolean setRadioPwrOn(boolean on)
	{
		Hardware_API.writePortPin(RADIO_POWER_PORT, RADIO_POWER_PIN, on != invertRadioPowerOnSignal ? 1 : 0);
		radioPowerOnState = on;
		return true;
	}

	/**
	 * @return true if the radio is powered on
	 */
	public static boolean getRadioPwrOn()
	{
		return radioPowerOnState;
	}

	/**
	 * Same as setRadioPwrOn.
	 */
	public boolean setRadioOn(boolean on)
	{
		return setRadioPwrOn(on);
	}

	/**
	 * @param on true to hold the radio in reset
	 */
	public static void setRadioResetOn(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, RADIO_RESET_PIN, on ? 1 : 0);
	}

	/**
	 * Drives the radio AUX (RDD_CMD_MODE) pin: false (low) puts an AeroComm radio in command mode.
	 */
	public void setRadioAuxOn(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, RADIO_AUX_PIN, on ? 1 : 0);
	}

	/**
	 * Drives the radio XMIT (RDD_XMIT_CMD_MODE) pin: false (low) puts an AeroComm radio in command mode.
	 */
	public void setRadioXmitOn(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, RADIO_XMIT_PIN, on ? 1 : 0);
	}

	/**
	 * @param on true to power the RS-232 driver chip
	 */
	public void setRS232On(boolean on)
	{
		Hardware_API.writePortPin(CONTROL_PORT, RS232_ON_PIN, on ? 1 : 0);
	}

	/**
	 * @return true for the board model that has the HVC ports
	 */
	public boolean isModel100Device()
	{
		return MODEL_100_DEVICE;
	}

	//------------
	// IO port configuration
	//------------

	/**
	 * @exception IllegalHardwareAddressException if there is no port
	 */
	static void checkPort(PortConfiguration port) throws IllegalHardwareAddressException
	{
		if (port == null) throw new IllegalHardwareAddressException("No IO port");
	}

	/**
	 * @return the configuration the port is in: 1, 2, 4 or 8
	 * @exception InvalidHardwareOperationException if there is no port
	 */
	static int getConfiguration(PortConfiguration port) throws InvalidHardwareOperationException
	{
		if (port == null) throw new InvalidHardwareOperationException("No IO port");
		return port.currentConfiguration & 0x0F;
	}

	/**
	 * Puts the port in a configuration it allows.
	 *
	 * @param configuration 1, 2, 4 or 8
	 * @exception InvalidHardwareOperationException if the port does not allow the configuration
	 * @exception IllegalHardwareAddressException if there is no port
	 */
	static void configure(PortConfiguration port, int configuration) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	{
		checkPort(port);
		if ((port.allowedConfiguration & configuration) == 0)
			throw new InvalidHardwareOperationException(port.portName + " does not allow configuration " + configuration);
		port.currentConfiguration = configuration;
	}

	public boolean isDigitalInput(PortConfiguration port) throws InvalidHardwareOperationException
	{
		return getConfiguration(port) == DIGITAL_INPUT;
	}

	public boolean isDigitalOutput(PortConfiguration port) throws InvalidHardwareOperationException
	{
		return getConfiguration(port) == DIGITAL_OUTPUT;
	}

	public boolean isAnalogInput(PortConfiguration port) throws InvalidHardwareOperationException
	{
		return getConfiguration(port) == ANALOG_INPUT;
	}

	public boolean isAnalogOutput(PortConfiguration port) throws InvalidHardwareOperationException
	{
		return getConfiguration(port) == ANALOG_OUTPUT;
	}

	public boolean setDigitalInput(PortConfiguration port) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	{
		configure(port, DIGITAL_INPUT);
		return true;
	}

	public boolean setDigitalOutput(PortConfiguration port) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	{
		configure(port, DIGITAL_OUTPUT);
		return true;
	}

	public boolean setAnalogInput(PortConfiguration port) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	{
		configure(port, ANALOG_INPUT);
		return true;
	}

	public boolean setAnalogOutput(PortConfiguration port) throws InvalidHardwareOperationException, IllegalHardwareAddressException
	{
		configure(port, ANALOG_OUTPUT);
		return true;
	}

	//------------
	// IO port pins
	//------------

	/**
	 * Reads the level of a port; a digital output reads back the level written. A port in an analog
	 * configuration is first made a digital input.
	 *
	 * @return 0 low, 1 high
	 */
	public int readPinDig(PortConfiguration port) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		checkPort(port);
		int configuration = port.currentConfiguration & 0x0F;
		if (configuration != DIGITAL_INPUT && configuration != DIGITAL_OUTPUT) configure(port, DIGITAL_INPUT);
		return Hardware_API.readPortPin(IO_PORT, port.pin);
	}

	/**
	 * @return true if the port is high
	 */
	public boolean readPinDigBoolean(PortConfiguration port) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		return readPinDig(port) == 1;
	}

	/**
	 * Drives a port as digital output, or leaves an HVC port open.
	 *
	 * @param value 0 low, 1 high, 2 open (HVC ports of a model 100 device only)
	 * @return true if written, false for another value
	 */
	public boolean writePinDig(PortConfiguration port, int value) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		checkPort(port);
		if (value == 2)
		{
			if ((port.allowedConfiguration & HVC) == 0 || !isModel100Device())
				throw new InvalidHardwareOperationException(port.portName + " cannot be left open");
			configure(port, DIGITAL_INPUT);
			return true;
		}
		if (value != 0 && value != 1) return false;
		configure(port, DIGITAL_OUTPUT);
		Hardware_API.writePortPin(IO_PORT, port.pin, value);
		return true;
	}

	public boolean setPin(PortConfiguration port) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		return writePinDig(port, 1);
	}

	public boolean clearPin(PortConfiguration port) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		return writePinDig(port, 0);
	}

	public boolean togglePin(PortConfiguration port) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		return writePinDig(port, readPinDig(port) == 0 ? 1 : 0);
	}

	/**
	 * Reads the A/D converter of a port, first making it an analog input if it is not.
	 *
	 * @return the 12 bit reading, 0..4095
	 */
	public int readPinAnalog(PortConfiguration port) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		checkPort(port);
		if ((port.currentConfiguration & 0x0F) != ANALOG_INPUT) configure(port, ANALOG_INPUT);
		int value = Hardware_API.readAnalogValue(IO_PORT, port.pin);
		if (value < 0) return 0;
		if (value > MAX_A2D_VALUE) return MAX_A2D_VALUE;
		return value;
	}

	/**
	 * Sets the PWM duty of a port, making it an analog output.
	 *
	 * @param value the duty in percent, 0..100
	 * @return the duty in percent, -1 if the value is out of range
	 */
	public int writePinAnalog(PortConfiguration port, int value) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		checkPort(port);
		if (value < 0 || value > 100) return -1;
		configure(port, ANALOG_OUTPUT);
		Hardware_API.writeAnalogValue(IO_PORT, port.pin, value);
		return value;
	}

	/**
	 * @param samplingRateMs the A/D sampling period of the port in ms
	 */
	public void setA2DSamplingRate(PortConfiguration port, int samplingRateMs) throws IllegalHardwareAddressException, InvalidHardwareOperationException
	{
		checkPort(port);
		if ((port.allowedConfiguration & ANALOG_INPUT) == 0)
			throw new InvalidHardwareOperationException(port.portName + " has no A/D converter");
		port.a2dSamplingRateMs = samplingRateMs;
	}
}
