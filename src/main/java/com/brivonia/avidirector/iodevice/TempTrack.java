package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * Handles a TempTrack device connected to a serial port of the portal. This
 * class reads the temperature and light level from the device and sends them
 * up to the server when a large enough change is seen.
 */

public class TempTrack extends IODevice
{
  public static final String REVISION = "$Revision: 1 $";

  public static final String DEVICE_NAME = "TEMP_TRACK";

  /**
   * A temperature change smaller than this is not reported unless a response is requested.
   */
  final float TEMPERATURE_DELTA = 3;

  /**
   * This is compared against the scaled light value, not the raw one.
   */
  final float LIGHTLEVEL_DELTA = 15;

  /**
   * This sentinel is compared with != throughout, so a parsed value of exactly -999 counts as no
   * reading.
   */
  final float NO_READING = -999;

  /**
   * Each key is read with the property key name and a dot in front.
   */
  static final String CONFIG_FILE_SERIAL_PORT = "SERIAL_PORT"; // Serial port
                                                               // device to
                                                               // connect to

  static final String CONFIG_FILE_SERIAL_PORT_BAUDRATE = "SERIAL_PORT_BAUD_RATE"; // Serial
                                                                                   // port
                                                                                   // baud
                                                                                   // rate

  static final String CONFIG_FILE_SERIAL_PORT_TIMEOUT = "SERIAL_PORT_TIMEOUT"; // Port
                                                                               // open
                                                                               // timeout

  public static final String CONFIG_FILE_ENABLED = "ENABLE";

  /** Name of the serial port that the device is connected to. */
  String serialPortName;

  int serialPortBaudRate;

  int serialPortTimeout;

  SerialPort serialPort;

  /** Stream for reading data from Temp Track. */
  InputStream sin;

  /** Stream for writing data to Temp Track. */
  OutputStream sout;

  float lastTemperatureReading;

  float lastLightLevelReading;

  /**
   * This is set to true if this IO Device should be constantly polling a
   * specific address.
   */
  private volatile boolean devicePolling;

  /**
   * This is set to true if this IO Device is Enabled.
   */
  private volatile boolean deviceEnabled;

  /**
   * 
   * Default constructor
   * 
   */
  public TempTrack()
  {
    // This stays false until start() has opened the port.
    super.started = false;
    setDeviceAddress(DEVICE_NAME);
    setDeviceName(DEVICE_NAME);
    setDeviceDescription("Serial Temperature Tracking Device");
    setPropertyKeyName(DEVICE_NAME);

  }

