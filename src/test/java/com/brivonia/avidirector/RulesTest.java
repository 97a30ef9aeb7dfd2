/*
 * Checks the M2M-XML rules without starting the application: M2MXML_Parser turns a message string
 * into a Vector of message objects, and M2MXML_Messages builds the strings sent to the portal
 * under each M2M-XML version. The version is static state of M2MXML_Messages, so the tests that
 * change it rely on the @After method to put it back to 0 for the others. The envelope tests give
 * the builder an AVIDirectorMain made by a dynamic proxy instead of a running application.
 */
package com.brivonia.avidirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.brarobex.messages.ConfigurationQuery;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.PerceptRequest;
import com.brarobex.messages.Response;
import com.brarobex.messages.SetAnalogOutput;
import com.brarobex.messages.SetConfiguration;
import com.brarobex.messages.TelemetryMessage;
import com.brarobex.messages.TimeSync;
import com.brivonia.avidirector.m2mxml.M2MXML_Parser;

/**
 * The rules the application's jobs rest on: M2M-XML parsed into its message objects and the
 * message strings sent to the portal.
 */
public class RulesTest
{
	@After
	public void defaultVersion()
	{
		// Runs after every test, because JUnit fixes no test order and a version left at 1 or 2
		// would change the strings that the version 0 tests expect.
		M2MXML_Messages.setM2MXMLVersion(0);
	}

