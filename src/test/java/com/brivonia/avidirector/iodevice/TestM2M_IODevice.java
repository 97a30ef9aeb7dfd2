/*
 * Runs one application for the whole class, with eight configured ports and the Status device, and
 * drives it in two ways. M2M-XML commands go in at the portal end and are answered by lines that
 * carry the same seq, while pin and analog values written through Hardware_API are left for the
 * polling thread to notice. The application and its pins are shared, so tests leave state behind
 * for each other (TTL2's level, TTL4's duty, the Status poll period) and each test reads or sets
 * what it relies on. pollingPasses proves that something did not happen, using two TTL2 reports to
 * bound a full polling pass.
 */
package com.brivonia.avidirector.iodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivonia.avidirector.AppHarness;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.M2M_IO;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ports of the board (M2M_IODevice) and the Status device, loaded from the configuration and
 * commanded with M2M-XML at the portal end. The sensors are played through Hardware_API's pins.
 */
public class TestM2M_IODevice
{
	/// Hardware_API port of the IO ports (M2M_IO.IO_PORT); the pin is the port number of M2M_IODevice
	static final int IO_PORT = 0;

	/**
	 * Shared by every test and closed once in stop(), so polling keeps running from test to test.
	 */
	static AppHarness harness;

	@BeforeClass
	public static void start() throws Exception
	{
		// TTL2, TTL5 and TTL6 have POLLING=true and report changes unasked; TTL1 and TTL8 are
		// digital outputs and TTL4 the analog one, while TTL3 and TTL7 are read through their
		// reading-processor classes, TTL7's named without a package.
		harness = new AppHarness("TestM2M_IODevice",
				"STATUS=com.brivonia.avidirector.iodevice.Status\n"
				+ "M2MIODEVICE.POLL_INTERVAL=100\n"
				+ "M2MIODEVICE.TTL1=LOAD\n"
				+ "M2MIODEVICE.TTL1.IOTYPE=DOUT\n"
				+ "M2MIODEVICE.TTL2=LOAD\n"
				+ "M2MIODEVICE.TTL2.IOTYPE=DIN\n"
				+ "M2MIODEVICE.TTL2.POLLING=true\n"
				+ "M2MIODEVICE.TTL3=LOAD\n"
				+ "M2MIODEVICE.TTL3.IOTYPE=AIN\n"
				+ "M2MIODEVICE.TTL3.READING_PROCESSOR_CLASSNAME=com.brivonia.avidirector.iodevice.ThermistorReadingProcessor\n"
				+ "M2MIODEVICE.TTL3.MAXA2D=4095\n"
				+ "M2MIODEVICE.TTL4=LOAD\n"
				+ "M2MIODEVICE.TTL4.IOTYPE=AOUT\n"
				+ "M2MIODEVICE.TTL5=LOAD\n"
				+ "M2MIODEVICE.TTL5.IOTYPE=AIN\n"
				+ "M2MIODEVICE.TTL5.POLLING=true\n"
				+ "M2MIODEVICE.TTL5.ANALOG_DEADBAND_HIGH=100\n"
				+ "M2MIODEVICE.TTL5.ANALOG_DEADBAND_LOW=100\n"
				+ "M2MIODEVICE.TTL6=LOAD\n"
				+ "M2MIODEVICE.TTL6.IOTYPE=DIN\n"
				+ "M2MIODEVICE.TTL6.POLLING=true\n"
				+ "M2MIODEVICE.TTL6.DIGITAL_TRIGGER_LOW=false\n"
				+ "M2MIODEVICE.TTL7=LOAD\n"
				+ "M2MIODEVICE.TTL7.IOTYPE=DIN\n"
				+ "M2MIODEVICE.TTL7.INVERT=true\n"
				+ "M2MIODEVICE.TTL7.READING_PROCESSOR_CLASSNAME=TestIODeviceReadingProcessor\n"
				+ "M2MIODEVICE.TTL8=LOAD\n"
				+ "M2MIODEVICE.TTL8.IOTYPE=DOUT\n");
	}

	@AfterClass
	public static void stop()
	{
		harness.close();
	}

