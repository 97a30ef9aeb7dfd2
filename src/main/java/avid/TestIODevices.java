package avid;

import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;
import com.brivonia.avidirector.TestMain;
import com.brivonia.avidirector.TestMainListener;
import com.brivonia.avidirector.iodevice.GPSData;
import com.brivonia.avidirector.iodevice.GPS_NMEA_Receiver;
import com.brivonia.avidirector.iodevice.RFID_Data;
import com.brivonia.avidirector.iodevice.Sirit_OEM200_RFIDReader;
import com.brivonia.avidirector.iodevice.Sirit_OEM400_RFIDReader;
import com.brivonia.avidirector.iodevice.Symbol_XR400_RFIDReader;

import java.io.InputStream;
import java.io.PrintStream;

/**
* Test various IO Devices.<br>
* Allows the setting of the operating system level name ("mapping") for the
* serial ports to the hardware level device ("mapping destination").<br>
* Also allows the setting of the baudrate of the serial port.
* <p>
* GPS testing for GPS_NMEA_Receiver.class.
* <p>
*
*/
public class TestIODevices implements TestMainListener 
{
	public static final String REVISION = "$Revision: 9 $";
	public static final String MODTIME = "$Modtime: 6/01/07 9:35p $";
	public static final String DATE = "$JustDate:  6/01/07 $";

	/** The OS level name ("mapping") for a serial port */
	static String serialPort;

	/** Serial port baudrate */
	static int serialPortBaudRate;
	
	/** Value passed to the radio power line to turn the radio ON */
	static boolean radioPowerOnState;

	GPS_NMEA_Receiver gpsNmeaReceiver;
	Sirit_OEM200_RFIDReader rfidUHFReader;
	Sirit_OEM400_RFIDReader rfidHFReader;
	Symbol_XR400_RFIDReader rfidSymbolReader;
	/**
	 * At most one of these flags is true at a time. Each is set only from the main menu, which is
	 * reached only when all three are false. getCommandPrompt and onCommand test them in the same
	 * order.
	 */
	volatile boolean testSiritUHFReader;
	volatile boolean testSiritHFReader;
	volatile boolean testSymbolXR400Reader;
	InputStream in=System.in;
	PrintStream out=System.out;
	boolean radioPowerState;
	boolean turnRadioPowerOn;

	/** Used to maintain state of M2M I/O devices */
	M2M_IO m2m_io;
	/** Whether the M2M I/O is used */
	boolean useM2MIO;

	/** Hardware Device to map the OS serial port to, as in -m COM1 */
	String hardwarePort;

	/** IP address of the Symbol XR400 reader, as in -i 127.0.0.1 */
	String symbolReaderIP = "localhost";


	public TestIODevices() 
	{
		Logger.setDebug(true);

		// serialPort is static and may already be set, so the default applies only when it is
		// null. The constructor runs before any option, so -s overrides it.
		if (serialPort == null)
		serialPort = "serial3";
		useM2MIO = true;
		hardwarePort = null;
	}

	/**
	* Command line options are:<br>
	* &lt;-b baudrate&gt; sets the baudrate of the serial port.<br>
	* &lt;-s serialPort&gt; sets the OS serial port name.<br>
	* &lt;-m hardwarePort&gt; maps the serial port to the selected hardware name.<br>
	* &lt;-n&gt; don't use the M2M I/O.<br>
	* &lt;-o&gt; turn radio power ON.<br>
	* &lt;-p&gt; radio power ON state is inverted.<br>
	* &lt;-h&gt; or &lt;-?&gt; show the valid options and exit.
	*
	*/
	public void onOption(int option,String arg)
	{
		switch (option) 
		{
			case 'b':
				// Integer.MAX_VALUE is treated as the parse failure value, so the baudrate keeps
				// its earlier value.
				int i = AvidUtil.parseInt(arg);
				if (i != Integer.MAX_VALUE)
				{
					serialPortBaudRate = i;

					out.println("option -b: Serial port baudrate="+serialPortBaudRate);
				} 
				else
				out.println("Invalid baudrate: " + arg);

				break;

			case 'm':
				// Assign OS serial port name to hardware name
				hardwarePort = arg;
				if (AvidUtil.isSet(hardwarePort))
				hardwarePort = hardwarePort.trim().toUpperCase();
				else
				System.out.println("Illegal arguement for \"-m "+arg+"\"");
				break;

			case 'p':
				//Set Radio Power ON state is Inverted (false).
				radioPowerOnState = false;
				System.out.println("option -p: Power ON state is Inverted (false)");
				break;

			case 'n':
				// Don't use M2M I/O
				useM2MIO = false;
				System.out.println("option -n: Don't use M2M I/O");
				break;

			case 'i':
				// The address is used only when the Symbol reader is first started.
				symbolReaderIP = arg;
				break;

			case 's':
				// Assign serial port name
				serialPort = arg;
				out.println("option -s: using Serial Port "+serialPort);
				break;

			case 'o':
				//Turn Radio Power ON
				turnRadioPowerOn = true;
				System.out.println("option -o: Turn Radio Power ON");
				break;
			
			case 'h':
			case '?':
				out.println("Valid options are:");
				out.println("[-b baudrate][-s serialPort][-m mapSerialPort][-o set radio power ON][-p set power on state inverted][-i Symbol XR400 reader IP]");
				// Help exits during option parsing, before onInitialization, so no port is mapped
				// and no hardware is touched.
				System.exit(0);
				break;

		}
	}

