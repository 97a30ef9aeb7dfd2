package avid;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2Mlet;

/**
The Template M2MLet.
 */
public class New_M2Mlet extends M2Mlet implements Runnable {

    /**
     * The revision number.
     */
    static final String REVISION = "$Revision: 1 $";
    /**
     * Property key for RS232 Port.
     */
    static final String CONFIG_FILE_RS232_PORT = "RS232_PORT";
    /**
     * Property key for RFID Port.
     */
    static final String CONFIG_FILE_RFID_PORT = "RFID_PORT";
    /**
     * Property key for TCP/IP Server.
     */
    static final String CONFIG_FILE_SERVER = "SERVER";
    //********************************************************************************
    // HTTP GET parameters
    //********************************************************************************
    /**
     * HTTP GET Parameter to pass RFID tag number.
     */
    static final String HTTP_PARAM_RFIDTAG = "RFID=";
    /**
     * HTTP GET Parameter to pass Data.
     */
    static final String HTTP_PARAM_DATA = "DATA=";
    // RS232 Port
    String rs232Port;
    // RFID Port
    String rfidPort;
    /**
     * TCP/IP Server to send the data to.
     */
    String server;
    /**
     * Port on the TCP/IP Server to send data to.
     */
    int port;
    /**
     * Thread for this class.
     */
    private Thread thread;
    /**
     * Is the thread running.
     */
    private volatile boolean threadRunning;

    /**
    Start the MIDlet.
     * @param app 
     * @return boolean started
     */
    public final boolean start(AVIDirectorMain app) {
        // Set the return code to false
        started = false;
        // Store AVIDirector
        this.app = app;
        // An exception thrown before started is set makes start return false. One thrown after it
        // is only logged, and start still returns true.
        try {
            // Query the debug mode
            Logger.isDebug();

            // Get the RS232 port(s)
            rs232Port = this.app.getConfigurationItem(propertyKeyName + '.'
                    + CONFIG_FILE_RS232_PORT, "serial1");
            // Get the RFID port(s)
            rfidPort = this.app.getConfigurationItem(propertyKeyName + '.'
                    + CONFIG_FILE_RFID_PORT, "serial2");
            // Get the TCP/IP Server
            server = this.app.getConfigurationItem(propertyKeyName + '.'
                    + CONFIG_FILE_SERVER, "");
            Logger.log("New_M2Mlet.start", "RS232 Port=" + rs232Port
                    + " RFID Port=" + rfidPort + " Server=" + server);

            // Note we are started
            started = true;

            // Create our thread
            thread = new Thread(this);
            // The thread starts while this monitor is held. Its notifyAll can only run once wait
            // has released the monitor, so the signal cannot be missed.
            synchronized (this) {
                try {
                    // Start the thread
                    thread.start();
                    // Wait for the thread to be running
                    this.wait(30000);
                } catch (InterruptedException ie) {
                    // An interrupt ends the wait early, but started stays true.
                    Logger.log("New_M2Mlet.start", "InterruptedException starting Thread");
                }
            }
        } catch (Exception e) {
            Logger.log("New_M2Mlet.start", e);
        }
        // Return whether started
        return started;
    }

    /**
    Run this MIDlet - waits until stopped.
     */
    public final void run() {
        // Display if debug is set
        boolean isDebug = Logger.isDebug();
        // Set the thread name for debug help
        Thread.currentThread().setName("New_M2Mlet");

        // Note we are running
        threadRunning = true;
        // Note thread is running for the start method
        synchronized (this) {
            // Wakes start's wait. Without this, start would block for the full 30000 ms (30 s)
            // timeout.
            notifyAll();
        }

        // started is set before the thread is created, so this branch is normally taken.
        if (started) {
            if (isDebug) {
                Logger.debugln("New_M2Mlet.run", "Thread started");
            }

            // threadRunning is volatile, so a false written by stop is seen here. The loop then
            // ends within about one 100 ms pause.
            while (threadRunning) {
                // Check the debug flag on each iteration
                isDebug = Logger.isDebug();
                // Provide your code here to DO WHATEVER YOU WANT
                if (threadRunning) {
                    /* 
                    Pause here - this is important so that other threads/devices can use
                    the CPU
                     */
                    AvidUtil.waitHereMs(100);
                }
            }

            // Thread has ended
            thread = null;
            // isDebug holds the value read on the last loop pass.
            if (isDebug) {
                Logger.debugln("New_M2Mlet.run", "Exiting thread");
            }
        } else {
            Logger.log("New_M2Mlet.run", "Not started so cannot run thread. Exiting");
        }
    }

    /**
    Handle a configuration item change - every property is reported as unknown.
     */
    public boolean processSetConfigurationItem(String property, String prevValue, String newValue, final String sequenceNumberStr) {
        // Nothing is applied; every property is only logged when debug is on.
        boolean isDebug = Logger.isDebug();
        if (isDebug) {
            Logger.debugln("New_M2Mlet.processSetConfigurationItem", "Unknown Property " + property);
        }
        // Returns true for every property, including unknown ones.
        return true;
    }

    /**
    Shutdown the MIDlet.
     */
    public final void stop() {
        // app is null until start has run. The flags below are still cleared.
        if (app != null) {
            Logger.log("New_M2Mlet.stop", "Stopping");
        }
        /*
        This signals the thread.run method to finish.
         */
        threadRunning = false;
        // Does not wait for run to finish; the thread may still be in its last 100 ms pause.
        thread = null;
        Logger.log("New_M2Mlet.stop", "Stopped");
    }

    /**
     * Get the name of the MIDlet.
     *
     * @return the MIDlet's name.
     */
    public String getAppName() {
        return "M2Mlet";
    }

    /**
     * Get the MIDlet's description.
     *
     * @return The MIDlet's description.
     */
    public String getDescription() {
        return "M2Mlet .";
    }
}
