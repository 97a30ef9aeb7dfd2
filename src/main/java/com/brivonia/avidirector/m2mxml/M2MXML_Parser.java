package com.brivonia.avidirector.m2mxml;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.Logger;
import com.dalsemi.system.ArrayUtils;
import com.brarobex.messages.ConfigurationQuery;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.FileUpdate;
import com.brarobex.messages.PPPConfig;
import com.brarobex.messages.PerceptRequest;
import com.brarobex.messages.RebootCommand;
import com.brarobex.messages.Response;
import com.brarobex.messages.SetAnalogOutput;
import com.brarobex.messages.SetConfiguration;
import com.brarobex.messages.TelemetryMessage;
import com.brarobex.messages.TimeSync;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML;

/**
 * M2M-XML Message Parser for parsing an incoming XML Stream into 
 * TelemetryMessage objects. 
 *
 * This code does not verify that the framework of the XML is correct.
 * Commands with an unknown name are logged and skipped.
 *
 * The parser can receive more then one command or multiples of the same command.
 *
 * NOTE:  This parses out the inner <Command> tag inside of the (optional) Framework
 * <msg> tags
 */
public class M2MXML_Parser extends MinML
{

    /** Revision number */
    public static final String REVISION = "$Revision: 4 $";

    private AVIDirectorMain app;
	
    private String XMLString     = null;
	
    private static class Command
    {
	String name       = null;
	String arg        = null;
	String address    = null;
	String seqNum     = null;
	String timestamp  = null;
	String ttl        = null;
	Properties properties;
		
	public String toString()
	{
	    StringBuffer tmp = new StringBuffer(128);
	    tmp.append("Command");
	    if (name != null)
		tmp.append(" name=").append(name);
	    if (arg != null)
		tmp.append(" arg=").append(arg);
	    if (address != null)
		tmp.append(" address=").append(address);
	    if (seqNum != null)
		tmp.append(" seqNum=").append(seqNum);
	    if (timestamp != null)
		tmp.append(" timestamp=").append(timestamp);
	    if (ttl != null)
		tmp.append(" ttl=").append(ttl);
	    if (properties != null)
	    {
		tmp.append('\n');
		Enumeration propItr = properties.propertyNames();
		while (propItr.hasMoreElements())
		    tmp.append(propItr.nextElement().toString());
	    }
			
	    return(tmp.toString());
	}
    }
	
    private Command command = null;

    private Vector messages = new Vector();
    
    private String td = null;
    private String version = null;

	
    /* Create an XML string parse for M2M-XMl parsing
     */
    public M2MXML_Parser(AVIDirectorMain app)
    {
	this.app = app;
    }

    /* Create an XML parse for M2M-XMl parsing from a Reader stream
     */
    public M2MXML_Parser(AVIDirectorMain app, Reader r)
    {
	this.app = app;
		
	try
	{
	    parse(r);
	}
	catch (IOException ioe) 
	{ 
	    Logger.log("M2MXML_Parser()", "IOException: ", ioe);
	}
	catch (SAXException se) 
	{ 
	    Logger.log("M2MXML_Parser()", "SAXException: ", se);
	}
	catch (Throwable t)
	{ 
	    Logger.log("M2MXML_Parser()", "Other Exception: ", t);
	}
    }

	
    private int m2mxmlVersion;

	
    /**
     * Parses an xml string and returns the messages found in it.
     */
    public final Vector parseForMessages(String xmlStr, int version)
    {
	XMLString = xmlStr;
	this.m2mxmlVersion = version;
	messages.removeAllElements();
	td = null;
	this.version = null;
		
	if (Logger.isDebugLevel2())
	    Logger.debugln("M2MXML_Parser.parseForMessages", "Parsing M2MXML=" + xmlStr);
	
	// Start parsing
	try
	{
	    parse(new InputStreamReader(
		      new ByteArrayInputStream(XMLString.getBytes())));
	}
	catch (IOException ioe) 
	{ 
	    Logger.log("M2MXML_Parser.parseForMessages", "IOException: ", ioe);
	}
	catch (SAXException se) 
	{ 
	    Logger.log("M2MXML_Parser.parseForMessages", "SAXException: ", se);
	}
	catch (Throwable t)
	{ 
	    Logger.log("M2MXML_Parser.parseForMessages", "Other Exception: ", t);
	}
		
	return(messages);
    }

	
    /*******************************
     * MinML SAX Callback methods **
     *******************************/

    public final void startDocument()
    {
    }


    public final void endDocument()
    {
    }