	/**
	* Initialize the application, mapping the serial port and setting up the M2M I/O
	*
	* @return Whether init was successful (always True)
	*/
	public boolean onInitialization()
	{
		out.println("IODevices Test Program  Ver. "+AvidUtil.getVersion(REVISION)+" "+AvidUtil.getKeyWordString(MODTIME));

		// With the default port name the radio is always powered. Giving -s with another name
		// leaves it to -o or to a RAD/EXT hardware name.
		if (serialPort.equals("serial3"))
		turnRadioPowerOn = true;

		// Map the OS serial port to a hardware device
		if (AvidUtil.isSet(hardwarePort))
		{
			// The name is normalised again so the prefix test is case-insensitive whichever way
			// hardwarePort was set.
			hardwarePort = hardwarePort.trim().toUpperCase();
			if (hardwarePort.startsWith("RAD") || hardwarePort.startsWith("EXT"))
			turnRadioPowerOn = true;

			try
			{
				// The mapping runs before the M2M I/O block because the RAD/EXT check above may
				// set turnRadioPowerOn, and that block reads it.
				if (Hardware_API.mapSerialPortHardware(serialPort, hardwarePort, true))
				System.out.println("option -m: "+serialPort + " mapped to device "+hardwarePort);
				else
				System.err.println("ERROR mapping "+serialPort + " to device "+hardwarePort);
			}
			catch (InvalidHardwareOperationException e) { System.err.println("InvalidHardwareOperationException in MapSerialPort: " + e.getMessage()); }
		}

		if (useM2MIO)
		{
			try
			{
				m2m_io = new M2M_IO();
				m2m_io.setLED(1, 2);
				m2m_io.setLED(2, 0);

				if (turnRadioPowerOn)
				{
					// The return value becomes the starting state for the command 10 toggle.
					radioPowerState = m2m_io.setRadioPwrOn(radioPowerOnState);
					
					if (radioPowerState)
					System.out.println("Radio Power ON");
					else
					System.out.println("ERROR turning Radio Power ON");
				}
			}
			catch (Error e)
			{
				System.out.println("\nERROR initializing M2M_IO in TestIODevices.onInitialization. " + e.toString());
				m2m_io = null;
				useM2MIO = false;
			}
		}
		else
		m2m_io = null;

		return true;
	}

	/**
	* return Command prompt to operator
	*
	* @return Command menu for the device currently being tested, or the main menu
	*/
	public String getCommandPrompt()
	{
		if (testSiritHFReader)
		return "\nEnter Command:\n1. Read Tags\n2. Read Tags until enter\n3. Write Tag Data\n9. Main Test Menu";
		else if (testSiritUHFReader)
		return "\nEnter Command:\n1. Read Class 0 Tags\n2. Read Tags until enter\n3. Set PowerLevel\n4. Set ModDepth\n5. Set Hop/Repeat to N\n9. Main Test Menu";
		else if (testSymbolXR400Reader)
		return "\nEnter Command:\n1. Read Tags, Enter command number followed by antenna number (1-4)\n2.Write Tag\n3.Set Initial Parameters.\n4.Get Parameters, Enter command number followed by antenna number (1-4).\n9. Main Test Menu";
		else
		{
			// The main menu omits command 4, though onCommand accepts it.
			StringBuffer tempStr = new StringBuffer(256);
			tempStr.append("\nEnter Command:\n1. NMEA GPS Receiver Test");
			tempStr.append("\n2. Sirit OEM-400 HF Reader Test\n3. Sirit OEM-200 UHF Reader Test");
			tempStr.append("\n10. Toggle RDD_PWRON line");
			return tempStr.toString();
		}
	}

