/*
 * Base class for devices that take sensor readings and answer M2M-XML messages for them. Readings
 * come from getSensorReading, either once per request on a spawned thread
 * (startPerceptRequestThread) or repeatedly via a TimerTask scheduled on the app's timer that
 * calls run(). Both paths are gated by the shared volatile flags started and runIODevice, which
 * stop() clears. Configuration queries and updates map each message key to an app configuration
 * item named propertyKeyName plus the uppercased key. Each item's reply goes to the portal on its
 * own, so the methods return a response string only when the message can't be processed at all.
 */
package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.Logger;
import com.brarobex.messages.ConfigurationQuery;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.PerceptRequest;
import com.brarobex.messages.Response;
import com.brarobex.messages.SetAnalogOutput;
import com.brarobex.messages.SetConfiguration;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TimerTask;

/**
 * The class is itself a TimerTask whose run() takes one periodic reading; in this file it is
 * scheduled only through a fresh wrapper task, never directly.
 */
public abstract class IODevice extends TimerTask implements ADConstants {
	
	public static final String REVISION = "$Revision: 1 $";
	/**
	 * Compared against the uppercased key in processSetConfiguration; setting this item also
	 * replaces deviceAddress, so later periodic readings go to the new address.
	 */
	public static final String CONFIG_FILE_M2MXML_ADDRESS = "M2MXML_ADDRESS";
	
	protected String deviceAddress;
	protected String deviceName;
	protected String deviceDescription;
	/**
	 * Both started and runIODevice must be true before any reading starts; volatile because the
	 * timer thread and reading threads read them. This class never sets runIODevice to true, so
	 * that is up to subclasses.
	 */
	protected volatile boolean started;
	protected volatile boolean runIODevice;
	protected AVIDirectorMain app; //reference back to the app
	protected String propertyKeyName; //prefix for this device's keys in the props file
	
	protected Thread readingThread;
	/**
	 * Allows at most one percept reading thread at a time; set by the caller before the thread
	 * starts and cleared by the thread when it finishes.
	 */
	protected volatile boolean readingThreadRunning;
	/**
	 * Set to -113 when the thread is launched, then to 3 if the reading returned true, -112 if it
	 * returned false and -111 if it threw.
	 */
	protected volatile int readingThreadStatus;
	/**
	 * Same codes as the percept thread, but written by startPeriodicReadingThread and run(); the
	 * flag only reflects whether a task is currently scheduled.
	 */
	protected volatile boolean periodicReadingThreadRunning;
	protected volatile int periodicReadingThreadStatus;
	protected TimerTask periodicReadingTask; // a cancelled TimerTask cannot be scheduled again
	
	/**
	 * Subclasses open the device here; readings stay refused until started and runIODevice are
	 * both true.
	 */
	public abstract boolean start(AVIDirectorMain app);
	
	/**
	 * This is a hook to let the class force an initial reading when it is being started
	 * or restarted
	 */
	public void doInitialReading() {
	    // Do nothing by default
	}
	
