/*
 * Base class for application modules that handle M2M-XML messages from a portal. Each process
 * method takes one parsed message and returns a response string for the caller to send, or null.
 * Every handler here except the two configuration ones only logs in debug mode and replies
 * UNRECOGNIZED_COMMAND, so a subclass overrides the ones it supports. The configuration query and
 * set handlers work through the message's properties one at a time. They send one response per
 * property straight to the portal through app, and return a string only when the message has no
 * properties.
 */
package com.brivonia.avidirector;

import com.brarobex.messages.ConfigurationQuery;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.FileUpdate;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.PPPConfig;
import com.brarobex.messages.RebootCommand;
import com.brarobex.messages.Response;
import com.brarobex.messages.SetConfiguration;
import com.brarobex.messages.TimeSync;

import java.util.Enumeration;
import java.util.Properties;

public abstract class M2Mlet {

	static final String  REVISION = "$Revision: 1 $";
	
	/**
	 * Changed only through setStarted; the result of start is not stored here, so a subclass or
	 * caller must record it.
	 */
	protected boolean started;
	/**
	 * Never assigned in this class, yet both configuration handlers call it for lookups and
	 * replies, so it must be set before either of them runs.
	 */
	protected AVIDirectorMain app;
	/**
	 * Prefix that processSetConfiguration strips from upper-cased property names; with "CAM", the
	 * name "CAM.RATE" becomes "RATE", but a lower-case "cam" would never match.
	 */
	protected String propertyKeyName;

	protected M2Mlet() {}

	abstract public boolean start(AVIDirectorMain parent);
	
	abstract public void stop();
	
	public boolean isStarted() {
		return started;
	}
	
	public void setStarted(boolean v) {
		started = v;
	}
	
	/**
	 * Echoes the message's sequence number in the reply so the portal can match it to its request;
	 * subclasses that accept control commands override this.
	 */
	public String processControlCommand(ControlCommand  ccMsg) {

		if (Logger.isDebug()) {
			Logger.debugln("M2Mlet.processControlCommand"
				,"Message "+ccMsg.getSequenceNumberStr()+" to application is not implemented");
		}

		return M2MXML_Messages.createResponseString(
			new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented Control M2M-XML Message", ccMsg.getSequenceNumberStr())
		);		
	}
	
