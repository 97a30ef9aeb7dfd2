import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brivonia.avidirector.AppHarness;
import com.brivonia.avidirector.PtyPair;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.iodevice.M2M_IODevice;
import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

/**
 * The M2Mlets at their jobs, all in one start of the application as M2MApp makes it, each named
 * in the configuration by its class name: Modbus_M2Mlet polls a j2mod Modbus RTU slave, Robot_Demo_M2Mlet
 * answers on its TCP port and drives its outputs, Delfi_M2Mlet and SerialPort_M2Mlet forward what their
 * serial port reads with a tag from their (played) Sirit OEM-400 reader, Bus_M2Mlet reports its HVC3
 * button with the (played) GPS position, and Modbus_M2Mlet is also the default M2Mlet.
 * The devices are the other ends of socat pairs; the portal is the harness' pty end.
 */
public class M2MletsTest
{
	static AppHarness harness;
	static PtyPair delfiPty, delfiRfidPty, serialPty, serialRfidPty, gpsPty;
	/// The Modbus slave reads its end of the pair itself
	static final String modbusCodeEnd = "/tmp/m2mlets-modbus-" + ProcessHandle.current().pid() + "-code";
	static final String modbusSlaveEnd = "/tmp/m2mlets-modbus-" + ProcessHandle.current().pid() + "-slave";
	static Process modbusSocat;
	static ModbusSlave slave;
	static int robotPort;
	static volatile boolean devicesRunning = true;

	/// Lines that came to the portal and no test has taken yet
	static final List<String> portalLines = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception
	{
		modbusSocat = PtyPair.startSocat(modbusCodeEnd, modbusSlaveEnd);
		delfiPty = new PtyPair("m2mlets-delfi");
		delfiRfidPty = new PtyPair("m2mlets-delfi-rfid");
		serialPty = new PtyPair("m2mlets-serial");
		serialRfidPty = new PtyPair("m2mlets-serial-rfid");
		gpsPty = new PtyPair("m2mlets-gps");
		startModbusSlave();
		/// The Modbus port was used before with its 8E1, as by an earlier run: the first update opens it again
		SerialPort used = SerialPort.getCommPort(modbusCodeEnd);
		used.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.EVEN_PARITY);
		assertTrue(used.openPort());
		used.closePort();
		startSiritReader(delfiRfidPty, "DELFI01");
		startSiritReader(serialRfidPty, "SERPORT1");
		startGps();
		ServerSocket free = new ServerSocket(0);
		robotPort = free.getLocalPort();
		free.close();

