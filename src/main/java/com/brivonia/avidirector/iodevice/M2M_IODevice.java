package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.IllegalHardwareAddressException;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;
import com.brarobex.messages.ConfigurationQuery;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.PerceptRequest;
import com.brarobex.messages.Response;
import com.brarobex.messages.SetAnalogOutput;
import com.brarobex.messages.SetConfiguration;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class defines the M2M_IODevice class which encapsulates a single M2M-XML configured IO device.
 */
public class M2M_IODevice  extends IODevice
{
 /** Source revision string. */
 public static final String REVISION = "$Revision: 13 $";

 //----------------------------------
 //  Configuration file property keys
 //----------------------------------
  /** Property name to define M2M-XML IO ports. */
  public static final String CONFIG_FILE_M2MIODEVICE_PREFIX = "M2MIODEVICE";
  /** Property value key for loading a specific IO device configuration */
  public static final String CONFIG_FILE_LOAD = "LOAD";
  /** Presence of this property indicates use of the serial2 port(s) */
  public static final String CONFIG_FILE_USE_SERIAL2  = "USE_SERIAL2";
  /** Presence of this property indicates use of the extension port(s) */
  public static final String CONFIG_FILE_USE_EXT14     = "USE_EXT14";

  //------------
  // Port numbers
  //------------
  public static final int TTL1   = 1;
  public static final int TTL2   = 2;
  public static final int TTL3   = 3;
  public static final int TTL4   = 4;
  public static final int TTL5   = 5;
  public static final int TTL6   = 6;
  public static final int TTL7   = 7;
  public static final int TTL8   = 8;
  public static final int TTL9   = 9;
  public static final int TTL10  = 10;
  public static final int TTL11  = 11;
  public static final int TTL12  = 12;
  public static final int TTL13  = 13;
  public static final int TTL14  = 14;
  public static final int TTL15  = 15;
  public static final int TTL16  = 16;
  public static final int TTL17  = 17;
  public static final int TTL18  = 18;
  public static final int HVC1   = 65;
  public static final int HVC2   = 66;
  public static final int HVC3   = 67;
  public static final int HVC4   = 68;
  public static final int TTL20  = 32;
  public static final int TTL21  = 33;
  public static final int TTL22  = 34;
  public static final int TTL23  = 35;
  /**
   * These aliases share the TTL20 to TTL23 numbers, so getPortName returns the TTL names for them.
   */
  public static final int SERIAL2RX = TTL20;
  public static final int SERIAL2TX = TTL21;
  public static final int SERIAL2CTS = TTL22;
  public static final int SERIAL2RTS = TTL23;
  public static final int RX2 = TTL20;
  public static final int TX2 = TTL21;
  public static final int CTS2 = TTL22;
  public static final int RTS2 = TTL23;
  public static final int EXT1  = 49;
  public static final int EXT2  = 50;
  public static final int EXT3  = 51;
  public static final int EXT4  = 52;

    /**
     * Gets the name of the port by the port value
     * @param portNumber - the port index
     * @return the name of the port by the port value if valid, or "" if port number is not valid
     */
    public static final String getPortName(int portNumber)
    {
       // Numbers not listed below, including those between the port groups, give "".
       String portName = "";
       switch (portNumber)
         {
           case TTL1: portName = M2M_IO.PORT_TTL1.portName; break;
           case TTL2: portName = M2M_IO.PORT_TTL2.portName; break;
           case TTL3: portName = M2M_IO.PORT_TTL3.portName; break;
           case TTL4: portName = M2M_IO.PORT_TTL4.portName; break;
           case TTL5: portName = M2M_IO.PORT_TTL5.portName; break;
           case TTL6: portName = M2M_IO.PORT_TTL6.portName; break;
           case TTL7: portName = M2M_IO.PORT_TTL7.portName; break;
           case TTL8: portName = M2M_IO.PORT_TTL8.portName; break;
           case TTL9: portName = M2M_IO.PORT_TTL9.portName; break;
           case TTL10: portName = M2M_IO.PORT_TTL10.portName; break;
           case TTL11: portName = M2M_IO.PORT_TTL11.portName; break;
           case TTL12: portName = M2M_IO.PORT_TTL12.portName; break;
           case TTL13: portName = M2M_IO.PORT_TTL13.portName; break;
           case TTL14: portName = M2M_IO.PORT_TTL14.portName; break;
           case TTL15: portName = M2M_IO.PORT_TTL15.portName; break;
           case TTL16: portName = M2M_IO.PORT_TTL16.portName; break;
           case TTL17: portName = M2M_IO.PORT_TTL17.portName; break;
           case TTL18: portName = M2M_IO.PORT_TTL18.portName; break;
           case TTL20: portName = M2M_IO.PORT_TTL20.portName; break;
           case TTL21: portName = M2M_IO.PORT_TTL21.portName; break;
           case TTL22: portName = M2M_IO.PORT_TTL22.portName; break;
           case TTL23: portName = M2M_IO.PORT_TTL23.portName; break;
           case EXT1:  portName = M2M_IO.PORT_EXT1.portName;  break;
           case EXT2:  portName = M2M_IO.PORT_EXT2.portName;  break;
           case EXT3:  portName = M2M_IO.PORT_EXT3.portName;  break;
           case EXT4:  portName = M2M_IO.PORT_EXT4.portName;  break;
           case HVC1:  portName = M2M_IO.PORT_HVC1.portName;  break;
           case HVC2:  portName = M2M_IO.PORT_HVC2.portName;  break;
           case HVC3:  portName = M2M_IO.PORT_HVC3.portName;  break;
           case HVC4:  portName = M2M_IO.PORT_HVC4.portName;  break;
         }
       return portName;
    }

    /**
     * Poll digital and analog devices in a separate thread. If an IODevice reading triggers,
     * a Percept is sent to portal.
     * @param intervalMs - number of ms to wait between polling passes
     * @return true if the polling thread was started, false otherwise
     */
    public static final boolean startDevicePollingThread(int intervalMs)
    {
        // The interval is stored before the checks. A call while the thread is running therefore
        // changes the interval used for its next wait, and still returns false.
        devicePollingThreadInterval = intervalMs;
        // Nothing starts when no device has POLLING enabled; once devices are added, another call
        // is needed.
        if (devicePollingThreadRunning || devicesToPoll.size() == 0)
            return false;

        // Set before the thread starts, so a following call returns false even while this thread
        // is still waiting for application start-up.
        devicePollingThreadRunning = true;
        devicePollingThread = new Thread()
        {
            // The application instance is captured when the thread object is created, on the
            // calling thread.
            AVIDirectorMain app = AVIDirectorApp.getInstance();
                    
            public void run()
            {
                String logPrefix = "M2M_IODevice.devicePollingThread";
                Thread.currentThread().setName(logPrefix);
                M2M_IODevice device = null;
                boolean debug = false;
                boolean debugLevel2 = false;
                double value = 0.0;

                // Wait for the application to finish starting up or until we are stopped
                while(!app.isStarted())
                {
                    if (!devicePollingThreadRunning)
                        return;
                    // Polling does not begin until the application reports started. A
                    // stopDevicePolling call during this wait ends the thread without polling.
                    AvidUtil.waitHere(3);
                }

                // The loop ends when polling is stopped, when the interval is 0, or when the
                // device list becomes empty. Removing the last device through
                // removeFromDevicePolling therefore ends the thread too.
                while(devicePollingThreadRunning && devicePollingThreadInterval > 0
                          && devicesToPoll.size() > 0)
                {
                    debug = Logger.isDebug();
                    debugLevel2 = Logger.isDebugLevel2();
                    // The device count is taken once per pass. If devices are removed mid-pass,
                    // elementAt throws for the vanished indexes and the catch-all below logs it
                    // with an empty device name. Devices added mid-pass wait for the next pass.
                    int numberOfDevices = devicesToPoll.size();
                    for(int i = 0; i < numberOfDevices && devicePollingThreadRunning; i++)
                    {
                        String err = null;
                        try
                        {
                            device = (M2M_IODevice)devicesToPoll.elementAt(i);
                            if (device != null)
                            {
                                // The analogSensor flag picks the read method, and every read or
                                // write sets the flags again. A device therefore stays in the mode
                                // it was last used in, including a mode set by a PerceptRequest
                                // suffix.
                                if (device.analogSensor)
                                {
                                    value = device.readPinAnalog();
                                    if (debugLevel2) Logger.debugln(logPrefix, "Polling analog device#"+i+" "+device.getDeviceName()+" value="+value);
                                    if (device.ioDeviceReadingProcessor != null)
                                        {
                                            try
                                              {
                                                // If the processor throws, the raw reading is kept
                                                // and still checked for triggers.
                                                value = device.ioDeviceReadingProcessor.processAnalogPerceptRequest(value);
                                              }
                                            catch (Exception ex)
                                              {
                                                if (debug) Logger.debugln(logPrefix,
                                                                          ex.toString()+" when calling "
                                                                          +device.ioDeviceReadingProcessorClassname
                                                                          +".processAnalogPerceptRequest"
                                                                          +" with ANALOG value="+value);
                                              }
                                        }
                                }
                                else
                                {
                                    // readPinDig already applies INVERT, so the processor and the
                                    // trigger logic see the inverted level.
                                    value = device.readPinDig();
                                    if (debugLevel2) Logger.debugln(logPrefix, "Polling digital device#"+i+" "+device.getDeviceName()+" value="+(int)value);
                                    if (device.ioDeviceReadingProcessor != null)
                                    {
                                        try
                                        {
                                            value = device.ioDeviceReadingProcessor.processDigitalPerceptRequest((int)value);
                                        }
                                        catch (Exception ex)
                                        {
                                            if (debug) Logger.debugln(logPrefix,
                                                                      ex.toString()+" when calling "
                                                                      +device.ioDeviceReadingProcessorClassname
                                                                      +".processDigitalPerceptRequest with value="+(int)value);
                                          }
                                    }
                                }

                                boolean triggered = device.updateValue(value);
                                if (triggered)
                                {
                                    if (debug) Logger.debugln(logPrefix,
                                                              device.getDeviceAddress()+" value = "
                                                              +value+" triggered a percept message to portal");
                                    String perceptString = null;
                                    // The percept type follows the port's hardware configuration,
                                    // not the analogSensor flag. A value from a port not
                                    // configured as analog input is sent as a bit, truncated to
                                    // int.
                                    if (device.isAnalogInput())
                                        perceptString = M2MXML_Messages.createPerceptString(device.getDeviceAddress(),value, "simple", null);
                                    else
                                        perceptString = M2MXML_Messages.createPerceptString(device.getDeviceAddress(),(int)value, "bit", null);
                                    // The message is sent from the polling thread, so a slow send
                                    // delays the remaining devices in this pass.
                                    app.sendMessageToPortal(perceptString);
                                    perceptString = null;
                                }
                            }
                         }
                        catch (InvalidHardwareOperationException ex)
                          {
                            err = "InvalidHardwareOperationException polling device#"+i+" "+device.getDeviceName()+" "+ex.getMessage();
                          }
                        catch (IllegalHardwareAddressException ex)
                          {
                            err = "IllegalHardwareAddressException polling device#"+i+" "+device.getDeviceName()+" "+ex.getMessage();
                          }
                        catch (NullPointerException ex)
                          {
                            err = "NullPointerException polling device#"+i+" "+device.getDeviceName()+" "+ex.getMessage();
                          }
                        catch (Exception ex)
                          {
                            err = "Exception polling device#"+i+" "+(device != null ? device.getDeviceName() : "")+" "+ex.toString();
                          }

                        if (err != null)
                          {
                             Logger.log(logPrefix, err);
                          }
                        // Cleared so that an error before the next assignment is not reported
                        // under this device's name.
                        device = null;
                    }

                    // Wait before the next polling pass
                    if (devicePollingThreadRunning && devicePollingThreadInterval > 0)
                        AvidUtil.waitHereMs(devicePollingThreadInterval);
                }

                // Cleared on exit so that startDevicePollingThread can start a new thread
                // afterwards.
                devicePollingThread = null;
                devicePollingThreadRunning  = false;
            }
        };
        devicePollingThread.start();
        return true;
    }

