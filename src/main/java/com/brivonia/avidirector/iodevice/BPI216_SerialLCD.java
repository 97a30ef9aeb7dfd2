/*
 * Drives a serial character LCD over a serial port named in the application configuration. start()
 * must succeed before any display call, since it opens the port at 9600 baud, 8 data bits, 1 stop
 * bit, no parity and stores the output stream that writeLCD uses. Both displayMessage variants
 * clear the screen, write the first line, then send a second-line command before any second-line
 * text. Each byte goes out one at a time with a short pause, and stop() closes the port.
 */
package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class BPI216_SerialLCD extends IODevice {

    final static String REVISION = "$Revision: 1 $";
    public static final String DEVICE_NAME = "BPI216";
    static final String CONFIG_FILE_SERIAL_PORT = "SERIAL_PORT";
    
    // LCD commands
    final byte CMD = (byte)0xFE;
    /**
     * Each command is the 0xFE prefix byte followed by one command byte, and writeLCD sends it
     * just like text.
     */
    final byte[] CLEAR_SCREEN = {CMD,(byte)0x01};
    final byte[] LINE1 = {CMD,(byte)0x80};
    final byte[] LINE2 = {CMD,(byte)0xC0};

    String serialPortName;
    SerialPort serial2 = null;
    InputStream inSerial2;
    OutputStream outSerial2;

    public BPI216_SerialLCD() {
        super();
        started = false;
        setDeviceAddress(DEVICE_NAME);
        setDeviceName(DEVICE_NAME);
        setDeviceDescription("Serial LCD Display");
        setPropertyKeyName(DEVICE_NAME);
    }

    public boolean start(AVIDirectorMain app) {
        this.app = app;
        started = false;
        try {
            // The configuration key is propertyKeyName, a dot and SERIAL_PORT; "serial2" is used
            // when no value is configured.
            serialPortName = this.app.getConfigurationItem(propertyKeyName + '.' + CONFIG_FILE_SERIAL_PORT,"serial2");
            serial2 = (SerialPort)
                    CommPortIdentifier.getPortIdentifier(serialPortName).open(DEVICE_NAME, 3000);
            //Set up Serial2 port
            serial2.setSerialPortParams(9600, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            outSerial2 = serial2.getOutputStream();

            // Reached only when lookup, open, parameter setup and stream fetch all succeed; any
            // exception is logged and leaves started false.
            started = true;
        } catch (NoSuchPortException e) {
            Logger.log("BPI216_SerialLCD.start","NoSuchPortException: " +e.getMessage());
        } catch (PortInUseException e) {
            Logger.log("BPI216_SerialLCD.start","NoSuchPortException: " +e.getMessage());
        } catch (UnsupportedCommOperationException e) {
            Logger.log("BPI216_SerialLCD.start","NoSuchPortException: " +e.getMessage());
        } catch (IOException e) {
            Logger.log("BPI216_SerialLCD.start","IOException: " +e.getMessage());
        } catch (Exception e) {
            Logger.log("BPI216_SerialLCD.start","Exception: ",e);
        }
        // Callers must check this result, because the display methods need the output stream that
        // is set only on success.
        return started;
    }
    
    // This is a simple method to display a string horizontally over both lines.
    // If > 32 characters are sent, they are truncated.
    public void displayMessage(String message) {
        writeLCD(CLEAR_SCREEN);
        int length = message.length();
        if (length <= 16) {
            writeLCD(message.getBytes());
        } else {
            String line1 = message.substring(0,16);
            writeLCD(line1.getBytes());
            if (length > 32 ) {  // truncate at 32
                length = 32;
            }
            writeLCD(LINE2);
            String line2 = message.substring(16,length);
            writeLCD(line2.getBytes());
        }
    }
    
    // This is a method to display two separate strings on the 2 lines.
    public void displayMessage(String[] message) {
        // Strings are not cut to 16 characters here. Elements after the second are ignored, and an
        // empty array only clears the screen.
        writeLCD(CLEAR_SCREEN);
        if (message.length >= 1) {
            writeLCD(message[0].getBytes());
        }
        if (message.length >= 2) {
            writeLCD(LINE2);
            writeLCD(message[1].getBytes());
        }
    }
    
    /**
     * Needs a successful start(), since outSerial2 stays null otherwise. An IOException is logged
     * and stops the rest of this array, but later calls still try to write.
     */
    void writeLCD(byte[] bytes) {
        try {
            for (int i=0; i < bytes.length; i++) {
                outSerial2.write(bytes[i]);
                // Called after every byte, so each byte is followed by a 1 ms wait.
                AvidUtil.waitHereMs(1);
            }
        } catch (IOException e) {
            Logger.log("BPI216_SerialLCD.writeLCD","IOException:" +e.getMessage());
        }
    }

    public void stop() {
        // Setting serial2 to null after closing makes a second stop() skip the close.
        super.stop();
        if (serial2 != null) {
            serial2.close();
            serial2 = null;
        }
    }
    
    /**
     * This method is called from processSetConfiguration after updating configuration
     * properties
     */
    public boolean processSetConfigurationItem(String itemName, String oldValue, String newValue, String sequenceStr) {
        boolean status = false;
        boolean debug = Logger.isDebug();
        // Only logs the change. The open port is not touched, so a new port name is used at the
        // next start().
        if (itemName.equals(CONFIG_FILE_SERIAL_PORT)) {
            //App has already updated the serial port in the config file
            status = true;
            Logger.log("BPI216_SerialLCD.processSetConfigurationItem","Set " +CONFIG_FILE_SERIAL_PORT +" to " +newValue);
        } else {
            if (debug) Logger.debugln("BPI216_SerialLCD.processSetConfigurationItem",
                "Unknown Property " +itemName );
        }
        status = true; // Always returns true, even if the system property is not known
        return status;
    }

}