		StringBuilder ini = new StringBuilder();
		ini.append("MODBUS=Modbus_M2Mlet\n"
				+ "MODBUS.SERIAL_PORT=" + modbusCodeEnd + "\n"
				+ "MODBUS.UPDATE_INTERVAL=1000\n"
				+ "MODBUS.MODBUS_DEVICE=1\n"
				+ "MODBUS.MODBUS_START_ADDRESS=400001\n"
				+ "MODBUS.MODBUS_NAMES=current,volts,watts\n"
				+ "MODBUS.MODBUS_READ_EVEN_NUMBER=true\n"
				+ "MODBUS.MODBUS_START_ADDRESS1=2\n"
				+ "MODBUS.MODBUS_NAMES1=pump,fan\n"
				+ "MODBUS.MODBUS_START_ADDRESS2=100001\n"
				+ "MODBUS.MODBUS_NAMES2=door\n"
				+ "MODBUS.MODBUS_START_ADDRESS3=300002\n"
				+ "MODBUS.MODBUS_NAMES3=temp\n"
				+ "MODBUS.MODBUS_START_ADDRESS4=800005\n"
				+ "MODBUS.MODBUS_NAMES4=energy\n"
				+ "MODBUS.MODBUS_START_ADDRESS5=800007\n"
				+ "MODBUS.MODBUS_NAMES5=power\n"
				+ "MODBUS.MODBUS_FLOATING5=true\n"
				+ "MODBUS.MODBUS_START_ADDRESS6=300050\n"
				+ "MODBUS.MODBUS_NAMES6=missing\n"
				+ "ROBOT=Robot_Demo_M2Mlet\n"
				+ "ROBOT.SOCKET_LISTEN_PORT=" + robotPort + "\n"
				+ "DELFI=Delfi_M2Mlet\n"
				+ "DELFI.RS232_PORT=" + delfiPty.codeEnd + "\n"
				+ "DELFI.RFID_PORT=" + delfiRfidPty.codeEnd + "\n"
				+ "SERIALPORT=SerialPort_M2Mlet\n"
				+ "SERIALPORT.RS232_PORT=" + serialPty.codeEnd + "\n"
				+ "SERIALPORT.RFID_PORT=" + serialRfidPty.codeEnd + "\n"
				+ "BUS=com.brivonia.avidirector.Bus_M2Mlet\n"
				+ "M2MIODEVICE.HVC3=LOAD\n"
				+ "GPS=com.brivonia.avidirector.iodevice.GPS_NMEA_Receiver\n"
				+ "GPS.SERIAL_PORT=" + gpsPty.codeEnd + "\n"
				+ "GPS.SERIAL_PORT_TIMEOUT=5000\n"
				+ "MLET=avid.New_M2Mlet\n"
				+ "DEFAULT_M2MLET=MODBUS\n");
		for (int port = 1; port <= 18; port++)
			if (port < 7 || port > 10) ini.append("M2MIODEVICE.TTL" + port + "=LOAD\n");
		harness = new AppHarness("M2MletsTest", ini.toString());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		devicesRunning = false;
		if (harness != null) harness.close();
		if (slave != null) slave.close();
		if (modbusSocat != null) modbusSocat.destroy();
		for (PtyPair pty : new PtyPair[] { delfiPty, delfiRfidPty, serialPty, serialRfidPty, gpsPty })
			if (pty != null) pty.close();
	}

	// The jobs *******************************************************************************

	@Test
	public void modbusReadingsReachThePortal() throws Exception
	{
		assertPercept("current", "120");
	}

	@Test
	public void modbusUnitSetByThePortalIsPolledNext() throws Exception
	{
		/// Unit 2 holds what unit 1 holds, but 121 as its first register
		SimpleProcessImage unit1 = (SimpleProcessImage) slave.getProcessImage(1);
		SimpleProcessImage unit2 = new SimpleProcessImage(2);
		for (int i = 0; i < unit1.getDigitalOutCount(); i++) unit2.addDigitalOut(unit1.getDigitalOut(i));
		for (int i = 0; i < unit1.getDigitalInCount(); i++) unit2.addDigitalIn(unit1.getDigitalIn(i));
		for (int i = 0; i < unit1.getInputRegisterCount(); i++) unit2.addInputRegister(unit1.getInputRegister(i));
		unit2.addRegister(new SimpleRegister(121));
		for (int i = 1; i < unit1.getRegisterCount(); i++) unit2.addRegister(unit1.getRegister(i));
		slave.addProcessImage(2, unit2);

		harness.send("<msg><Command name=\"setConfiguration\" seq=\"14\"><Property name=\"MODBUS.MODBUS_DEVICE\" value=\"2\"/></Command></msg>");
		try
		{
			assertResponse("14", "0", "MODBUS.MODBUS_DEVICE changed from 1 to 2");
			/// the M2Mlet polls every 15 s
			String current = awaitPortal("address=\"current\" value=\"121\"");
			if (current == null) current = awaitPortal("address=\"current\" value=\"121\"");
			assertNotNull("unit 2 never polled", current);
		}
		finally
		{
			harness.send("<msg><Command name=\"setConfiguration\" seq=\"15\"><Property name=\"MODBUS.MODBUS_DEVICE\" value=\"1\"/></Command></msg>");
			assertResponse("15", "0", "MODBUS.MODBUS_DEVICE changed from 2 to 1");
		}
	}

	@Test
	public void robotAnswersOnItsPortAndDrivesItsOutputs() throws Exception
	{
		RobotClient client = new RobotClient("T1");
		try
		{
			int mark = client.frames.size();
			client.send("\u0002TTL3|WRITEDOUT|1\u0003\u0002SENSORS.ALL|READ\u0003");
			int end = client.indexOf(mark, "TTL12|");
			assertTrue(client.frames.toString(), client.frames.subList(mark, end).contains("TTL3|Percept|1"));
			assertEquals(1, Hardware_API.readPortPin(0, M2M_IODevice.TTL3));

			/// The motors run about 0.9 s, then stop (high is off); the answer to READ comes after that
			client.send("\u0002ROBOT.TURN_LEFT|WRITE\u0003\u0002SENSORS.ALL|READ\u0003");
			assertTrue("left motor never ran", waitForPin(M2M_IODevice.TTL17, 0));
			assertTrue(client.indexOf(end + 1, "TTL12|") > 0);
			assertEquals("left motor off", 1, Hardware_API.readPortPin(0, M2M_IODevice.TTL17));
			assertEquals("right motor off", 1, Hardware_API.readPortPin(0, M2M_IODevice.TTL15));
			assertEquals("left motor reverse", 1, Hardware_API.readPortPin(0, M2M_IODevice.TTL18));
			assertEquals("right motor forward", 0, Hardware_API.readPortPin(0, M2M_IODevice.TTL16));
		}
		finally
		{
			client.close();
		}
	}

	/** The session of a client that leaves before it names its DEVICEID ends */
	@Test
	public void robotEndsTheSessionOfAClientThatLeaves() throws Exception
	{
		Socket socket = new Socket("127.0.0.1", robotPort);
		assertTrue("no session", waitForSession(true));
		socket.close();
		assertTrue("the session runs on after its client left", waitForSession(false));
	}

	/** Waits up to 10 s until a session of a client without DEVICEID runs, or none does */
	static boolean waitForSession(boolean running) throws InterruptedException
	{
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(100))
		{
			boolean found = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				found |= t.getName().equals("TCPSocket[127.0.0.1]");
			if (found == running) return true;
		}
		return false;
	}

	@Test
	public void delfiSendsWhatItReadsWithTheTag() throws Exception
	{
		delfiPty.write("CARGO 42\u0005\u001bi");
		assertEquals("?RFID=DELFI01\\&DATA=CARGO 42", awaitPortal("RFID=DELFI01"));
	}

	@Test
	public void serialPortSendsWhatItReadsWithTheTag() throws Exception
	{
		serialPty.write("PALLET 7\u0005\u001bi");
		assertEquals("?RFID=SERPORT1\\&DATA=PALLET 7", awaitPortal("RFID=SERPORT1"));
	}

	@Test
	public void busReportsItsButtonWithThePosition() throws Exception
	{
		Hardware_API.writePortPin(0, M2M_IODevice.HVC3, 1);
		assertTrue("button never read up", waitForReading(M2M_IODevice.HVC3, 1)); // held up until polled, then pressed
		Hardware_API.writePortPin(0, M2M_IODevice.HVC3, 0);
		String button = awaitPortal("address=\"HVC3\"");
		assertNotNull("no button percept", button);
		assertTrue(button, button.contains("value=\"0\"") && button.contains("perceptType=\"bit\""));
		String location = awaitPortal("perceptType=\"location\"");
		assertNotNull("no location percept", location);
		assertTrue(location, location.contains("49.274166,-123.185333"));
	}

	@Test
	public void commandsWithoutAddressReachTheDefaultM2Mlet() throws Exception
	{
		harness.send("<msg><Command name=\"configurationQuery\" seq=\"11\"><Property name=\"MODBUS.MODBUS_NAMES\"/></Command></msg>");
		assertResponse("11", "0", "current,volts,watts");
		harness.send("<msg><Command name=\"setConfiguration\" seq=\"12\"><Property name=\"MLET.SERVER\" value=\"127.0.0.1\"/></Command></msg>");
		assertResponse("12", "0", "MLET.SERVER set to 127.0.0.1");
		harness.send("<msg><Command name=\"turnOn\" seq=\"13\"/></msg>");
		assertResponse("13", "5", "Unimplemented Control");
	}

	@Test
	public void responseFromThePortalReachesTheDefaultM2Mlet() throws Exception
	{
		harness.send("<msg td=\"PORTAL\"><Response seq=\"17\" resultCode=\"0\"/></msg>");
		assertResponse("17", "5", "Unimplemented Response");
	}

	/** A setConfiguration Property without a value is refused, by an M2Mlet and by an IO device; the key keeps its value */
	@Test
	public void setConfigurationWithoutValueKeepsTheKey() throws Exception
	{
		harness.send("<msg><Command name=\"setConfiguration\" seq=\"16\"><Property name=\"MODBUS.MODBUS_NAMES\"/></Command></msg>");
		assertResponse("16", "6", "Unknown proprety name");
		assertEquals("current,volts,watts", harness.app.getConfigurationItem("MODBUS.MODBUS_NAMES"));
		harness.send("<msg><Command name=\"setConfiguration\" address=\"GPS_NMEA_RECEIVER\" seq=\"18\"><Property name=\"SERIAL_PORT_TIMEOUT\"/></Command></msg>");
		assertResponse("18", "6", "Unknown proprety name");
		assertEquals("5000", harness.app.getConfigurationItem("GPS.SERIAL_PORT_TIMEOUT"));
	}

	// The rules they rest on *****************************************************************

	/** Each register type is read with its own function; an even read may read one value more than it names */
	@Test
	public void modbusRegisterTypes() throws Exception
	{
		assertPercept("volts", "230");
		assertPercept("watts", "2760");     // third of three names, read as four registers
		assertPercept("pump", "0");         // coil 2
		assertPercept("fan", "1");          // coil 3
		assertPercept("door", "1");         // discrete input 1
		assertPercept("temp", "-5");        // input register 2
		assertPercept("energy", "100000");  // 32 bit holding registers 5-6
		assertPercept("power", "12.5");     // 32 bit float in holding registers 7-8
	}

	/** A register the slave does not have is answered by a Response 4 at the portal, sent with the update that failed */
	@Test
	public void modbusReadErrorReachesThePortal() throws Exception
	{
		String response = awaitPortal(" at 50 ");
		assertNotNull("no Response for the missing register", response);
		assertTrue(response, response.contains("<Response") && response.contains("resultCode=\"4\""));
		assertTrue("held back until the next good read: " + response, !response.contains("<Percept"));
	}

	/** A message ends with 0x05 followed by ESC 'i'; anything else after the 0x05 drops what was read */
	@Test
	public void rs232Framing() throws Exception
	{
		delfiPty.write("OLD\u0005XNOT\u0005\u001bXNEW\u0005\u001bi");
		assertEquals("?RFID=DELFI01\\&DATA=NEW", awaitPortal("RFID=DELFI01"));
		serialPty.write("OLD\u0005XNOT\u0005\u001bXNEW\u0005\u001bi");
		assertEquals("?RFID=SERPORT1\\&DATA=NEW", awaitPortal("RFID=SERPORT1"));
	}

	/** Frames may come several in one packet, with noise before them, in any case; outputs are echoed to the other clients */
	@Test
	public void robotFrames() throws Exception
	{
		RobotClient writer = new RobotClient("W1");
		RobotClient other = new RobotClient("W2");
		try
		{
			writer.send("noise\u0002ttl4|writedout|1\u0003\u0002ttl2|WriteAout|33\u0003");
			assertTrue(other.indexOf(0, "TTL4|Percept|1") >= 0);
			assertTrue(other.indexOf(0, "TTL2|Percept|33") >= 0);
			assertEquals(1, Hardware_API.readPortPin(0, M2M_IODevice.TTL4));

			/// The writer's frames up to the end of its READ answer hold no echo
			writer.send("\u0002SENSORS.ALL|READ\u0003");
			writer.indexOf(writer.indexOf(0, "TTL2|Percept|33"), "TTL12|");
			assertEquals(writer.frames.toString(), 1, writer.count("TTL2|Percept|33"));
			assertEquals(writer.frames.toString(), 1, writer.count("TTL4|Percept|1"));
		}
		finally
		{
			writer.close();
			other.close();
		}
	}

	// Helpers ********************************************************************************

	static void assertPercept(String name, String value) throws Exception
	{
		assertNotNull("no percept " + name + "=" + value, awaitPortal("address=\"" + name + "\" value=\"" + value + "\""));
	}

	static void assertResponse(String seq, String resultCode, String message) throws Exception
	{
		String response = awaitPortal("seq=\"" + seq + "\"");
		assertNotNull("no response " + seq, response);
		assertTrue(response, response.contains("resultCode=\"" + resultCode + "\"") && response.contains(message));
	}

	/**
	 * The first portal line containing the text, null after 15 s. The text is taken out of the line kept:
	 * the rest of it (other percepts of one message) stays there for the other tests.
	 */
	static String awaitPortal(String text) throws Exception
	{
		long deadline = System.currentTimeMillis() + 15000;
		while (true)
		{
			for (int i = 0; i < portalLines.size(); i++)
			{
				String line = portalLines.get(i);
				int at = line.indexOf(text);
				if (at >= 0)
				{
					portalLines.set(i, line.substring(0, at) + line.substring(at + text.length()));
					return line;
				}
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return null;
			receivePortalLine(left);
		}
	}

	static void receivePortalLine(long timeoutMs) throws Exception
	{
		String line = harness.portal.readLine(timeoutMs);
		if (line != null)
		{
			portalLines.add(line);
		}
	}

	static boolean waitForPin(int pin, int level) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 5000;
		while (Hardware_API.readPortPin(0, pin) != level)
		{
			if (System.currentTimeMillis() > deadline) return false;
			Thread.sleep(1);
		}
		return true;
	}

	/** Waits up to 15 s until the last value the port's poller read is the level */
	static boolean waitForReading(int port, double level) throws Exception
	{
		Field lastValue = M2M_IODevice.class.getDeclaredField("lastValue");
		lastValue.setAccessible(true);
		M2M_IODevice device = harness.app.getM2M_IODevice(port);
		long deadline = System.currentTimeMillis() + 15000;
		while (lastValue.getDouble(device) != level)
		{
			if (System.currentTimeMillis() > deadline) return false;
			Thread.sleep(1);
		}
		return true;
	}

	/** The Modbus slave (unit 1) on the test end of the Modbus pair */
	static void startModbusSlave() throws Exception
	{
		SimpleProcessImage image = new SimpleProcessImage(1);
		boolean[] coils = { true, false, true, true };
		for (int i = 0; i < coils.length; i++)
			image.addDigitalOut(new SimpleDigitalOut(coils[i]));
		image.addDigitalIn(new SimpleDigitalIn(true));
		image.addInputRegister(new SimpleInputRegister(7));
		image.addInputRegister(new SimpleInputRegister(-5));
		/// 120 230 2760 9, then 100000 and 12.5f as two registers each, low word first
		int[] registers = { 120, 230, 2760, 9, 0x86A0, 0x0001, 0x0000, 0x4148 };
		for (int i = 0; i < registers.length; i++)
			image.addRegister(new SimpleRegister(registers[i]));

		SerialParameters parameters = new SerialParameters();
		parameters.setPortName(modbusSlaveEnd);
		parameters.setBaudRate(9600);
		parameters.setDatabits(8);
		parameters.setParity(0); // a pseudo-terminal carries no parity
		parameters.setStopbits(1);
		parameters.setEncoding(Modbus.SERIAL_ENCODING_RTU);
		parameters.setEcho(false);
		slave = ModbusSlaveFactory.createSerialSlave(parameters);
		slave.addProcessImage(1, image);
		slave.open();
	}

	/**
	 * Plays a Sirit OEM-400 reader with one ISO tag on the test end of the pair: packets are
	 * [0x01][length lo][length hi][command ...][checksum][~checksum], the length counting the whole packet.
	 */
	static void startSiritReader(final PtyPair pty, final String tag) throws IOException
	{
		Thread reader = new Thread("Sirit " + tag)
		{
			public void run()
			{
				try
				{
					while (devicesRunning)
					{
						if (pty.read(200) != 0x01) continue;
						byte[] head = pty.read(2, 5000);
						if (head == null) continue;
						int length = (head[0] & 0xFF) | (head[1] & 0xFF) << 8;
						byte[] packet = new byte[Math.max(length, 3)];
						byte[] rest = pty.read(packet.length - 3, 5000);
						if (rest == null) continue;
						System.arraycopy(rest, 0, packet, 3, rest.length);
						byte[] answer;
						if ((packet[6] & 0xFF) == 0xF0) answer = new byte[10]; // init
						else if ((packet[6] & 0xFF) == 0x60 && packet[9] == 0x20) // read ISO block
						{
							answer = new byte[16];
							for (int i = 0; i < 4; i++)
							{
								int index = packet[10] * 4 + i;
								answer[8 + i] = index < tag.length() ? (byte) tag.charAt(index) : 0;
							}
						}
						else continue;
						answer[0] = 0x01;
						answer[1] = (byte) answer.length;
						pty.write(answer);
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Plays a GPS receiver: a GLL sentence every 200 ms */
	static void startGps() throws IOException
	{
		Thread gps = new Thread("GPS")
		{
			public void run()
			{
				try
				{
					while (devicesRunning)
					{
						gpsPty.write("$GPGLL,4916.45,N,12311.12,W,225444,A*31\r\n");
						Thread.sleep(200);
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		gps.setDaemon(true);
		gps.start();
	}

	/** A client of the Robot demo's TCP port, named by DEVICEID (only named clients get frames, all of them) */
	static class RobotClient
	{
		final Socket socket;
		final InputStream in;

		/// The frames (STX ... ETX) received, in order
		final List<String> frames = new ArrayList<String>();

		RobotClient(String deviceId) throws Exception
		{
			socket = new Socket("127.0.0.1", robotPort);
			socket.setSoTimeout(15000);
			in = socket.getInputStream();
			/// The DEVICEID frame is taken when READ answers to this client (TTL12 is its last frame)
			send("\u0002|DEVICEID|" + deviceId + "\u0003\u0002SENSORS.ALL|READ\u0003");
			assertTrue("no answer to " + deviceId, indexOf(0, "TTL12|") >= 0);
		}

		void send(String frames) throws IOException
		{
			socket.getOutputStream().write(frames.getBytes("ISO-8859-1"));
			socket.getOutputStream().flush();
		}

		/** Index of the first frame from the index on that starts with the text, receiving as needed; -1 if the socket closed */
		int indexOf(int from, String start) throws IOException
		{
			for (int i = from; ; i++)
			{
				while (i >= frames.size())
				{
					StringBuilder sb = new StringBuilder();
					int c;
					while ((c = in.read()) != 0x02)
						if (c < 0) return -1;
					while ((c = in.read()) != 0x03)
					{
						if (c < 0) return -1;
						sb.append((char) c);
					}
					frames.add(sb.toString());
				}
				if (frames.get(i).startsWith(start)) return i;
			}
		}

		int count(String frame)
		{
			int n = 0;
			for (int i = 0; i < frames.size(); i++)
				if (frames.get(i).equals(frame)) n++;
			return n;
		}

		void close() throws IOException
		{
			socket.close();
		}
	}
}