    /**
     * Stop devicePollingThread method
     */
    public static final void stopDevicePolling()
    {
        // The thread notices this only between devices or after its current wait. Clearing the
        // list means each device must be added again, through start with POLLING or
        // addToDevicePolling, before polling can resume.
        devicePollingThreadRunning = false;
        devicePollingThreadInterval = 0;
        devicesToPoll.removeAllElements();
    }

    /**
     * Shared by all instances and read by the polling thread; each single Vector call is
     * synchronized.
     */
    private static volatile Vector/*<M2M_IODevice>*/  devicesToPoll               = new Vector(20);

    //---------------------------
    //private class variables
    //---------------------------
    /** "Static" Thread used for IO device polling operations */
    private static Thread devicePollingThread;

    /** indicates the thread for Device Polling is runnning. */
    private static volatile boolean devicePollingThreadRunning = false;

    /** device polling interval in ms. */
    private static volatile int devicePollingThreadInterval = 0;

     //-----------------------
    // M2M IO Port parameters
    //-----------------------

    /** Port configuration parameters for I/O pin/port configuration and usage. Internal use. */
    public M2M_IO.PortConfiguration sensorPort = null;

    /** Attached sensor value. */
    public double value = 0.0;

    /** records last value */
    protected double lastValue = 0.0;

    /**
     * &lt;IOTYPE&gt; entry in config file. Specifies if this I/O device is digital or analog.
     * Can be AIN, AOUT, DIN or DOUT.
     */
    public String ioType;

    /**
     * &lt;IOTYPE&gt; was set in config file
     */
    private boolean ioTypeSet;

    /** true if this I/O device is an analog sensor.
     * The analogSensor and ditigalSensor variables are set
     *when the methods for setAnalogOutput, setDigitalOutput,
     *readPinAnalog, readPinDig are called */
    public boolean analogSensor;

    /** true if this I/O device is a digital sensor.
     * The analogSensor and digitalSensor variables are set
     * when the methods for setAnalogOutput, setDigitalOutput,
     * readPinAnalog, readPinDig and are called */
    public boolean digitalSensor;

    /** Indicates if a digital input port is active high or not. */
    protected boolean activeHigh;
    /** Indicates if a digital input port is active low or not. */
    protected boolean activeLow;
    /** Indicates if a digital output port is pulsed. */
    protected boolean pulseOutput;

    /** pulse time. */
    protected int pulseTimeMs;

    /** True if this sensor port should be treated as a high voltage port. */
    protected boolean hvcPort;

    /** defines whether this sensor is enabled. */
    protected boolean enabled;

    /** defines whether the values read are inverted. */
    protected boolean invert;

    /** Class instance for IODeviceReadingProcessor for this InputDevice. */
    protected IODeviceReadingProcessor ioDeviceReadingProcessor;
    /** IODeviceReadingProcessor class name to be instantiated. Set by the READING_PROCESSOR_CLASSNAME configuration item. */

    protected String ioDeviceReadingProcessorClassname;

    /** defines whether this sensor is polled by the device polling thread. */
    protected boolean pollingEnabled;

    //---------------------------
    //INPUT trigger parameters
    //---------------------------

    /** defines the polling interval in ms.. */
    protected long pollInterval;

    /** defines polling interval in ms.. */
    private boolean setPollInterval;

    /** defines polling absolute interval in ms.. */
     protected long pollTime;

    /** defines polling absolute interval in ms.. */
    private boolean setPollTime;

    /** defines a periodic send report interval in ms.. */
     protected long periodicReportIntervalTime = 0;

    /** defines the absolute time of day to check and send a report in seconds 0-86399. */
    protected long periodicAbsoluteIntervalTime = 0;

    /** indicates the absolute report time has been triggered today when true */
    private boolean triggeredAbsoluteIntervalToday;

    /** defines a minimum trigger interval in ms.. */
     protected int minTriggerInterval = 0;

    //---------------------------
    //DIGITAL trigger parameters
    //---------------------------

    /** defines trigger for digital high input if true. */
    protected boolean setTriggerGoesHigh;
    /** defines trigger for digital low input if true. */
    protected boolean setTriggerGoesLow;

     //---------------------------
    //ANALOG trigger parameters
    //---------------------------

    /** defines the trigger absolute high range used when reading analog sensors. */
    protected double triggerHigherValue;

    /** defines the trigger high range was set if true, otherwise disabled. */
    private boolean setTriggerHigherValue;

    /** defines the trigger absolute low range used when reading analog sensors. */
    protected double triggerLowerValue;

    /** defines if trigger low range was set if true, otherwise disabled. */
    private boolean setTriggerLowerValue;

    /** Defines boolean, if the absolute high level has triggered. */
    protected boolean triggeredBeyondAbsoluteHighLevels = false;

    /** Defines boolean, if the absolute low level has triggered. */
    private boolean triggeredBeyondAbsoluteLowLevels = false;

    /** defines an analog increment amount to send a report when exceeded. */
    protected double triggerIncrementValue;

    /** defines when trigger increment value is set, otherwise disabled. */
    private boolean setTriggerIncrementValue;

    /** defines when trigger increment reading value was reached. */
    private double triggerIncrementReadingValue;

    /** defines an analog decrement amount to send a report wheb exceeded. */
    protected double triggerDecrementValue;

    /** defines when trigger decrement value is set, otherwise disabled. */
    private boolean setTriggerDecrementValue;

    /** defines when trigger decrement reading value was reached. */
    private double triggerDecrementReadingValue;

    /** last trigger time & date */
    private long lastTriggerTime = 0;

    /** last reading time & date */
    protected long lastReadingTime = 0;
    //---------------------------
    // Private class variables
    //---------------------------
    /** Reference back to M2M_IO class. */
    private M2M_IO m2m_io;

    /** thread used for IO device operations */
    private Thread thread = null;

    /** indicates this thread is runnning. */
    private volatile boolean threadRunning = false;

    /** status of this thread */
    private int threadStatus;

    /**
     * Class constructor
     */
    public M2M_IODevice()
    {
        started = false;
        deviceName = "M2M_IODevice";
        deviceDescription = "M2M_IODevice";
        value = 0.0;
        lastValue = 0.0;
    }

    /**
     * Initializes the I/O device for the given application without a port configuration.
     */
    public boolean start(AVIDirectorMain app)
    {
        this.app = app;
        this.m2m_io = this.app.getM2M_IO();
        started = false;
        runIODevice = true;
        threadRunning = false;
        threadStatus = -113;
        value = 0.0;
        lastValue = 0.0;
        return true; 
    }

