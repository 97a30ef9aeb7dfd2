/*
 * Answers status requests by building a text chosen by the key after "STATUS" and sending it to
 * the portal as a percept, adding a success or failure response for the request id. start marks
 * the device running and, if STATUS.POLLTIME is positive, hands that time to
 * startPeriodicReadingThread. doInitialReading can send the full status once from a background
 * thread after the radio network comes up. processSetConfigurationItem restarts or stops polling
 * when POLLTIME changes, and devicePolling records which state was last set. Every sent text is
 * cut to the application's maximum message size minus 80 characters.
 */
package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.radio.ADRadio;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

import se.imsys.system.Ish;

/**
 * Class Status is responsible for Controlling the Status. Generates a Status message to the
 * M2M webPortal.
 */
public class Status extends IODevice {
  /** The revision of the the current instance of the AVIDirector application file */
  static final String REVISION = "$Revision: 2 $";

  /** Keyword to communicate with Status*/
  public static final String DEVICE_NAME = "STATUS";

  /**
   * Read as "STATUS.MESSAGE_AT_STARTUP"; a boolean that defaults to false when absent.
   */
  static final String CONFIG_FILE_MESSAGE_AT_STARTUP = "MESSAGE_AT_STARTUP";

	/** Array of values that must have XML substitutions done when storing XML messages */
	static final String[][] XMLSubstitutions =  {
					{"<"," "},
					{">"," "},
					{"\"", "'"}	// Replace with single quote
					};

  /**
   * Set true when polling starts and false when a poll time of 0 is accepted; volatile so a change
   * made on one thread is seen by others.
   */
  private volatile boolean devicePolling;


  /**
   * Address, name and property key are all "STATUS", so every configuration key this class reads
   * starts with "STATUS.".
   */
  public Status() {
    super.started = false;
    setDeviceAddress(DEVICE_NAME);
    setDeviceName(DEVICE_NAME);
    setDeviceDescription("AVIDirector-M2M Status");
    setPropertyKeyName(DEVICE_NAME);
  }
// Starts the device
  public boolean start(AVIDirectorMain app) {
    boolean debug = Logger.isDebug();
    super.app = app;
    super.started = false;
    super.runIODevice = true;
    try {
      if (debug) Logger.debugln("Status.start", "Starting");
      // Set before the configuration is read, so an exception while reading the poll time or
      // starting the thread is only logged and start still returns true.
      super.started = true;
      // See if Polling is active
      int pollTime = super.app.getConfigurationItem(super.propertyKeyName + '.' + "POLLTIME", 0);			// See if Polling Time on
			// A missing or zero STATUS.POLLTIME leaves polling off; for example 60000 asks for a
			// reading every 60000 ms.
			if (pollTime > 0) {																					// If Polling is on
				if (startPeriodicReadingThread(pollTime)) {
					devicePolling = true;
					if (debug) Logger.debugln("Status.start", "Started Polling Status at "+pollTime+" ms");
				} else Logger.log("Status.start", "Error starting to poll Status");
			}
    } catch (Exception ex) {
      Logger.log("Status.start", "Exception: ", ex);
    }
		if (debug) Logger.debugln("Status.start", "Exit status="+super.started);
    return super.started;
  }

  public void doInitialReading() {
    if (super.app.getConfigurationItem(super.propertyKeyName + '.' + CONFIG_FILE_MESSAGE_AT_STARTUP, false)) {			// See if a status message is wanted at startup
      // Runs on its own thread so the caller is not blocked while waiting for the network; the
      // loop only ends once the network is active.
      new Thread() { // Send the status message in another thread once the network is active
        public void run() {
          boolean debug = Logger.isDebug();
          boolean finished = false;
          ADRadio radio = app.getActiveRadio();
          while (!finished) {
            if (radio.isNetworkActive()) {
							String statusMessage = app.getStatusMessage();
							// If the maximum is 80 or less this is not positive and the message is
							// sent uncut; for example a maximum of 1000 cuts the status to 920
							// characters.
							int maxMsgSize = app.getMaximumMessageSize()-80;
							if (debug) Logger.debugln("Status.doInitialReading", "MaxMessageSize="+maxMsgSize+" statusMessage.length()="+statusMessage.length());
							if (maxMsgSize>0 && statusMessage.length() > maxMsgSize) statusMessage = statusMessage.substring(0, maxMsgSize);
							if (debug)  Logger.debugln("Status.doInitialReading", "Status: "+statusMessage);
              // Sent with no request id, so no response is expected for this startup message.
              app.sendMessageToPortal(M2MXML_Messages.createPerceptString(deviceAddress, statusMessage, "string", null));
              finished = true;
            } else AvidUtil.waitHere(10);
          }
        }
      }.start();
    }
  }