  /**
   * 
   * Start the device and the polling thread if it is needed
   * 
   * This method will cause a thread to be spun off that will start a polling
   * process. This thread will be started if the interval specified in the
   * configuration is above 0.
   * 
   * This method does not check to see if a thread has already been started. It
   * is up to the caller to make sure that multiple threads are not started.
   * 
   * @see com.brivonia.avidirector.iodevice.IODevice#start(com.brivonia.avidirector.AVIDirectorMain)
   */
  public boolean start(AVIDirectorMain app)
  {
    this.app = app;
    super.started = false;
    // Starting from NO_READING makes the first real reading differ by far more than either delta,
    // so it is always reported. For example, 20 - (-999) = 1019.
    lastTemperatureReading = NO_READING;
    lastLightLevelReading = NO_READING;

    boolean debug = Logger.isDebug();
    // Enabled defaults to true. When disabled, the port is not touched and start returns false.
    deviceEnabled = this.app
        .getConfigurationItem(propertyKeyName + '.' + CONFIG_FILE_ENABLED, true);

    if (deviceEnabled)
    {
      runIODevice = true;

      try
      {
        if (debug)
          Logger.debugln("TempTrack.start", "Starting");

        // The defaults are port serial2, 4800 baud and a 3000 ms open timeout.
        serialPortName = this.app.getConfigurationItem(propertyKeyName + '.' + CONFIG_FILE_SERIAL_PORT, "serial2");

        serialPortBaudRate = this.app.getConfigurationItem(propertyKeyName + '.' + CONFIG_FILE_SERIAL_PORT_BAUDRATE,
            4800);

        serialPortTimeout = this.app.getConfigurationItem(propertyKeyName + '.' + CONFIG_FILE_SERIAL_PORT_TIMEOUT,
            3000);

        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(serialPortName);
        // Open the port and treat it as a plain UART
        serialPort = (SerialPort) portId.open(DEVICE_NAME, serialPortTimeout);

        // 8 data bits, 1 stop bit, no parity and no flow control.
        serialPort.setSerialPortParams(serialPortBaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
            SerialPort.PARITY_NONE);
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

        sin = serialPort.getInputStream();
        sout = serialPort.getOutputStream();

        // This is marked started before polling is set up, so a failure to start the polling
        // thread still returns true with the port open.
        super.started = true;

        // If the setup information shows that we should be polling a connected
        // device,
        // Then we need to start the thread that does this polling.
        // The value of 0 means that we are not polling this device. All else is
        // the time in ms
        // between polls.
        int POLLTIME = 0;
        POLLTIME = this.app.getConfigurationItem(propertyKeyName + '.' + "POLLTIME", 0);

        if (POLLTIME > 0)
        {
          if (startPeriodicReadingThread(POLLTIME, 120000L))
          {
            devicePolling = true;
            if (debug)
              Logger.debugln("TempTrack.start", "Started Polling TempTrack at " + POLLTIME + " ms");
          }
          else
          {
            Logger.log("TempTrack.start", "Error starting to poll TempTrack");
          }

        }

      }
      catch (NoSuchPortException nspe)
      {
        Logger.log("TempTrack.start", "NoSuchPortException: " + nspe.getMessage());
      }
      catch (PortInUseException e)
      {
        Logger.log("TempTrack.start", "NoSuchPortException: " + e.getMessage());
      }
      catch (UnsupportedCommOperationException uoe)
      {
        Logger.log("TempTrack.start", "NoSuchPortException: " + uoe.getMessage());
      }
      catch (IOException ioe)
      {
        Logger.log("TempTrack.start", "IOException: " + ioe.getMessage());
      }
      catch (Exception e)
      {
        Logger.log("TempTrack.start", "Exception: ", e);
      }

      if (debug)
        Logger.debugln("TempTrack.start", "Exit status=" + super.started);
    }

    return super.started;
  }

  /**
   * A request has come to read a TempTrack attached to the
   * portal/gateway/aggregation point.
   * 
   * This device is used as a thermometer and/or light level sensor. The reading
   * is sent back to the server.
   * 
   * Usually this method is called to get temperature or light level readings
   * from a TempTrack device.
   * 
   * @param propertyName
   *          name of the property being read, used in debug output
   * @param namedAddress
   *          address of the TempTrack reading, its ending selects temperature
   *          or light level
   * @param responseId
   *          responseId to place on response message, null if no response is
   *          needed
   * 
   * @return true if the device was read, false if not
   */