	static String send(String command, int seq, String address, String properties) throws Exception
	{
		// The command must be one line, because AppHarness.send ends each message with a single
		// newline.
		harness.send("<msg><Command name=\"" + command + "\" address=\"" + address + "\" seq=\"" + seq + "\">"
				+ (properties == null ? "" : properties) + "</Command></msg>");
		// Takes the first portal line with this seq, skipping unasked Percepts from polled ports
		// that may come in between; every seq used in this class is distinct, so an older answer
		// is never taken.
		return PortalLines.await(harness, "seq=\"" + seq + "\"");
	}

	/**
	 * Waits until the polling thread has made a full pass after the pins were last changed: toggles
	 * TTL2, which reports both edges and is polled first, twice and waits for its reports.
	 *
	 * @return the messages that came before the second report
	 */
	static List<String> pollingPasses() throws Exception
	{
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
		{
			// Flipping whatever level the pin has now works no matter what an earlier test left on
			// TTL2.
			int level = 1 - Hardware_API.readPortPin(IO_PORT, M2M_IODevice.TTL2);
			Hardware_API.writePortPin(IO_PORT, M2M_IODevice.TTL2, level);
			// Passing seen collects every line skipped while waiting, so callers can check that no
			// report about their port came during the pass.
			assertNotNull("TTL2 report of level " + level, PortalLines.await(harness, seen, "<Percept address=\"TTL2\" value=\"" + level + "\""));
		}
		return seen;
	}

	@Test
	public void perceptRequestReadsInputPortThroughReadingProcessor() throws Exception
	{
		IODeviceReadingProcessor processor = harness.app.getM2M_IODevice(M2M_IODevice.TTL7).ioDeviceReadingProcessor;
		// The processor is looked up under the class name exactly as configured, a class with no
		// package.
		assertEquals("TestIODeviceReadingProcessor", processor == null ? null : processor.getClass().getName());

		// TTL7 is inverted
		Hardware_API.writePortPin(IO_PORT, M2M_IODevice.TTL7, 1);
		// The Percept and the Response for seq 1 arrive in one message line, so both are checked
		// in answer.
		String answer = send("perceptRequest", 1, "TTL7", null);
		assertEquals(answer, "0", PortalLines.value(answer, "TTL7"));
		assertTrue(answer, answer.contains("perceptType=\"bit\"") && answer.contains("<Response seq=\"1\" resultCode=\"0\"/>"));

		Hardware_API.writePortPin(IO_PORT, M2M_IODevice.TTL7, 0);
		answer = send("perceptRequest", 2, "TTL7", null);
		assertEquals(answer, "1", PortalLines.value(answer, "TTL7"));
	}

	@Test
	public void turnOnAndOffDriveOutputPort() throws Exception
	{
		String answer = send("turnOn", 10, "TTL1", null);
		assertEquals(answer, "1", PortalLines.value(answer, "TTL1"));
		assertTrue(answer, answer.contains("<Response seq=\"10\" resultCode=\"0\"/>"));
		// The output is checked at two levels, the Hardware_API pin and the application's M2M_IO
		// view through PORT_TTL1, and then read back with a perceptRequest.
		assertEquals(1, Hardware_API.readPortPin(IO_PORT, M2M_IODevice.TTL1));
		assertEquals(1, harness.app.getM2M_IO().readPinDig(M2M_IO.PORT_TTL1));
		answer = send("perceptRequest", 11, "TTL1", null);
		assertEquals("read back " + answer, "1", PortalLines.value(answer, "TTL1"));

		answer = send("turnOff", 12, "TTL1", null);
		assertEquals(answer, "0", PortalLines.value(answer, "TTL1"));
		assertEquals(0, Hardware_API.readPortPin(IO_PORT, M2M_IODevice.TTL1));
		answer = send("perceptRequest", 13, "TTL1", null);
		assertEquals("read back " + answer, "0", PortalLines.value(answer, "TTL1"));
	}

	@Test
	public void setAnalogOutputSetsDutyOrAnswersError() throws Exception
	{
		// The setpoint is the duty: the Percept echoes 40 with type simple, and the analog value
		// seen through Hardware_API is 40 too.
		String answer = send("setAnalogOutput", 20, "TTL4", "<Property name=\"SETPOINT\" value=\"40\"/>");
		assertEquals(answer, "40", PortalLines.value(answer, "TTL4"));
		assertTrue(answer, answer.contains("perceptType=\"simple\"") && answer.contains("<Response seq=\"20\" resultCode=\"0\"/>"));
		assertEquals(40, Hardware_API.readAnalogValue(IO_PORT, M2M_IODevice.TTL4));

		// duty out of 0..100: error, the output keeps its duty
		answer = send("setAnalogOutput", 21, "TTL4", "<Property name=\"SETPOINT\" value=\"150\"/>");
		// Out of range gives resultCode 4 and no Percept, and the next line finds the earlier 40
		// still in place, so nothing was written.
		assertTrue(answer, answer.contains("resultCode=\"4\"") && !answer.contains("<Percept"));
		assertEquals(40, Hardware_API.readAnalogValue(IO_PORT, M2M_IODevice.TTL4));
	}