  /**
   * Status Accepts: STATUS<,statusKey>[:responseMessageId]
   * @param caller      The caller of this method.
   * @param deviceKey   The key of the device requested (either blank or 'STATUS,keytoreturn')
   * @param requestId   The response message id to be sent back if required <responseMessageId>
   * @return Returns true if successfully attempted to get readings and no errors. Otherwise false.
   */
  public boolean getSensorReading(String caller, String deviceKey, String requestId) {
    boolean debug = Logger.isDebug();
		String key = deviceKey.toUpperCase();
    // An empty key, as for a plain "STATUS" request, selects the full status message below.
    String statusKey = getAddressType(key);
    String statusMessage;
    String statusType;
		boolean result = false;
    int maxMsgSize = super.app.getMaximumMessageSize()-80;
    // When the device is not started or not running, nothing is sent and false is returned.
    if (super.started && super.runIODevice) {
      statusMessage = null;
      statusType = "string";
      if (debug) Logger.debugln("Status.getSensorReading", caller+" sending "+statusKey+" status for "+deviceKey);
    	try {
        if (statusKey.equals("")) {
          statusMessage = super.app.getStatusMessage();
        } else if (statusKey.equals("RSSI")) {
          statusMessage = String.valueOf(super.app.getActiveRadio().getRSSI());
          // RSSI is the only value sent with type "simple"; all others use "string".
          statusType = "simple";
        } else if (statusKey.equals("LOG")) {
          // Each log entry is sent as its own percept, so statusMessage stays null and only a bare
          // success response follows, and only when a request id was given.
          String[] logMessages = Logger.getLastLogMessagesToStrArray();
          int messageIndex;
          if (logMessages.length>0) {     // There are some log messages
            for (messageIndex=0; messageIndex<logMessages.length; messageIndex++) {
              String logMessage = logMessages[messageIndex];
              // Entries containing ">" are skipped entirely; in the rest "<" and ">" become spaces
              // and double quotes become single quotes.
              if (logMessage.indexOf(">")==-1) {      // replace <,>,"
                String logEntry = AvidUtil.replaceText(logMessage.trim(), XMLSubstitutions);
                if (maxMsgSize>0 && logEntry.length()>maxMsgSize) logEntry = logEntry.substring(0, maxMsgSize);
                super.app.sendMessageToPortal(M2MXML_Messages.createPerceptString(key, logEntry, statusType, requestId));
              }
            }
          } else {
            statusMessage = "No Log Entries";
          }
        } else if (statusKey.equals("UPTIME")) {
          StringBuffer messageBuffer = new StringBuffer(80);
          // Milliseconds since application start; only days, hours and minutes are shown, and days
          // only when above zero, so parts 1, 1, 1 give "1d 1h 1m ".
          long uptime = System.currentTimeMillis() - super.app.getApplicationStartTime();
          int[] upTimeList = AvidUtil.getTimeAsDayHourMinutesSeconds(uptime);
          if (upTimeList[0]>0) messageBuffer.append(upTimeList[0]).append("d ");
          messageBuffer.append(upTimeList[1]).append("h ");
          messageBuffer.append(upTimeList[2]).append("m ");
          statusMessage = messageBuffer.toString();
        } else if (statusKey.equals("VERSION")) {
          statusMessage = super.app.getApplicationVersion();
        } else if (statusKey.equals("MEMORY")) {
          StringBuffer messageBuffer = new StringBuffer(80);
          // Free over total for flash and RAM from the platform, then for the Java heap.
          messageBuffer.append("Flash:").append(Ish.getFreeFlash()).append('/').append(Ish.getFlashSize());
          messageBuffer.append(" RAM:").append(Ish.getFreeRAM()).append('/').append(Ish.getRAMSize());
          messageBuffer.append(" Heap:").append(Runtime.getRuntime().freeMemory()).append('/').append(Runtime.getRuntime().totalMemory());
          statusMessage = messageBuffer.toString();
        } else {
          // An unknown key is still sent as a percept with a success response, and result becomes
          // true.
          statusMessage = "Unknown status for "+key;
        }
        if (statusMessage!=null) {
          if (maxMsgSize>0 && statusMessage.length()>maxMsgSize) statusMessage = statusMessage.substring(0, maxMsgSize);
          // The percept and the success response go to the portal as one concatenated message;
          // requestId may be null here.
          super.app.sendMessageToPortal(M2MXML_Messages.createPerceptString(key, statusMessage, statusType, requestId)+
                                             M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null, requestId)));
        } else if (requestId!=null) {
          super.app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null, requestId)));
        }
        result = true;
      } catch (Exception ex) {
        // On any exception result stays false, and a failure response is sent only when there is a
        // request id.
        Logger.log("Status.getSensorReading", "Exception:"+ex.getMessage()+" on status for "+deviceKey);
        if (requestId!=null) {
					super.app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE,
										"Status.getSensorReading-Exception:"+ex.getMessage()+" on status for "+deviceKey, requestId)));
        }
      }
    }
    return result;
  }
  public void stop() {
    if (super.app!=null) Logger.log("Status.stop", "stop");
      super.stop();
    if (super.app!=null) Logger.log("Status.stop", "Stopped");
  }

  /**
   * Returns true when the change is handled or the property is not one this device uses, and false
   * when the poll time is out of range or the thread cannot be started.
   */
  public boolean processSetConfigurationItem(String property, String oldValue, String newValue, String requestId ) {
    boolean debug = Logger.isDebug();
    boolean processed = false;
    if (property.equals("POLLTIME")) {		// Check if Polling Time has changed
      // Parse off the token containing the polling time
      long pollTime = AvidUtil.parseLong(newValue);
      // Accepts 0 to 99,999,999 ms; 100,000,000 ms is about 27.8 hours.
      if (pollTime>=0 && pollTime<100000000) {    // Limit polling to <= ~27 hours
        // A poll time of 0 is also passed on, and only if that call succeeds is devicePolling
        // cleared.
        if (startPeriodicReadingThread(pollTime)) {
          if (pollTime>0) {
            devicePolling = true;
            Logger.log("Status.processSetConfigurationItem", "Started Polling STATUS at "+pollTime+" ms");
          } else {
            devicePolling = false;
            Logger.log("Status.processSetConfigurationItem", "Stopped Polling STATUS");
          }
          processed = true;
        } else Logger.log("Status.processSetConfigurationItem", "Error starting to poll Status");
      }
    } else {
      if (debug) Logger.debugln("Status.processSetConfigurationItem", "Unknown Property "+property);
      processed = true;       // Ignore unknown property
    }
    return processed;
  }

}
