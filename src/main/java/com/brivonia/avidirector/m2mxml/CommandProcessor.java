package com.brivonia.avidirector.m2mxml;

import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.IllegalHardwareAddressException;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.iodevice.IODevice;
import com.brarobex.messages.ConfigurationQuery;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.FileUpdate;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.PPPConfig;
import com.brarobex.messages.PerceptRequest;
import com.brarobex.messages.RebootCommand;
import com.brarobex.messages.Response;
import com.brarobex.messages.SetAnalogOutput;
import com.brarobex.messages.SetConfiguration;
import com.brarobex.messages.TelemetryMessage;
import com.brarobex.messages.TimeSync;

/**
 * CommandProcessor handles <i>any</i> incoming command messages and then returns 
 * an appropriate response message.
 *
 * The processCommand() routine receives the parsed command and then calls the 
 * appropriate processCommand routine for the IODevice specified
 */
public class CommandProcessor {

    /** Revision number */
    public static final String REVISION = "$Revision: 2 $";

    /**
     * Supplies the address-to-device lookup and the default M2Mlet for every message routed here.
     */
    protected AVIDirectorApp app;


    /**
     * Creates an instance of the M2M-XML Command processor for the given application.
     */
    public CommandProcessor(AVIDirectorApp app) {
        this.app = app;
    }