	/**
	 * Returns null whenever properties are present, because each property's answer has already
	 * been sent. The caller must not expect a combined reply in that case.
	 */
	public String processConfigurationQuery(ConfigurationQuery cqMsg) {
	
		String responseString = null;
		String sequenceNumberStr = cqMsg.getSequenceNumberStr();
		boolean isDebug = Logger.isDebug();
		Properties p =cqMsg.getProperties();
		String responseMsg = null;
		if (p != null && p.size() > 0) {
			String propertyName ="";
			Enumeration e = p.propertyNames();
			while (e.hasMoreElements()) {
					String s = null;
				try {
					// Upper-casing makes the portal's names case-insensitive, so "status" and
					// "Status" both reach the STATUS branch.
					propertyName = ((String)e.nextElement()).toUpperCase();
					
					if (propertyName.equals("STATUS")) {
						// STATUS is answered from the application's status message instead of the
						// configuration store.
						responseMsg = app.getStatusMessage();
						app.sendMessageToPortal(
							M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, responseMsg,sequenceNumberStr))
							);

					} else {
						// A null result is the only signal of an unknown name and gets
						// BAD_ARGUEMENT; an empty string still counts as success.
						String value = app.getConfigurationItem(propertyName);
						if (value != null) {
							//Succesfully got property.
							if (isDebug) {
								Logger.debugln("M2Mlet.processConfigurationQuery","Property "
									+propertyName+"="+value+" Seq="+sequenceNumberStr);
							}
							app.sendMessageToPortal(
								M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE,value,sequenceNumberStr))
								);
						} else {
							app.sendMessageToPortal(
								M2MXML_Messages.createResponseString(new Response(Response.BAD_ARGUEMENT_RESULT_CODE,"Unknown proprety name "+propertyName,sequenceNumberStr))
								);
							if (isDebug) {
								Logger.debugln("M2Mlet.processConfigurationQuery","ERROR-Property "
									+propertyName+" not set. Seq="+sequenceNumberStr);
							}

						}

					}

				} catch (Exception ex){
					// An exception for one property becomes an EXECUTION_FAILED reply for that
					// property only, and the loop goes on to the next one.
					s = "ERROR-Exception getting property "+propertyName+" "+ex.toString();
				}
				if (s != null) {
					Logger.log("M2Mlet.processConfigurationQuery",s);
					app.sendMessageToPortal(
						M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE,s,sequenceNumberStr))
						);
				}
			}
		} else {
			// Covers both a null property set and an empty one; only this branch returns a reply
			// for the caller to send.
			responseMsg = "ERROR-No Properties in ConfigurationQuery M2M-XML Message";
			if ( isDebug ) {
				Logger.debugln("M2Mlet.processConfigurationQuery"
					,responseMsg+" Seq="+cqMsg.getSequenceNumberStr()+" to "+cqMsg.getAddress());
			}

			responseString = M2MXML_Messages.createResponseString(
				new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, responseMsg,sequenceNumberStr)
			);
		}

		return responseString;
		
	}
	
	/**
	 * Same per-property pattern as the query handler: it stores each value, tells the module's
	 * item hook, and sends one reply per property. It returns null unless no properties came in.
	 */
	public String processSetConfiguration(SetConfiguration  scMsg) {
	
		String responseString = null;
		String responseMsg ="";
		String sequenceNumberStr = scMsg.getSequenceNumberStr();
		boolean isDebug = Logger.isDebug();
		Properties p = scMsg.getProperties();
		
		if (p != null && p.size() > 0) {
			String propertyName ="";
			Enumeration e = p.propertyNames();
			while (e.hasMoreElements()) {
				String s = null;
				try {
					propertyName = ((String)e.nextElement()).toUpperCase();
					// The old value is read before the store so that the log line and the item
					// hook can both report the change.
					String  oldValue = app.getConfigurationItem(propertyName);
					String  newValue = (String)p.get(propertyName);

					// An empty value is rejected without touching the store, since an empty string
					// here means the property came with no value.
					if (newValue != null && newValue.length() > 0) { // the parser gives a Property without value as ""

						// The value is stored before processSetConfigurationItem runs, so a false
						// result from that hook still leaves the new value in place.
						app.setConfigurationItem(propertyName, newValue);

						if (oldValue != null) {
							responseMsg = "Configuration Property "+propertyName+" changed from "+oldValue+" to "+newValue;
							Logger.log("M2Mlet.processSetConfiguration",responseMsg);
						} else {
							responseMsg = "Configuration Property "+propertyName+" set to "+newValue;
							Logger.log("M2Mlet.processSetConfiguration",responseMsg);
						}

						// the M2Mlet compares its item names without its own prefix, as the IO devices get them
						String itemName = propertyName.startsWith(propertyKeyName+".") ? propertyName.substring(propertyKeyName.length()+1) : propertyName;
						// The hook's result picks only the reply code: true sends SUCCESS with the
						// change text, and false sends EXECUTION_FAILED.
						if ( processSetConfigurationItem(itemName, oldValue, newValue, sequenceNumberStr)) {

							app.sendMessageToPortal(
								M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, responseMsg,sequenceNumberStr))
							);

						} else {

							app.sendMessageToPortal(
									M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "Error handling SetConfigurationItem",sequenceNumberStr))
							);
						}						
					} else {
						Logger.log("M2Mlet.processSetConfiguration",
							"ERROR-Tried setting configuration value ="+propertyName+" but no value");

						app.sendMessageToPortal(
							M2MXML_Messages.createResponseString(new Response(Response.BAD_ARGUEMENT_RESULT_CODE,"Unknown proprety name",sequenceNumberStr))
						);
					}
				} catch (Exception ex){
					// Any exception from the store, the hook or the send is reported for that
					// property alone, and later properties are still handled.
					s = "ERROR-Exception getting property "+propertyName+" "+ex.toString();
				}
				if (s != null) {
					Logger.log("M2Mlet.processSetConfiguration",s);
					app.sendMessageToPortal(
						M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE,s,sequenceNumberStr))
						);

				}
			}
		} else {
			// This reuses the query handler's error text, so the portal sees the same wording for
			// an empty set request.
			responseMsg = "ERROR-No Properties in ConfigurationQuery M2M-XML Message";
			if ( isDebug ) {
				Logger.debugln("M2Mlet.processSetConfiguration"
					,responseMsg+" Seq="+scMsg.getSequenceNumberStr()+" to "+scMsg.getAddress());
			}

			responseString = M2MXML_Messages.createResponseString(
				new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, responseMsg,sequenceNumberStr)
			);
		}

		return responseString;		
	}

	/**
	*	What to do when a setConfigurationItem msg is received
	*/
	public boolean processSetConfigurationItem(String name, String oldValue, String newValue, String sequenceNumberStr) {
		// The default accepts every item. An override gets the name without this module's prefix,
		// together with the old value (null if it was unset) and the new value.
		return true;
	}

	/**
	 * Process FileUpdate message.
	 *
	 * @param fuMsg The file update message received
	 */
	 
	public String processFileUpdate(FileUpdate fuMsg) {

		if (Logger.isDebug()) {
			Logger.debugln("M2Mlet.processFileUpdate"
				,"Message "+fuMsg.getSequenceNumberStr()+" to Application is not implemented");
		}

		// The default rejects file updates with UNRECOGNIZED_COMMAND and the sequence number, so
		// the portal is not left waiting.
		return M2MXML_Messages.createResponseString(
			new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented FileUpdate M2M-XML Message", fuMsg.getSequenceNumberStr())
		);
		
	}

	/**
	 * Process PPPConfig message.
	 *
	 * @param pppMsg The PPPConfig message received
	 */
	 
	public String processPPPConfig(PPPConfig pppMsg) {

		if (Logger.isDebug()) {
			Logger.debugln("M2Mlet.processPPPConfig"
				,"Message "+pppMsg.getSequenceNumberStr()+" to Application is not implemented");
		}
		// The default rejects PPP settings the same way until a subclass overrides this.
		return M2MXML_Messages.createResponseString(
			new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented PPPConfig M2M-XML Message", pppMsg.getSequenceNumberStr())
		);
		
	}


	/**
	 * Process RebootCommand. Placeholder.
	 *
	 * @param rcMsg The reboot command received
	 */
	 
	public String processRebootCommand(RebootCommand rcMsg) {

		if (Logger.isDebug()) {
			Logger.debugln("M2Mlet.processRebootCommand"
				,"Message "+rcMsg.getSequenceNumberStr()+" to Application is not implemented");
		}

		// The default does not reboot; it only reports the command as unrecognized.
		return M2MXML_Messages.createResponseString(
			new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented RebootCommand M2M-XML Message", rcMsg.getSequenceNumberStr())
		);
		
	}


	/**
	 * Process Response. Application should handle this if it has sent things to portal.
	 *
	 * @param response response msg
	 */
	 
	public String processResponse(Response response) {

		if (Logger.isDebug()) {
			Logger.debugln("M2Mlet.processResponse"
				,"Message "+response.getSequenceNumberStr()+" to Application is not implemented");
		}

		// By default, a response from the portal is answered with another response that marks it
		// unrecognized; a module that sends its own requests should override this.
		return M2MXML_Messages.createResponseString(
			new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented Response M2M-XML Message", response.getSequenceNumberStr())
		);
		
	}


	/**
	 * Process TimeSync.
	 * Application should handle this
	 *
	 * @param timeSyncMsg The time sync message received
	 */
	 
	public String processTimeSync(TimeSync timeSyncMsg) {

		if (Logger.isDebug()) {
			Logger.debugln("M2Mlet.processTimeSync"
				,"Message "+timeSyncMsg.getSequenceNumberStr()+" to Application is not implemented");
		}

		// Time is not adjusted by default; the sync is reported as unrecognized.
		return M2MXML_Messages.createResponseString(
			new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented TimeSync M2M-XML Message", timeSyncMsg.getSequenceNumberStr())
		);
		
	}

	/**
	 * The name and description are supplied by each concrete module.
	 */
	abstract public String getAppName();
	abstract public String getDescription();

	public String getPropertyKeyName() {
		return propertyKeyName;
	}

	/**
	 * Set this before any SetConfiguration arrives; otherwise the prefix check compares against
	 * the text "null.".
	 */
	public void setPropertyKeyName(String s) {
		propertyKeyName=s;
	}	
	
}