	/**
	* Command Process for the Test Program - Execute command entered by operator from command prompt
	*
	* @param cmd command number the user has typed in
	* @param commandLineToks tokens of the command line typed in
	*/
	public void onCommand(int cmd,String[] commandLineToks)  throws Exception
	{
		if (testSiritHFReader)
		{
			switch (cmd)
			{
				case 1: // Read HF Tags
				{
					out.println("Reading HF RFID Tags");
					String readTagID = rfidHFReader.readTagID();
					// An ID of three characters or fewer is treated the same as null: no tag read.
					if (readTagID != null && readTagID.length() > 3)
					{
						String readTagDataStr = rfidHFReader.readTagDataString();
						if (readTagDataStr != null && readTagDataStr.length() > 0)
						readTagID += " " + readTagDataStr;
						out.println("Read Tag=" + readTagID);
					} 
					else
					out.println("No Tag Read or Error reading Tag");
					return;
				}

				case 2: // Read HF Tags until enter key pressed
				{
					out.println("Reading HF RFID Tags until Enter pressed");

					// The loop ends once any byte is waiting on System.in. The Enter key is not
					// read here, so it stays in the input stream.
					the_loop:
					while (System.in.available() == 0)
					{
						String readTagID = rfidHFReader.readTagID();
						if (readTagID != null && readTagID.length() > 3)
						{
							String readTagDataStr = rfidHFReader.readTagDataString();
							if (readTagDataStr != null && readTagDataStr.length() > 0)
							readTagID += " " + readTagDataStr;
							out.println("Read Tag=" + readTagID);
						} 
						else
						continue the_loop;
					}
					return;
				}

				case 3: // write HF Tag data
				{
					out.print("Enter Data to write to RFID Tag > ");
					String dataToWrite = AvidUtil.readLine(in);

					out.println();
					if (AvidUtil.isSet(dataToWrite))
					{
						int writeStatus = rfidHFReader.writeTagDataBlockString(dataToWrite);
						out.println("Wrote tag, status = " + writeStatus);
					}
					return;
				}

				// Clearing the flag returns to the main menu. The fall-through then also prints
				// the invalid-command message.
				case 9: // Back to AVITEST menu
				{
					testSiritHFReader = false;
					// falls through
				}

				default:
				out.println("Please enter a valid command");
			}
		}
		else if (testSiritUHFReader)
		{
			switch (cmd)
			{
				case 1: // Read Class 0 UHF Tags
				{
					out.println("Reading UHF RFID Tags");
					// Command 1 repeats as many times as the reader's repeatReadTags (20 after
					// start, changed by command 5). Command 2 does one pass per loop.
					doUHFReaderTags(rfidUHFReader.repeatReadTags);
					return;
				}

				case 2: // Read Class 0 UHF Tags until enter key pressed
				{
					out.println("Reading UHF RFID Tags until Enter pressed");

					while (System.in.available() == 0)
					doUHFReaderTags(1);
					return;
				}

				case 3: // Set Power Level 0-100
				{
					if (commandLineToks.length == 2)
					{
						int PowerLevel = AvidUtil.parseInt(commandLineToks[1]);
						out.println("Setting PowerLevel (0-100) to " + PowerLevel);

						int ret = rfidUHFReader.setPowerLevel(0, PowerLevel);
						if (ret >= 0)
						out.println("Power Level Set to " + ret);
						else
						out.println("ERROR Setting Power Level");
					} 
					else
					out.println("ERROR Command must be followed by the power level (0-100)");

					return;
				}

				case 4: // Set ModDepth
				{
					if (commandLineToks.length == 2)
					{
						int modLevel = AvidUtil.parseInt(commandLineToks[1]);
						out.println("Setting ModDepthl (0-1006) to " + modLevel);

						int ret = rfidUHFReader.setModDepth(0, modLevel);
						if (ret >= 0)
						out.println("Mod Depth Set to " + ret);
						else
						out.println("ERROR Setting Mod Depth");
					} 
					else
					out.println("ERROR Command must be followed by the modulation depth level (0-100)");

					return;
				}

				case 5: // Set Hop/Repeat Count
				{
					if (commandLineToks.length == 2)
					{
						int hopLevel = AvidUtil.parseInt(commandLineToks[1]);
						out.println("Setting Hop/Repeat to " + hopLevel);

						rfidUHFReader.setRepeatReadTags(hopLevel);
					} 
					else
					out.println("ERROR Command must be followed by the hop/repeat count number");

					return;
				}

				case 9: // Back to AVITEST menu
				{
					testSiritUHFReader = false;
					// falls through
				}

				default:
				out.println("Please enter a valid command");
			}
		}
		else if (testSymbolXR400Reader)
		{
			switch(cmd)
			{
				case 1: // Read GEN 2 Tags
				{
					out.println("Reading GEN 2 RFID Tags");

					if (commandLineToks.length == 2)
					{
						int antennaNum = AvidUtil.parseInt(commandLineToks[1]);
						out.println("Getting reading from antenna " + antennaNum);

						// Antennas 1-4 map to indexes 0-3. Any other number, including an
						// unparsable one, is rejected without calling the reader.
						int antennaIndex = 0;
						boolean goodReading = true;
						switch (antennaNum)
						{
							case 1:
							antennaIndex = 0;
							break;
							case 2:
							antennaIndex = 1;
							break;
							case 3:
							antennaIndex = 2;
							break;
							case 4:
							antennaIndex = 3;
							break;
							default:
							out.println("ERROR, Invalid antenna number");
							goodReading = false;
							break;
						}
						if (goodReading)
						rfidSymbolReader.readTagIDs(antennaIndex);
					} 
					else
					out.println("ERROR Command must be followed by the antenna number)");

					return;
				}

				case 2: // Write GEN 2 Tags
				{
					out.println("Wrting Tags - NOT IMPLEMENTED!");
					return;
				}

				case 3: // Set Intial Parameters
				{
					rfidSymbolReader.setAntennaParams();
					return;
				}

				case 4: // Get Initial Parameters
				{
					if (commandLineToks.length == 2)
					{
						int antennaNum = AvidUtil.parseInt(commandLineToks[1]);
						out.println("Getting reading from antenna " + antennaNum);

						int antennaIndex = 0;
						boolean goodReading = true;
						switch (antennaNum)
						{
							case 1:
							antennaIndex = 0;
							break;
							case 2:
							antennaIndex = 1;
							break;
							case 3:
							antennaIndex = 2;
							break;
							case 4:
							antennaIndex = 3;
							break;
							default:
							out.println("ERROR, Invalid antenna number");
							goodReading = false;
							break;
						}
						if (goodReading)
						rfidSymbolReader.getParams(antennaIndex);
					} 
					else
					out.println("ERROR Command must be followed by the antenna number)");

					return;
				}

				case 9: // Back to AVITEST menu
				{
					testSymbolXR400Reader = false;
					// falls through
				}

				default:
				out.println("Please enter a valid command");
			}
		}
		else
		{
			switch (cmd)
			{
				case 1: // NMEA GPS Receiver Test
				{
					out.println("\nStarting GPS acquisition...");

					if (gpsNmeaReceiver == null)
					gpsNmeaReceiver = new GPS_NMEA_Receiver();

					// Settings are applied only before the first successful start. A started
					// receiver keeps its earlier port and rate.
					if (!gpsNmeaReceiver.isStarted())
					{
						// A baudrate of 0 means -b was not given, so the GPS default of 4800 is
						// stored for later starts. The HF and UHF readers use fixed rates of 38400
						// and 115200 and ignore -b.
						if (serialPortBaudRate == 0)
						{
							serialPortBaudRate = 4800;
						}

						// Setup IO device props
						gpsNmeaReceiver.setSerialPortName(serialPort);
						gpsNmeaReceiver.setSerialBaudRate(serialPortBaudRate);
						gpsNmeaReceiver.setSerialPortTimeout(4000);
						gpsNmeaReceiver.setGpsInitString(null);
						gpsNmeaReceiver.setGpsStartStringt(null);
						gpsNmeaReceiver.setPollingInterval(0);
						// start the GPS board
						gpsNmeaReceiver.start(null);
					}

					GPSData gpsData = new GPSData();
					int gpsStatus = gpsNmeaReceiver.readGPSLocation(gpsData, 2, 20000);

					// Only status 3 counts as a good reading. Every other value is shown through
					// GetErrorString.
					if (gpsStatus == 3)
					{

						StringBuffer s = new StringBuffer(256);

						s.append("GPS Reading");
						s.append(" Valid=").append(gpsData.validReading);

						// These are bit tests on dataType. Any of bits 0x01, 0x02 or 0x04 prints
						// the position, 0x02 adds altitude, and 0x04 or 0x08 adds speed and
						// direction. For example, 0x02 prints position and altitude, while 0x08
						// prints only speed and direction.
						if ((gpsData.dataType & 0x07) > 0) {
							s.append(" Lat=").append(gpsData.latitude).append(gpsData.latitudeDirection);
							s.append("/").append(gpsData.getLatitudeDecimalDegrees());
							s.append(" Long=").append(gpsData.longitude).append(gpsData.longitudeDirection);
							s.append("/").append(gpsData.getLongitudeDecimalDegrees());
						}

						if ( (gpsData.dataType & 0x02) > 0)
						s.append(" Alt=").append(gpsData.altitude);

						if ( (gpsData.dataType & 0x0C) > 0)
						{
							s.append(" Speed=").append(gpsData.speed);
							s.append(" Dir=").append(gpsData.direction);
						}

						s.append(" taken at ");
						if (gpsData.datestamp != null)
						s.append(gpsData.datestamp).append(" ");
						if (gpsData.timestamp != null)
						s.append(gpsData.timestamp);

						out.println(s.toString());
					} else {
						out.println("Error acquiring GPS "+AVIDirectorApp.GetErrorString(gpsStatus));
					}
					break;
				}

				case 2: // Sirit OEM-400 HF Reader Test
				{
					out.println("\nInitializing Sirit OEM-400 HF RFID Reader Test");

					if (rfidHFReader == null)
					rfidHFReader = new Sirit_OEM400_RFIDReader();

					if (!rfidHFReader.isStarted())
					{
						rfidHFReader.setSerialPortName(serialPort);
						rfidHFReader.setSerialBaudRate(38400);
						rfidHFReader.setSerialPortTimeout(3000);
						rfidHFReader.setPollingInterval(0);
						rfidHFReader.setTagType("ISO");
						// start the HF RFID reader board
						rfidHFReader.start(null);
					}

					// If this was started OK, change to testing the HF RFID reader
					if (rfidHFReader.isStarted())
					{
						out.println("Initialized OK");
						testSiritHFReader = true;
					} else
					out.println("Error initializing");
					break;
				}

				case 3: // Sirit OEM-200 UHF Reader Test
				{
					out.println("\nInitializing Sirit OEM-200 UHF RFID Reader Test");

					if (rfidUHFReader == null)
					rfidUHFReader = new Sirit_OEM200_RFIDReader();

					if (!rfidUHFReader.isStarted())
					{
						rfidUHFReader.setSerialPortName(serialPort);
						rfidUHFReader.setSerialBaudRate(115200);
						rfidUHFReader.setSerialPortTimeout(3000);
						rfidUHFReader.setPollingInterval(0);
						rfidUHFReader.setTagType(0);
						rfidUHFReader.setRepeatReadTags(20);
						rfidUHFReader.start(null);
					}

					// If this was started OK, change to testing the UHF RFID reader
					if (rfidUHFReader.isStarted())
					{
						out.println("Initialized OK");
						testSiritUHFReader = true;
					} else
					out.println("Error initializing");
					break;
				}

				case 4: // Symbol XR400 RFID Reader Test
				{
					out.println("\nInitializing Symbol XR400 RFID Reader Test");

					if (rfidSymbolReader == null)
					rfidSymbolReader = new Symbol_XR400_RFIDReader();

					if (!rfidSymbolReader.isStarted())
					{
						rfidSymbolReader.setIP(symbolReaderIP);
						rfidSymbolReader.setScoketTimeout(20000);
						rfidSymbolReader.setPollingInterval(0);
						rfidSymbolReader.setSocketPort(3000);
						rfidSymbolReader.start(null);
					}

					// If this was started OK, change to testing RFID reader
					if(rfidSymbolReader.isStarted())
					{
						out.println("Initialized OK");
						testSymbolXR400Reader = true;
					}
					else
					out.println("Error initializing");
					break;
				}

				case 10:
				{
					// The state flips even without M2M I/O, so the printed value can differ from
					// the real line. Power off writes the inverse of the configured ON level, so
					// -p inverts both directions.
					radioPowerState = !radioPowerState;
					if (useM2MIO)
					{
						if (radioPowerState)
						{
							m2m_io.setLED(1, 1);
							m2m_io.setRadioPwrOn(radioPowerOnState);
							m2m_io.setLED(1, 2);
		                } 
						else
						{
							m2m_io.setRadioPwrOn(!radioPowerOnState);
							m2m_io.setLED(1, 0);
						}
					} 

					System.out.println("Set Radio power to "+radioPowerState);

					break;
				}

				default:
				out.println("Please enter a valid command");
			}
		}

	}