	/**
	 * Joins the simple class names of the messages with single spaces, e.g. a ControlCommand then
	 * a PerceptRequest give "ControlCommand PerceptRequest"; an empty Vector gives "", which is
	 * how the tests assert that nothing was parsed.
	 */
	static String names(Vector messages)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < messages.size(); i++)
			sb.append(messages.elementAt(i).getClass().getSimpleName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void parserMakesTheMessageOfEachCommandName()
	{
		// Twelve Command elements go in and eleven messages are expected: unknownName yields none,
		// turnOn and turnOff both become ControlCommand, and perceptRequest and requestPercept
		// both become PerceptRequest.
		Vector m = new M2MXML_Parser(null).parseForMessages("<M2MXML ver=\"1.1\" td=\"P\">"
				+ "<Command name=\"turnOn\" address=\"TTL1\" seq=\"1\"/>"
				+ "<Command name=\"turnOff\" address=\"TTL1\" seq=\"2\"/>"
				+ "<Command name=\"perceptRequest\" address=\"TTL2\" seq=\"3\"/>"
				+ "<Command name=\"requestPercept\" address=\"TTL3\"/>"
				+ "<Command name=\"setAnalogOutput\" address=\"TTL4.AOUT\"><Property name=\"setpoint\" value=\"2.5\"/></Command>"
				+ "<Command name=\"configurationQuery\" address=\"TTL5\"><Property name=\"iotype\"/></Command>"
				+ "<Command name=\"setConfiguration\"><Property name=\"key\" value=\"v\"/></Command>"
				+ "<Command name=\"updateCommand\"/><Command name=\"pppConfig\"/>"
				+ "<Command name=\"timeSync\"><Property name=\"timezone\" value=\"-5\"/></Command>"
				+ "<Command name=\"reboot\"/><Command name=\"unknownName\" seq=\"9\"/></M2MXML>", 2);

		assertEquals("ControlCommand ControlCommand PerceptRequest PerceptRequest SetAnalogOutput ConfigurationQuery"
				+ " SetConfiguration FileUpdate PPPConfig TimeSync RebootCommand", names(m));
		ControlCommand on = (ControlCommand) m.elementAt(0);
		// turnOn gives type 1 and turnOff, checked next, gives type 0; the seq attribute comes
		// back as the string "1".
		assertEquals("TTL1 1 1", on.getAddress() + " " + on.getType() + " " + on.getSequenceNumberStr());
		assertEquals(0, ((ControlCommand) m.elementAt(1)).getType());
		assertEquals("TTL3", ((PerceptRequest) m.elementAt(3)).getAddress());
		assertEquals(2.5, ((SetAnalogOutput) m.elementAt(4)).getSetPoint(), 0);
		ConfigurationQuery query = (ConfigurationQuery) m.elementAt(5);
		// Property names come out upper-cased: iotype in the XML is found as IOTYPE and key as KEY
		// below, and a command with no address attribute keeps a null address.
		assertEquals("TTL5 true", query.getAddress() + " " + query.getProperties().containsKey("IOTYPE"));
		SetConfiguration set = (SetConfiguration) m.elementAt(6);
		assertEquals("null v", set.getAddress() + " " + set.getProperties().getProperty("KEY"));
		assertEquals("-5", ((TimeSync) m.elementAt(9)).getTimeZone());
	}

	@Test
	public void parserSkipsWhatItCannotRead()
	{
		M2MXML_Parser parser = new M2MXML_Parser(null);
		// Empty input and text that is not XML both give an empty Vector rather than an exception.
		assertEquals("", names(parser.parseForMessages("", 0)));
		assertEquals("", names(parser.parseForMessages("garbage <<", 0)));
		/// a Command without name, a bad setpoint and a Property without Command are skipped, the rest is read
		Vector m = parser.parseForMessages("<msg><Property name=\"A\"/><Command seq=\"1\"/>"
				+ "<Command name=\"setAnalogOutput\" address=\"TTL4\"><Property name=\"SETPOINT\" value=\"x\"/></Command>"
				+ "<Command name=\"turnOff\" address=\"TTL1\" seq=\"2\"/></msg>", 0);
		assertEquals("ControlCommand", names(m));
		// The seq of 2 shows that the one surviving message is the turnOff and not the
		// setAnalogOutput whose setpoint is not a number.
		assertEquals("2", ((TelemetryMessage) m.elementAt(0)).getSequenceNumberStr());
	}

	@Test
	public void parserMakesAResponseOfItsAttributes()
	{
		Vector m = new M2MXML_Parser(null).parseForMessages("<msg><Response seq=\"8\" resultCode=\"3\" message=\"late\"/></msg>", 0);
		assertEquals("Response", names(m));
		Response response = (Response) m.elementAt(0);
		// A Response takes seq, resultCode and message from its attributes, and resultCode reads
		// back as the number 3.
		assertEquals("8 3 late", response.getSequenceNumberStr() + " " + response.getResultCode() + " " + response.getMessage());
	}

	/** An application with the given device id and maximum message size */
	static AVIDirectorMain app(final String deviceID, final int maximumMessageSize)
	{
		// The handler answers getUniqueDeviceID with deviceID and any other method of
		// AVIDirectorMain with maximumMessageSize as an Integer; the tests pass -1 where no cut is
		// wanted.
		return (AVIDirectorMain) Proxy.newProxyInstance(AVIDirectorMain.class.getClassLoader(), new Class[] { AVIDirectorMain.class },
				(proxy, method, args) -> method.getName().equals("getUniqueDeviceID") ? deviceID : Integer.valueOf(maximumMessageSize));
	}

	@Test
	public void messagesAreBuiltForEachM2MXMLVersion()
	{
		String body = M2MXML_Messages.createResponseString(new Response(0, null, "7"));
		assertEquals("<Response seq=\"7\" resultCode=\"0\"/>", body);
		// The td attribute carries the device id and is left out when the id is null or empty, as
		// the next two lines check.
		assertEquals("<msg td=\"D1\">" + body + "</msg>", M2MXML_Messages.createEnvelopeString(app("D1", -1), body));
		assertEquals("<msg>" + body + "</msg>", M2MXML_Messages.createEnvelopeString(app(null, -1), body));
		// In the cut case that follows, 28 is exactly the length of the result: 13 characters for
		// the opening tag with td, 9 for "<Response" and 6 for "</msg>", so the body is cut to
		// what fits between the kept tags.
		assertEquals("<msg>" + body + "</msg>", M2MXML_Messages.createEnvelopeString(app("", -1), body));
		/// cut to the radio's maximum message size, the end tag kept
		assertEquals("<msg td=\"D1\"><Response</msg>", M2MXML_Messages.createEnvelopeString(app("D1", 28), body));
		// The timestamp depends on the clock, so only its form of 14 digits is matched.
		assertTrue(M2MXML_Messages.createPerceptString("TTL1", 1, "bit", "3").matches(
				"<Percept address=\"TTL1\" value=\"1\" perceptType=\"bit\" timestamp=\"\\d{14}\" seq=\"3\"/>"));

		// From version 1 the envelope is an M2MXML element with ver "1.0", or "1.1" at version 2,
		// and percept types are renamed: simple for a number becomes analog, and bit becomes
		// digital.
		M2MXML_Messages.setM2MXMLVersion(1);
		assertEquals("<M2MXML ver=\"1.0\" td=\"D1\">" + body + "</M2MXML>", M2MXML_Messages.createEnvelopeString(app("D1", -1), body));
		assertTrue(M2MXML_Messages.createPerceptString("A", 2.5, "simple", null).contains("perceptType=\"analog\""));
		M2MXML_Messages.setM2MXMLVersion(2);
		assertEquals("<M2MXML ver=\"1.1\">" + body + "</M2MXML>", M2MXML_Messages.createEnvelopeString(app(null, -1), body));
		assertTrue(M2MXML_Messages.createPerceptString("A", 1, "bit", null).contains("perceptType=\"digital\""));
	}
}