	/**
	 * This method is used by a Perceptor class to respond to a Percept Request
	 * by spawning a separate reading thread for the specified device.
	 * @param request
	 * @return true if the request could be processed
	 */
	public boolean startPerceptRequestThread(final PerceptRequest request) {
		// A call made while a reading thread is active, or before the device is started and
		// enabled, is refused with false and no reply is sent.
		if (!readingThreadRunning && started 
		        && runIODevice) {
            // Set before the thread starts so a second request arriving in the meantime is
            // refused.
            readingThreadRunning = true;
            readingThreadStatus = -113;
            readingThread = new Thread() {
                public void run() {
                    String callerText = deviceName +".startPerceptRequestThread";
                    try {
                        // Checked again inside the thread because stop() may have cleared the
                        // flags between launch and run.
                        if (readingThreadRunning && runIODevice) {
                        	Thread.currentThread().setName(callerText);
                        	if (Logger.isDebug()) Logger.debugln(callerText,"Starting reading");
                        	// The request's address and sequence string are passed on so the
                        	// implementation can reply to this specific request.
                        	boolean status = getSensorReading(callerText,
                                    request.getAddress(),request.getSequenceNumberStr());
                            readingThreadStatus = (status) ? 3 : -112;
                        }
                    } catch (Exception e) {
                        Logger.log(callerText,e);
                        // A failure reply is sent only when the request carries a positive
                        // sequence number and an app is present to deliver it.
                        if (request.getSequenceNumber() > 0 && app != null) {
                            app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                    new Response(Response.EXECUTION_FAILED_RESULT_CODE,
                                    "Exception " +e.toString(),request.getSequenceNumberStr())));
                        }
                        readingThreadStatus = -111;
                    }
                    // Runs after both the success and the exception path, so the next request is
                    // accepted once this one ends.
                    readingThread = null;
                    readingThreadRunning = false;
                }
            };
            readingThread.start();
            return true;
		} else {
			return false;
		}
	}
	
	/**
     * This class can spawn a repettive reading thread based on its current properties
     * @param readingInterval = time in milliseconds
     * @param initialDelay = initial delay before starting first reading (milliseconds)
     */
    public boolean startPeriodicReadingThread(long readingInterval,long initialDelay) {
        boolean debug = Logger.isDebug();
        if (started && runIODevice) {
            // Any existing schedule is cancelled first, so calling this again replaces the
            // interval instead of adding a second task.
            if (periodicReadingThreadRunning) {
                periodicReadingTask.cancel();
                periodicReadingThreadRunning = false;
            }
            // Only intervals from 1 ms up to 99,999,999 ms are scheduled. Example: interval 5000
            // with delay 2000 reads after 2 s and then every 5 s; interval 0 only cancels, and the
            // method returns true.
            if (readingInterval > 0 && readingInterval < 100000000) {
                periodicReadingThreadRunning = true;
                periodicReadingThreadStatus = -113;
                // A new wrapper is made on each call and just delegates to IODevice.this.run(), so
                // periodic reading logic lives in one place.
                periodicReadingTask = new TimerTask() {
                    public void run() {
                        IODevice.this.run();
                    }
                };
                // app must already be set, since it is dereferenced here. java.util.Timer runs all
                // its tasks on one thread, so a slow reading delays other tasks on the same timer,
                // and fixed-rate scheduling runs late executions back to back to catch up.
                app.getTimer().scheduleAtFixedRate(periodicReadingTask,initialDelay,readingInterval);
                if (debug)
                    Logger.debugln("IODevice.startPeriodicReadingThread","Reading every " +readingInterval
                        +" ms, starting after " +initialDelay +" ms");
            }
            // Out-of-range values such as -1 leave no task scheduled and return false; 0 returns
            // true.
            return periodicReadingThreadRunning || readingInterval == 0; // 0 stops the polling
        } else {
        	Logger.log("IODevice.startPeriodicReadingThread", "Cannot start. started="+started +" runIODevice="+runIODevice
        			+". Periodic Reading thread is disabled");
            return false;
        }
    }
    
    /**
     * This class can spawn a repetitive reading thread based on its current properties
     * @param readingInterval = time in milliseconds
     */
    public boolean startPeriodicReadingThread(long readingInterval) {
    	// Same as the two-argument form with no initial delay.
    	return startPeriodicReadingThread(readingInterval,0);
    }
	
	public void run() {
		boolean debug = Logger.isDebug();
		boolean debugLevel2 = Logger.isDebugLevel2();
		try {
			// While the app has not reported started, each timer tick is skipped with only a debug
			// message; a null app does not block the reading.
			if (!started || !runIODevice 
					|| (app != null && !app.isStarted())) {
				if (debug) Logger.debugln("IODevice.run","Cannot run yet, waiting for app to start");
			} else {
				if (debug) Logger.debugln("IODevice.run","Getting reading from "
					+deviceName +" addr="+deviceAddress);
				String callerText = deviceName +".run()";
				// A null sequence string marks a periodic reading with no request to answer; the
				// default getSensorReading then sends nothing to the portal.
				boolean status = getSensorReading(callerText,deviceAddress,null);
				periodicReadingThreadStatus = (status) ? 3 : -112;
				if (debug) Logger.debugln("IODevice.run","Run status="+periodicReadingThreadStatus);
			}
		} catch (Exception e) {
			// Exceptions are caught so they do not escape into the Timer thread, where an uncaught
			// exception would stop that Timer and every task on it.
			Logger.log("IODevice.run",e);
		}
	}
	
	/**
     * This method can be called to stop a periodic reading thread.
     */
    public void stopPeriodicReadingThread() {
    		// The null check covers the case where no periodic task has ever been scheduled.
    		if (periodicReadingTask != null) periodicReadingTask.cancel();
    		periodicReadingThreadRunning = false;
    }
	
	/**
	 * This method can be implemented by an IODevice class to handle
	 * ControlCommand commands specific to that device.
	 */
	public String processControlCommand(ControlCommand controlCommand) {
		// Default for devices without control commands: logs the request and returns an
		// unrecognized-command reply for the caller to send.
		Logger.log("IODevice.processControlCommand",
				"Message " +controlCommand.getSequenceNumberStr()
				+" to " +controlCommand.getAddress() 
				+" is not implemented");
		return M2MXML_Messages.createResponseString(
				new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE,
				"Unimplemented " +"Command M2M-XML Message",controlCommand.getSequenceNumberStr()));
	}
	
	/**
     * This method can be implemented by an IODevice class to handle
     * PerceptRequest commands specific to that device.
     */
    public String processPerceptRequest(PerceptRequest perceptRequest) {
        // The address is trimmed before the reading. The method returns null, leaving any reply to
        // getSensorReading, which in the default form sends it to the portal itself.
        getSensorReading("IODevice.processPerceptRequest",perceptRequest.getAddress().trim(),
                perceptRequest.getSequenceNumberStr());
        return null;
    }
    
    /**
     * Subclasses override this to do the actual reading. The default logs and replies
     * unrecognized-command only when there is both a sequence string and an app, then returns
     * false, which the reading paths record as status -112.
     */
    public boolean getSensorReading(String callerText,String address,String seqStr) {
        Logger.log(callerText +"->IODevice.getSensorReading",
                "Message " +seqStr
                +" to " +address 
                +" is not implemented");
        if (null != seqStr && null != app) {
            app.sendMessageToPortal(
                M2MXML_Messages.createResponseString(
                        new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE,
                                "Unimplemented " +callerText +"(getSensorReading) Method in Device " +address,seqStr)));
        }
        return false;
    }
	
	/**
	 * This method can be implemented by an IODevice class to handle
	 * SetAnalogOutput commands specific to that device.
	 */
	public String processSetAnalogOutput(SetAnalogOutput setAnalogOutput) {
		Logger.log("IODevice.processSetAnalogOutput",
				"Message " +setAnalogOutput.getSequenceNumberStr()
				+" to " +setAnalogOutput.getAddress() 
				+" is not implemented");
		return M2MXML_Messages.createResponseString(
				new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE,
				"Unimplemented " +"SetAnalogOutput" +" M2M-XML Message",setAnalogOutput.getSequenceNumberStr()));
	}
	
	public String processConfigurationQuery(ConfigurationQuery configurationQuery) {
		String responseText = null;
        String configDeviceName = configurationQuery.getAddress().trim().toUpperCase();
        String seqStr = configurationQuery.getSequenceNumberStr();
        String errText;
        boolean debug = Logger.isDebug();
        Properties props = configurationQuery.getProperties();
        
        // Requires an app and at least one property. Otherwise a single unrecognized-command reply
        // string is returned; on the normal path null is returned, because every key has already
        // been answered separately.
        if (null != app 
                && props != null
                && props.size() > 0) {
            String configItemName = "";
            String configItemValue = "";
            Enumeration enumKeys = props.propertyNames();
            while (enumKeys.hasMoreElements()) {
                errText = null;
                try {
                    // Retrieve the property file value                
                    String key = ((String)enumKeys.nextElement()).toUpperCase();
                    configItemName = propertyKeyName +"." +key;
                    configItemValue = app.getConfigurationItem(configItemName);
                    // One reply is sent per key, so a query naming three properties produces three
                    // portal messages sharing the same sequence number: success with the value, or
                    // bad-argument when the item is unset.
                    if (configItemValue != null) {
                        Logger.log("IODevice.processConfigurationQuery","Property "
                                +configItemName +"=" +configItemValue 
                                + " Seq=" +seqStr);
                        app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                new Response(Response.SUCCESS_RESULT_CODE,
                                configItemValue,seqStr)));
                    } else {
                        Logger.log("IODevice.processConfigurationQuery",
                                "ERROR-Property "
                                +configItemName +" not set. Seq="+seqStr);
                        app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                new Response(Response.BAD_ARGUEMENT_RESULT_CODE,
                                "Unknown proprety name " +configItemName,seqStr)));
                    }
                } catch (Exception e) {
                	// Recorded rather than sent inside the catch, so the error reply below is sent
                	// once and the loop continues with the next key.
                	errText = "ERROR-Exception getting property "
                        +configItemName +" " + e.toString();
                }
                if (errText != null) {
                    Logger.log("IODevice.processConfigurationQuery",errText);
                    if(null != app) {
                        app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                new Response(Response.EXECUTION_FAILED_RESULT_CODE,
                                errText,seqStr)));
                    }
                }
            }
        } else {
            errText = "ERROR-No Properties in ConfigurationQuery M2M-XML Message";
            if (debug) Logger.debugln("IODevice.processConfigurationQuery",
                errText
                +" Seq=" +configurationQuery.getSequenceNumberStr()
                +" to "+configurationQuery.getAddress());
            responseText 
                = M2MXML_Messages.createResponseString(
                        new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE,
                                errText,seqStr));
        }
        return responseText;
	}
	
	public String processSetConfiguration(SetConfiguration setConfiguration) {
        String responseText = null;
        String seqStr = setConfiguration.getSequenceNumberStr();
        String errText;
        boolean debug = Logger.isDebug();
        
        Properties props = setConfiguration.getProperties();
        
        // Same preconditions and return rule as processConfigurationQuery: one reply per key is
        // sent to the portal, and a response string is returned only when there is no app or no
        // properties.
        if (null != app 
                && props != null
                && props.size() > 0) {
            String configItemName = "";
            String configItemValue = "";
            Enumeration enumKeys = props.propertyNames();
            while (enumKeys.hasMoreElements()) {
                errText = null;
                try {
                    // Retrieve the property file value                
                    String key = ((String)enumKeys.nextElement()).toUpperCase();
                    // Items are written under the same prefixed, uppercased name that
                    // processConfigurationQuery reads.
                    configItemName = propertyKeyName +"." +key;
                    String oldValue = app.getConfigurationItem(configItemName);
                    String newValue = (String)props.get(key);
                    if (newValue != null && newValue.length() > 0) { // the parser gives a Property without value as ""
                        // The value is stored before processSetConfigurationItem runs, so a false
                        // result from that hook still leaves the new value in place; only the
                        // reply changes to execution-failed.
                        app.setConfigurationItem(configItemName,newValue);
                        String infoText = "";
                        if (oldValue != null) {
                            infoText = "Configuration Property " +configItemName
                                    +" changed from " +oldValue +" to " +newValue;
                        } else {
                            infoText = "Configuration Property " +configItemName
                                +" set to " +newValue;
                        }
                        Logger.log("IODevice.processSetConfiguration",infoText);
                        if (key.equals(CONFIG_FILE_M2MXML_ADDRESS)) {
                            deviceAddress = newValue;
                            Logger.log("IODevice.processSetConfiguration",
                            		"Updated "+CONFIG_FILE_M2MXML_ADDRESS+" to "+newValue);
                        }
                        // The hook receives the unprefixed, uppercased key together with the old
                        // value (null if the item was unset) and the new value.
                        if (processSetConfigurationItem(key,oldValue,newValue,seqStr)) {
                            app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                new Response(Response.SUCCESS_RESULT_CODE,
                                infoText,seqStr)));
                        } else {
                            app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                new Response(Response.EXECUTION_FAILED_RESULT_CODE,
                                "Error handling SetConfigurationItem for " +configItemName
                                + " = " +newValue,seqStr)));
                        }
                    } else {
                        // An empty value writes nothing and is answered with a bad-argument reply.
                        Logger.log("IODevice.processSetConfiguration",
                                "ERROR-Tried setting configuration value ="
                                +key +" but no value");
                        app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                new Response(Response.BAD_ARGUEMENT_RESULT_CODE,
                                "Unknown proprety name",seqStr)));
                    }
                } catch (Exception e) {
                    // Handled after the try, so one failing key does not stop the remaining keys
                    // from being processed.
                    errText = "ERROR-Exception getting property "
                        +configItemName +" " + e.toString();
                }
                if (errText != null) {
                    Logger.log("IODevice.processSetConfiguration",errText);
                    if(null != app) {
                        app.sendMessageToPortal(
                                M2MXML_Messages.createResponseString(
                                new Response(Response.EXECUTION_FAILED_RESULT_CODE,
                                errText,seqStr)));
                    }
                }
            }
        } else {
            errText = "ERROR-No Properties in ConfigurationQuery M2M-XML Message";
            if (debug) Logger.debugln("IODevice.processSetConfiguration",
                errText
                +" Seq=" +setConfiguration.getSequenceNumberStr()
                +" to "+setConfiguration.getAddress());
            responseText 
                = M2MXML_Messages.createResponseString(
                        new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE,
                                errText,seqStr));
        }
        return responseText;
    }

	/**
	 * This method is called from processSetConfiguration after updating configuration
	 * properties
	 */
	public boolean processSetConfigurationItem(String itemName, String oldValue, String newValue, String sequenceStr) {
		// Default accepts every item, so each stored value is answered with success.
		return true; // no custom configuration items by default
	}
	
	/**
	 * runIODevice is cleared first so a reading thread that has not yet passed its check skips the
	 * reading. A thread already inside getSensorReading is not interrupted, and dropping
	 * readingThread here only discards the reference.
	 */
	public void stop() {
		runIODevice = false;
		readingThreadRunning = false;
		readingThread = null;
		// A cancelled TimerTask cannot be rescheduled; startPeriodicReadingThread creates a fresh
		// one next time.
		if (periodicReadingTask != null) periodicReadingTask.cancel();
		periodicReadingThreadRunning = false;
		// After stop, readings resume only once the device is started and enabled again.
		started = false;
	}
	
	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public String getPropertyKeyName() {
		return propertyKeyName;
	}

	public void setPropertyKeyName(String propertyKeyName) {
		this.propertyKeyName = propertyKeyName;
	}

	/**
	 * Splits at the first '.': "DEV1.TEMP" gives {"DEV1","TEMP"}, "DEV1." gives {"DEV1",""}, and
	 * "A.B.C" gives {"A","B.C"}. With no dot, or a dot at index 0 such as ".X", the whole address
	 * is the only element; a null address returns null.
	 */
	public String[] getAddressParts(String address) {
		String[] addrArray = null;
		if (address == null) return addrArray;
		int pos = address.indexOf('.');
		if (pos <= 0) {
			addrArray = new String[1];
			addrArray[0] = address;
		} else {
			addrArray = new String[2];
			try {
				addrArray[0] = address.substring(0,pos);
				addrArray[1] = address.substring(pos +1);
			} catch (IndexOutOfBoundsException e) {
				if (addrArray[0] == null)
					addrArray[0] = address;
			}
		}
		return addrArray;
	}
	
	/**
	 * Returns the text after the first '.', so "DEV1.TEMP" gives "TEMP" and "A.B.C" gives "B.C".
	 * Returns "" when there is no dot or it is the first character; unlike getAddressParts, a null
	 * address is not checked for.
	 */
	public String getAddressType(String address) {
		String addressType = "";
		int pos = address.indexOf('.');
		if (pos > 0) {
			try {
				addressType = address.substring(pos +1);
			} catch (IndexOutOfBoundsException e) {
				addressType = "";
			}
		}
		return addressType;
	}
}
