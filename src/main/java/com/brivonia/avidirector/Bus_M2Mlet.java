package com.brivonia.avidirector;

import com.brivonia.avidirector.iodevice.GPS_NMEA_Receiver;
import com.brivonia.avidirector.iodevice.M2M_IODevice;
import com.brarobex.messages.M2MXML_Messages;

/**
 * <p>
 * This M2Mlet is designed to receive input from the Bus Artwork
 *
 */
public class Bus_M2Mlet extends M2Mlet implements Runnable {

    static final String REVISION = "$Revision: 1 $";

    M2M_IODevice[] sensors;

    M2M_IODevice button;

    GPS_NMEA_Receiver gpsReceiver;

    private Thread thread;
    private volatile boolean threadRunning;

    /**
     * Called at app startup. This method should return quickly so it can become available.
     */
    public final boolean start(AVIDirectorMain controller) {
        // If device setup below throws, this stays false, start() returns false and run() skips
        // the polling loop.
        started = false;

        this.app = controller;
        try {
            Logger.isDebug();

            //Initially set up essential devices. Other init is done in the background
            sensors = new M2M_IODevice[1];
            sensors[0] = app.getM2M_IODeviceForAddress(M2M_IODevice.HVC3);
            sensors[0].setDigitalInput();
            sensors[0].setTriggerValueGoesLow(true);
            sensors[0].setTriggerValueGoesHigh(false);
            // This is the same object as sensors[0], not a second device.
            button = sensors[0];

            // Must be set before the thread starts, because run() reads it once and exits at once
            // if it is false.
            started = true;

            //Thread is required to interact with sensors, and it will also connect to the GPS module
            thread = new Thread(this);
            // The monitor is held across thread.start() so run() cannot call notifyAll() until
            // wait() releases it, which means the wake-up cannot be missed. start() returns after
            // that notify or after 30 s, whichever comes first.
            synchronized (this) {
                try {
                    thread.start();
                    this.wait(30000);
                } catch (InterruptedException e) {
                    Logger.log("Bus_M2Mlet.start", "InterruptedException starting Thread");
                }
            }
        } catch (Exception e) {
            Logger.log("Bus_M2Mlet.start", e);
        }

        return started;
    }

    public final void run() {
        Thread.currentThread().setName("Bus_M2Mlet");
        threadRunning = true;
        synchronized (this) {
            this.notifyAll();
        }

        if (started) {
            Logger.log("Bus_M2Mlet.run", "Thread started");

            // stop() clears this volatile flag, and the loop ends after the current pass.
            while (threadRunning) {
                final boolean debug = Logger.isDebug();

                // The lookup is repeated on every pass until it returns a device, so a GPS
                // receiver that appears after startup is still picked up.
                if (gpsReceiver == null) {
                    gpsReceiver = (GPS_NMEA_Receiver) app.getIODeviceForDeviceName("GPS_NMEA_RECEIVER");
                }

                // Loop through all attached buttons
                for (int i = 0; i < sensors.length; i++) {
                    if (sensors[i] != null) {
                        try {
                            int value;
                            if (sensors[i].isAnalogInput()) {
                                value = sensors[i].readPinAnalog();
                            } else {
                                value = sensors[i].readPinDig();
                            }

                            // If button state quantifies send it to M2M App Portal
                            if (sensors[i].updateValue(value)) {
                                if (debug) {
                                    Logger.debugln("Bus_M2Mlet.run", sensors[i].getDeviceAddress()
                                            + " value = " + value + " triggered a percept message to portal");
                                }

                                // Send the message to M2M Portal
                                String percept;
                                if (sensors[i].isAnalogInput()) {
                                    percept = M2MXML_Messages.createPerceptString(
                                            sensors[i].getDeviceAddress(),
                                            value, "simple", null);
                                } else {
                                    percept = M2MXML_Messages.createPerceptString(
                                            sensors[i].getDeviceAddress(),
                                            value, "bit", null);
                                }
                                app.sendMessageToPortal(percept);

                                //If the first sensor triggered, request a GPS reading
                                if (i == 0 && gpsReceiver != null) {
                                    gpsReceiver.getSensorReading("BusM2Mlet", gpsReceiver.getDeviceAddress(), null);
                                }
                            }
                        } catch (InvalidHardwareOperationException e) {
                            Logger.log("Bus_M2Mlet.run", sensors[i].getDeviceName()
                                    + " InvalidHardwareOperationException:" + e.getMessage());
                        } catch (IllegalHardwareAddressException e) {
                            Logger.log("Bus_M2Mlet.run", sensors[i].getDeviceName()
                                    + " IllegalHardwareAddressException:" + e.getMessage());
                        } catch (NullPointerException e) {
                            Logger.log("Bus_M2Mlet.run", sensors[i].getDeviceName()
                                    + " NullPointerException:" + e.getMessage());
                        } catch (Exception e) {
                            Logger.log("Bus_M2Mlet.run", sensors[i].getDeviceName()
                                    + " Exception:" + e.toString());
                        }
                    } else {
                        if (Logger.isDebugLevel2()) {
                            Logger.debugln("Bus_M2Mlet.run", "Device#" + i + " is null. Probably an invalid name");
                        }
                    }
                }

                // Skips the pause once stop() has cleared the flag, so the thread exits without a
                // further 200 ms delay.
                if (threadRunning) {
                    // Gives a poll rate of about five passes per second.
                    AvidUtil.waitHereMs(200);
                }
            }

            // No longer running
            thread = null;
            Logger.log("Bus_M2Mlet.run", "Exiting thread");
        } else {
            // No longer running
            Logger.log("Bus_M2Mlet.run", "Not started so cannot run thread. Exiting");
        }
    }

    /**
     * Allows the application to receive configuration items at startup. Many configuration
     * items are processed by the AVIDirectorApp itself.
     *
     * @param itemName          the name of the configuration item
     * @param oldValue          the previous value of the configuration item
     * @param newValue          the new value of the configuration item in its string representation
     * @param sequenceNumberStr the sequence number of the message setting the item
     * @return true
     */
    public boolean processSetConfigurationItem(String itemName, String oldValue, String newValue, String sequenceNumberStr) {
        // Every item is reported as accepted, including names this class does not handle.
        boolean result = true;

        if (Logger.isDebug()) {
            Logger.debugln("Bus_M2Mlet.processSetConfigurationItem", "Unknown Property " + itemName);
        }

        return result;
    }

    /**
     * Called at app termination.
     */
    public final void stop() {
        // app is null if start() was never called.
        if (app != null) {
            Logger.log("Bus_M2Mlet.stop", "Stopping");
        }

        // Stop thread
        threadRunning = false;

        //Clean up devices that aren't used by the app
        sensors = null;
        sensors = null;

        thread = null;

        Logger.log("Bus_M2Mlet.stop", "Stopped");
    }

    public String getAppName() {
        return "Bus M2Mlet";
    }

    public String getDescription() {
        return "M2Mlet for the Bus project.";
    }
}
