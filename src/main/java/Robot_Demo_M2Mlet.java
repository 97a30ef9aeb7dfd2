/*
 * Runs a robot demo board from one M2Mlet and relays its state to TCP clients. start configures
 * fixed I/O pins, creates the socket server and waits for the polling thread, which must run after
 * start because it checks the started flag. Every 100 ms that thread reads five inputs, copies
 * three of them onto the lamp and LEDs, and broadcasts STX/ETX-framed percept messages to all
 * registered clients. Each accepted connection gets its own thread that parses framed commands to
 * drive LEDs, relays, the lamp and the motors. The shared volatile threadRunning flag ends all of
 * these loops, and a READ request sets sendPortalUpdate for the polling thread.
 */
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.IllegalHardwareAddressException;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;
import com.brivonia.avidirector.M2Mlet;
import com.brivonia.avidirector.WatchDogMonitoredClass;
import com.brivonia.avidirector.WatchDogTimer;
import com.brivonia.avidirector.iodevice.M2M_IODevice;
import com.brivonia.radio.AT_Radio_Modem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * M2Mlet driving the Robot demo board and relaying its state to TCP socket clients.
 */
public class Robot_Demo_M2Mlet extends M2Mlet implements Runnable, WatchDogMonitoredClass {
  static final String REVISION = "$Revision: 4 $";

  // Property Keys
  static final String CONFIG_FILE_DEMO_MODE =       "DEMO_ENABLED";
  /**
   * Key, prefixed in start with propertyKeyName and a dot, for the number of milliseconds between
   * forced full updates; run treats 0, the default, as no periodic update.
   */
  static final String CONFIG_FILE_PORTAL_UPDATE =   "UPDATE_INTERVAL";
  /**
   * Key for the TCP port the socket server listens on; start falls back to 8000 when it is not
   * configured.
   */
  static final String CONFIG_FILE_SOCKET_LISTEN_PORT =  "SOCKET_LISTEN_PORT";

  // Timeouts and durations
  static final int WATCH_DOG_TIMEOUT  = 120000; // ms

  // Main connections for M2Mlet
  M2M_IODevice[] sensors;
  /**
   * Output devices set once in start from fixed TTL pins; each stays null when the host
   * application returns no device for its pin.
   */
  M2M_IODevice lamp;
  M2M_IODevice greenLed;
  M2M_IODevice redLed;
  M2M_IODevice relay1;
  M2M_IODevice relay2;
  /**
   * The motor On pins are active low: start writes 1 to hold each motor off, WRITE commands write
   * 0 to drive and then 1 again to stop.
   */
  M2M_IODevice leftMotorOn;
  M2M_IODevice leftMotorDir;
  M2M_IODevice rightMotorOn;
  M2M_IODevice rightMotorDir;
  /**
   * Last level written to the lamp, either derived from the TTL1 reading in run or set directly by
   * a WRITEAOUT command.
   */
  double lightIntensity;
  /**
   * Last accepted TTL1 reading; starting at -1 means the first reading is accepted only if it is 9
   * or more, because run needs a move of at least 10.
   */
  double ttl1Value=-1;
  /**
   * Holds the last TTL5 reading, which run mirrors on the TTL3 green LED; -1 makes the first 0 or
   * 1 reading count as a change.
   */
  double ttl3Value=-1;
  /**
   * Holds the last TTL6 reading, which run mirrors on the TTL4 red LED; -1 makes the first reading
   * count as a change.
   */
  double ttl4Value=-1;
  /**
   * Last TTL13 and TTL14 readings, kept only for the wall check in run, where both equal to 1
   * means a hit.
   */
  double ttl13Value=-1;
  double ttl14Value=-1;

  /**
   * Milliseconds between forced full updates in run; any value of 0 or less disables them.
   */
  long portalUpdateInterval;
  /**
   * Set by a client's READ SENSORS.ALL on its own thread and cleared by run, which then sends
   * every sensor value once.
   */
  boolean sendPortalUpdate;

  // Radio for remote access
  AT_Radio_Modem radio;
  /**
   * Created in start and used both by run for broadcasts and by each client thread to echo changes
   * to other clients.
   */
  TCPSocketServer tcpSocketServer;
  /**
   * Listen port taken from configuration.
   */
  int socketPort;

  // Background thread
  private Thread thread;
  /**
   * Set by run, cleared by stop; the polling loop, the accept loop and every client read loop test
   * it, so volatile keeps the change visible across threads.
   */
  volatile boolean threadRunning;
  /**
   * Time of the latest polling-loop pass, updated at the top of every iteration.
   */
  volatile long lastTimeRan;
  /**
   * Obtained in run and registered with a 120000 ms timeout; run must reset it before that time
   * passes, and stop unregisters it.
   */
  private WatchDogTimer watchDogTimer;
  /**
   * Debug flags read by the nested client and server classes; run refreshes them every pass so
   * logging changes apply without a restart.
   */
  boolean isDebug;
  boolean isDebugLevel2;

