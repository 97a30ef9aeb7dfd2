package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * Serial NMEA GPS device. A read either polls the port on demand or, in continuous mode, is kept
 * current by a Continuous_Reader thread that notifies an optional GPSListener.
 */
public class GPS_NMEA_Receiver extends IODevice implements Runnable {

	public static final String REVISION = "$Revision: 10 $";
	public static final String DEVICE_NAME = "GPS_NMEA_RECEIVER";

	static final String CONFIG_FILE_SERIAL_PORT = "SERIAL_PORT";
	static final String CONFIG_FILE_SERIAL_PORT_BAUDRATE = "SERIAL_PORT_BAUD_RATE";
	static final String CONFIG_FILE_SERIAL_PORT_TIMEOUT = "SERIAL_PORT_TIMEOUT";
	static final String CONFIG_FILE_GPS_INIT_STRING = "GPS_INIT_STRING";		// optional
	static final String CONFIG_FILE_GPS_START_READING = "GPS_START_READING";	// optional
	static final String CONFIG_FILE_MAX_BAD_READINGS = "MAX_BAD_READINGS";		// optional default: 3
	static final String CONFIG_FILE_ENABLED = "ENABLE";							// optional default: true
	static final String CONFIG_FILE_CONTINUOUS = "CONTINUOUS";					// optional default: false

	String serialPortName;
	int serialPortBaudRate;
	int serialPortTimeout;
	SerialPort serialPort;
	InputStream serialIn;
	OutputStream serialOut;

	GPSData lastGPSData;
	private String gpsInitString;
	private String gpsStartString;
	private volatile boolean gpsEnabled;	// used to stop use of this device
	private volatile boolean devicePolling;	// indicator if device is polling; currently not used
	private volatile boolean continuous;	// default: false
	private volatile int pollingInterval;	// default: not polling

	private int maxBadReadings;			// default: 10 reads
	private boolean debugLevel2;
	private Continuous_Reader continuousReader;
	private GPSListener gpsListener;


	// TODO
	// Implement timeout and errors when sending/receiving commands to GPS


	/** GPS_NMEA_Receiver constructor. */
	public GPS_NMEA_Receiver() {

		super.started = false;
		setDeviceAddress(DEVICE_NAME);
		setDeviceName(DEVICE_NAME);
		setDeviceDescription("NMEA GPS Receiver");
		setPropertyKeyName(DEVICE_NAME);

		// Some defaults
		this.serialPortBaudRate = 4800;
		this.serialPortTimeout = 15000;
		this.maxBadReadings = 10;
	}