    public final void startElement(String info, AttributeList amap_)
    {
	try
	{
	    if (Logger.isDebugLevel2())
		Logger.debugln("M2MXML_Parser.startElement", "Start element " + info);

	    if (info.equals("msg") || info.equals("M2MXML"))
		parseMessageTag(info, amap_);

	    // Parse the supplied Command
	    else if (info.equals("Command"))
		parseCommandTag(info, amap_);

	    // Parse a property of a Command
	    else if (info.equals("Property"))
		parsePropertyTag(info, amap_);

	    // A Response from the portal is a message by itself
	    else if (info.equals("Response"))
	    {
		TelemetryMessage response = new Response(Integer.parseInt(amap_.getValue("resultCode")),
							  amap_.getValue("message"), null);
		response.setSequenceNumber(amap_.getValue("seq"));
		messages.addElement(response);
	    }
	}
	catch (Exception e)
	{
	    Logger.log("M2MXML_Parser.startElement", "String=" + info, e);
	}
    }


    /** 
     * Parses the <msg> or <M2MXML> tags for 
     * 0 or more attributes and records the
     * version and td attributes
     */
    private final void parseMessageTag(String info, AttributeList amap_)
	throws Exception
    {
	int numAttr = amap_.getLength();
	boolean debugDetail = Logger.isDebugLevel2();
		
	if (debugDetail) Logger.debug("M2MXML_Parser.parseMessageTag", "Parsing message tag");

	for (int i = 0; i < numAttr; i++)
	{
	    if (amap_.getName(i).equals("ver"))
	    {
		version = amap_.getValue(i);
		if (debugDetail)
		    Logger.debug(" Version=" + version);
	    }
	    if (amap_.getName(i).equals("td"))
	    {
		td = amap_.getValue(i);
		if (debugDetail)
		    Logger.debug(" TD=" + td);
	    }
	}
		
	if (debugDetail)
	    Logger.debugln();
    }


    /** 
     * Parses the <Command> tags for 0 or more attributes and then
     * allocates for 0 or more properties.
     */
    private final void parseCommandTag(String info, AttributeList amap_)
	throws Exception
    {
	int numAttr = amap_.getLength();
		
	command = new Command();
		
	boolean debugDetail = Logger.isDebugLevel2();
	if (debugDetail)
	    Logger.debugln("M2MXML_Parser.parseCommandTag", "Parsing command tag..");
		
	for (int i = 0; i < numAttr; i++)
        {
	    if (amap_.getName(i).equals("address"))
		command.address = amap_.getValue(i);

	    else if (amap_.getName(i).equals("name"))
		command.name = amap_.getValue(i);

	    else if (amap_.getName(i).equals("seq"))
		command.seqNum = amap_.getValue(i);

	    else if (amap_.getName(i).equals("timestamp"))
		command.timestamp = amap_.getValue(i);

	    else if (amap_.getName(i).equals("TTL"))
		command.ttl = amap_.getValue(i); 
	}
		
		
	if (command.name == null)
        {
	    if (debugDetail)
		Logger.debugln("M2MXML_Parser.parseCommandTag", 
	       "EXCEPTION-Name attribute not found in Command tag");
	    throw new Exception("Name attribute not found in Command tag");
	}


	if (debugDetail)
	    Logger.debugln("M2MXML_Parser.parseCommandTag", command.toString());

		
	// Allocate for 0 or more properties of a command
	command.properties = new Properties();

	return;
    }


    /** 
     * Parses the <Property> tags for exactly 1 Name/Value pair and stores it into
     * the Command's properties.
     */
    private final void parsePropertyTag(String info, AttributeList amap_)
	throws Exception
    {
	if (command == null)
        {
	    Logger.log("M2MXML_Parser.parsePropertyTag", 
		       "EXCEPTION-Property tag without a Command");
	    throw new Exception("Property tag without a Command");
	}

	// Initialize the property
	String propertyName  = null;
	String propertyValue = null;
		
	try
        {
	    for (int i = 0; i < amap_.getLength(); i++)
	    {
		if (amap_.getName(i).equals("name"))
		{
		    propertyName = amap_.getValue(i);
		}
		else if (amap_.getName(i).equals("value"))
		{
		    propertyValue = amap_.getValue(i);
		}
	    }
	}
	catch (Exception e)
	{
	    Logger.log("M2MXML_Parser.parsePropertyTag", "String=" + info, e);
	}
		
	if (propertyName == null)
        {
	    Logger.log("M2MXML_Parser.parsePropertyTag", 
		"EXCEPTION-Property name is missing");
	    throw new Exception("Property name is missing");
	}
		
	if (propertyValue == null)
	{
	    propertyValue = "";
	}

	command.properties.put(propertyName.toUpperCase(), propertyValue);
		
	if (Logger.isDebugLevel2())
	{
	    Logger.debugln("M2MXML_Parser.parsePropertyTag", 
		"Property Tag Name=" + propertyName + 
		" Value=" + propertyValue);
	}
		
	return;
    }