  public boolean getSensorReading(String propertyName, String namedAddress, String responseId)
  {
    boolean debug = Logger.isDebug();
    String propertyEnd = namedAddress.toUpperCase();
    // An address without a dot, as the periodic poll uses, sends both readings. A dotted address
    // sends only the one its ending names.
    boolean pollAll = (propertyEnd.indexOf('.') < 0); // a periodic poll uses the bare device address
    boolean responseSent = false;
    // Nothing is read before start succeeds or after stop; false is returned.
    if (started && this.runIODevice)
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("TempTrack.processPerceptRequest(" + propertyName + ')', "Reading temperature and light intensity for device " + namedAddress);
      try
      {
        byte[] buffer = new byte[128];
        int numChars;
        float temperatureReading = NO_READING;
        float lightReading = NO_READING;

        // One 'G' byte asks the unit for its current readings.
        sout.write('G');
        sout.flush();
        // Reads at most 128 bytes into buffer, stopping at the 'k' that ends the reply.
        numChars = AvidUtil.readBytesUntilChar(sin, buffer, 0, 128, 'k', 2000);
        if (numChars > 0)
        {
          // Fields are split on carriage returns. The chain below uses the first of the fields at
          // index 0 to 2 that is not null, as temperature, and the field after it as light.
          String readings[] = AvidUtil.parseCharArray(buffer, '\r');
          if (Logger.isDebugLevel2() && debug)
          {

            Logger.debug("TempTrack.processPerceptRequest", "Read " + numChars + " chars to:");
            for (int i = 0; i < readings.length; i++)
            {
              Logger.debug(" [" + i + "]=" + readings[i]);
            }
            Logger.debugln();
          }

          // It is possible that the first fields read are empty, so look
          // further into the array for the readings.
          try
          {
            // Get the temperature and light level from the capture
            if (readings.length >= 2 && readings[0] != null)
            {
              temperatureReading = Float.parseFloat(readings[0]);
              // If this parse throws, temperature already holds its value and light stays
              // NO_READING. The catch below keeps that partial result.
              lightReading = Float.parseFloat(readings[1]);
            }
            else if (readings.length >= 3 && readings[1] != null)
            {
              temperatureReading = Float.parseFloat(readings[1]);
              lightReading = Float.parseFloat(readings[2]);
            }
            else if (readings.length >= 4 && readings[2] != null)
            {
              temperatureReading = Float.parseFloat(readings[2]);
              lightReading = Float.parseFloat(readings[3]);
            }

            // Scale the raw light level
            if (lightReading != NO_READING)
            {
              // Maps the raw light value onto a scale where -99 gives 0 and 255 gives 100, since
              // (255 + 99) / 3.54 = 100. NO_READING is never scaled, so it still means "missing"
              // further down.
              lightReading = (float) ((lightReading + 99) / 3.54);
            }
          }
          catch (NumberFormatException nfe)
          {
            // Keep whatever was parsed before the bad value
          }
        }
        else
        {
          if (debug)
            Logger.debugln("TempTrack.processPerceptRequest", "No data read from unit");
        }

        // Checked again because the read above blocks. If stop() ran meanwhile, nothing is sent
        // and false is returned.
        if (this.runIODevice)
        {

          if (temperatureReading != NO_READING)
          {
            if (debug)
              Logger.debugln("TempTrack.processPerceptRequest", "Temperature=" + temperatureReading);
            // See if we need to send an update to the server??
            float tempChange = Math.abs(temperatureReading - lastTemperatureReading);
            // The baseline changes only when a reading is sent, so slow drift adds up. With
            // readings 20, 21, 22, 23, nothing is sent until 23, because 23 is 3 away from the
            // stored 20. A non-null responseId always forces a send.
            if (tempChange >= TEMPERATURE_DELTA || responseId != null)
            {
              // We have a change that is big enough to warrant sending a
              // message to the server
              lastTemperatureReading = temperatureReading;
              // The baseline has already been moved even when this address does not select
              // temperature. A light-only request therefore resets the temperature baseline
              // without sending it.
              if (propertyEnd.endsWith(".TEMPERATURE") || pollAll)
              {
                // Send the reading to the Portal
                app.sendMessageToPortal(M2MXML_Messages.createPerceptString(namedAddress, temperatureReading, "simple",
                    responseId));
                // Check if we have to let the server know that the initial task
                // has concluded. Send the response to the server saying that
                // the metrics have concluded.
                if (responseId != null)
                {
                  // When both readings go out under one responseId, a success response follows
                  // each of them.
                  app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null,
                      responseId)));
                }

              }

            }

          } // End of sending a temperature reading