    /**
     * Start execution of I/O device
     * @param portConfig - Port configuration for this sensor.
     * @return true if I/O device started successfully, false otherwise
     */
    public boolean start(AVIDirectorMain app, M2M_IO.PortConfiguration portConfig)
    {
       // Call parent first
       start(app);

       // Copy relevant parameters
       this.deviceName = portConfig.portName;
       // deviceName becomes the port name here, so log prefixes and getDeviceName show the port.
       // propertyKeyName is not changed here and prefixes every configuration key read below.
       String logPrefix = "M2M_IODevice.start["+deviceName+"]";
       this.deviceDescription = "M2M_IODevice for Port "+deviceName;
       // Hardware calls, updateValue and toString all use sensorPort, so they need this start to
       // have run first.
       this.sensorPort = portConfig;

       // use port name as addres by default
       if (this.deviceAddress == null)
           this.deviceAddress = portConfig.portName;

       // enabled is set only here, so updateValue reports nothing until this start has run.
       enabled = true;
       // these must be zero/false by default
       value = 0.0;
       lastValue = 0.0;
       // No configuration key sets an active level. Both flags stay false until setActiveHigh or
       // setActiveLow, so processControlCommand writes every command as given.
       activeHigh = false;
       activeLow = false;

       // check if we should use Pulse mode (instead of active high-low)
       pulseTimeMs = this.app.getConfigurationItem(propertyKeyName+"."+"PULSEHIGH_TIME", 0);
       // PULSEHIGH_TIME wins when both pulse keys are above 0. Both are read as ms, which is how
       // processSetConfiguration stores them.
       if (pulseTimeMs > 0)
           pulseOutput = true;
       else
       {
          pulseTimeMs = this.app.getConfigurationItem(propertyKeyName+"."+"PULSELOW_TIME", 0);
          if (pulseTimeMs > 0)
              pulseOutput = true;
          else
              pulseOutput = false;
       }

       // check if digital or analog type from configuration parameter
       // For M2M with individual configurable ttl/ext ports the default is digital.
       ioType = this.app.getConfigurationItem(propertyKeyName+"."+"IOTYPE");
       if (AvidUtil.isSet(ioType))
       {
         // AIN/AOUT and DIN/DOUT choose only between analog and digital handling; the port
         // direction is not taken from IOTYPE here.
         if (ioType.equalsIgnoreCase("AIN") || ioType.equalsIgnoreCase("AOUT"))
         {
            analogSensor  = true;
            digitalSensor = false;
            ioTypeSet = true;
         }
         else if (ioType.equalsIgnoreCase("DIN") || ioType.equalsIgnoreCase("DOUT"))
         {
            analogSensor  = false;
            digitalSensor = true;
            ioTypeSet     = true;
         }
         else // If specified bad we'll take it as digital.
         {
             // An unrecognized IOTYPE is handled as digital but leaves ioTypeSet false.
             analogSensor  = false;
             digitalSensor = true;
         }
       }
       else
       {
            // Without IOTYPE only digitalSensor is set, and analogSensor keeps its earlier value.
            // When both end up true, processPerceptRequest reads the port as digital.
            digitalSensor = true;
       }

       invert = this.app.getConfigurationItem(propertyKeyName+"."+"INVERT", false);

       // Note, the setTriggerGoesHigh and setTriggerGoesLow default to true.
       setTriggerGoesLow  = this.app.getConfigurationItem(propertyKeyName+"."+"DIGITAL_TRIGGER_LOW", true);
       // Both digital edges report by default. Setting one key to false reports only the other
       // direction.
       setTriggerGoesHigh = this.app.getConfigurationItem(propertyKeyName+"."+"DIGITAL_TRIGGER_HIGH", true);

       // hvcPort is true only for model 100 devices on ports allowing the open (high voltage) configuration
       if (m2m_io.isModel100Device() && (sensorPort.allowedConfiguration & 0x10) > 0)
           hvcPort = true;

       // check if the devices has a analog input value change trigger
       triggerIncrementValue = this.app.getConfigurationItem(propertyKeyName+"."+"ANALOG_DEADBAND_HIGH", 0.0);
       // A deadband of 0 or below disables that direction; the two directions are independent.
       if (triggerIncrementValue > 0.0)
           setTriggerIncrementValue = true;
       else
           setTriggerIncrementValue = false;

       triggerDecrementValue = this.app.getConfigurationItem(propertyKeyName+"."+"ANALOG_DEADBAND_LOW", 0.0);
       if (triggerDecrementValue > 0.0)
           setTriggerDecrementValue = true;
       else
           setTriggerDecrementValue = false;

        // check if the devices has a analog input absolute high trigger value
       triggerHigherValue = this.app.getConfigurationItem(propertyKeyName+"."+"ANALOG_ABSOLUTE_HIGH", -1.0);
       // -1.0 marks "not set", so -1.0 itself cannot be used as a limit. Any other value,
       // including 0 or other negatives, enables the check.
       if (triggerHigherValue != -1.0)
           setTriggerHigherValue = true;
       else
           setTriggerHigherValue = false;

       // check if the devices has a analog input absolute low trigger value
       triggerLowerValue = this.app.getConfigurationItem(propertyKeyName+"."+"ANALOG_ABSOLUTE_LOW", -1.0);
       if (triggerLowerValue != -1.0)
           setTriggerLowerValue = true;
       else
           setTriggerLowerValue = false;

        // check if the devices has a minimum trigger interval time
       minTriggerInterval = this.app.getConfigurationItem(propertyKeyName+"."+"REPORT_MIN_TIME", 0);

       // check if the devices has a periodic report value
       periodicReportIntervalTime = this.app.getConfigurationItem(propertyKeyName+"."+"PERIODIC_REPORT_TIME", periodicReportIntervalTime);
       // REPORT_MIN_TIME above is used as ms with no conversion. PERIODIC_REPORT_TIME from 1 to
       // 3599 is taken as seconds, and 3600 or more as ms: 60 becomes 60000 ms, while 5000 stays
       // 5000 ms.
       if (periodicReportIntervalTime > 0 && periodicReportIntervalTime < 3600)
           periodicReportIntervalTime = periodicReportIntervalTime * 1000;

        // check if the devices has a absolute time to report
       periodicAbsoluteIntervalTime = this.app.getConfigurationItem(propertyKeyName+"."+"ABSOLUTE_REPORT_TIME", periodicAbsoluteIntervalTime);
       // Seconds since midnight never exceed 86399, so a larger time could never fire. 0 means no
       // absolute report, so midnight itself cannot be chosen.
       if (periodicAbsoluteIntervalTime > 86399)
       {
           Logger.log(logPrefix, propertyKeyName+"."+"ABSOLUTE_REPORT_TIME"
                         + " is set too high and will never trigger at "
                         + periodicAbsoluteIntervalTime);
           periodicAbsoluteIntervalTime = 0;
       }

       triggeredAbsoluteIntervalToday = false;

       // check if there's a device polling mechanism
       pollingEnabled = this.app.getConfigurationItem(propertyKeyName+'.'+"POLLING", false);
       // The device joins the polling list before its reading processor and trigger references are
       // set below. The polling loop checks the processor for null on every reading.
       if (pollingEnabled)
           addToDevicePolling();

       // check if there's an IODeviceReadingProcessor class
       ioDeviceReadingProcessorClassname = this.app.getConfigurationItem(propertyKeyName+"."+"READING_PROCESSOR_CLASSNAME");
       // A failed load, or a class that is not an IODeviceReadingProcessor, is only logged; the
       // device still starts and uses raw values.
       if (AvidUtil.isSet(ioDeviceReadingProcessorClassname))
       {
           try
              {
               // Load the class
               Object classInstance = AvidUtil.getClassInstance(ioDeviceReadingProcessorClassname);
               if (classInstance instanceof IODeviceReadingProcessor)
                  {
                   ioDeviceReadingProcessor = (IODeviceReadingProcessor)classInstance;
                   // Try to initialize it
                   ioDeviceReadingProcessor.initialize(this);
                   // Log that we loaded it
                   Logger.log(logPrefix, "Successfully loaded "+ioDeviceReadingProcessorClassname);
                  }
               else
                  {
                     // Indicate error
                     Logger.log(logPrefix, "Loaded "+ioDeviceReadingProcessorClassname+" but not instance of IODeviceReadingProcessor");
                     ioDeviceReadingProcessor = null;
                  }
              }
           catch (Exception ex)
              {
                 Logger.log(logPrefix, ex.toString()+" attempting to load "+ioDeviceReadingProcessorClassname);
                 // An exception from initialize also lands here, and the created instance is
                 // dropped.
                 ioDeviceReadingProcessor = null;
              }
       }


       // initialize descending/acending trigger reading values
       triggerIncrementReadingValue = 0.0;
       triggerDecrementReadingValue = 0.0;
       triggeredBeyondAbsoluteHighLevels = false;
       triggeredBeyondAbsoluteLowLevels = false;
       // With lastTriggerTime at 0, the first reading falls outside REPORT_MIN_TIME and a periodic
       // report fires at the first check.
       lastTriggerTime = 0;

       started = true;
       return started;
    }

    /**
     * Adds this IODevice to devicesToPoll vector constant.
     * 
     */
    public void addToDevicePolling()
    {
        // The contains check keeps a device from being listed, and so polled, twice in one pass.
        if (!devicesToPoll.contains(this))
            devicesToPoll.addElement(this);
    }

    /**
     * Removes this IODevice from devicesToPoll vector constant.
     * 
     */
    public void removeFromDevicePolling()
    {
        if (devicesToPoll.contains(this))
            devicesToPoll.removeElement(this);
    }