    /**
     *  Processes the parsed M2M-XML command by routing it to the IODevice for its
     * address or to the default M2Mlet. If no device can be found, it formats an
     * error response message. It returns the response message.
     */
    public String processCommand(TelemetryMessage msg) 
	throws IllegalHardwareAddressException,
	       InvalidHardwareOperationException
    {

	// A message is handled by the first type it matches below, so a subclass check must come
	// before its parent's. Exceptions from a device or M2Mlet handler pass straight to the caller
	// and no response string is built.
	String responseStr = null;
	IODevice device;
	String address = null;
	String seqNum = msg.getSequenceNumberStr();
	String deviceAddrStr;
	// Debug state is read once on entry, so it stays fixed for the whole message even if it is
	// toggled mid-call.
	boolean debug = Logger.isDebug();
	Logger.isDebugLevel2();

	// Determine what type of message and validate each type

	// ******** Control Command *********
	if (msg instanceof ControlCommand)
        {
	    ControlCommand command = (ControlCommand)msg;
	    // An address of zero or one character counts as absent, and the command goes to the
	    // default M2Mlet instead of a device.
	    address = command.getAddress();

	    // if address is null, then use the default M2MLet
	    if (address == null || address.length() <= 1)
		responseStr = app.getDefaultM2Mlet().processControlCommand(command);
	    else
	    {
		// Find the IODevice for this address
		device = app.getIODeviceForAddress(address);

		if (device == null || !(device instanceof IODevice))
		{
		    Logger.log("CommandProcessor.processCommand", 
			       "ControlCommand-No loaded IODevice for address=" + address);
		    // The failure response repeats the request's sequence number so the sender can pair it
		    // with the command.
		    responseStr = M2MXML_Messages.createResponseString(
				  new Response(Response.EXECUTION_FAILED_RESULT_CODE, 
					"No loaded IODevice for address=" + address, 
					msg.getSequenceNumberStr()));
		}
		else
		{
		    responseStr = device.processControlCommand(command);
		}
		device = null;
	    }

	}
	// ******** PerceptRequest *********
	else if (msg instanceof PerceptRequest)
        {
	    PerceptRequest command = (PerceptRequest)msg;
	    // Unlike ControlCommand, a PerceptRequest has no default M2Mlet fallback, so an address of
	    // one character or less is rejected.
	    address = command.getAddress();

	    // If no address is supplied,  error
	    if (address == null || address.length() <= 1)
	    {
		responseStr = M2MXML_Messages.createResponseString(
				  new Response(Response.EXECUTION_FAILED_RESULT_CODE, "No Device Specified", seqNum));
	    }
	    // Find the IODevice for this address
	    else
	    {
		device = app.getIODeviceForAddress(address);

		if (device == null || !(device instanceof IODevice))
		{
		    Logger.log("CommandProcessor.processCommand", 
				   "PerceptRequest-No loaded IODevice for address=" + address);
		    responseStr = M2MXML_Messages.createResponseString(
				  new Response(Response.EXECUTION_FAILED_RESULT_CODE, 
					"No loaded IODevice for address=" + address, 
					msg.getSequenceNumberStr()));
		}
		else
		{
		    responseStr = device.processPerceptRequest(command);
		}
		device = null;
	    }
	}
	// ******** SetAnalogOutput *********
	else if (msg instanceof SetAnalogOutput)
        {
	    SetAnalogOutput command = (SetAnalogOutput)msg;
	    // The same one-character rule applies, and there is no default M2Mlet fallback here
	    // either.
	    address          = command.getAddress();
	    deviceAddrStr    = address;

	    // If no address is supplied,  error
	    if (address == null || address.length() <= 1)
	    {
		responseStr = M2MXML_Messages.createResponseString(
				  new Response(Response.EXECUTION_FAILED_RESULT_CODE, "No Device Specified", seqNum));
	    }
	    // Find the IODevice for this address
	    else
	    {
		// First handle an embedded addr in the address
		address  = address.trim().toUpperCase();
		// Routing and the error text use the trimmed, upper-cased address, e.g. " b2 " becomes
		// "B2".
		deviceAddrStr = address;

		// Only the part before the first '.' selects the device, e.g. " a3.7" becomes "A3.7" and
		// routes to device "A3". The test index > 0 means a leading '.' keeps the whole string as
		// the device address.
		int index = address.indexOf('.');

		// if an embedded address of the form <outlet addr>.<relay addr> change
		// the address to the base device address
		if (index > 0)
		{
		    deviceAddrStr = address.substring(0, index);

		    if (debug)
			Logger.debugln("CommandProcessor.processCommand", 
		           "Processing SetAnalogOutput for Addr=" + deviceAddrStr +
		           "(" + command.getAddress() + ")");
		}

		// No embedded address just route normally
		else
		{
		    if (debug)
			Logger.debugln("CommandProcessor.processCommand", 
		           "Processing SetAnalogOutput for Addr=" + deviceAddrStr);
		}

		device = app.getIODeviceForAddress(deviceAddrStr);

		if (device == null || !(device instanceof IODevice))
		{
		    Logger.log("CommandProcessor.processCommand", 
			       "SetAnalogOutput-No loaded IODevice for address=" + deviceAddrStr);
		    responseStr = M2MXML_Messages.createResponseString(
				  new Response(Response.EXECUTION_FAILED_RESULT_CODE, 
					"No loaded IODevice for address=" + deviceAddrStr, 
					msg.getSequenceNumberStr()));
		}
		else
		{
		    // The command still carries its original untrimmed address, so the device receives the
		    // full <outlet>.<relay> form and not the base address used for lookup.
		    responseStr = device.processSetAnalogOutput(command);
		}
		device = null;
	    }
	}
	// ******** configurationQuery *********
	else if (msg instanceof ConfigurationQuery)
        {
	    ConfigurationQuery command = (ConfigurationQuery)msg;
	    // An address of one character or less goes to the default M2Mlet, the same rule as
	    // ControlCommand.
	    address = command.getAddress();

	    // if address is null, then use the default M2MLet
	    if (address == null || address.length() <= 1)
		responseStr = app.getDefaultM2Mlet().processConfigurationQuery(command);
	    else
	    {
		// Find the IODevice for this address
		device = app.getIODeviceForAddress(address);

		if (device == null || !(device instanceof IODevice))
		{
		    Logger.log("CommandProcessor.processCommand", 
			       "ConfigurationQuery-No loaded IODevice for address=" + address);
		    responseStr = M2MXML_Messages.createResponseString(
				  new Response(Response.EXECUTION_FAILED_RESULT_CODE, 
					"No loaded IODevice for address=" + address, 
					msg.getSequenceNumberStr()));
		}
                else
		{
		    responseStr = device.processConfigurationQuery((ConfigurationQuery)msg) ;
		}
		device = null;
	    }
	}
	// ******** setConfiguration *********
	else if (msg instanceof SetConfiguration)
        {
	    SetConfiguration command = (SetConfiguration)msg;
	    // An address of one character or less goes to the default M2Mlet, the same rule as
	    // ControlCommand.
	    address = command.getAddress();

	    // if address is null, then use the default M2MLet
	    if (address == null || address.length() <= 1)
		responseStr = app.getDefaultM2Mlet().processSetConfiguration(command);
	    else
	    {
		// Find the IODevice for this address
		device = app.getIODeviceForAddress(address);

		if (device == null || !(device instanceof IODevice))
		{
		    Logger.log("CommandProcessor.processCommand", 
			       "SetConfiguration-No loaded IODevice for address=" + address);
		    responseStr = M2MXML_Messages.createResponseString(
				  new Response(Response.EXECUTION_FAILED_RESULT_CODE, 
					"No loaded IODevice for address=" + address, 
					msg.getSequenceNumberStr()));
		}
                else
		{
		    responseStr = device.processSetConfiguration(command);
		}
		device = null;
	    }
	}
	// ******** updateCommand *********
	else if (msg instanceof FileUpdate)
        {
	    // At this point only the default M2Mlet supports updateCommand
	    responseStr = app.getDefaultM2Mlet().processFileUpdate((FileUpdate)msg);
	}
	// ******** pppConfig *********
	else if (msg instanceof PPPConfig)
        {
	    // At this point only the default M2Mlet supports pppConfig
	    responseStr = app.getDefaultM2Mlet().processPPPConfig((PPPConfig)msg);
	}
	// ******** reboot *********
	else if (msg instanceof RebootCommand)
        {
	    // At this point only the default M2Mlet supports reboot
	    responseStr = app.getDefaultM2Mlet().processRebootCommand((RebootCommand)msg);
	}
	// ******** Response *********
	else if (msg instanceof Response)
        {
	    // At this point only the default M2Mlet supports unsolicited responses
	    responseStr = app.getDefaultM2Mlet().processResponse((Response)msg);
	}
	// ******** timeSync *********
	else if (msg instanceof TimeSync)
        {
	    // At this point only the default M2Mlet supports timeSync
	    responseStr = app.getDefaultM2Mlet().processTimeSync((TimeSync)msg);
	}
	// ******** UNKNOWN **********
        else
        {
	    Logger.log("CommandProcessor.processCommand", 
		   "Unknown M2M-XML message of " + msg.getClass().getName());
	    // UNRECOGNIZED_COMMAND_RESULT_CODE marks an unknown message class. An unresolved address
	    // uses EXECUTION_FAILED_RESULT_CODE instead.
	    responseStr = M2MXML_Messages.createResponseString(
			      new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, 
				"Unknown M2M-XML Message class " + 
				msg.getClass().getName() + " for address=" + address, 
				msg.getSequenceNumberStr()));
	}

	return responseStr;
    }
}