	/**
	 * This method initializes the GPS reader.
	 *
	 * <p>When no app is given, the serial port, baud rate, and timeout are
	 * expected to be set before this method is called.</p>
	 *
	 * @param app  the AVIDirectorMain calling this method.
	 *
	 * @return  true on success
	 */
	public boolean start(AVIDirectorMain app) {

		super.app = app;

		final boolean debug = Logger.isDebug();
		super.started = false;
		lastGPSData = null;

		//*********************
		// Retrieve config data
		//*********************
		final String key = propertyKeyName + '.';

		// Determine if we should use this device.
		// Default to true (ie: enabled) if no value given.
		if (super.app != null) {
			gpsEnabled = app.getConfigurationItem(key + CONFIG_FILE_ENABLED, true);
		} else {
			gpsEnabled = true;	// If not passed the app reference then we are being used by a unit test.
		}

		if (gpsEnabled) {
			super.runIODevice = true;

			try {
				// if we're debugging then display some startup info
				if (Logger.isDebug())
					Logger.debugln("GPS_NMEA_Receiver.start", "Starting");

				// Set the com port settings
				if (app != null) {
					this.serialPortName = app.getConfigurationItem(key + CONFIG_FILE_SERIAL_PORT, "serial2");
					this.serialPortBaudRate = app.getConfigurationItem(key + CONFIG_FILE_SERIAL_PORT_BAUDRATE, 4800);
					this.serialPortTimeout = app.getConfigurationItem(key + CONFIG_FILE_SERIAL_PORT_TIMEOUT, 15000);
					this.gpsInitString = app.getConfigurationItem(key + CONFIG_FILE_GPS_INIT_STRING);
					this.gpsStartString = app.getConfigurationItem(key + CONFIG_FILE_GPS_START_READING);
					this.maxBadReadings = app.getConfigurationItem(key + CONFIG_FILE_MAX_BAD_READINGS, 3);
					this.pollingInterval = app.getConfigurationItem(key + "POLLTIME", 0);
					this.continuous = app.getConfigurationItem(key + CONFIG_FILE_CONTINUOUS, false);
				} else {
					// Apparently being called from setup/unit test, use some defaults
					if (!AvidUtil.isSet(serialPortName))
						serialPortName = "serial2";

					if (serialPortBaudRate == 0)
						serialPortBaudRate = 4800;

					if (serialPortTimeout == 0)
						serialPortTimeout = 15000;

					if (maxBadReadings == 0)
						maxBadReadings = 8;
				}

				// The open waits up to serialPortTimeout ms for the port to become free before
				// throwing PortInUseException.
				this.serialPort = (SerialPort)CommPortIdentifier.
						getPortIdentifier(serialPortName).
						open(DEVICE_NAME, this.serialPortTimeout);

				this.serialPort.setSerialPortParams(this.serialPortBaudRate,
					SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				this.serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				this.serialPort.notifyOnOverrunError(false);
				this.serialPort.setInputBufferSize(8192);
				this.serialPort.setOutputBufferSize(2048);
				this.serialPort.enableReceiveTimeout(this.serialPortTimeout);

				if (debug)
					Logger.debugln("GPS_NMEA_Receiver.start", "SerialPort Initialized");

				// Send init string if one was provided
				if (this.gpsInitString != null) {

					if (debug)
						Logger.debugln("GPS_NMEA_Receiver.start",
								"GPS Initialization string=" + this.gpsInitString);

					// Several commands can be given in one setting, separated by '~'. Each is sent
					// with its checksum and followed by a 500 ms pause.
					final String[] lines = AvidUtil.parseString(this.gpsInitString, '~');
					if (lines != null && lines.length > 0) {
						for (int x = 0; x < lines.length; x++) {
							sendGPSCommand(lines[x]);
							AvidUtil.waitHereMs(500);
						}
					}
				}

				super.started = true;

				//*****************************************************************************************
				// Startup polling thread if we have a polling time (timer is set to 0 if not to be used)
				// 1. First time called will configure timer
				// 2. If time set to 0 then the timer is stopped
				//*****************************************************************************************
				if (super.started && this.pollingInterval > 0) {

					if ( startPeriodicReadingThread(this.pollingInterval, 120000L) ) {
						devicePolling = true;
						if (debug) {
							Logger.debugln("GPS_NMEA_Receiver.start",
									"Started Polling GPS Receiver at " + this.pollingInterval + " ms");
						}
					} else {
						Logger.log("GPS_NMEA_Receiver.start",
								"Error starting to poll GPS Receiver");
					}
				}

				// If continuous is set we'll start continuously reading the GPS
				if (super.started) {
					if (this.continuous == true) {
						Logger.log("GPS_NMEA_Receiver.start",
								"Continuous read setting detected, Starting continuous read..");
						this.continuousReader = new Continuous_Reader(this);
						this.continuousReader.start();
					}
				}

			} catch (NoSuchPortException e) {
				Logger.log("GPS_NMEA_Receiver.start",
						"NoSuchPortException: " + e.getMessage());
			} catch (PortInUseException e) {
				Logger.log("GPS_NMEA_Receiver.start",
						"NoSuchPortException: " + e.getMessage());
			} catch (UnsupportedCommOperationException e) {
				Logger.log("GPS_NMEA_Receiver.start",
						"NoSuchPortException: " + e.getMessage());
			} catch (Exception e) {
				Logger.log("GPS_NMEA_Receiver.start", "Exception: ", e);
			} finally {
				if (super.started) {
					Logger.log("GPS_NMEA_Receiver.start", "Finished successfully");
				} else {
					Logger.log("GPS_NMEA_Receiver.start", "Finished but problems initializing");
					// Any failure after the port was opened closes it again, so a later start can
					// reopen it.
					closeSerialPorts();
				}
			}
		}
		return (super.started);
	}

	/**
	 * Called when it's time to poll the device. Reads the GPS
	 * and sends the location to the portal.
	 *
	 * @param sensorListName - not used
	 * @param destination - destination of the location percept
	 * @param requestId - id of the request to respond to, if any
	 *
	 * @return currently always false
	 */
	public synchronized boolean getSensorReading(String sensorListName,
			String destination, String requestId) {

		final boolean debug = Logger.isDebug();
		boolean worked = false;

		if (super.started && super.runIODevice) {

			// Update GPS data
			// then send reading to portal
			// (in continuous mode the Continuous_Reader reads the port: answer with its last reading)
			int rc = !continuous ? updateGPSReading() : (lastGPSData != null && lastGPSData.validReading) ? 3 : -141;
			if (rc == 3) {

				if (app != null) {
					String response = M2MXML_Messages.createLocationPerceptString(
							destination, lastGPSData, requestId);

					// If pull then tack on a XML response
					if (requestId != null) {
						response += M2MXML_Messages.createResponseString(
								new Response(Response.SUCCESS_RESULT_CODE, null, requestId));
					}
					app.sendMessageToPortal(response);
				}

			} else {
				// log/display errors
				String error = "Error acquiring GPS " + AVIDirectorApp.GetErrorString(rc);
				if (debug)
					Logger.debugln("GPS_NMEA_Receiver.getSensorReading", error);
				worked = false;

				// A failure is reported to the portal only for a pull request, that is, when
				// requestId is set. Periodic polls fail silently except for the debug log.
				if (requestId != null) {
					if (app != null) {
						app.sendMessageToPortal(M2MXML_Messages.createResponseString(
								new Response(Response.EXECUTION_FAILED_RESULT_CODE, error, requestId)));
					}
				}
			}
		}
		return worked;
	}

	/**
	 * Update any GPS properties that can be reset while running.
	 * For example, polling time.
	 *
	 * @param key - the property name
	 * @param oldValue - not used
	 * @param value - the new value
	 * @param sequenceNumber - not used
	 *
	 * @return  true if property is valid
	 */
	public boolean processSetConfigurationItem(String key, String oldValue, String value, String sequenceNumber) {

		final boolean debug = Logger.isDebug();
		boolean worked = false;

		if (key.equals("POLLTIME")) {

			long millis = AvidUtil.parseLong(value);
			// Accepted range is 0 to 99,999,999 ms. A value of 0 stops polling, and anything else
			// returns false.
			if (millis >= 0 && millis < 100000000L) {

				// Startup polling thread if we have a polling time
				// (set time to 0 if we shouldn't be polling)
				if ( startPeriodicReadingThread(millis) ) {

					if (millis > 0) {
						devicePolling = true;
						Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
								"Started Polling GPS Receiver at " + millis + " ms");
					} else {
						devicePolling = false;
						Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
							"Stopped Polling GPS Receiver");
					}
					worked = true;

				} else {
					Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
							"Error starting to poll GPS Receiver");
				}
			}

		} else if (key.equals(CONFIG_FILE_SERIAL_PORT)) {
			Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
					"Set " + CONFIG_FILE_SERIAL_PORT + " to " + value);
			worked = true;
		} else if (key.equals(CONFIG_FILE_SERIAL_PORT_BAUDRATE)) {
			Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
					"Set " + CONFIG_FILE_SERIAL_PORT_BAUDRATE + " to " + value);
			worked = true;
		} else if (key.equals(CONFIG_FILE_GPS_INIT_STRING)) {
			Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
					"Set " + CONFIG_FILE_GPS_INIT_STRING + " to " + value);
			worked = true;
		} else if (key.equals(CONFIG_FILE_GPS_START_READING)) {
			Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
					"Set " + CONFIG_FILE_GPS_START_READING + " to " + value);
			worked = true;
		} else if (key.equals(CONFIG_FILE_MAX_BAD_READINGS)) {
			Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
					"Set " + CONFIG_FILE_MAX_BAD_READINGS + " to " + value);
			worked = true;
		} else if (key.equals(CONFIG_FILE_ENABLED)) {
			Logger.log("GPS_NMEA_Receiver.processSetConfigurationItem",
					"Set " + CONFIG_FILE_ENABLED + " to " + value);
			this.gpsEnabled = AvidUtil.parseBoolean(value);
			// Enabling restarts the device only if it is not already started. Disabling stops
			// polling but leaves the port open.
			if (this.gpsEnabled && !super.started) {
				start(super.app);
			} else if (!this.gpsEnabled) {
				// Stop reading GPS unit
				startPeriodicReadingThread(0L);
			}
		} else {
	
			if (debug) {
				Logger.debugln("GPS_NMEA_Receiver.processSetConfigurationItem",
						"Unknown Property " + key);
			}
			// Unknown keys are accepted, so they are not reported as errors.
			worked = true;
		}

		return worked;
	}

	/**
	 * Read GPS location, attempts to convert rawLatitude/rawLongitude to integer,
	 * Latitude/Longitude format.
	 *
	 * @param data - receives the values read; validReading indicates
	 *  whether a valid location was read.
	 *
	 * @param requiredDataType - determines the type of data being requested (e.g. GLL, GGA...
	 *  see GPSData for a list of types).
	 *
	 * @param timeoutMs the number of ms to wait for the GPS unit to respond.
	 *
	 * @return one of
	 *     3 if a location was read
	 *  -104 if the serial port receive timeout could not be set
	 *  -140 if the GPS unit timed out
	 *  -141 if GPS was read but the data does not appear valid
	 *  or the status reached so far if the device was stopped while reading
	 */
	public int readGPSLocation(GPSData data, int requiredDataType, int timeoutMs) {

		int rc = 0;
		int nRead = 0;
		byte[] buffer = new byte[128];	// way to big for the text we're really trying to read but...
		int badReads = 0;
		boolean gotReading = false;

		this.debugLevel2 = Logger.isDebugLevel2();
		boolean debug = Logger.isDebug();

		if (this.debugLevel2)
			Logger.debugln("GPS.readGPSLocation", "Starting GPS read");

		// Clear out anything on the buffer before we start
		for (int x = 0; x < 4; x++) {
			try {
				if (x == 0) {
					this.serialIn = this.serialPort.getInputStream();
					this.serialOut = this.serialPort.getOutputStream();
					// The receive timeout is only ever lowered here, never raised above
					// serialPortTimeout.
					if (timeoutMs < this.serialPortTimeout)
						this.serialPort.enableReceiveTimeout(timeoutMs);
				}

				// Read from the unit until no data is available
				int available = this.serialIn.available();
				if (available > 0) {
					this.serialIn.skip(available);
				} else {
					// Nothing is in the buffer, we can move on
					break;
				}

			} catch (IOException e) {
				// Most likely this just indicates we issued a serialIn.available()
				// on an empty port so we'll silently ignore if a timeout error
				if (debug) {
					String message = e.getMessage();
					if (!"Serial port input buffer overflow".equals(message)) {
						Logger.debugln("GPS.readGPSLocation", "IOException1: " + message);
					}
				}
			} catch (UnsupportedCommOperationException e) {
				Logger.log("GPS.readGPSLocation",
					"NoSuchPortException: " + e.getMessage());
				return -104;
			}
		}

		if (this.debugLevel2)
			Logger.debugln("GPS.readGPSLocation", "Reading GPS");

		// Send the command to start reading but only if a command is defined
		if (gpsStartString != null && gpsStartString.length() > 1) {
			if (debug)
				Logger.debugln("GPS.readGPSLocation", "GPS Start string=" + gpsStartString);
			sendGPSCommand(gpsStartString);
		}

		// Set timeout time to stop reading if we can't read GPS _in_ some _practical_ length of time
		long timeoutTime = System.currentTimeMillis() + timeoutMs;
		boolean readLoop = true;

        while (readLoop) {

			try {
				// Only process if runIODevice is true
				// Make sure enough chars in serial buffer to evaluate
				if (this.serialIn.available() > 10) {

					byte b = (byte)this.serialIn.read();
					if (b == (byte)'$') {
						// Every '$' is counted, including sentences that later turn out valid.
						// maxBadReadings therefore caps how many sentences are examined, not just
						// how many fail. With a cap of 3, a fix arriving in the fourth sentence is
						// never seen.
						badReads++;
						nRead = this.serialIn.read(buffer, 0, 2);
						if (nRead >= 2 && buffer[0] == (byte)'G' && buffer[1] == (byte)'P') {
							nRead = this.serialIn.read(buffer, 0, 4);	// GET GPS type
							if (super.runIODevice && nRead >= 4) {

								if (buffer[0] == (byte)'G' && buffer[1] == (byte)'L' &&
										buffer[2] == (byte)'L' && buffer[3] == (byte)',') {

									// Read the rest of the line
									nRead = AvidUtil.readBytesUntilChar(this.serialIn, buffer,
										4, 64, '*', timeoutMs);
									if (nRead > 1) {
										if (debug) {
											Logger.debugln("GPS.readGPSLocation",
												"Rcvr data=" + new String(buffer, 0, 4+nRead));
										}
			
										final String[] values =
												AvidUtil.parseCharArray(buffer, 4, nRead - 1, ',');
										if (values.length >= 6) {

											if (this.debugLevel2) {
												Logger.debug("GPS.readGPSLocation", "GPS GLL Packet");
												for (int x = 0; x < values.length; x++)
													Logger.debug(" [" + x + "]=" + values[x]);
												Logger.debugln();
											}

											// See if reading is valid
											if (values[5] != null && values[5].charAt(0) == 'A') {
												data.rawLatitude = values[0];
												data.latitudeDirection = values[1].charAt(0);
												data.rawLongitude = values[2];
												data.longitudeDirection = values[3].charAt(0);
												data.timestamp = values[4];
												data.dataType |= GPSData.GLL_DATA;

												gotReading = true;
			
											} else {
												if (debug) {
													Logger.debugln("GPS.readGPSLocation",
														"No valid GLL data");
												}
											}
										} else {
											if (debug)
												Logger.debugln("GPS.readGPSLocation", "Invalid GLL packet");
										}

									} else {
										if (debug)
											Logger.debugln("GPS.readGPSLocation", "Empty GLL packet");
									}

								} else if (buffer[0] == (byte)'G' && buffer[1] == (byte)'G' &&
										buffer[2] == (byte)'A' && buffer[3] == (byte)',') {

									// Read the rest of the line
									nRead = AvidUtil.readBytesUntilChar(this.serialIn, buffer,
											4, 64, '*', timeoutMs);
									if (nRead > 1) {
										if (debug)
											Logger.debugln("GPS.readGPSLocation", "Rcvr data=" + new String(buffer, 0, 4+nRead));
			
										final String[] values = AvidUtil.parseCharArray(buffer, 4, nRead - 1, ',');
										if (values.length >= 9) {
											if (this.debugLevel2) {
												Logger.debug("GPS.readGPSLocation", "GPS GGA Packet");
												for (int x = 0; x < values.length; x++)
													Logger.debug(" [" + x + "]=" + values[x]);
												Logger.debugln();
											}

											// See if reading is valid (0=NO, 1=GPS, 2=DGPS)
											data.quality = AvidUtil.parseInt(values[5]);
											data.numSatellitesInView = AvidUtil.parseInt(values[6]);
											if (data.quality > 0) {
									
												data.timestamp = values[0];
												data.rawLatitude = values[1];
												data.latitudeDirection = values[2].charAt(0);
												data.rawLongitude = values[3];
												data.longitudeDirection = values[4].charAt(0);
												data.altitude = values[8];
												data.dataType |= GPSData.GGA_DATA;
												gotReading = true;
			
											} else {
												if (debug) {
													Logger.debugln("GPS.readGPSLocation",
														"No valid GPS data. Num Sat=" + data.numSatellitesInView + " Quality=" + data.quality);
												}
											}

										} else {
											if (debug)
												Logger.debugln("GPS.readGPSLocation", "Invalid GGA packet");
										}

									} else {
										if (debug)
											Logger.debugln("GPS.readGPSLocation", "Empty GGA packet");
									}

								} else if (buffer[0] == (byte)'R' && buffer[1] == (byte)'M' &&
										buffer[2] == (byte)'C' && buffer[3] == (byte)',') {

									// Read the rest of the line
									nRead = AvidUtil.readBytesUntilChar(this.serialIn, buffer,
											4, 64, '*', timeoutMs);
									if (nRead > 1) {
										if (debug)
											Logger.debugln("GPS.readGPSLocation", "Rcvr data=" + new String(buffer, 0, 4+nRead));
			
										final String[] values =
												AvidUtil.parseCharArray(buffer, 4, nRead - 1, ',');
										if (values.length >= 9) {
											if (this.debugLevel2) {
												Logger.debug("GPS.readGPSLocation", "GPS RMC Packet");
												for (int x = 0; x < values.length; x++)
													Logger.debug(" [" + x + "]=" + values[x]);
												Logger.debugln();
											}

											// See if reading is valid
											if (values[1] != null && values[1].charAt(0) == 'A') {
												data.timestamp = values[0];
												data.rawLatitude = values[2];
												data.latitudeDirection = values[3].charAt(0);
												data.rawLongitude = values[4];
												data.longitudeDirection = values[5].charAt(0);
												data.speed = values[6];
												data.direction = values[7];
												data.datestamp = values[8];
												data.dataType |= GPSData.RMC_DATA;
												gotReading = true;
			
											} else {
												if (debug) {
													Logger.debugln("GPS.readGPSLocation",
														"No valid RMC data");
												}
											}
										} else {
											if (debug)
												Logger.debugln("GPS.readGPSLocation", "Invalid RMC packet, too short");
										}

									} else {
										if (debug)
											Logger.debugln("GPS.readGPSLocation", "Empty RMC packet");
									}

								} else if (buffer[0] == (byte)'V' && buffer[1] == (byte)'T' &&
										buffer[2] == (byte)'G' && buffer[3] == (byte)',') {

									// Read the rest of the line ($GPVTG,30.73,T,,M,0.041,N,0.075,K,D*74
									nRead = AvidUtil.readBytesUntilChar(this.serialIn, buffer,
										4, 64, '*', timeoutMs);
									if (nRead > 1) {
										if (debug)
											Logger.debugln("GPS.readGPSLocation", "Rcvr data=" + new String(buffer, 0, 4+nRead));
			
										final String[] values =
												AvidUtil.parseCharArray(buffer, 4, nRead - 1, ',');
										if (values.length >= 7 && values[0] != null) {
											if (this.debugLevel2) {
												Logger.debug("GPS.readGPSLocation", "GPS VTG Packet");
												for (int x = 0; x < values.length; x++)
													Logger.debug(" [" + x + "]=" + values[x]);
												Logger.debugln();
											}

											// Field 0 is the true course and field 6 the speed, as
											// in the sample line above.
											data.direction = values[0];
											data.speed = values[6];
											data.dataType |= GPSData.VTG_DATA;

										} else {
											if (debug)
												Logger.debugln("GPS.readGPSLocation", "Invalid VTG packet");
										}

									} else {
										if (debug)
											Logger.debugln("GPS.readGPSLocation", "Empty VTGL packet");
									}
								}

								if (gotReading) {

									// Now try to convert lat/long strings to integer equivelant
									StringBuffer sb = new StringBuffer(10);
									try {
										if (data.rawLatitude != null) {
											if (data.latitudeDirection == 'S')
												sb.append('-');

											int ndx = data.rawLatitude.indexOf('.');
											boolean gotDegrees = (data.rawLatitude.substring(0, ndx).length() > 2);
											if (gotDegrees) {
												// first two places is degrees
												sb.append(data.rawLatitude.substring(0, 2));
												data.iLatitude = Integer.parseInt(sb.toString()) * 1000000;
												sb.append('.');
												// Minutes and four digits of fraction are scaled to
												// millionths of a degree. For "4807.038", minutes 07
												// and fraction "0380" give (7*1000000 + 380*100)/60
												// = 117300, so iLatitude is 48117300 and latitude is
												// "48.117300". Index 5 assumes the '.' sits at index
												// 4, after two digits of minutes.
												ndx = (
													Integer.parseInt(data.rawLatitude.substring(2, 4)) * 1000000 +
													Integer.parseInt((data.rawLatitude.substring(5) + "0000").substring(0, 4)) * 100
													) / 60;
												sb.append(String.valueOf(1000000 + ndx).substring(1));	// 6 digits, zero padded
												// The fraction is added away from zero. For 'S',
												// "-48" parses to -48000000 and the result is
												// -48117300.
												if (data.iLatitude >= 0)
													data.iLatitude = data.iLatitude + ndx;
												else
													data.iLatitude = data.iLatitude - ndx;
											} else {
												// With no more than two digits before the '.', the
												// raw text is parsed as a whole integer and scaled
												// by 10000. A NumberFormatException here is logged
												// and leaves iLatitude unchanged.
												sb.append(data.rawLatitude);
												data.iLatitude = Integer.parseInt(sb.toString()) * 10000;
											}
											data.latitude = sb.toString();
											sb.setLength(0);
										}
									} catch (NumberFormatException e) {
										Logger.log("GPS.readGPSLocation", e.toString() + " converting Latitude " + data.rawLatitude);
									}

									try {
										if (data.rawLongitude != null) {
											if (data.longitudeDirection == 'W')
												sb.append('-');
	
											int ndx = data.rawLongitude.indexOf('.');
											boolean gotDegrees = (data.rawLongitude.substring(0, ndx).length() > 3);
											if (gotDegrees) {
												// first three places is degrees
												sb.append(data.rawLongitude.substring(0, 3));
												data.iLongitude = Integer.parseInt(sb.toString()) * 1000000;
												sb.append('.');
												// Same scaling for longitude with three digits of
												// degrees. For "01131.000", (31*1000000 + 0)/60 =
												// 516666, so iLongitude is 11516666 and longitude is
												// "011.516666". The leading zero is kept in the
												// string but dropped by parseInt.
												ndx = (
													Integer.parseInt(data.rawLongitude.substring(3, 5)) * 1000000 +
													Integer.parseInt((data.rawLongitude.substring(6) + "0000").substring(0, 4)) * 100
													) / 60;
												sb.append(String.valueOf(1000000 + ndx).substring(1));	// 6 digits, zero padded
												if (data.iLongitude >= 0)
													data.iLongitude = data.iLongitude + ndx;
												else
													data.iLongitude = data.iLongitude - ndx;
											} else {
												sb.append(data.rawLongitude);
												data.iLongitude = Integer.parseInt(sb.toString()) * 10000;
											}
											data.longitude = sb.toString();
										}
									} catch (NumberFormatException e) {
										Logger.log("GPS.readGPSLocation", e.toString() + " converting Longitude " + data.rawLongitude);
									}
			
									// Convert alt/speed/direction to integer
									try {
										if (data.altitude != null)
											data.iAltitude = (int)Float.parseFloat(data.altitude);
									} catch (NumberFormatException e) {
										Logger.log("GPS.readGPSLocation", e.toString() + " converting Altitude " + data.altitude);
									}
									try {
										if (data.speed != null)
											data.iSpeed = (int)Float.parseFloat(data.speed);
									} catch (NumberFormatException e) {
										Logger.log("GPS.readGPSLocation", e.toString() + " converting Speed " + data.speed);
									}
									try {
										if (data.direction != null)
											data.iDirection = (int)Float.parseFloat(data.direction);
									} catch (NumberFormatException e) {
										Logger.log("GPS.readGPSLocation", e.toString() + " converting Direction " + data.direction);
									}

									// GLL, GGA and RMC each end the loop with their first valid
									// sentence. VTG only adds speed and direction and never sets
									// gotReading.
									rc = 3;
								}

							} else {
								if (debug)
									Logger.debugln("GPS.readGPSLocation",
										"Not enought GPS data to read");
							}
						} else {
							// Ignore don't understand what we have read
						}
					}
				} else {
					if (this.debugLevel2)
						Logger.debugln("GPS.readGPSLocation", "Read data timeout");

					// Sleep a bit to give chance for next msg to come in
					// MAKE SURE THE SLEEP TIME IS SHORTER THEN THE SERIAL PORT TIMEOUT
					AvidUtil.waitHereMs(500);
				}

			} catch (IOException e) {
				// Most likely this just indicates we issued a serialIn.available()
				// on an empty port so we'll silently ignore
				String message = e.getMessage();
				if (!"Serial port input buffer overflow".equals(message)) {
					Logger.log("GPS.readGPSLocation", "IOException2:" + message);
				}
			}

			// The loop ends on the first of these: the device is stopped, every bit of
			// requiredDataType has been seen, a location was read (rc is 3), maxBadReadings
			// sentences have been examined, or the timeout has passed.
			readLoop = super.runIODevice &&
					(data.dataType & requiredDataType) != requiredDataType &&
					rc == 0 &&
					badReads < maxBadReadings &&
					System.currentTimeMillis() < timeoutTime;
		} // reading loop

		// Both streams are closed and nulled after each read. sendGPSCommand reopens the output
		// stream when it finds it null.
		try {
			this.serialIn.close();
			this.serialIn = null;
			this.serialOut.close();
			this.serialOut = null;
		} catch (IOException e) {
			// Should this be a warning? Most likely though we'll see if next call
			// to serial port throws an exception...
			if (this.debugLevel2)
				Logger.debugln("GPS.readGPSLocation",
					"IOException3:" + e.getMessage());
		}

		// If the device was stopped during the read, rc stays at 0 or 3 and validReading is left
		// unchanged.
		if (super.runIODevice) {

			// Determine if we timed out or if we didn't get valid data
			if (System.currentTimeMillis() >= timeoutTime) {
				data.validReading = false;
				rc = -140;
				if (debug)
					Logger.debugln("GPS.readGPSLocation", "GPS unit timeout/Not responding");
			}
			if (badReads >= maxBadReadings) {
				data.validReading = false;
				rc = -141;
				if (debug)
					Logger.debugln("GPS.readGPSLocation", "Unable to get reading, GPS data is invalid");
			}

			if (gotReading) {
				data.validReading = true;
				rc = 3;
				if (debug) {
					Logger.debugln("GPS.readGPSLocation", "GPS location Lat=" +
							data.rawLatitude + data.latitudeDirection + " Long=" +
							data.rawLongitude + data.longitudeDirection);
				}
			} else {
				data.validReading = false;
				if (rc == 0)
					rc = -141;
			}
		}

		return rc;
	}

	/**
	 * This method stops everything we started.
	 */
	public void stop() {
		// runIODevice is cleared first so a read in progress leaves its loop at the next check.
		// The 500 ms wait gives it time to finish before the ports close under it.
		super.runIODevice = false;

		if (this.continuousReader != null)
			this.continuousReader.stop();

		AvidUtil.waitHereMs(500);
		super.stop();
		Logger.log("GPS_NMEA_Receiver.stop", "Stopping");
		closeSerialPorts();
		Logger.log("GPS_NMEA_Receiver.stop", "Stopped");
	}

	/** Close all serial input/output/etc. */
	private final void closeSerialPorts() {

		try {
			try {
				// Streams are closed before the port, and each reference is nulled so repeated
				// calls do nothing.
				if (this.serialIn != null) {
					this.serialIn.close();
					this.serialIn = null;
				}
				if (this.serialOut != null) {
					this.serialOut.close();
					this.serialOut = null;
				}
			} catch (IOException e) {
				Logger.log("Sirit_OEM200_RFIDReader.closeSerialPorts", e);
			}

			if (this.serialPort != null) {
				this.serialPort.close();
				this.serialPort = null;
			}
		} catch (Exception e) {
			Logger.log("Sirit_OEM200_RFIDReader.closeSerialPorts", e);
		}
	}

	/** send a message to the GPS unit. */
	public void sendGPSCommand(String command) {

		try {
			if (this.serialOut == null)
				this.serialOut = this.serialPort.getOutputStream();

			command = addCheckSum(command);
			this.serialOut.write(command.getBytes());
			// Each command is terminated after its checksum and flushed right away, so the unit
			// sees it before any reply is read.
			this.serialOut.write(ADConstants.NEWLINE_BYTE);

			if (Logger.isDebugLevel2())
				Logger.debugln("GPS.sendGPSCommand", command);

			this.serialOut.flush();

		} catch (IOException e) {
			Logger.log("GPS.sendGPSCommand", "IOException:" + e.getMessage());
		}
	}

	/**
	 * Append a checksum to an NMEA sentence as '*xx', where xx is the
	 * hex value of the checksum. A leading '$' is added if the
	 * sentence has none.
	 *
	 * @param nmeaString
	 *
	 * @return the sentence with its checksum, or null if nmeaString is null
	 */
	public String addCheckSum(String nmeaString) {

		if (nmeaString == null)
			return null;

		char[] ch = nmeaString.toCharArray();
		int len = ch.length;
		int chf = 0;
		StringBuffer sb = new StringBuffer(64);

		// Set chf to index of first '$'
		for (chf = 0; chf < len; chf++) {
			if (ch[chf] == '$')
				break;
		}

		// Did we NOT find a '$' ?
		if (chf == len) {
			chf = -1;
			sb.append('$');	// NMEA statements start with a '$'
		}

		// Bitwise XOR all chars after the first '$' up to the end.
		int chSum = 0;
		// When no '$' was found, chf is -1, so every character is summed and a '$' is prepended.
		// Characters before an existing '$' are kept in the output but not summed. For "$AB", 0x41
		// ^ 0x42 = 0x03 gives "$AB*03".
		for (int x = chf + 1; x < len; x++)
			chSum ^= ch[x];

		sb.append(nmeaString);
		sb.append('*');
		sb.append(AvidUtil.getUnsignedByteAsHexString(chSum));

		return sb.toString();
	}

	public GPSData getLastGPSReading() {
		return this.lastGPSData;
	}

	//************************
	// Begin SETTERS/GETTERS
	//************************

	public void setSerialPortName(String serialPortName) { this.serialPortName = serialPortName; }
	public void setSerialBaudRate(int baudRate) { this.serialPortBaudRate = baudRate; }
	public void setSerialPortTimeout(int serialPortTimeout) { this.serialPortTimeout = serialPortTimeout; }
	public void setGpsInitString(String initString) { this.gpsInitString = initString; }
	public void setGpsStartStringt(String startString) { this.gpsStartString = startString; }
	public void setGpsStartString(String startString) { this.gpsStartString = startString; }
	/**
	 * Read by the reading loop as the cap on sentences examined per read.
	 */
	public void setMaxBadReadings(int maxBadReadings) { this.maxBadReadings = maxBadReadings; }
	public void setPollingInterval(int pollingInterval) { this.pollingInterval = pollingInterval; }
	public void setGPSListener(GPSListener gpsListener) { this.gpsListener = gpsListener; }
	public GPSListener getGPSListener() { return this.gpsListener; }

	//**********************
	// End SETTERS/GETTERS
	//**********************

	/**
	 * Read gps reading, update internal reference variable, and
	 * call listener if value has changed (if listener set).
	 *
	 * @return  return code as defined in readGPSLocation()
	 */
	public int updateGPSReading() {

		final boolean debug = Logger.isDebug();
		boolean valueChanged = false;
		int rc = 0;

		if (super.started && super.runIODevice) {

			// Update GPS data
			GPSData gps = new GPSData();
			rc = readGPSLocation(gps, GPSData.GLL_DATA, this.serialPortTimeout);
			if (super.runIODevice) {

				// Update internal reference variable
				if (rc == 3) {

					// See if the lat/long changed
					if (lastGPSData != null) {
						if (lastGPSData.latitude != null && gps.latitude != null &&
								!lastGPSData.latitude.substring(0,7).equals(gps.latitude.substring(0,7))) {
							valueChanged = true;
						}
						if (lastGPSData.longitude != null && gps.longitude != null &&
								!lastGPSData.longitude.substring(0,7).equals(gps.longitude.substring(0,7))) {
							valueChanged = true;
						}
					} else {
						valueChanged = true;
					}
				}
				// This is replaced even when the read failed. getLastGPSReading may return a
				// reading whose validReading is false.
				lastGPSData = gps;

				// Call listener if value changed
				if (valueChanged && this.gpsListener != null)
					this.gpsListener.gpsDataChanged(lastGPSData);

			} else {
				// log/display errors
				String error = "Error acquiring GPS " + AVIDirectorApp.GetErrorString(rc);
				if (debug)
					Logger.debugln("GPS_NMEA_Receiver.updateReading", error);
			}
		}
		return rc;
	}

	/**
	 * The continuous reader will always have an updated GPS
	 * reading. It is up to the user to set a listener.
	 */
	public class Continuous_Reader implements Runnable {

		GPS_NMEA_Receiver gpsReader;
		boolean doThread = false;

		public Continuous_Reader(GPS_NMEA_Receiver gpsReader) {
			this.gpsReader = gpsReader;
		}

		public void start() {
			if (this.gpsReader.started && this.gpsReader.runIODevice)
				this.doThread = true;
			// The thread is started even when the device is not running. In that case doThread is
			// false and run returns at once.
			new Thread(this).start();
		}

		public void run() {
			// stop only clears the flag, so the thread exits after the current updateGPSReading
			// returns. That can take up to the serial port timeout.
			while (this.doThread) {
				try {
					gpsReader.updateGPSReading();

				} catch (Exception e) {
					Logger.log("GPS_NMEA_Receiver.run", e);
				}
			}
		}

		public void stop() {
			this.doThread = false;
		}

	} // Continuous_Reader class
}