    /** 
     * A Default routine that returns a null instead of a message
     * for a command name that is not otherwise recognized.
     */
    protected final TelemetryMessage parseClientCommand(Command cmd)
    {
	return null;
    }

    /** Called each time an end element is found.
     */
    public final void endElement(String name)
    {
	// Nothing to do without an element name or a pending Command
	if (name == null || command == null)
	    return;

	try
	{
	    TelemetryMessage cmd = null;

	    // If it was the Command tag at the end
	    if (name.equals("Command"))
            {
		if (command == null)
		    return;

		if (Logger.isDebugLevel2())
		    Logger.debugln("M2MXML_Parser.endElement", 
			"Command.name=" + command.name + " End element=" + name);
				
		// updateCommand
		if (command.name.equals("updateCommand"))
                {
			cmd = new FileUpdate(command.properties);
		}

		// setConfiguration
		else if (command.name.equals("setConfiguration"))
                {
		    if (command.address != null)
			cmd = new SetConfiguration(command.address, command.properties);
		    else
			cmd = new SetConfiguration(command.properties);
		}

		// pppConfig
		else if (command.name.equals("pppConfig"))
                {
		    cmd = new PPPConfig(command.properties);
		}

		// timeSync
		else if (command.name.equals("timeSync"))
                {
		    cmd = new TimeSync(command.properties.getProperty("TIMEZONE"));
		}

		// perceptRequest - (requestPercept used for backward compatible to M2M-XML 1.0)
		else if (command.name.equals("perceptRequest") || command.name.equals("requestPercept"))
                {
		    cmd = new PerceptRequest(command.address);
		}

		// turnOn
		else if (command.name.equals("turnOn"))
                {
		    cmd = new ControlCommand(command.address, 1);
		}

		// turnOff
		else if (command.name.equals("turnOff"))
                {
		    cmd = new ControlCommand(command.address, 0);
		}

		// setAnalogOutput
		else if (command.name.equals("setAnalogOutput"))
                {
		    cmd = new SetAnalogOutput(command.address,
			       command.properties.getProperty("SETPOINT"));
		}

		// reboot
		else if (command.name.equals("reboot"))
                {
		    cmd = new RebootCommand();
		}

		// Configuration Query
		else if (command.name.equals("configurationQuery"))
                {
		    if (command.address != null)
			cmd = new ConfigurationQuery(command.address, 
						     command.properties);
		    else
			cmd = new ConfigurationQuery(command.properties);
		}

		// Try the client command method
		else
                {
		    cmd = parseClientCommand(command);

		    // If it wasn't recognized, then report an 
		    // error
		    if (cmd == null)
		    {
			Logger.log("M2MXML_Parser.endElement", 
			    "Unknown Command: " + command.name + 
			    " Address=" + command.address
			    + " Seq#=" + command.seqNum);
		    }

		}
				
		if (cmd != null)
		{
		    cmd.setSequenceNumber(command.seqNum);
		    messages.addElement(cmd);
		}
		command = null;
		cmd     = null;
	    }
	    // Catch the old and new defaults
	    else if (!name.equals("msg") && !name.equals("M2MXML"))
            {
		Logger.log("M2MXML_Parser.endElement", "Unknown M2MXML: " + name);
	    }
	}
	catch (Exception e)
	{
	    Logger.log("M2MXML_Parser.endElement", "Exception: ", e);
	}
    }


    public final char[] getCharacters(char ch_[], int start, int length)
    {
	char srcBuffer[] = new char[length];
	ArrayUtils.arraycopy(ch_, start, srcBuffer, 0, length);
		
	if (Logger.isDebugLevel2())
	    Logger.debugln("M2MXML_Parser.getCharacters", 
		"Characters: \"" + new String(srcBuffer) + "\"");

	return(srcBuffer);
    }


    public final void getFatalError(SAXParseException spe)
	throws SAXException
    {
	Logger.log("M2MXML_Parser.getFatalError", "Error: " + spe);
	throw spe;
    }
	
}