	@Test
	public void polledInputSendsPerceptWhenItChanges() throws Exception
	{
		// The level is flipped from its current value, which earlier tests may have changed, so a
		// change is always made.
		int level = 1 - Hardware_API.readPortPin(IO_PORT, M2M_IODevice.TTL2);
		Hardware_API.writePortPin(IO_PORT, M2M_IODevice.TTL2, level);
		String percept = PortalLines.await(harness, "<Percept address=\"TTL2\" value=\"" + level + "\" perceptType=\"bit\"");
		assertNotNull("unasked Percept of TTL2", percept);
		// A report that the poller sends on its own carries no seq attribute, unlike the answer to
		// a command.
		assertFalse(percept, percept.contains("seq="));
	}

	@Test
	public void digitalTriggerReportsOnlyItsEdge() throws Exception
	{
		// TTL6 has DIGITAL_TRIGGER_LOW=false: it reports going high, not going low
		Hardware_API.writePortPin(IO_PORT, M2M_IODevice.TTL6, 1);
		// This test alone writes TTL6, so the first write of 1 is a rising edge and must be
		// reported.
		assertNotNull(PortalLines.await(harness, "<Percept address=\"TTL6\" value=\"1\""));
		Hardware_API.writePortPin(IO_PORT, M2M_IODevice.TTL6, 0);
		// Two full polling passes with no TTL6 line among the skipped messages show the low edge
		// was seen and not reported, not merely not yet polled.
		for (String message : pollingPasses())
			assertFalse(message, message.contains("address=\"TTL6\""));
		// A later rise still reports, so the ignored low edge did not stop the port.
		Hardware_API.writePortPin(IO_PORT, M2M_IODevice.TTL6, 1);
		assertNotNull(PortalLines.await(harness, "<Percept address=\"TTL6\" value=\"1\""));
	}

	@Test
	public void analogDeadbandReportsOnlyChangesBeyondIt() throws Exception
	{
		// TTL5: deadband 100 up and down around the last reported value
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL5, 2000);
		// Analog values are reported as doubles, hence 2000.0.
		assertNotNull(PortalLines.await(harness, "<Percept address=\"TTL5\" value=\"2000.0\" perceptType=\"simple\""));