    /**
     * Process ControlCommand received from portal.
     * @param cmd - control command received
     * @return String M2MXML response message to send to portal.
     */
    public String processControlCommand(ControlCommand cmd)
    {
      String logPrefix = "M2M_IODevice.processControlCommand["+this.deviceName+"]";
      boolean debug = Logger.isDebug();

      String addr = cmd.getAddress().trim();
      String addrUpperCase = addr.toUpperCase();
      String deviceIOType = null;
      String sequenceNumberStr = cmd.getSequenceNumberStr();
      String perceptString = null;
      // errorCode keeps this value when a write returns false without throwing, which leads to the
      // failure reply below. Only its sign decides success.
      int errorCode = -112;
      boolean success = false;
      int commandType = cmd.getType();

      if (debug) Logger.debugln(logPrefix, "Processing ControlCommand for Addr="+addrUpperCase+" Type="+commandType);
      // Only the part before the first '.' is the device address. A leading '.' (p == 0) is not
      // split.
      int p = addrUpperCase.indexOf('.');
      if (p > 0)
      {
        try
        {
           deviceIOType = addrUpperCase.substring(p+1);
           addrUpperCase = addrUpperCase.substring(0,p);
        }
        catch (IndexOutOfBoundsException ex)
        {
           deviceIOType = "";
        }
        if (debug) Logger.debugln(logPrefix, "Device address="+addrUpperCase+" IOType="+deviceIOType);
      }
      else
      {
        deviceIOType = "";
        if (debug) Logger.debugln(logPrefix, "Device address="+addrUpperCase);
      }

      try
      {
         if (debug)
         {
             StringBuffer buf = new StringBuffer(80);
             buf.append(logPrefix+'>');
             buf.append("M2MXML Addr="+addr);
             buf.append(" Addr="+addrUpperCase);
             buf.append(" CommandType="+commandType);
             buf.append(" CurValue="+this.value);
             buf.append(" set as ");
             if (this.activeHigh) buf.append(" activeHigh,");
             if (this.activeLow)  buf.append(" activeLow,");
             if (this.pulseOutput) buf.append(" pulseTime="+this.pulseTimeMs+',');
             if (this.hvcPort ) buf.append(" hvcPort,");
             // Only the low four bits encode the mode; the labels for 1, 2, 4 and 8 match
             // toString.
             switch (sensorPort.currentConfiguration & 0x0F)
             {
                 case 1:
                     buf.append(" DigIn,");
                     break;
                 case 2:
                     buf.append(" DigOut,");
                     break;
                 case 4:
                     buf.append(" AngIn,");
                     break;
                 case 8:
                     buf.append(" AngOut,");
                     break;
                 default:
                     buf.append("None");
                 break;
             }
             buf.append(" Trigger=");
             if (this.setTriggerGoesHigh) buf.append("Dig 0 to 1,");
             if (this.setTriggerGoesLow) buf.append("Dig 1 to 0,");
             if (this.setTriggerHigherValue) buf.append("HighValue="+this.triggerHigherValue+',');
             if (this.setTriggerLowerValue) buf.append("LowValue="+this.triggerLowerValue+',');
             if (this.setTriggerIncrementValue) buf.append("IncValue="+this.triggerIncrementReadingValue+',');
             if (this.setTriggerDecrementValue) buf.append("DecValue="+this.triggerDecrementReadingValue+',');
             if (this.setPollInterval) buf.append("PollIntvl="+this.pollInterval+',');
             if (this.periodicReportIntervalTime > 0) buf.append("PeriodicInterval="+this.periodicReportIntervalTime+',');
             if (this.periodicAbsoluteIntervalTime > 0) buf.append("AbsoluteTime="+this.periodicAbsoluteIntervalTime+',');
             if (this.minTriggerInterval > 0) buf.append("MinTriggerIntvl="+this.minTriggerInterval+',');
             if (debug) Logger.debugln(buf.toString());
             buf = null;
         }

        // Check if we should invert the sensed value or command
        if (this.invert)
            if (commandType == 1)
                commandType = 0;
            else if (commandType == 0)
                commandType = 1;

         // Check readingProcessor did not cause an exception and change command state
        if (ioDeviceReadingProcessor != null)
        {
            try
              {
                // The processor receives the command after INVERT has been applied and may return
                // any value. Values other than 0 and 1 match neither active level, so the block
                // below writes them only when no active level is set.
                commandType = ioDeviceReadingProcessor.processControlCommand(commandType);
              }
            catch (Exception ex)
              {
                if (debug) Logger.debugln(logPrefix,
                                          ex.toString()+" when calling "
                                          +ioDeviceReadingProcessorClassname
                                          +".processControlCommand with value="+commandType);
              }
            }

        // If port is active low only set port if it is a 0 command,
        // if active high only set port if it is a 1 command
        if (!(this.activeHigh | this.activeLow) ||
             (commandType ==  1 && this.activeHigh) ||
             (commandType ==  0 && this.activeLow))
        {
            if (debug)
            {
                if (invert)
                    Logger.debugln(logPrefix,"Set port to "+commandType+" (inverted)");
                else
                    Logger.debugln(logPrefix,"Set port to "+commandType);
            }

            // The write happens when no active level is set, or when the command equals the active
            // level: active high writes 1, active low writes 0.
            success = m2m_io.writePinDig(this.sensorPort, commandType); 
            
            if (this.pulseOutput)
            {
                if (debug) Logger.debugln(logPrefix,"Waiting pulseTimeMs="+this.pulseTimeMs);
                // Blocks the calling thread for the whole pulse; the portal reply is built only
                // afterwards.
                AvidUtil.waitHereMs(this.pulseTimeMs);
            }

         }

        // if in activeHigh mode and sent a command to be off then
        // turn port off and don't write anything
        // if in activeLow mode and sent a command to be on then
        // turn port on and don't write anything
        if (this.pulseOutput ||
             (this.activeHigh && (commandType == 0)) ||
             (this.activeLow && (commandType == 1)))
        {
            if (this.pulseOutput)
            {
                // The pulse ends by writing the opposite level. Example: with a pulse time of
                // 2000, a command of 1 writes 1, waits 2000 ms, then writes 0. When an active
                // level is also set and the command does not match it, only this opposite-level
                // write happens.
                success = m2m_io.writePinDig(this.sensorPort, (commandType == 1 ? 0 : 1));
            }
            else
            {
              // Instead of driving the inactive level, the port is released. An HVC port is
              // written with 2, which the debug log calls open; any other port is switched to
              // digital input.
              if (this.hvcPort)
              {
                  if (debug) Logger.debugln(logPrefix,"HVC port is set to open");
                  success = m2m_io.writePinDig(this.sensorPort, 2);
              }
              else
              {
                 if (debug) Logger.debugln(logPrefix,"Port is set to digital input");
                 success = m2m_io.setDigitalInput(this.sensorPort);
              }
           }
        }
      }
      catch (IllegalHardwareAddressException ex)
      {
         Logger.log(logPrefix, "IllegalHardwareAddressException: "+ex.getMessage());
         errorCode = -109;
      }
      catch (InvalidHardwareOperationException ex)
      {
         Logger.log(logPrefix, "InvalidHardwareOperationException: "+ex.getMessage());
         errorCode = -109;
      }

      // success holds only the result of the last write, so in pulse mode it reflects the
      // restoring write.
      if (success)
          errorCode = 2;
    
      if (debug) Logger.debugln(logPrefix,"Addr="+addr+" commandType="+commandType+" result= "+app.getErrorString(errorCode));

      // The stored value and the percept use the command after INVERT and the processor, not the
      // command as received. Without a sequence number a failed write returns null, so nothing is
      // sent back.
      if (errorCode > 0)
      {
          // update state of component
          this.value = commandType;

          perceptString = M2MXML_Messages.createPerceptString(addr, commandType,"bit",sequenceNumberStr);

          // If sequence is defined, append a Response with command result
          if (sequenceNumberStr != null)
              perceptString += M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null, sequenceNumberStr));
      }
      else if (sequenceNumberStr != null)
          perceptString = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "Writing failed", sequenceNumberStr));

      return perceptString;
      }

    /**
     * Process PerceptRequest received from portal. Does not VALIDATE addr parameter at this time.
     * @param pr - parsed PerceptRequest message object
     * @return String M2MXML response message to send to portal.
     */
    public String processPerceptRequest(PerceptRequest pr)
    {
      String logPrefix = "M2M_IODevice.processPerceptRequest["+this.deviceName+"]";
      String addr = pr.getAddress().trim();
      String addrUpperCase = addr.toUpperCase();
      String deviceIOType = null;
      String sequenceNumberStr = pr.getSequenceNumberStr();
      String perceptString = null;
      boolean debug = Logger.isDebug();

      if (debug) Logger.debugln(logPrefix,"Processing PerceptRequest for Addr="+addr);

      // Check if an I/O type was explicitly requested, i.e.,  Addr.TYPE, to override
      // the currently configured I/O type
      int p = addrUpperCase.indexOf('.');
      if (p > 0)
      {
        try
          {
            deviceIOType = addrUpperCase.substring(p+1);
            addrUpperCase = addrUpperCase.substring(0,p);
         }
        catch (IndexOutOfBoundsException ex)
          {
            deviceIOType = "";
         }
         if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase+" IOType="+deviceIOType);

         // If we have an I/O type then set I/O type for this device
         if (AvidUtil.isSet(deviceIOType))
         {
           // An AIN or DIN suffix changes this device's mode for all later reads, including those
           // of the polling thread, not just this request. Other suffixes leave the mode
           // unchanged.
           if (deviceIOType.startsWith("AIN"))
            {
               analogSensor = true;
               digitalSensor = false;
            }
           else if (deviceIOType.startsWith("DIN"))
            {
               analogSensor = false;
               digitalSensor = true;
            }
         }
      }
      else
      {
        if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase+" IOType="+this.ioType);
      }

      // check our sensor type
      try
      {
         // if a digital device read digital i/o values
         if (digitalSensor)
         {
            // read port value
            value = m2m_io.readPinDig(sensorPort);

             // Digital takes precedence when both flags are set. Every read is logged, not only in
             // debug mode.
             Logger.log(logPrefix,"Status of readPinDig addr="+addr+" value="+(int)value);

            // Check if we should invert the sensed value
            if (invert)
                value = (value == 0 ? 1 : 0);

            // Check readingProcessor did not cause an exception and change value
            if (ioDeviceReadingProcessor != null)
            {
                try
                  {
                    value = ioDeviceReadingProcessor.processDigitalPerceptRequest((int)value);
                  }
                catch (Exception ex)
                  {
                    if (debug) Logger.debugln(logPrefix,
                                              ex.toString()+" when calling "
                                              +ioDeviceReadingProcessorClassname
                                              +".processDigitalPerceptRequest with value="+(int)value);
                  }
            }

            // The reported value is the level after INVERT and the processor, sent as an int bit.
            perceptString = M2MXML_Messages.createPerceptString(addr,(int) value,"bit",sequenceNumberStr);

           // If sequence is defined, append a Response with command result
           if (sequenceNumberStr != null)
                perceptString += M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null, sequenceNumberStr));
         }
         else if (analogSensor)
         {
           // read value
           value = m2m_io.readPinAnalog(sensorPort);

           Logger.log(logPrefix, "Status of readPinAnalog addr="+addr+" value="+value);

           // Check readingProcessor did not cause an exception and change value
           if (ioDeviceReadingProcessor != null)
           {
                try
                  {
                    value = ioDeviceReadingProcessor.processAnalogPerceptRequest(value);
                  }
                catch (Exception ex)
                  {
                    if (debug) Logger.debugln(logPrefix,
                                              ex.toString()+" when calling "
                                              +ioDeviceReadingProcessorClassname
                                              +".processAnalogPerceptRequest with value="+value);
                  }
           }

           perceptString = M2MXML_Messages.createPerceptString(addr,value, "simple",sequenceNumberStr);

           // If sequence is defined, append a Response with command result
          if (sequenceNumberStr != null)
                perceptString += M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null, sequenceNumberStr));
         }
         else
         {
            // Without a sequence number this request gets no reply.
            Logger.log(logPrefix,"Port has not been set to analog or digital mode yet");

            if (sequenceNumberStr != null)
                perceptString = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "Port not set to digital or analog", sequenceNumberStr));
         }

      }
      catch (IllegalHardwareAddressException ex)
      {
         // Only the two hardware exceptions become a reply; any other exception reaches the
         // caller.
         String strMsg = "IllegalHardwareAddressException: "+ex.getMessage();
         Logger.log(logPrefix, strMsg);
         if (sequenceNumberStr != null)
              perceptString = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "IllegalHardwareAddressException reading", sequenceNumberStr));
      }
      catch (InvalidHardwareOperationException ex)
      {
          String strMsg = "InvalidHardwareOperationException: "+ex.getMessage();
          Logger.log(logPrefix, strMsg);
          if (sequenceNumberStr != null)
              perceptString = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "InvalidHardwareOperationException reading", sequenceNumberStr));
     }
      
      return perceptString;
    }

    /**
     * Process SetAnalogOutput received from portal. Does not VALIDATE addr parameter at this time.
     * @param sao - parsed SetAnalogOutput message object
     * @return String M2MXML response message to send to portal.
     */
    public String processSetAnalogOutput(SetAnalogOutput sao)
    {
      String logPrefix = "M2M_IODevice.processSetAnalogOutput["+this.deviceName+"]";
      boolean debug = Logger.isDebug();
      String addr = sao.getAddress().trim();
      String addrUpperCase = addr.toUpperCase();
      String deviceIOType = null;
      String sequenceNumberStr = sao.getSequenceNumberStr();
      String perceptString = null;
      String logMessage = null;

      // set point is truncated to an integer value
      value = (int) sao.getSetPoint();
      if (debug) Logger.debugln(logPrefix,"Processing SetAnalogOutput for Addr="+addr+" Value="+value);

      // Check readingProcessor did not cause an exception and change value
      if (ioDeviceReadingProcessor != null)
      {
         try
         {
           // The processor sees the already truncated set point, so 12.8 arrives as 12.0. It may
           // return a fractional value, which is truncated again for the write below.
           value = ioDeviceReadingProcessor.processSetAnalogOutput(value);
         }
         catch (Exception ex)
         {
              if (debug) Logger.debugln(logPrefix,
                                         ex.toString()+" when calling "
                                         +ioDeviceReadingProcessorClassname
                                         +".processSetAnalogOutput with value="+value);
          }
      }

      // Check if an I/O type was explicitly requested, i.e.,  Addr.TYPE, to override
      // the currently configured I/O type
      int p = addrUpperCase.indexOf('.');
      if (p > 0)
      {
        try
          {
            deviceIOType = addrUpperCase.substring(p+1);
            addrUpperCase = addrUpperCase.substring(0,p);
         }
        catch (IndexOutOfBoundsException ex)
          {
            deviceIOType = "";
            }
         if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase+" IOType="+deviceIOType);
      }
      else
      {
        deviceIOType = "";
        if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase);
      }

      try
      {
           // write analog value
           int percentOfDuty = m2m_io.writePinAnalog(sensorPort, (int)value);

            // The result is treated as a duty percentage, and a negative result means the write
            // failed.
            Logger.log(logPrefix,"Status of writePinAnalog addr="+addr+" value="+value+" is: "+percentOfDuty);

           if (percentOfDuty >= 0)
           {
              // The percept reports the duty returned by the hardware, not the requested set
              // point.
              perceptString = M2MXML_Messages.createPerceptString(addr, percentOfDuty, "simple",sequenceNumberStr);

              // If sequence is defined, append a Response with command result
              if (sequenceNumberStr != null)
                    perceptString += M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, null, sequenceNumberStr));
           }
          else if (sequenceNumberStr != null)
              // If sequence is defined, return a Response with the error
              perceptString = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "Error setting Analog out, value="+value, sequenceNumberStr));
      }
      catch (Exception ex)
        {
         // Every exception is caught here and logged after the reply is built. value keeps the
         // requested value even when the write fails.
         logMessage = "Exception: "+ex.toString();
         if (sequenceNumberStr != null)
              perceptString = M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, "Exception setting Analog out, value="+value, sequenceNumberStr));
        }
      
      if (logMessage != null)
          Logger.log(logPrefix, logMessage);


      return perceptString;
    }

    /**
     * Process ConfigurationQuery received from portal. This overrides the superclass method for the IODevice.
     * @param cq - parsed ConfigurationQuery message object.
     * @return String M2MXML response message(s) to send to portal.
     */
    public String processConfigurationQuery(ConfigurationQuery cq)
    {
      String logPrefix = "M2M_IODevice.processConfigurationQuery["+this.deviceName+"]";
      boolean debug = Logger.isDebug();
      String addr = cq.getAddress().trim();
      String addrUpperCase = addr.toUpperCase();
      String deviceIOType = null;
      String sequenceNumberStr = cq.getSequenceNumberStr();
      String perceptString = "";

      // Check if an I/O type was explicitly requested, i.e.,  Addr.TYPE, to override
      // the currently configured I/O type
      int p = addrUpperCase.indexOf('.');
      if (p > 0)
      {
        try
          {
            deviceIOType = addrUpperCase.substring(p+1);
            addrUpperCase = addrUpperCase.substring(0,p);
         }
        catch (IndexOutOfBoundsException ex)
          {
            deviceIOType = "";
            }
         if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase+" IOType="+deviceIOType);
      }
      else
      {
        deviceIOType = "";
        if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase);
      }
      // Check each property in the ConfigurationQuery

      Properties props = cq.getProperties();
      if (props != null && props.size() > 0)
      {
          String key = "";
          for (Enumeration keys = props.propertyNames(); keys.hasMoreElements(); )
          {
             String propertyErrMessage = null;
             try
             {
                // Only property names are used; values in the query are ignored. Each name is
                // looked up as propertyKeyName.name in the application configuration.
                key = (String)keys.nextElement();

                // get the value for this device
                String propValue = app.getConfigurationItem(propertyKeyName+"."+key);
                if (propValue != null)
                {
                    Logger.log(logPrefix,"Property "+key+"="+propValue+" device="+addr+" Seq="+sequenceNumberStr);
                    // One Response per property, appended in Properties enumeration order, which
                    // need not match the order in the message.
                    perceptString += M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, propValue, sequenceNumberStr));
                }
                else
                {
                    Logger.log(logPrefix, "ERROR-Property "+key+" not set. Device="+addr+" Seq="+sequenceNumberStr);
                    perceptString += M2MXML_Messages.createResponseString(new Response(Response.BAD_ARGUEMENT_RESULT_CODE, "Unknown proprety name", sequenceNumberStr));
                }
             }
             catch (Exception ex)
             {
                 propertyErrMessage = "ERROR-Exception getting property "+key+" "+ex.toString();
             }

             if (propertyErrMessage != null)
             {
                 Logger.log(logPrefix, propertyErrMessage);

                 perceptString += M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, propertyErrMessage, sequenceNumberStr));
             }
          }
      }
      else // no properties for configuration query
      {
            String propertyErrMessage = "ERROR-No Properties in ConfigurationQuery M2M-XML Message";
            Logger.log(logPrefix, propertyErrMessage+" Seq="+cq.getSequenceNumberStr()+" to "+cq.getAddress());
            // An empty or missing property set gets a single failure Response.
            perceptString = M2MXML_Messages.createResponseString(new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, propertyErrMessage, sequenceNumberStr));

      }

      return perceptString;
    }

    /**
     * Process SetConfiguration received from portal.
     * @param sc - parsed SetConfiguration message object.
     * @return String M2MXML response message(s) to send to portal.
     */
    public String processSetConfiguration(com.brarobex.messages.SetConfiguration sc)
    {
      String logPrefix = "M2M_IODevice.processSetConfiguration["+this.deviceName+"]";
      boolean debug = Logger.isDebug();
      String addr = sc.getAddress().trim();
      String addrUpperCase = addr.toUpperCase();
      String deviceIOType = null;
      String sequenceNumberStr = sc.getSequenceNumberStr();
      String perceptString = "";

      // Check if an I/O type was explicitly requested, i.e.,  Addr.TYPE, to override
      // the currently configured I/O type
      int p = addrUpperCase.indexOf('.');
      if (p > 0)
      {
        try
          {
            deviceIOType = addrUpperCase.substring(p+1);
            addrUpperCase = addrUpperCase.substring(0,p);
         }
        catch (IndexOutOfBoundsException ex)
          {
            deviceIOType = "";
            }
         if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase+" IOType="+deviceIOType);
      }
      else
      {
        deviceIOType = "";
        if (debug) Logger.debugln(logPrefix,"Device address="+addrUpperCase);
      }

      // Check each property in the SetConfiguration
      Properties props = sc.getProperties();
      if (props != null && props.size() > 0)
      {
          String key = "";
          String value = "";
          for (Enumeration keys = props.propertyNames(); keys.hasMoreElements(); )
          {
             String propertyErrMessage = null;
             String propertySuccessMessage = null;
             try
             {
                key = (String)keys.nextElement();
                value = props.getProperty(key);

                Logger.log(logPrefix, key+"="+value+" device="+addr+" Seq="+sequenceNumberStr);

                // Only the two pulse keys are accepted, matched case-sensitively. Every other key
                // gets a failure Response, and the remaining keys are still processed.
                if (key.equals("PULSEHIGH_TIME") ||
                    key.equals("PULSELOW_TIME"))
                {
                    // Both keys set the same pulseTimeMs. They differ only in the stored key and
                    // in which current level counts as the driving state. start() prefers
                    // PULSEHIGH_TIME when both are stored above 0.
                    boolean isPulseHigh = key.equals("PULSEHIGH_TIME");
                    // Update pulse time
                    int pulseTimeSec = AvidUtil.parseInt(value);
                    // Integer.MAX_VALUE is treated as a parse failure and rejected. The value here
                    // is in seconds while the stored key and pulseTimeMs use ms, so 3 becomes
                    // 3000. Above 2147483 seconds the ms product overflows int.
                    if (pulseTimeSec != Integer.MAX_VALUE)
                    {
                        // Save the pulse TIME parameter value as ms, as start() reads it
                        app.setConfigurationItem(propertyKeyName+"."+key, pulseTimeSec * 1000);

                        // 0 turns pulsing off, both in memory and in the stored configuration, but
                        // adds no Response for this key.
                        if (pulseTimeSec == 0)
                        {
                            this.pulseTimeMs = 0;
                            this.pulseOutput = false;
                            if (debug) Logger.debugln(logPrefix,"Configured "+addr
                                            +" disabled pulse output");
                        }
                        else
                        {
                            this.pulseTimeMs = pulseTimeSec * 1000;
                            this.pulseOutput = true;

                            // If we are currently in the driving state wait specified time and set other
                            // state to restore output back to previous inactive state
                            if (isPulseHigh && this.value == 1 || !isPulseHigh && this.value == 0)
                            {
                                // If the output currently sits at the level this pulse drives (1
                                // for PULSEHIGH_TIME, 0 for PULSELOW_TIME), the call blocks for
                                // the full pulse time. It then writes the opposite level, ending
                                // the pulse in progress.
                                AvidUtil.waitHereMs(this.pulseTimeMs);
                                this.value = (this.value == 1 ? 0 : 1);
                                // write the new value (i.e. inactive state)
                                m2m_io.writePinDig(this.sensorPort, (int)this.value);
                            }

                            Logger.log(logPrefix, "Configured "+addr
                                            +" for pulse output, pulse time="+pulseTimeSec);
                            propertySuccessMessage = "PulseTime set";
                       }
                    }
                    else
                    {
                        propertyErrMessage = "ERROR-"+key+"="+value+" - invalid value";
                    }
             }
             else
             {
               {
                  propertyErrMessage = "ERROR-Unknown property "+key+"="+value;
               }
             }
            }
             catch (Exception ex)
             {
                 propertyErrMessage = "ERROR-Exception setting property "+key+"="+value+" "+ex.toString();
             }

             if (propertyErrMessage != null)
             {
                 Logger.log(logPrefix, propertyErrMessage);

                 // The failure text is prefixed with logPrefix, so the portal sees the device
                 // name.
                 perceptString += M2MXML_Messages.createResponseString(new Response(Response.EXECUTION_FAILED_RESULT_CODE, logPrefix+"-"+propertyErrMessage, sequenceNumberStr));
             }
             else if (propertySuccessMessage != null)
             {
                 // A key that sets neither message, such as a pulse time of 0, produces no
                 // Response.
                 perceptString += M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE, propertySuccessMessage, sequenceNumberStr));
             }
          }
      }
      else // no properties for set configuration
      {
            String propertyErrMessage = "ERROR-No Properties for SetConfiguration M2M-XML Message";
            if (debug) Logger.debugln(logPrefix, propertyErrMessage+" Seq="+sc.getSequenceNumberStr()+" to "+sc.getAddress());
            // Without properties the reply is a single failure Response. Unlike
            // ConfigurationQuery, this is logged only in debug mode.
            perceptString = M2MXML_Messages.createResponseString(new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, propertyErrMessage, sequenceNumberStr));

      }

      return perceptString;
    }

    /**
     * Stop execution of I/O device
     */
    public void  stop()
    {
        // The parent stops first, then the device leaves the polling list. If it was the last
        // device, the polling thread ends after its current wait.
        super.stop();

        // Remove device from polling if on the list
        removeFromDevicePolling();

        thread = null;
    }

    //---------------
    // Class methods
    //---------------

    /**
     * Return port configuration info for I.O port/pin associated with this object.
     * @return Port configuration info for I.O port/pin associated with this object
     */
    public M2M_IO.PortConfiguration getM2MIOPort()
    {
      return this.sensorPort;
    }

    /**
     * Updates value setting.
     * @param newValue - new value read by sensor.
     * @return true if value is in trigger range and a percept message should be sent to portal.
     *         Setting triggered also resets the value in the correct trigger range.
     */
    public boolean updateValue(double newValue)
    {
        String logPrefix =  "M2M_IODevice.updateValue["+this.deviceName+"]";

        // A disabled device reports nothing and does not update lastValue or lastReadingTime.
        if (!enabled)
            return false;

        boolean triggered = false;

        // lastTriggerTime starts at 0, so the first reading after start is never inside the
        // REPORT_MIN_TIME window. Inside the window only the periodic and absolute-time checks
        // below can trigger. lastValue is still updated there, so a change that happens inside the
        // window does not count as a change once the window ends.
        lastReadingTime = System.currentTimeMillis();

        // within the min trigger interval of the last report only the timed report triggers are checked
        if (!(minTriggerInterval > 0 && lastReadingTime - lastTriggerTime < minTriggerInterval))
        {
            // Only the low four bits of currentConfiguration select the mode here: 1 is digital
            // input, 4 is analog input. Ports configured as outputs never trigger on value
            // changes, only on the timed reports below.
            int portType = sensorPort.currentConfiguration & 0x0F;

            if ((portType & 1)  > 0)
            {
                // lastValue starts at 0, so with DIGITAL_TRIGGER_HIGH enabled a first reading of 1
                // triggers as a rising edge.
                if (newValue != this.lastValue)
                {
                    if (!triggered && setTriggerGoesHigh && newValue > this.lastValue)
                        triggered = true;
                    else if (!triggered && setTriggerGoesLow && newValue < this.lastValue)
                        triggered = true;
                }
            }
            else if ((portType & 4)  > 0)
            {
                // Analog triggers are evaluated only when the reading differs from the previous
                // one; an unchanged reading never triggers on value.
                if (newValue != this.lastValue)
                {
                    // check absolute ranges
                    if (setTriggerHigherValue || setTriggerLowerValue)
                    {
                        // first reset absolute high/low triggered flags
                        if (triggeredBeyondAbsoluteHighLevels && newValue < triggerHigherValue)
                            // below absolute high level, allow a new report
                            triggeredBeyondAbsoluteHighLevels = false;
                        // Re-arming uses strict comparisons, so a reading exactly at a limit keeps
                        // that latch set.
                        if (triggeredBeyondAbsoluteLowLevels && newValue > triggerLowerValue)
                            // above absolute low level, allow a new report
                            triggeredBeyondAbsoluteLowLevels = false;

                        // The absolute high limit latches. With a limit of 100, readings 98, 101,
                        // 103, 99, 100 trigger at 101, stay silent at 103, re-arm at 99 and
                        // trigger again at 100. A reading equal to the limit counts as reaching
                        // it.
                        if (!triggered && setTriggerHigherValue && !triggeredBeyondAbsoluteHighLevels &&
                            newValue >= triggerHigherValue)
                        {
                            triggered = true;
                            // set that we've triggered above absolute high level
                            triggeredBeyondAbsoluteHighLevels = true;
                        }
                        // Unlike the high check, this does not test triggered, so one reading can
                        // set both latches when the low limit is at or above the high limit.
                        if (setTriggerLowerValue && !triggeredBeyondAbsoluteLowLevels &&
                             newValue <= triggerLowerValue)
                        {
                            triggered = true;
                            // set that we've triggered below absolute low level
                            triggeredBeyondAbsoluteLowLevels = true;
                        }
                    }

                    // check descending/acending trigger values
                    if ((setTriggerIncrementValue || setTriggerDecrementValue) &&
                        ((setTriggerIncrementValue && newValue >= triggerIncrementReadingValue) ||
                         (setTriggerDecrementValue && newValue <= triggerDecrementReadingValue)))
                    {
                        // Deadband references move to the reading that triggered. With
                        // ANALOG_DEADBAND_HIGH 5 and ANALOG_DEADBAND_LOW 3, a trigger at 20 sets
                        // them to 25 and 17. Then 24 and 18 are silent, and 25 triggers and moves
                        // them to 30 and 22. Both references start at 0, so with the high deadband
                        // on, the first nonzero reading of 0 or more triggers.
                        triggered = true;
                        // set new reference points for deadband range
                        triggerIncrementReadingValue = newValue + this.triggerIncrementValue;
                        triggerDecrementReadingValue = newValue - this.triggerDecrementValue;
                    }
                }
            }
            else
            {
                if (Logger.isDebug())  Logger.debugln(logPrefix, "No trigger for portType="+portType);
            }
       }

       // Check if we have a time to do a periodic and/or absolute time report.
       // The trigger is set if it is time to report.

       if (!triggered)
       {
           // first check if periodic time report triggers a report
           if (this.periodicReportIntervalTime > 0 &&
                 System.currentTimeMillis() >= this.lastTriggerTime + this.periodicReportIntervalTime)
           {
                // The period is measured from the last trigger of any kind, so every value trigger
                // restarts it. lastTriggerTime starts at 0, so the first check with a period set
                // triggers at once.
                triggered = true;
                if (Logger.isDebug())  Logger.debugln(logPrefix, "Triggered by at PeriodicIntervalTime today at "+AvidUtil.getCalendarTimeString(Calendar.getInstance()));
            }

            // if not triggered by periodic report value check the absolute interval time.
            if (!triggered && this.periodicAbsoluteIntervalTime > 0)
            {
                 // Get number of seconds since midnight
                 Calendar currentTime = Calendar.getInstance();
                 // Local time of day from the default Calendar, 0 to 86399. Example: 01:02:03
                 // gives 3 + 120 + 3600 = 3723.
                 long secondsSinceMidnight =
                    currentTime.get(Calendar.SECOND) +
                    currentTime.get(Calendar.MINUTE)*60L +
                    currentTime.get(Calendar.HOUR_OF_DAY)*3600L;

                 // If the secondsSinceMidnight value is now less than the
                 // periodicAbsoluteIntervalTime we just rolled over past midnight,
                 // so reset the trigger flag.
                 if (triggeredAbsoluteIntervalToday && secondsSinceMidnight < periodicAbsoluteIntervalTime)
                     triggeredAbsoluteIntervalToday = false;

                 // If we have not yet triggered the absolute interval time today
                 // and we have passed the time set, then trigger it and mark it as such.
                 if (!triggeredAbsoluteIntervalToday && secondsSinceMidnight >= periodicAbsoluteIntervalTime)
                 {
                     // This fires once per day, on the first check at or after the target time,
                     // not at the exact second. The flag is cleared only by a check that falls
                     // between midnight and the target. With a small target and widely spaced
                     // checks, the next day's report can therefore be skipped.
                     triggered = true;
                     triggeredAbsoluteIntervalToday = true;
                     if (Logger.isDebug())  Logger.debugln(logPrefix, "Triggered by at AbsoluteIntervalTime today at "+AvidUtil.getCalendarTimeString(Calendar.getInstance()));
                 }
            }
        }

       // update last trigger time
       if (triggered)
           lastTriggerTime = lastReadingTime;

        // set last value for calling before return
        this.lastValue = newValue;

        return triggered;
    }

    /**
    * Checks if this port is configured as a digital input.
    * @return true if this port is configured as a digital input, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean isDigitalInput() throws InvalidHardwareOperationException
    {
        return m2m_io.isDigitalInput(this.sensorPort);
    }

    /**
    * Configures this port as a digital input.
    * @return true if this port is configured successfully as a digital input, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    * @exception IllegalHardwareAddressException if the hardware address is illegal.
    */

    public boolean setDigitalInput() throws InvalidHardwareOperationException, IllegalHardwareAddressException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        return m2m_io.setDigitalInput(this.sensorPort);
    }
    /**
    * Checks if this port is configured as a digital output.
    * @return true if this port is configured as a digital output, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean isDigitalOutput() throws InvalidHardwareOperationException
    {
        return m2m_io.isDigitalOutput(this.sensorPort);
    }

  /**
    * Configures this port as a digital output.
    * @return true if this port is configured successfully as a digital output, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    * @exception IllegalHardwareAddressException if the hardware address is illegal.
    */

    public boolean setDigitalOutput() throws InvalidHardwareOperationException, IllegalHardwareAddressException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        return m2m_io.setDigitalOutput(this.sensorPort);
    }

    /**
    * Read the digital status of a configured I/O pin/port.
    * If this sensor is flagged as inverted then invert the read value.
    * Sets this sensor as a digital sensor.
    * @return the digital status of a configured I/O pin/port 0=off (no command), 1=on (command).
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public int readPinDig() throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        // value holds the level after INVERT, the same level that is returned.
        value = m2m_io.readPinDig(this.sensorPort);

        // Check if we should invert the sensed value
        if (invert)
            value = (value == 0 ? 1 : 0);

        return (int)value;
    }

    /**
    * Read the digital status of a configured I/O pin/port. Sets this sensor as a digital sensor.
    * If this sensor is flagged as inverted then invert the read value.
    * @return the digital status of a configured I/O pin/port 0=off (no command, low), 1=on (command, high).
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean readPinDigBoolean() throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        boolean val = m2m_io.readPinDigBoolean(this.sensorPort);
        // Check if we should invert the sensed value
        if (invert)
            val = !val;
        this.value = (val ? 1 : 0);

        return val;
    }

    /**
     * Return the digital I/O pin inversion logic value.
     * @return  Returns the invert.
     */
    public boolean isDigitalPinInverted()
    {
        return invert;
    }

    /**
     * Set the digital I/O pin inversion logic value.
     * @param b  The invert to set.
     */
    public void setInvertDigitalPin(boolean b)
    {
        invert = b;
    }

    /**
    * Write a digital 0 or 1 to a configured I/O pin/port. Sets this sensor as a digital sensor.
    * If this sensor is flagged as inverted then the inverted state is written.
    * @param state - 0 or 1 value to write to the I/O pin/port. 0=off,low or 1=on,high.
    * @return true if successful, false otherwise.
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean writePinDig(int state) throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        // value keeps the requested logical state; only the hardware write is inverted. When
        // inverted, any nonzero state is written as 0.
        value = state;

        // Check if we should invert the written value
        if (invert)
            state = (state == 0 ? 1 : 0);

        return m2m_io.writePinDig(this.sensorPort, state);
    }

    /**
    * Write a digital 0 or 1 to a configured I/O pin/port. Sets this sensor as a digital sensor.
    * If this sensor is flagged as inverted then the inverted state is written.
    * @param state - 0 or 1 value to write to the I/O pin/port. 0=off,low or 1=on,high.
    * @return true if successful, false otherwise.
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean writePinDig(double state) throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        value = state;

        // Check if we should invert the written value
        if (invert)
            state = (state == 0.0 ? 1.0 : 0.0);

        // The state is truncated after inversion. 0.5 is written as 0 without INVERT, and also as
        // 0 with it, since 0.5 is not 0.0 and so inverts to 0.0.
        return m2m_io.writePinDig(this.sensorPort, (int)state);
    }

    /**
    * "Sets" this output by writing a digital ON/HIGH. Sets this sensor as a digital sensor.
    * @return true if successful, false otherwise.
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean setPin() throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        value = 1.0;
        // setPin, clearPin and togglePin do not apply INVERT; they drive the hardware level
        // directly.
        return m2m_io.setPin(this.sensorPort);
    }

    /**
    * "Clears" this output by writing a digital OFF/LOW. Sets this sensor as a digital sensor.
    * @return true if successful, false otherwise.
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean clearPin() throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        value = 0.0;
        return m2m_io.clearPin(this.sensorPort);
    }

    /**
    * "Toggles" a digital output from ON/HIGH to OFF/LOW or the other way.
      * Sets this sensor as a digital sensor.
    * @return true if successful, false otherwise.
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean togglePin() throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.digitalSensor = true;
        this.analogSensor = false;
        // value is flipped locally and assumed to be 0 or 1 and in step with the pin; any nonzero
        // value becomes 0.
        value = (value == 0.0 ? 1.0 : 0.0);
        return m2m_io.togglePin(this.sensorPort);
    }

    /**
    * Checks if this port is configured for a high voltage port.
    * @return true if this port is configured as a high voltage port, false otherwise.
    */
    public boolean isHVCPort()
    {
        // This reads only bit 0x10 of the allowed configuration. The hvcPort field used by
        // processControlCommand also requires isModel100Device, so the two can differ.
        return ((this.sensorPort.allowedConfiguration & 0x10) > 0);
    }

    /**
    * Checks if this port is configured as an analog input.
    * @return true if this port is configured as an analog input, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean isAnalogInput() throws InvalidHardwareOperationException
    {
        return m2m_io.isAnalogInput(this.sensorPort);
    }

    /**
    * Configures this port as a analog input.
    * @return true if this port is configured as an analog input, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    * @exception IllegalHardwareAddressException if the hardware address is illegal.
    */
    public boolean setAnalogInput() throws InvalidHardwareOperationException, IllegalHardwareAddressException
    {
        this.analogSensor = true;
        this.digitalSensor = false;
        return m2m_io.setAnalogInput(this.sensorPort);
    }
    /**
    * Checks if this port is configured as a analog output.
    * @return true if this port is configured as a analog output, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public boolean isAnalogOutput() throws InvalidHardwareOperationException
    {
        return m2m_io.isAnalogOutput(this.sensorPort);
    }

    /**
    * Configures this port as an analog output.
    * @return true if this port is configured successfully as an analog output, false otherwise.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    * @exception IllegalHardwareAddressException if the hardware address is illegal.
    */
    public boolean setAnalogOutput() throws InvalidHardwareOperationException, IllegalHardwareAddressException
    {
        this.analogSensor = true;
        this.digitalSensor = false;
        return m2m_io.setAnalogOutput(this.sensorPort);
    }

    /**
    * Read the a-to-d value of a configured I/O pin/port.
    * Sets this sensor as a analog sensor.
    * @return the analog value of a configured I/O pin/port, truncated to an integer.
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public int readPinAnalog() throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.analogSensor = true;
        this.digitalSensor = false;
        value = m2m_io.readPinAnalog(this.sensorPort);
        // value keeps the full reading and only the return is truncated. The polling thread passes
        // this truncated reading to updateValue.
        return (int)value;
    }

    /**
    * Read the a-to-d value of a configured I/O pin/port, return as a double.
    * Sets this sensor as a analog sensor.
    * @return the analog value of a configured I/O pin/port.
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public double readPinAnalogDouble() throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.analogSensor = true;
        this.digitalSensor = false;
        value = m2m_io.readPinAnalog(this.sensorPort);
        return value;
    }

    /**
    * Write an integer value to a configured I/O pin/port. Sets this sensor as an analog sensor.
    *
    * @param state - integer value to write to the I/O pin/port
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @return the result of the analog write.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public int writePinAnalog(int state) throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.analogSensor = true;
        this.digitalSensor = false;
        value = state;
        return m2m_io.writePinAnalog(this.sensorPort, state);
    }

    /**
    * Write a double value to a configured I/O pin/port.Sets this sensor as an analog output.
    *
    * @param state - double value to write to the I/O pin/port
    * @exception IllegalHardwareAddressException if the pin address is illegal.
    * @return the result of the analog write.
    * @exception InvalidHardwareOperationException if the operation is not supported by this device.
    */
    public double writePinAnalog(double state) throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
        this.analogSensor = true;
        this.digitalSensor = false;
        value = state;
        // value keeps the fraction while the hardware gets the truncated int, so 7.9 writes 7. The
        // int result is returned widened to double.
        return m2m_io.writePinAnalog(this.sensorPort, (int)state);
    }

    /**
     * Set/change the A-to-D sampling rate in ms.
     * @param samplingRateMs -  Sampling rate in milliseconds
     * @exception IllegalHardwareAddressException if the pin address is illegal.
     * @exception InvalidHardwareOperationException if the operation is not supported by this device.
     */
    public void setA2DSamplingRate(int samplingRateMs) throws IllegalHardwareAddressException, InvalidHardwareOperationException
    {
       m2m_io.setA2DSamplingRate(this.sensorPort, samplingRateMs);
    }

    /**
     * Set this sensor as active high. Does not save this setting in property file.
     */
    public void setActiveHigh()
    {
        this.activeHigh = true;
        this.activeLow = false;
    }

    /**
     * Set this sensor as active low. Does not save this setting in property file.
     */
    public void setActiveLow()
    {
        this.activeHigh = false;
        this.activeLow = true;
    }

    /**
     * Clear any active high/low setting for this sensor. Does not save this setting in property file.
     */
    public void setActiveHighLow()
    {
        this.activeHigh = false;
        this.activeLow = false;
    }

    /**
     * Set this sensor pulse time. Does not save this setting in property file.
     * @param timeMs - time in milliseconds to pulse output.
     */
    public void setPulseTime(int timeMs)
    {
        if (timeMs > 0)
        {
            this.pulseOutput = true;
            this.pulseTimeMs = timeMs;
        }
        else
        {
            this.pulseOutput = false;
            this.pulseTimeMs = 0;
        }
    }

    /**
     * define this digital sensor to trigger when transitioning to a 1.
     * @param trigger
     */
    public void setTriggerValueGoesHigh(boolean trigger)
    {
        setTriggerGoesHigh = trigger;
    }

    /**
     * define this digital sensor to trigger when transitioning to a 0.
     * @param trigger
     */
    public void setTriggerValueGoesLow(boolean trigger)
    {
        setTriggerGoesLow = trigger;
    }

    /**
     * define the analog decrement/increment amounts that trigger a report when reading analog sensors.
     * Each is disabled unless greater than 0.
     * @param lower decrement amount
     * @param upper increment amount
     */
    public void setTriggerValueChange(double lower, double upper)
    {
        triggerDecrementValue = lower;
        if (triggerDecrementValue > 0.0)
            setTriggerDecrementValue = true;
        else
            setTriggerDecrementValue = false;

        triggerIncrementValue = upper;
        if (triggerIncrementValue > 0.0)
            setTriggerIncrementValue = true;
        else
            setTriggerIncrementValue = false;

        // References are re-centred on the current value: with value 50, lower 2 and upper 4 they
        // become 48 and 54. A disabled direction's reference is set too, but updateValue does not
        // check it.
        triggerIncrementReadingValue = this.value + triggerIncrementValue;
        triggerDecrementReadingValue = this.value - triggerDecrementValue;
    }

    /**
     * define the trigger absolute low, high range used when reading analog sensors.
     * Each limit is disabled if its value is -1.
     * @param lower range
     * @param upper range
     */
    public void setTriggerAbsoluteValues(double lower, double upper)
    {
        triggerLowerValue = lower;
        // -1 disables a limit, as in start(). Any other value, including 0 and other negatives,
        // enables it.
        if (triggerLowerValue != -1)
            setTriggerLowerValue = true;
        else
            setTriggerLowerValue = false;

        triggerHigherValue = upper;
        if (triggerHigherValue != -1)
            setTriggerHigherValue = true;
        else
            setTriggerHigherValue = false;

        // Clearing both latches lets the next reading beyond a new limit trigger.
        triggeredBeyondAbsoluteHighLevels = false;
        triggeredBeyondAbsoluteLowLevels = false;
    }

    /**
     * define a minimum trigger interval, wait and don't report changes, stretch to accumulate
     * and report less frequently.
     * @param intervalSec - time to wait before reporting a change, in seconds if less than 50, otherwise in milliseconds
     */
    public void setMinTriggerInterval(int intervalSec)
    {
        minTriggerInterval = intervalSec;
        // 1 to 49 is taken as seconds, and 50 or more as ms: 10 becomes 10000 ms, while 50 stays
        // 50 ms. REPORT_MIN_TIME in start() is always ms.
        if (minTriggerInterval > 0 && minTriggerInterval < 50) //less than 50 sec
            minTriggerInterval = minTriggerInterval * 1000;
    }

    /**
     * defines a periodic send report interval in seconds or ms if greater than 3600.
     * @param interval - the new interval in milliseconds between reports if greater than 3600, or seconds otherwise (&lt;3600).
     */
    public void setPeriodicReportIntervalTime(int interval)
    {
        // 3599 gives 3599000 ms, while 3600 is taken as ms and gives only 3600 ms.
        this.periodicReportIntervalTime = interval;
        // convert to milliseconds if less than 1 hour
        if (periodicReportIntervalTime > 0 && periodicReportIntervalTime < 3600)
            periodicReportIntervalTime = periodicReportIntervalTime * 1000;
    }

    /**
     * defines an absolute send report time in seconds 0-86399, 1 second to 23:59:59.
     *  @param time - absolute time of day to report in seconds since midnight with 1 second accuracy.
     */
    public void setAbsoluteReportIntervalTime(int time)
    {
        // No range check here: 0 or below disables the report, and values above 86399 never fire.
        // Clearing the flag lets the new time fire today if it has already passed.
        this.periodicAbsoluteIntervalTime = time;
        this.triggeredAbsoluteIntervalToday = false;
    }

    /**
     * Returns current value of the sensor.
     * @return current sensor value, or 0 if not yet read
     */
    public double getValue()
    {
        return value;
    }

    /**
     * Returns current value of the sensor as a String.
     * @return current sensor value, or 0 if not yet read
     */
    public String getValueStr()
    {
        return String.valueOf(value);
    }

    /**
     * Returns current digital value of the sensor as a String "0" or "1".
     * @return "0" if value is 0=off, "1" otherwise
     */
    public String getBooleanValueStr()
    {
        // Any nonzero value, including an analog reading, gives "1".
        return (value == 0 ? "0" : "1");
    }

    /**
    * Returns String for this object.
    * @return String for this object
    */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("M2M Sensor");
        if (!this.enabled)
            buf.append("(Disabled)");
        buf.append(' ');
        // Needs sensorPort, so this throws NullPointerException before the port-configured start
        // has run.
        buf.append(sensorPort.portName);
        buf.append(" Addr="+this.deviceAddress);
        buf.append(" Value="+this.value);
        buf.append(" set as ");
        switch (sensorPort.currentConfiguration & 0x0F)
        {
            case 1:
                buf.append("DigIn");
                break;
            case 2:
                buf.append("DigOut");
                break;
            case 4:
                buf.append("AngIn");
                break;
            case 8:
                buf.append("AngOut");
                break;
            default:
                buf.append("None");
            break;
        }

        buf.append(" Trigger=");
        if (this.setTriggerGoesHigh) buf.append("Dig 0 to 1,");
        if (this.setTriggerGoesLow) buf.append("Dig 1 to 0,");
        if (this.setTriggerHigherValue) buf.append("HighValue="+this.triggerHigherValue+',');
        if (this.setTriggerLowerValue) buf.append("LowValue="+this.triggerLowerValue+',');
        if (this.setTriggerIncrementValue) buf.append("IncValue="+this.triggerIncrementReadingValue+',');
        if (this.setTriggerDecrementValue) buf.append("DecValue="+this.triggerDecrementReadingValue+',');
        if (this.setPollInterval) buf.append("PollIntvl="+this.pollInterval+',');
        if (this.periodicReportIntervalTime > 0) buf.append("PeriodicTime="+this.periodicReportIntervalTime+',');
        if (this.periodicAbsoluteIntervalTime > 0) buf.append("AbsoluteTime="+this.periodicAbsoluteIntervalTime+',');
        if (this.minTriggerInterval > 0) buf.append("MinTriggerIntvl="+this.minTriggerInterval+',');

        return buf.toString();
    }

    /**
    * Returns brief description of this object.
    * @return brief description of this object
    */
    public String getDescription()
    {
        return this.toString();
    }
}