  //------------------------------------------------------------------------------------------------------
  public final boolean start(AVIDirectorMain application) {
    // started stays false until every setup step above it has run; run exits at once if it is
    // false.
    started = false;
    this.app = application;
    lastTimeRan = 0;

    // Cached once here for the nested classes; run refreshes them on each pass.
    isDebug = Logger.isDebug();
    isDebugLevel2 = Logger.isDebugLevel2();

    try {
      final boolean debugMode = Logger.isDebug();

      // LED 1 stays on while start runs and is set back to 0 just before it returns.
      M2M_IO.setLED(1, 1);

      // The key is built as propertyKeyName, a dot and the suffix, so with propertyKeyName "Robot"
      // the lookup is "Robot.UPDATE_INTERVAL".
      portalUpdateInterval = app.getConfigurationItem(propertyKeyName + '.' + CONFIG_FILE_PORTAL_UPDATE, 0L);
      socketPort = app.getConfigurationItem(propertyKeyName + '.' + CONFIG_FILE_SOCKET_LISTEN_PORT, 8000);

      // Sensor inputs
      sensors = new M2M_IODevice[5];
      // The slot order is fixed because run's switch uses the index: 0 is TTL1, 1 TTL5, 2 TTL6, 3
      // TTL13 and 4 TTL14.
      sensors[0] = app.getM2M_IODevice(M2M_IODevice.TTL1);
      if (sensors[0]!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+sensors[0].getDeviceAddress()+" as analog input with +/- 30 trigger");
        }
        sensors[0].setAnalogInput();
        // The debug line above calls this a plus or minus 30 trigger; the minimum interval holds
        // triggers at least 3000 ms apart.
        sensors[0].setTriggerValueChange(30,30);
        sensors[0].setMinTriggerInterval(3000);
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL1 Device specified");
      }
      sensors[1] = app.getM2M_IODevice(M2M_IODevice.TTL5);
      if (sensors[1]!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+sensors[1].getDeviceAddress()+" for the round pushbutton trigger when 1 (pressed in)");
        }
        sensors[1].setDigitalInput();
        // Both edges trigger so that press and release are each reported.
        sensors[1].setTriggerValueGoesLow(true); // pushbutton in
        sensors[1].setTriggerValueGoesHigh(true);// pushbutton out
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL5 Device specified");
      }
      sensors[2] = app.getM2M_IODevice(M2M_IODevice.TTL6);
      if (sensors[2]!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+sensors[2].getDeviceAddress()+" for the toggle switch and trigger on either");
        }
        // The toggle switch triggers on both edges, so each flip in either direction is reported.
        sensors[2].setDigitalInput();
        sensors[2].setTriggerValueGoesLow(true);  // Switch down
        sensors[2].setTriggerValueGoesHigh(true); // Switch up
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL6 Device specified");
      }
      sensors[3] = app.getM2M_IODevice(M2M_IODevice.TTL13);
      if (sensors[3]!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+sensors[3].getDeviceAddress()+" for the Robot Left sensor (pressed in)");
        }
        sensors[3].setDigitalInput();
        // The pin reading is inverted; run's wall check expects a value of 1 from both TTL13 and
        // TTL14.
        sensors[3].setInvertDigitalPin(true);
        sensors[3].setTriggerValueGoesLow(true);
        sensors[3].setTriggerValueGoesHigh(true);
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL13 Device specified");
      }
      sensors[4] = app.getM2M_IODevice(M2M_IODevice.TTL14);
      if (sensors[4]!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+sensors[4].getDeviceAddress()+" for the Robot Right sensor (pressed in)");
        }
        sensors[4].setDigitalInput();
        sensors[4].setInvertDigitalPin(true);
        sensors[4].setTriggerValueGoesLow(true);
        sensors[4].setTriggerValueGoesHigh(true);
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL14 Device specified");
      }

      // TTL2 drives the lamp, which run sets from the TTL1 analog reading and WRITEAOUT sets
      // directly.
      lamp = app.getM2M_IODevice(M2M_IODevice.TTL2);
      if (lamp!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+lamp.getDeviceAddress()+" as analog output for the lamp");
        }
        lamp.setAnalogOutput();
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL2 Device specified");
      }
      greenLed = app.getM2M_IODevice(M2M_IODevice.TTL3);
      if (greenLed!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+greenLed.getDeviceAddress()+" for the Green LED");
        }
        greenLed.setDigitalOutput();
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL3 Device specified");
      }
      redLed = app.getM2M_IODevice(M2M_IODevice.TTL4);
      if (redLed!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+redLed.getDeviceAddress()+" for the Red LED");
        }
        redLed.setDigitalOutput();
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL4 Device specified");
      }

      relay1 = app.getM2M_IODevice(M2M_IODevice.TTL11);
      if (relay1!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+relay1.getDeviceAddress()+" for Relay1");
        }
        relay1.setDigitalOutput();
        // Both relays begin at 0, which READ SENSORS.ALL then reports through getValue until a
        // WRITEDOUT changes them.
        relay1.writePinDig(0);
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL11 Device specified");
      }
      relay2 = app.getM2M_IODevice(M2M_IODevice.TTL12);
      if (relay2!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+relay2.getDeviceAddress()+" for Relay2");
        }
        relay2.setDigitalOutput();
        relay2.writePinDig(0);
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL12 Device specified");
      }

      // The left motor uses TTL17 and TTL18 and the right motor TTL15 and TTL16; the direction
      // patterns in handleMessage depend on this mapping.
      leftMotorOn = app.getM2M_IODevice(M2M_IODevice.TTL17);
      if (leftMotorOn!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+leftMotorOn.getDeviceAddress()+" for Left Motor On");
        }
        leftMotorOn.setDigitalOutput();
        leftMotorOn.writePinDig(1); // Deactivate motor - High turns off
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL15 Device specified");
      }
      leftMotorDir = app.getM2M_IODevice(M2M_IODevice.TTL18);
      if (leftMotorDir!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+leftMotorDir.getDeviceAddress()+" for Left Motor Direction");
        }
        leftMotorDir.setDigitalOutput();
        // Both direction pins start at 1; handleMessage sets them on every WRITE command.
        leftMotorDir.writePinDig(1); // HI and LOW reverse the direction of the motor
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL16 Device specified");
      }
      rightMotorOn = app.getM2M_IODevice(M2M_IODevice.TTL15);
      if (rightMotorOn!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+rightMotorOn.getDeviceAddress()+" for Right Motor On");
        }
        rightMotorOn.setDigitalOutput();
        rightMotorOn.writePinDig(1); // Deactivate motor - High turns off
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL17 Device specified");
      }
      rightMotorDir = app.getM2M_IODevice(M2M_IODevice.TTL16);
      if (rightMotorDir!=null) {
        if (debugMode) {
          Logger.debugln("Robot_Demo_M2Mlet.start","Setting up "+rightMotorDir.getDeviceAddress()+" for Right Motor Direction");
        }
        rightMotorDir.setDigitalOutput();
        rightMotorDir.writePinDig(1); // HI and LOW reverse the direction of the motor
      }
      else {
        Logger.log("Robot_Demo_M2Mlet.start","No TTL18 Device specified");
      }

      try {
        // Only an AT_Radio_Modem is kept; with any other radio, radio stays null and the socket
        // server is still built.
        if (app.getActiveRadio() instanceof AT_Radio_Modem) {
          radio = (AT_Radio_Modem)app.getActiveRadio();
          radio.setKeepPPPUp(true);
        }
        else {
          Logger.log("Robot_Demo_M2Mlet.start","No Active Radio to use");
        }
        // run() needs the socket server; it does not use the radio
        tcpSocketServer = new TCPSocketServer(radio,socketPort);
      }
      catch (Exception e) {
        // A failure here is logged and setup continues, so start can still mark itself started.
        Logger.log("Robot_Demo_M2Mlet.start","Getting Radio",e);
      }
      // Set before the thread starts so that run sees true when it checks the flag.
      started = true;
      thread = new RobotDemoM2MletClosure(this, this);

      // The lock is held from thread.start until wait releases it, so run's synchronized notifyAll
      // cannot happen before start begins waiting.
      synchronized(Robot_Demo_M2Mlet.this) {
        try {
          thread.start(); // Start Thread
          // start resumes after run calls notifyAll or after 30000 ms, whichever comes first.
          wait(30000);   // wait up to 30 seconds for thread to actually start
        }
        catch (InterruptedException e) {
          Logger.log("Robot_Demo_M2Mlet.start","InterruptedException starting Thread");
        }
      }
    }
    catch (Exception e) {
      // A failure before started is set leaves it false, which start returns and run later
      // refuses.
      Logger.log("Robot_Demo_M2Mlet.start",e);
    }
    M2M_IO.setLED(1, 0);
    return started;
  }

  //------------------------------------------------------------------------------------------------------
  // This is where the action happens
  public final void run() {
    // Thread name shown in logs and thread listings.
    Thread.currentThread().setName("M2MApp.Robot_Demo_M2Mlet");
    // Set before the notify so that start, once woken, sees the loop as running.
    threadRunning = true;
    synchronized(this) {
      this.notifyAll();
    }
    if (started) {
      if (isDebug) {
        Logger.debugln("Robot_Demo_M2Mlet.run","Thread started");
      }

      // The server runs its accept loop on its own thread while threadRunning stays true.
      tcpSocketServer.start();

      // Zero makes the first pass with a positive interval send an update at once, because the
      // current time minus 0 is beyond any interval.
      long lastPortalUpdateSent = 0;
      // Ensures one wall-hit status per contact, cleared when either bumper sensor releases.
      boolean sentHitWallMessage = false;
      boolean updatePortal;
      // Counts passes without an update; it paces watchdog resets during quiet periods.
      int consecutiveCount = 0;
      watchDogTimer = app.getWatchDogTimer();
      // Registers with a 120000 ms timeout, so the loop below must reset the watchdog within that
      // window.
      watchDogTimer.registerWatchDogMonitoredItem(this,"Robot_Demo_M2Mlet", WATCH_DOG_TIMEOUT);
      while (threadRunning) {

        isDebug = Logger.isDebug();
        isDebugLevel2 = Logger.isDebugLevel2();
        lastTimeRan = System.currentTimeMillis();

        // An update is due when a client asked for one or the interval has passed; with an
        // interval of 60000 and the last update at 100000, the pass at 160000 gives 60000, which
        // is at least 60000, so updatePortal becomes true.
        if (!sendPortalUpdate && !(portalUpdateInterval>0 && (System.currentTimeMillis()-lastPortalUpdateSent)>=portalUpdateInterval)) {
          updatePortal = false;
          // Post-increment resets the watchdog when the count was 301, that is every 302nd quiet
          // pass, about 30 s at the 100 ms sleep and well inside 120 s.
          if (consecutiveCount++ > 300) {
            consecutiveCount = 0;
            watchDogTimer.resetWatchDogTimer(this);
          }
        }
        else {
          updatePortal = true;
          // Clearing the flag means one READ request yields one full update.
          sendPortalUpdate = false;
          lastPortalUpdateSent = System.currentTimeMillis();
          if (isDebug) {
            Logger.debugln("Robot_Demo_M2Mlet.run","Updating Portal");
          }
          // Each full update also counts as activity for the watchdog and restarts the quiet
          // count.
          watchDogTimer.resetWatchDogTimer(this);
          consecutiveCount = 0;
        }

        for(int j=0;j<sensors.length;j++) {
          if (sensors[j]!=null) {
            try {
              double v;
              // Analog inputs are read as analog values and all others as digital 0 or 1;
              // updateValue then reports whether the device's trigger fired.
              if (sensors[j].isAnalogInput()) {
                v = sensors[j].readPinAnalog();
              }
              else {
                v = sensors[j].readPinDig();
              }
              // Log trigger messages
              boolean updateLocal = sensors[j].updateValue(v);

              // Now process according to what we do
              switch (j) {
                // The lamp follows only moves of 10 or more from the last accepted value: with
                // ttl1Value at 500, 505 is ignored and 510 is accepted, giving lightIntensity 510
                // / 67, about 7.61.
                case 0: // TTL1 AIN - lamp follows the analog input
                  if (v<=ttl1Value-10 || v>=ttl1Value+10) {
                    lightIntensity = (v/67);
                    lamp.writePinAnalog(lightIntensity);
                    ttl1Value = v;
                    tcpSocketServer.sendStringMessage("TTL2|Percept|"+((int)lamp.getValue()));
                    // Every accepted reading of 4032 or more also sends a status message, along
                    // with the lamp value.
                    if (v>=4032) {
                      tcpSocketServer.sendStringMessage("STATUS|Percept| Lamp is Full ON at "+((int)v)+" ");
                    }
                  }
                  break;

                case 1: // TTL5 - DIN
                  // The TTL5 reading is copied to the green LED and broadcast only when it
                  // changes.
                  if (v!=ttl3Value) {
                    greenLed.writePinDig(v);
                    ttl3Value = v;
                    tcpSocketServer.sendStringMessage("TTL3|Percept|"+((int)greenLed.getValue()));
                  }
                  break;

                case 2: // TTL6 - DIN
                  // The TTL6 reading is copied to the red LED and broadcast only when it changes.
                  if (v!=ttl4Value) {
                    redLed.writePinDig(v);
                    ttl4Value = v;
                    tcpSocketServer.sendStringMessage("TTL4|Percept|"+((int)redLed.getValue()));
                  }
                  break;

                case 3: // TTL13 - DIN
                  // TTL13 and TTL14 values are only stored; the wall check further down reads
                  // them.
                  if (v!=ttl13Value) {
                    ttl13Value = v;
                  }
                  break;

                case 4: // TTL14 - DIN
                  if (v!=ttl14Value) {
                    ttl14Value = v;
                  }
                  break;
              }

              // Sends "<device address>|Percept|<value>" when this sensor's trigger fired or a
              // full update is due; the value is cut to an int, so 510.7 is sent as 510.
              if (updateLocal || updatePortal) {
                // Reading has triggered this update or it's time for a periodic update
                if (isDebug) {
                  Logger.debugln("Robot_Demo_M2Mlet.run",sensors[j].getDeviceAddress()+" value="+((int)v)+" triggered a percept message to portal");
                }
                if (sensors[j].isAnalogInput()) {
                  tcpSocketServer.sendStringMessage(sensors[j].getDeviceAddress()+"|Percept|"+((int)v));
                }
                else {
                  tcpSocketServer.sendStringMessage(sensors[j].getDeviceAddress()+"|Percept|"+((int)v));
                }

                // For wall hit. Send a message only once, until robot backs off!
                if (j == 4 || j == 3) {
                  // Runs only when a bumper sensor reports; both at 1 sends the status once, and
                  // any other pair re-arms it for the next contact.
                  if (ttl13Value == 1.0 && ttl14Value == 1.0) {
                    if (!sentHitWallMessage) {
                      sentHitWallMessage = true;
                      tcpSocketServer.sendStringMessage("STATUS|Percept|  Robot has hit a wall!  ");
                    }
                  }
                  else {
                    sentHitWallMessage = false;
                  }
                }
              }
            } catch (InvalidHardwareOperationException e) {
              // Errors are caught per sensor, so one failing device does not stop the others or
              // end the loop.
              Logger.log("Robot_Demo_M2Mlet.run",sensors[j].getDeviceName()+" InvalidHardwareOperationException:"+e.getMessage());
            } catch (IllegalHardwareAddressException e) {
              Logger.log("Robot_Demo_M2Mlet.run",sensors[j].getDeviceName()+" IllegalHardwareAddressException:"+e.getMessage());
            } catch (NullPointerException e) {
              Logger.log("Robot_Demo_M2Mlet.run",sensors[j].getDeviceName()+" NullPointerException:"+e.getMessage());
            } catch (Exception e) {
              Logger.log("Robot_Demo_M2Mlet.run",sensors[j].getDeviceName()+" Exception:"+e.toString());
            }
          }
          else {
            // A null slot means start found no device for that pin.
            if (Logger.isDebugLevel2()) {
              Logger.debugln("Robot_Demo_M2Mlet.run","Device#"+j+" is null. Probably an invalid name");
            }
          }
        }
        // Sleep if needed
        if (threadRunning) {
          // A 100 ms pause between polling passes, skipped once stop has cleared the flag so the
          // loop ends sooner.
          AvidUtil.waitHereMs(100);
        }
      }
      // Clears the reference once the loop has ended.
      thread = null;
      if (isDebug) {
        Logger.debugln("Robot_Demo_M2Mlet.run","Exiting thread");
      }
    }
    else {
      Logger.log("Robot_Demo_M2Mlet.run","Not started so cannot run thread. Exiting");
    }
  }

  //------------------------------------------------------------------------------------------------------
  /**
   * Handles a configuration item for this M2Mlet. Only DEMO_ENABLED is recognised;
   * every item is reported as processed.
   */
  public boolean processSetConfigurationItem(String key, String oldValue, String newValue, String sequenceNumberStr) {
    // DEMO_ENABLED is accepted without changing any field; any other key is only logged in debug
    // mode.
    boolean result = false;

    if (key.equals(CONFIG_FILE_DEMO_MODE)) {
      result = true;
    }
    else {
      if (Logger.isDebug()) {
        Logger.debugln("Robot_Demo_M2Mlet.processSetConfigurationItem","Unknown Property "+key);
      }
      result = true;
    }
    return result;
  }

  //------------------------------------------------------------------------------------------------------
  public final void stop() {
    if (app != null) {
      Logger.log("Robot_Demo_M2Mlet.stop","Stopping");
    }
    // The polling, accept and client loops all end at their next check of this flag.
    threadRunning = false;
    sensors = null;
    lamp = null;
    greenLed = null;
    redLed = null;
    sensors = null;
    if (tcpSocketServer != null) {
      // Closes the server socket and every registered client.
      tcpSocketServer.close();
    }
    if (watchDogTimer != null) {
      // Removes this M2Mlet from the watchdog so that it does not expire after polling stops.
      watchDogTimer.removeMonitoredItem(this);
      watchDogTimer = null;
    }
    thread = null;

    Logger.log("Robot_Demo_M2Mlet.stop","Stopped");
  }

  //------------------------------------------------------------------------------------------------------
  public String getAppName() {
    return "Robot Demo board M2Mlet";
  }

  //------------------------------------------------------------------------------------------------------
  public String getDescription() {
    return "M2Mlet for the Simulation and Robot board operation.";
  }

  //------------------------------------------------------------------------------------------------------
  public class TCPSocketClient implements Runnable {
    /**
     * The owning server; this client joins its table only after sending DEVICEID.
     */
    TCPSocketServer socketServer; 
    Socket socket;
    InputStream inStream;
    OutputStream outStream;
    /**
     * Session totals logged on close; the server's send method adds to totalBytesSent.
     */
    int totalBytesRead=0;
    int totalBytesSent=0;
    Thread clientTCPSocketThread;
    /**
     * Starts as TCPSocket[<peer host address>] and becomes TCPSocket[<deviceID>] after DEVICEID;
     * it is the table key and the name that broadcasts exclude.
     */
    String NAME;
    String deviceID;
    /**
     * Cleared by close, which ends the read loop in run.
     */
    volatile boolean socketOpen;


    //------------------------------------------------------------------------------------------------------
    public TCPSocketClient(TCPSocketServer socketServer,Socket socket) {
      // Fields are set before the thread starts, so run sees them; the constructor returns while
      // that thread handles the socket.
      this.socketServer = socketServer;

      this.socket = socket;
      NAME="TCPSocket["+socket.getInetAddress().getHostAddress()+"]";
      if (isDebug) {
        Logger.debugln(NAME,"New client from "+socket.getInetAddress().toString());
      }
      clientTCPSocketThread  = new Thread(this,NAME);
      clientTCPSocketThread.start();
    }

    //------------------------------------------------------------------------------------------------------
    public void run() {
      try {
        socketOpen = true;

        // A 60000 ms read timeout makes a blocked read throw InterruptedIOException, which lets
        // the loop recheck its flags.
        socket.setSoTimeout(60000);
        inStream = socket.getInputStream();
        outStream = socket.getOutputStream();
        if (isDebug) {
          Logger.debugln(NAME,"Socket open to "+socket.getInetAddress().toString());
        }
        int available;
        // Incoming bytes gather in this 1024-byte buffer; ptr is the fill level and remainingInBuf
        // the free space.
        byte[] readBuf = new byte[1024];
        int ptr=0;
        int remainingInBuf=readBuf.length;
        do {
          try {
            // Reads only what is already available, capped by the free space, so the read does not
            // block here.
            if ((available=inStream.available()) > 0) {
              if (isDebug) {
                Logger.debugln(NAME,available+" bytes available");
              }
              // Never read past the end of the buffer
              int br = inStream.read(readBuf,ptr,Math.min(available,remainingInBuf));
              ptr += br;
              totalBytesRead += br;
              remainingInBuf -= br;
              // Once 10 or fewer bytes are free, meaning at least 1014 are held, the buffer goes
              // to handleMessage as one chunk; the parser keeps no state between chunks.
              if (remainingInBuf <= 10) {
                byte[] chunk = new byte[ptr];
                System.arraycopy(readBuf,0,chunk,0,ptr);
                ptr=0;
                remainingInBuf = readBuf.length;
                handleMessage(chunk); // Messages no longer than 1K only
              }
            }
            else {
              // No more so process buffer if we have chars
              if (ptr>0) {
                // A pause in arriving data ends a chunk; the bytes held so far are copied out and
                // parsed.
                byte[] chunk = new byte[ptr];
                System.arraycopy(readBuf,0,chunk,0,ptr);
                ptr=0;
                remainingInBuf = readBuf.length;
                handleMessage(chunk);
              }
              else {
                // Block for the next byte so that end of stream is seen
                int b = inStream.read();
                if (b < 0) {
                  close();
                }
                else {
                  readBuf[ptr++] = (byte)b;
                  totalBytesRead++;
                  remainingInBuf--;
                }
              }
            }
          }
          catch (InterruptedIOException e) {
            // A timeout is not an error; the loop carries on as long as the socket is open and the
            // M2Mlet running.
            if (isDebugLevel2) {
              Logger.debugln(NAME,"Timed out - InterruptedIOException");
            }
          }
        }
        while (socketOpen && threadRunning);
      }
      catch (IOException e) {
        // Any other I/O error ends the session; the finally block then closes it.
        if (isDebug) {
          Logger.debugln(NAME,e.toString());
        }
      }
      finally {
        if (isDebug) {
          Logger.debugln(NAME,"Closing session, "+totalBytesRead+" bytes read, "+totalBytesSent+" bytes sent");
        }
        // Skips close when it has already run, for example after end of stream.
        if (socketOpen) {
          close();
        }
      }
      // Turns the application green LED off as the session ends.
      M2M_IO.setApplicationGreenLedOn(false);
    }

    //------------------------------------------------------------------------------------------------------
    public void close() {
      // Cleared first so the read loop stops at its next check.
      socketOpen=false;
      // remove returns non-null only for a client registered through DEVICEID, so the count below
      // drops only for clients it counted.
      boolean listed = (socketServer.tcpSocketClients.remove(NAME) != null); // only DEVICEID clients are listed and counted

      // Each close is attempted even if an earlier one failed, because each IOException is ignored
      // separately.
      if (inStream != null) {
        try {
          inStream.close();
          inStream = null;
        }
        catch (IOException e) {
        }
      }
      if (outStream != null) {
        try {
          outStream.close();
          outStream = null;
        }
        catch (IOException e) {
        }
      }
      if (socket != null) {
        try {
          socket.close();
          socket = null;
        }
        catch (IOException e) {
        }
      }
      // Keeps numberClients equal to the registered clients.
      if (listed) {
        socketServer.numberClients--;
      }
      if (isDebug) {
        Logger.debugln(NAME,"Closed");
      }
      M2M_IO.setApplicationGreenLedOn(false);
    }

    //------------------------------------------------------------------------------------------------------
    public void handleMessage(byte[] rawData) {
      // The frame fields stay null until the parser reaches them.
      String srcAddr = null;
      String cmd=null;
      String value=null;
      String params=null;
      try {
        // The green LED stays on while a chunk is handled and goes off at the end.
        M2M_IO.setApplicationGreenLedOn(true);
        int length = rawData.length;

        if (isDebug) {
          Logger.debugln(NAME," <-- ("+length+" bytes): "+AvidUtil.getByteArrayAsStringWithHexCodes(rawData,0,length));
        }

        // Message Protocol is:-
        // <STX><addr>|<cmd>|<value>|<parms><ETX>
        char ch;
        // Parser state per byte; for example STX "TTL3|WRITEDOUT|1" ETX gives srcAddr "TTL3", cmd
        // "WRITEDOUT", value "1" and params null.
        int i=0;
        final int INITIAL = 0;
        final int ADDR = 1;
        final int CMD = 2;
        final int VALUE = 3;
        final int PARAMS = 4;
        int state=INITIAL;
        StringBuffer sb = new StringBuffer(64);
        boolean endOfMessageReached=false;
        while (i<length) {
          ch = (char)rawData[i++];
          switch (state) {
            case INITIAL:
              // Looking for STX
              if (ch==0x02) {
                state=ADDR;
                sb.setLength(0);
              }
              break;
            case ADDR:
              // Only '|' ends the address; an ETX here is appended to the address and does not end
              // the frame.
              if (ch=='|') {
                srcAddr = sb.toString();
                sb.setLength(0);
                state = CMD;
              }
              else {
                sb.append(ch);
              }
              break;
            case CMD:
              // cmd
              if (ch=='|' || ch==0x03) {
                cmd = sb.toString();
                sb.setLength(0);
                if (ch==0x03) {
                  endOfMessageReached=true;
                  state=INITIAL;
                }
                else {
                  state=VALUE;
                }
              }
              else {
                sb.append(ch);
              }
              break;
            case VALUE:
              // value
              if (ch=='|' || ch==0x03) {
                value = sb.toString();
                sb.setLength(0);
                if (ch==0x03) {
                  state=INITIAL;
                  endOfMessageReached=true;
                  break;
                }
                else {
                  state=PARAMS;
                }
              }
              else {
                sb.append(ch);
              }
              break;
            case PARAMS:
              // Only ETX ends the parameters, so they may contain '|'.
              if (ch==0x03) {
                params = sb.toString();
                sb.setLength(0);
                state=INITIAL;
                endOfMessageReached=true;
              }
              else {
                sb.append(ch);
              }
              break;
          }

          // Each complete frame is handled on the spot, so several frames in one chunk are each
          // acted on in order.
          if (endOfMessageReached) {
            endOfMessageReached=false;
            if (isDebug) {
              Logger.debugln(NAME,"Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
            }
            if (cmd != null) {
              if (srcAddr != null) {
                // Upper-casing makes matching case-insensitive, so "robot.turn_left" matches
                // ROBOT.TURN_LEFT.
                srcAddr = srcAddr.toUpperCase();
              }
              cmd = cmd.toUpperCase();
              boolean hasValue = (value != null);
              boolean valueOK = false;
              double valueDouble=0.0;
              int valueInt=0;
              if (hasValue) {
                try {
                  // valueDouble stays 0.0 when the value is missing or not numeric, so WRITEDOUT
                  // with the value "on" writes 0.
                  valueDouble = Double.valueOf(value).doubleValue();
                  valueOK = true;
                }catch(NumberFormatException e) {
                }
              }
              boolean hasParams = (params != null);

              // Have command
              if (cmd.equals("PERCEPT")) {
                // These commands take no action; a non-empty address is only logged as an error.
                if (!srcAddr.equals("")) {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("READ")) {
                if (srcAddr.equals("SENSORS.ALL")) {
                  // Run sends every sensor reading on its next pass; the output states below are
                  // sent at once to all clients, the requester included.
                  sendPortalUpdate = true;
                  tcpSocketServer.sendStringMessage("TTL2|Percept|"+((int)lamp.getValue()));
                  tcpSocketServer.sendStringMessage("TTL3|Percept|"+((int)greenLed.getValue()));
                  tcpSocketServer.sendStringMessage("TTL4|Percept|"+((int)redLed.getValue()));
                  tcpSocketServer.sendStringMessage("TTL11|Percept|"+((int)relay1.getValue()));
                  tcpSocketServer.sendStringMessage("TTL12|Percept|"+((int)relay2.getValue()));
                }
                else {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("READDIN")) {
                if (!srcAddr.equals("")) {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("READAIN")) {
                if (!srcAddr.equals("")) {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("READSIN")) {
                if (!srcAddr.equals("")) {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("READLOC")) {
                if (!srcAddr.equals("")) {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("WRITE")) {
                // All On pins go to 0 to run both motors; the direction pins choose the move: both
                // 0 for forward, left 1 for a left turn, right 1 for a right turn and both 1 for
                // reverse. The value is only logged.
                if (srcAddr.equals("ROBOT.DRIVE_FORWARD")) {
                  leftMotorOn.writePinDig(0);
                  leftMotorDir.writePinDig(0);
                  rightMotorOn.writePinDig(0);
                  rightMotorDir.writePinDig(0);
                  if (isDebug) {
                    Logger.debugln(NAME,"Robot.Forward="+((int)valueDouble));
                  }
                }
                else if (srcAddr.equals("ROBOT.TURN_LEFT")) {
                  leftMotorOn.writePinDig(0);
                  leftMotorDir.writePinDig(1);
                  rightMotorOn.writePinDig(0);
                  rightMotorDir.writePinDig(0);
                  if (isDebug) {
                    Logger.debugln(NAME,"Robot.Left="+((int)valueDouble));
                  }
                }
                else if (srcAddr.equals("ROBOT.TURN_RIGHT")) {
                  leftMotorOn.writePinDig(0);
                  leftMotorDir.writePinDig(0);
                  rightMotorOn.writePinDig(0);
                  rightMotorDir.writePinDig(1);
                  if (isDebug) {
                    Logger.debugln(NAME,"Robot.Right="+((int)valueDouble));
                  }
                }
                else if (srcAddr.equals("ROBOT.DRIVE_REVERSE")) {
                  leftMotorOn.writePinDig(0);
                  leftMotorDir.writePinDig(1);
                  rightMotorOn.writePinDig(0);
                  rightMotorDir.writePinDig(1);
                  if (isDebug) {
                    Logger.debugln(NAME,"Robot.Reverse="+((int)valueDouble));
                  }
                }
                else {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
                // Stop motors soon after giving a command
                AvidUtil.waitHereMs(900);
                leftMotorOn.writePinDig(1);
                rightMotorOn.writePinDig(1);
              }
              else if (cmd.equals("WRITEDOUT")) {
                // Writes the value to the named output; other clients are told only when more than
                // one client is registered, and the sender is skipped by its NAME.
                if (srcAddr.equals("TTL3")) {
                  greenLed.writePinDig(valueDouble);
                  if (isDebug) {
                    Logger.debugln(NAME,"GreenLED="+((int)valueDouble));
                  }
                  // Send message out to all other clients
                  if (socketServer.numberClients>1) {
                    tcpSocketServer.sendStringMessage("TTL3|Percept|"+((int)greenLed.getValue()),NAME);
                  }
                }
                else if (srcAddr.equals("TTL4")) {
                  redLed.writePinDig(valueDouble);
                  if (isDebug) {
                    Logger.debugln(NAME,"RedLED="+((int)valueDouble));
                  }
                  // Send message out to all other clients
                  if (socketServer.numberClients>1) {
                    tcpSocketServer.sendStringMessage("TTL4|Percept|"+((int)redLed.getValue()),NAME);
                  }
                }
                else if (srcAddr.equals("TTL11")) {
                  relay1.writePinDig(valueDouble);
                  if (isDebug) {
                    Logger.debugln(NAME,"Relay1="+((int)valueDouble));
                  }
                  // Send message out to all other clients
                  if (socketServer.numberClients>1) {
                    tcpSocketServer.sendStringMessage("TTL11|Percept|"+((int)relay1.getValue()),NAME);
                  }
                }
                else if (srcAddr.equals("TTL12")) {
                  relay2.writePinDig(valueDouble);
                  if (isDebug) {
                    Logger.debugln(NAME,"Relay2="+((int)valueDouble));
                  }
                  // Send message out to all other clients
                  if (socketServer.numberClients>1) {
                    tcpSocketServer.sendStringMessage("TTL12|Percept|"+((int)relay2.getValue()),NAME);
                  }
                }
                else {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("WRITEAOUT")) {
                // The lamp keeps this level until run accepts a TTL1 move of 10 or more and
                // overwrites it.
                if (srcAddr.equals("TTL2")) {
                  lightIntensity = valueDouble;
                  lamp.writePinAnalog(lightIntensity);
                  if (isDebug) {
                    Logger.debugln(NAME,"Lamp="+((int)lightIntensity));
                  }
                  // Send message out to all other clients
                  if (socketServer.numberClients>1) {
                    tcpSocketServer.sendStringMessage("TTL2|Percept|"+((int)lamp.getValue()),NAME);
                  }
                }
                else {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("WRITESIN")) {
                if (!srcAddr.equals("")) {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("CONFIG")) {
                if (!srcAddr.equals("")) {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else if (cmd.equals("DEVICEID")) {
                // A repeated DEVICEID with the same value does nothing; a new value renames this
                // client and registers it under the new name.
                if (hasValue) {
                  // DeviceID could be updated
                  if (deviceID == null || !deviceID.equals(value)) {
                    deviceID = value;
                    if (isDebug) {
                      Logger.debugln(NAME,"DeviceID="+value);
                    }
                    // Name this client after its DeviceID
                    NAME="TCPSocket["+deviceID+"]";
                    // Only put in hash table if not already there, otherwise kill old one and add this one instead
                    synchronized(socketServer.tcpSocketClients) {
                      // An older client under the same name is closed first; its close removes
                      // that entry and lowers the count before this one is added and counted.
                      TCPSocketClient client = (TCPSocketClient)socketServer.tcpSocketClients.get(NAME);
                      if (client != null) {
                        if (isDebug) {
                          Logger.debugln(NAME,"Old entry found for "+NAME+" - Removing");
                        }
                        client.close();
                      }
                      socketServer.tcpSocketClients.put(NAME,this);
                      socketServer.numberClients++;
                      if (isDebug) {
                        Logger.debugln(NAME,"Added DeviceID="+value+" to client list, #clients="+socketServer.numberClients);
                      }
                    }
                    // Renames the handling thread so logs show the device ID.
                    Thread.currentThread().setName(NAME);
                  }
                }
                else {
                  Logger.log(NAME,"Command Error Addr="+srcAddr+" Cmd/Msg="+cmd+" Value="+value+" Parms="+params);
                }
              }
              else {
                // Unknown commands are logged and the rest of the chunk is still parsed.
                Logger.log(NAME,"Unknown command "+cmd);
              }
            }
            else {
              if (isDebug) {
                Logger.debug(NAME,"No valid Command specified");
              }
            }
          }
        }
      } catch (InvalidHardwareOperationException e) {
        // Errors are logged with the frame's address and command; handling of the chunk ends, and
        // the LED is turned off below.
        Logger.log(NAME,"Addr="+srcAddr+" Cmd/Msg="+cmd+" InvalidHardwareOperationException:"+e.getMessage());
      } catch (IllegalHardwareAddressException e) {
        Logger.log(NAME,"Addr="+srcAddr+" Cmd/Msg="+cmd+" IllegalHardwareAddressException:"+e.getMessage());
      } catch (NullPointerException e) {
        Logger.log(NAME,"Addr="+srcAddr+" Cmd/Msg="+cmd+" NullPointerException:"+e.getMessage());
      } catch (Exception e) {
        Logger.log(NAME,"Addr="+srcAddr+" Cmd/Msg="+cmd+" Exception:"+e.toString());
      }
      M2M_IO.setApplicationGreenLedOn(false);
    }
  }

  //------------------------------------------------------------------------------------------------------
  public class TCPSocketServer implements Runnable {
    AT_Radio_Modem radio;
    int listenPort;
    ServerSocket serverSocket;
    Thread tcpSocketServerThread;
    /**
     * Registered clients keyed by NAME; registration, close and broadcast all lock this table.
     */
    Hashtable tcpSocketClients;
    /**
     * Registered client count, raised when DEVICEID registers a client and lowered in close;
     * WRITEDOUT and WRITEAOUT echo only when it is above 1.
     */
    volatile int numberClients;


    //------------------------------------------------------------------------------------------------------
    public TCPSocketServer(AT_Radio_Modem radio, int listenPort) {
      this.radio = radio;
      this.listenPort = listenPort;
      // Initial capacity of 10 entries; the table can grow beyond that.
      this.tcpSocketClients = new Hashtable(10);
    }

    //------------------------------------------------------------------------------------------------------
    public void start() {
      // Accepting runs on its own thread so run's polling loop is not blocked.
      tcpSocketServerThread = new Thread(this,"TCPSocketServerThread");
      tcpSocketServerThread.start();
    }

    //------------------------------------------------------------------------------------------------------
    public void run() {
      serverSocket=null;
      int soTimeout = 60000;
      // The outer loop reopens the server socket after any failure for as long as the M2Mlet runs.
      while (threadRunning) {
        try {
          if (isDebug) {
            Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Opening Server Socket");
          } 
          serverSocket = new ServerSocket(listenPort);
          // accept times out every 60000 ms so the inner loop can recheck threadRunning.
          serverSocket.setSoTimeout(soTimeout);

          if (isDebugLevel2) {
            Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Server socket waiting on port "+listenPort);
          }
          while (threadRunning) {
            try {
              if (isDebugLevel2) {
                Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Server socket waiting on port "+listenPort+" #clients="+numberClients+" timeout="+soTimeout);
              }
              // Each connection gets its own client thread; it is not listed in the table until it
              // sends DEVICEID.
              Socket socket = serverSocket.accept();
              if (socket != null) {
                if (isDebug) {
                  Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Connection received from "+ socket.getInetAddress().toString()+":"+socket.getPort()+" (" +socket.getLocalPort()+")"+" #clients="+numberClients);
                }
                // LED 1 is set to 3 while the connection is handed off and back to 0 after the
                // short wait.
                M2M_IO.setLED(1,3);
                // Received connection so start a thread to manage this
                new TCPSocketClient(this,socket);
                AvidUtil.waitHere(1);
                M2M_IO.setLED(1,0);
              }
              else {
                if (isDebugLevel2) {
                  Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Nothing received at socket after "+soTimeout);
                }
              }
            }
            catch (InterruptedIOException e) {
              if (isDebugLevel2) {
                Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Timed out - InterruptedIOException on accept");
              }
            }
          }
        }
        catch (InterruptedIOException e) {
          if (isDebugLevel2) {
            Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Timed out - InterruptedIOException on new SocketServer");
          }
        }
        catch (Exception e) {
          String msg = e.toString();
          Logger.log("Robot_Demo_M2Mlet.TCPSocketServer.run",msg);
          // Checked exceptions are only logged and the socket is reopened; a RuntimeException is
          // also reported to the host as fatal with code 6.
          if (e instanceof RuntimeException) {
            if (app != null) {
              app.fatalError(6,"Robot_Demo_M2Mlet.TCPSocketServer.run-"+msg);
            }
            else {
              Logger.log("Robot_Demo_M2Mlet.TCPSocketServer.run",msg+" - FATAL ERROR");
            }
          }
        }
        finally {
          // Close the server socket before retrying
          if (serverSocket != null) {
            try {
              serverSocket.close();
              serverSocket = null;
            }
            catch (IOException e) {
            }
          }
        }
      }
      if (isDebug) {
        Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.run","Closing Server Socket");
      }
      // On exit the server socket and every registered client are closed.
      close();
    }

    //------------------------------------------------------------------------------------------------------
    public void close() {
      if (serverSocket != null) {
        try {
          serverSocket.close();
          serverSocket = null;
        }
        catch (IOException e) {
        }
      }
      if (tcpSocketClients != null) {
        // Hashtable methods lock the table itself, so each client's close can remove its entry
        // while this thread holds the same lock.
        synchronized(tcpSocketClients) {
          TCPSocketClient client = null;
          // Get list of keys
          Enumeration e = tcpSocketClients.keys();
          while (e.hasMoreElements()) {
            try {
              client = (TCPSocketClient)tcpSocketClients.get(e.nextElement());
              if (client != null) {
                client.close();
              }
            }
            catch (Exception e1) {
              if (isDebug) {
                if (client != null) {
                  Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.close","Closing "+client.NAME+" "+e1.toString());
                }
                else {
                  Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.close",e1.toString());
                }
              }
            }
          }
          // Pause to ensure all sockets are closed before clearing hashTable
          AvidUtil.waitHere(3);
          tcpSocketClients.clear(); // Only required to ensure no messages sent to closed sockets
        }
      }
    }

    //------------------------------------------------------------------------------------------------------
    public void sendStringMessage(String msg) {
      if (isDebugLevel2) {
        Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.sendStringMessage","Sending "+msg);
      }
      // getBytes uses the platform's default charset; a null exclude name sends to every client.
      sendByteArrayMessage(msg.getBytes(),null); // Send to ALL
    }

    //------------------------------------------------------------------------------------------------------
    // Send to ALL except excluded one
    public void sendStringMessage(String msg,String excludeName) {
      if (isDebugLevel2) {
        Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.sendStringMessage","Sending "+msg);
      }
      sendByteArrayMessage(msg.getBytes(),excludeName); // excludeName is the NAME of a TCPSocketClient
    }

    //------------------------------------------------------------------------------------------------------
    public void sendByteArrayMessage(byte[] message) {
      sendByteArrayMessage(message,null);
    }

    //------------------------------------------------------------------------------------------------------
    // Send to any except excluded one
    public void sendByteArrayMessage(byte[] message,String excludeName) {
      // The application red LED stays on while a message is sent.
      M2M_IO.setApplicationRedLedOn(true);

      TCPSocketClient client=null;

      // Wrap the message in STX/ETX
      int length = message.length;
      // Frames the message as STX, bytes, ETX: "TTL3|Percept|1" (14 bytes) becomes 16 bytes
      // starting 0x02 and ending 0x03.
      byte[] combinedMessage = new byte[length+2];
      combinedMessage[0] = 0x02;
      combinedMessage[combinedMessage.length-1] = 0x03;
      System.arraycopy(message,0,combinedMessage,1,message.length);

      int clientCount=0;
      // The table is locked for the whole broadcast, so registrations and closes wait until every
      // write is done.
      synchronized(tcpSocketClients) {
        // Get list of keys
        Enumeration e = tcpSocketClients.keys();
        while (e.hasMoreElements()) {
          try {
            client = (TCPSocketClient)tcpSocketClients.get(e.nextElement());
            if (client != null) {
              // Check for name of excluded client
              if (excludeName == null || !client.NAME.equals(excludeName)) {
                if (isDebug) {
                  Logger.debugln(client.NAME," --> "+AvidUtil.getByteArrayAsStringWithHexCodes(combinedMessage));
                }
                // Send message with required terminating characters
                client.outStream.write(combinedMessage);
                client.totalBytesSent += combinedMessage.length;
              }
              else {
                if (isDebugLevel2) {
                  Logger.debugln("Skipping sending message to "+client.NAME," "+AvidUtil.getByteArrayAsStringWithHexCodes(combinedMessage));
                }
              }
              // The count includes the excluded client, so the debug notice below appears only
              // when no client is registered.
              clientCount++;
            }
          }
          catch (IOException e1) {
            // A failed write closes that client, which removes it from the table; the loop then
            // goes on to the remaining clients.
            if (client != null) {
              if (isDebug) {
                Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.sendByteArrayMessage","IOException Sending message to "+client.NAME+" closing connection");
              }
              client.close();
            }
            else {
              if (isDebug) {
                Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.sendByteArrayMessage",e1.toString());
              }
            }
          }
          catch (Exception e1) {
            if (isDebug) {
              if (client != null) {
                Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.sendByteArrayMessage","Sending message to "+client.NAME+" "+e1.toString());
              }
              else {
                Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.sendByteArrayMessage",e1.toString());
              }
            }
          }
        }
        if (isDebug && clientCount==0) {
          Logger.debugln("Robot_Demo_M2Mlet.TCPSocketServer.sendByteArrayMessage","No clients available to send out message "+AvidUtil.getByteArrayAsStringWithHexCodes(combinedMessage));
        }
      }
      // The red LED goes off once all clients have been tried.
      M2M_IO.setApplicationRedLedOn(false);
    }
  }
}