		// 2050 is 50 above the last report of 2000, inside the band of 100, so no Percept comes.
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL5, 2050);
		for (String message : pollingPasses())
			assertFalse(message, message.contains("address=\"TTL5\""));
		// 2100 is exactly 100 above 2000 and is reported, so the edge of the band counts as a
		// change, and 2100 becomes the new reference.
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL5, 2100);
		assertNotNull(PortalLines.await(harness, "<Percept address=\"TTL5\" value=\"2100.0\""));

		// 2010 is 90 below the reference 2100, not below the last value written, and so stays
		// inside the band.
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL5, 2010);
		for (String message : pollingPasses())
			assertFalse(message, message.contains("address=\"TTL5\""));
		// 1990 is 110 below 2100 and is reported.
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL5, 1990);
		assertNotNull(PortalLines.await(harness, "<Percept address=\"TTL5\" value=\"1990.0\""));
	}

	@Test
	public void thermistorPortAnswersTemperatureFromTable() throws Exception
	{
		// 2048 is about half of MAXA2D=4095; the temperature is interpolated from the table, so it
		// is compared within 0.05 of 77.1.
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL3, 2048);
		String answer = send("perceptRequest", 30, "TTL3", null);
		String value = PortalLines.value(answer, "TTL3");
		assertNotNull(answer, value);
		assertEquals(answer, 77.1, Double.parseDouble(value), 0.05);

		// out of range: TTL3.MAXA2D=4095 makes the top reading one, 0 Ohm is below the table
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL3, 4095);
		answer = send("perceptRequest", 31, "TTL3", null);
		// Both ends of the A/D range fall outside the table, and both come back as -60.0.
		assertEquals(answer, "-60.0", PortalLines.value(answer, "TTL3"));
		Hardware_API.writeAnalogValue(IO_PORT, M2M_IODevice.TTL3, 0);
		answer = send("perceptRequest", 32, "TTL3", null);
		assertEquals(answer, "-60.0", PortalLines.value(answer, "TTL3"));
	}

	@Test
	public void configurationOfPortIsSetAndQueried() throws Exception
	{
		// the portal gives seconds, the configuration keeps the ms that start() reads
		String answer = send("setConfiguration", 40, "TTL8", "<Property name=\"PULSELOW_TIME\" value=\"1\"/>");
		// The query at seq 41 then answers 1000 for the 1 given, carried in the message attribute
		// of the Response.
		assertTrue(answer, answer.contains("resultCode=\"0\""));
		answer = send("configurationQuery", 41, "TTL8", "<Property name=\"PULSELOW_TIME\"/>");
		assertTrue(answer, answer.contains("resultCode=\"0\" message=\"1000\""));

		// a pulsed low output goes back high after the pulse
		answer = send("turnOff", 42, "TTL8", null);
		// The Percept keeps the commanded 0, while the pin is expected back at 1 once the answer
		// has arrived.
		assertEquals(answer, "0", PortalLines.value(answer, "TTL8"));
		assertEquals(1, Hardware_API.readPortPin(IO_PORT, M2M_IODevice.TTL8));
	}

	@Test
	public void statusAnswersAppStatusAndSubAddress() throws Exception
	{
		String answer = send("perceptRequest", 50, "STATUS", null);
		// The STATUS value starts with the application's name text and has the type string.
		assertTrue(answer, answer.contains("<Percept address=\"STATUS\" value=\"AVIDirector-M2M") && answer.contains("perceptType=\"string\""));
		assertTrue(answer, answer.contains("<Response seq=\"50\" resultCode=\"0\"/>"));

		answer = send("perceptRequest", 51, "STATUS.UPTIME", null);
		// A sub-address after the dot picks one status key; uptime is matched as optional days,
		// then hours and minutes, each followed by a space.
		assertTrue(answer, PortalLines.value(answer, "STATUS.UPTIME").matches("(\\d+d )?\\d+h \\d+m "));

		answer = send("perceptRequest", 52, "STATUS.NOSUCHKEY", null);
		// An unknown key is still answered with a Percept, whose value is the error text.
		assertEquals(answer, "Unknown status for STATUS.NOSUCHKEY", PortalLines.value(answer, "STATUS.NOSUCHKEY"));
	}

	@Test
	public void statusPollTimeSendsStatusUnasked() throws Exception
	{
		// A POLLTIME above 0 makes Status send Percepts on a period, with no request.
		String answer = send("setConfiguration", 60, "STATUS", "<Property name=\"POLLTIME\" value=\"300\"/>");
		assertTrue(answer, answer.contains("resultCode=\"0\""));
		String status = PortalLines.await(harness, "<Percept address=\"STATUS\"");
		assertNotNull("periodic status", status);
		// Only the text before the first "/>", the Percept itself, is searched for seq, since the
		// same line may also carry a Response with its own seq.
		assertFalse(status, status.substring(0, status.indexOf("/>")).contains("seq="));  // the Percept answers no request

		// the period can be changed again, and 0 stops it
		answer = send("setConfiguration", 61, "STATUS", "<Property name=\"POLLTIME\" value=\"200\"/>");
		assertTrue(answer, answer.contains("resultCode=\"0\""));
		assertNotNull("periodic status", PortalLines.await(harness, "<Percept address=\"STATUS\""));
		answer = send("setConfiguration", 62, "STATUS", "<Property name=\"POLLTIME\" value=\"0\"/>");
		assertTrue(answer, answer.contains("resultCode=\"0\""));
		// After POLLTIME 0 the portal is drained until a second passes with no line; one status
		// Percept is allowed, in case one was already on its way when polling stopped.
		int late = 0;
		for (String line; (line = harness.portal.readLine(1000)) != null;)
			if (line.contains("<Percept address=\"STATUS\"")) late++;
		assertTrue(late + " status messages after polling stopped", late <= 1);
	}
}