	/**
	 * Only readers that were created are stopped. The M2M I/O and the radio power line are left in
	 * their current state.
	 */
	public void onExit()
	{
		if (gpsNmeaReceiver != null)
		{
			gpsNmeaReceiver.stop();
			gpsNmeaReceiver = null;
		}
		if (rfidUHFReader != null)
		{
			rfidUHFReader.stop();
			rfidUHFReader = null;
		}
		if (rfidHFReader != null)
		{
			rfidHFReader.stop();
			rfidHFReader = null;
		}
		if (rfidSymbolReader != null)
		{
			rfidSymbolReader.stop();
			rfidSymbolReader = null;
		}
		out.println("Exiting Test Program.");

	}


	/**
	* do the UHF RFID Read and output the results
	*/
	private void doUHFReaderTags(int repeat) throws Exception
	{
		RFID_Data tagdata = rfidUHFReader.readRFIDTags(0, repeat);

		// A null result and a non-zero errorCode are reported separately, and nothing is printed
		// per tag.
		if (tagdata != null)
		{
			if (tagdata.errorCode == 0)
			{
				out.println("Read " + tagdata.numberTags + " RFID tags at " + AvidUtil.getDateTimeString(tagdata.timestamp));
				if (tagdata.numberTags > 0)
				{
					// sort the tag ID strings in string order
					String sorttags[] = new String[tagdata.numberTags];
					for (int i = 0; i < tagdata.numberTags; i++)
					{
						sorttags[i] = tagdata.tags[i].id;
					}

					AvidUtil.sortStringArray(sorttags);

					for (int i = 0; i < tagdata.numberTags; i++)
					{
						out.println((i+1)+" "+sorttags[i]);
					}
				}
			} else
			out.println("ERROR Code = " + tagdata.errorCode);
		} else
		out.println("ERROR Reading tags, nothing returned");

	}


	/**
	 * An interrupt ends the wait early, and the caller is not told.
	 */
	public static final void waitHereMs(int milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {}
	}

	/**
	 * Seconds are scaled to milliseconds, so 3 gives 3000. Values above 2147483 overflow int, and
	 * a negative product makes Thread.sleep throw IllegalArgumentException.
	 */
	public static final void waitHere (int seconds)
	{
		waitHereMs (seconds * 1000);
	}

	public static void main(String[] args)
	{
		try
		{
			Thread.currentThread().setName("TestIODevices");

			radioPowerOnState =true;
			// Static fields must be set before TestMain.main runs, because the options are handled
			// inside that call. Setting radioPowerOnState to true here means only -p can make it
			// false. In the usual getopt form, b, i, m and s take an argument; h, n, o, p and ?
			// take none.
			TestMain.main(new TestIODevices(),args,"b:hi:m:nops:?");
		}
		catch (Exception e)
		{
			System.out.println("TestIODevices.main Exception. "+e.toString());
			e.printStackTrace();
		}
	}

}