          if (lightReading != NO_READING)
          {
            if (debug)
              Logger.debugln("TempTrack.processPerceptRequest", "Light=" + lightReading);
            // See if we need to send an update to the server??
            float lightChange = Math.abs(lightReading - lastLightLevelReading);
            if (lightChange >= LIGHTLEVEL_DELTA || responseId != null)
            {
              lastLightLevelReading = lightReading;
              // The light percept is addressed as LIGHT_LEVEL, not namedAddress.
              if (propertyEnd.endsWith(".LIGHT") || pollAll)
              {
                // Send the reading to the Portal
                app.sendMessageToPortal(M2MXML_Messages.createPerceptString("LIGHT_LEVEL",
                    lightReading, "simple", responseId));
                // Check if we have to let the server know that the initial task
                // has concluded. Send the response to the server saying that
                // the metrics have concluded.
                if (responseId != null)
                {
                  app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null,
                      responseId)));
                }

              }
            }

          }
          // This is set whenever the loop is still running after the read, even if no data came
          // back or nothing was sent. It does not mean a message went out.
          responseSent = true;
        }
      }
      catch (IOException ioe)
      {
        Logger.log("TempTrack.processPerceptRequest", "IOException:" + ioe.getMessage());
        // Only an IOException produces a failure response. Any other exception is just logged and
        // the requester gets no response.
        if (responseId != null)
        {
          app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE,
              "IO Exception", responseId)));
        }

      }
      catch (Exception e)
      {
        Logger.log("TempTrack.processPerceptRequest", " ", e);
      }

    }
    return responseSent;
  }

  /**
   * Close the connection with the TempTrack.
   */
  public void stop()
  {
    // app is null only if start() never ran.
    if (app != null)
      Logger.log("TempTrack.stop", "stop");

    super.stop();


    // Fields are nulled after closing so a second stop() skips them. The port itself is closed
    // last, after its streams.
    if (sout != null)
    {
      try
      {
        sout.flush();
        sout.close();
        sout = null;
      }
      catch (IOException ioe)
      {
        // Ignore error while trying to close the port
      }
    }

    if (sin != null)
    {
      try
      {
        sin.close();
        sin = null;
      }
      catch (IOException ioe)
      {
        // Ignore error while trying to close the port
      }
    }

    if (serialPort != null)
    {
      serialPort.close();
      serialPort = null;
    }

    if (app != null)
      Logger.log("TempTrack.stop", "Stopped");
  }

  /**
   * Process a setConfigurationItem command
   */
  public boolean processSetConfigurationItem(String itemName, String oldValue, String newValue, String responseId)
  {
    // Boolean value indicating if the item was processed correctly. Start with
    // it false
    // and set it to true once the item has been handled
    boolean debug = Logger.isDebug();
    boolean status = false;

    if (itemName.equals("POLLTIME"))
    {
      // Change the polling time of this unit

      final long INTERNAL_MIN_POLL = 0;
      final long INTERNAL_MAX_POLL = 100000000;
      long POLLTIME = AvidUtil.parseLong(newValue);

      // 0 is allowed and stops polling. Values at or above 100000000 leave status false and change
      // nothing.
      if (POLLTIME >= INTERNAL_MIN_POLL && POLLTIME < INTERNAL_MAX_POLL)
      {
        // We have a reasonable value in this
        if (startPeriodicReadingThread(POLLTIME))
        {
          if (POLLTIME > 0)
          {
            devicePolling = true;
            Logger.log("TempTrack.processSetConfigurationItem", "Started Polling TempTrack at " + POLLTIME + " ms");
          }
          else
          {
            devicePolling = false;
            Logger.log("TempTrack.processSetConfigurationItem", "Stopped Polling TempTrack");
          }
          status = true;
        }
        else
        {
          Logger.log("TempTrack.processSetConfigurationItem", "Error starting to poll TempTrack");
        }

      }
    }
    else if (itemName.equals(CONFIG_FILE_SERIAL_PORT))
    {
      // Only logged here; the open port keeps its current setting.
      Logger.log("TempTrack.processSetConfigurationItem", "Set " + CONFIG_FILE_SERIAL_PORT + " to " + newValue);
      status = true;
    }
    else if (itemName.equals(CONFIG_FILE_SERIAL_PORT_BAUDRATE))
    {
      // Only logged here; the open port keeps its current baud rate.
      Logger.log("TempTrack.processSetConfigurationItem", "Set " + CONFIG_FILE_SERIAL_PORT_BAUDRATE + " to "
          + newValue);
      status = true;
    }
    else if (itemName.equals(CONFIG_FILE_ENABLED))
    {
      Logger.log("TempTrack.processSetConfigurationItem", "Set " + CONFIG_FILE_ENABLED + " to " + newValue);
      deviceEnabled = AvidUtil.parseBoolean(newValue);
      // Disabling only stops the reading thread. The port stays open and started is unchanged.
      // Enabling an already started device does nothing.
      if (deviceEnabled && !started)
      {
        start(app);
      }
      else if (!deviceEnabled)
      {
        // If deviceEnabled is False, it can mean 2 things:
        // - We have not started this device yet.
        // - The device was running and now we have to stop
        // We will call the startPeriodicReadingThread() method with a polling
        // time of 0 to stop the associated reading thread.
        startPeriodicReadingThread(0L);
      }
      status = true;
    }
    else
    {
      if (debug)
        Logger.debugln("TempTrack.processSetConfigurationItem", "Unknown Property " + itemName);
      // Unknown items are still reported as handled.
      status = true;
    }

    return status;
  }

}
