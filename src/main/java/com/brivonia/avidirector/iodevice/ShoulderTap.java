package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

/**
 * Class ShoulderTap is responsible for a simple ShoulderTap to the M2M webPortal.
 */
public class ShoulderTap extends IODevice {
  /** The revision of the the current instance of the AVIDirector application file */
  static final String REVISION = "$Revision: 2 $";

  /** Keyword to communicate with ShoulderTap*/
  public static final String DEVICE_NAME = "SHOULDERTAP";


  public ShoulderTap() {
    super.started = false;
    setDeviceAddress(DEVICE_NAME);
    setDeviceName(DEVICE_NAME);
    setDeviceDescription("M2MXML ShoulderTap");
    setPropertyKeyName(DEVICE_NAME);
  }
// Starts the device
  public boolean start(AVIDirectorMain app) {
    boolean debug = Logger.isDebug();
    super.app = app;
    // Start always succeeds, because no connection or thread is opened here.
    super.started = true;
    super.runIODevice = true;
    if (debug) Logger.debugln("ShoulderTap.start", "Started");
    return super.started;
  }
  /**
   * Polls the M2M server for waiting messages.
   * @param caller      The caller of this method.
   * @param deviceKey   The key of the device requested
   * @param requestId   The response message id to be sent back for error processing only if needed <responseMessageId>
   * @return Returns true if waiting messages were found. Otherwise false.
   */
  public boolean getSensorReading(String caller, String deviceKey, String requestId) {
    boolean debug = Logger.isDebug();
    boolean result = false;
    deviceKey.toUpperCase();
    // Until start has run, nothing is polled and false is returned.
    if (super.started && super.runIODevice) {
      if (debug) Logger.debugln("ShoulderTap.getSensorReading", caller+" requesting Shoulder Tap");
      try {
        // This fixed pause comes before every poll, so each call takes at least two seconds.
        AvidUtil.waitHere(2);        // Wait 2 seconds
        result = super.app.getActiveRadio().pollM2mxmlServer();
        if (!result && debug) Logger.debugln("ShoulderTap.getSensorReading", caller+" No waiting messages found on " + super.app.getActiveRadio().getRadioName());
      } catch (Exception ex) {
        Logger.log("ShoulderTap.getSensorReading", "Exception:"+ex.getMessage()+" on status for "+deviceKey);
        // A failure response goes out only when the caller gave a request id. Otherwise the
        // exception is only logged and false is returned.
        if (requestId!=null) {
          super.app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE,
                                          "ShoulderTap.getSensorReading-Exception:"+ex.getMessage()+" on status for "+deviceKey, requestId)));
        }
      }
    }
    return result;
  }
  public void stop() {
    if (super.app!=null) Logger.log("ShoulderTap.stop", "stop");
      super.stop();
    if (super.app!=null) Logger.log("ShoulderTap.stop", "Stopped");
  }
}
