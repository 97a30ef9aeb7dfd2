package com.brivonia.radio;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Logger;

import java.io.IOException;

public final class AeroComm extends SerialPortRadio {
    public static final String REVISION = "$Revision: 6 $";

    static final String RADIO_NAME = "AeroComm";
    static final String CONFIG_FILE_ENCRYPT_DESKEY = "ENCRYPT_DESKEY";
    static final String CONFIG_FILE_USE_RDD_XMIT_CMD_MODE = "USE_RDD_XMIT_CMD_MODE";
    static final String CONFIG_FILE_USE_RDD_AUX_CMD_MODE = "USE_RDD_AUX_CMD_MODE";

    static final int API_START_PACKET = 129;      // 0x81 Outgoing Packet constants
    static final int API_SEND_COMPLETE_PACKET = 130;   // 0x82 Packet Send Complete Incoming radio packet constants

    static final int API_PACKET_HEADER_LENGTH = 3 + 4;     // start byte, payload length, session window, retry count and 3 byte destination address

    public static final int PACKET_ERROR = -1;
    public static final int PACKET_TIMEOUT = -2;

    private static final int PACKET_RX_HEADER_STATE = 1;
    private static final int PACKET_RX_LENGTH_STATE = 2;
    private static final int PACKET_RX_RSSI_STATE = 3;
    private static final int PACKET_RX_DESTINATION_STATE = 4;
    private static final int PACKET_RX_DATA_STATE = 5;
    private static final int PACKET_RX_SENDDATACOMPLETE_STATE = 6;

    public static final int DEFAULT_BAUD_RATE = 57600;

    protected volatile boolean modemRxSpinLock;
    protected volatile boolean modemTxSpinLock;

    protected Boolean commandModeState;
    protected boolean configureEEPROMmode;
    protected String modemModel;
    protected long macAddress;
    protected long desKeyValue;
    protected int radioMacAddress = 0;

    protected boolean useRddXmitCmdMode;
    protected boolean useRddAuxCmdMode;

    /**
     * Sets the radio names and the default command mode settings. The thread is not
     * created here.
     */
    public AeroComm() {
        super.radioName = RADIO_NAME;
        super.radioDescription = "AeroComm Radio";
        super.configurationRead = false;

        configureEEPROMmode = false;

        commandModeState = Boolean.FALSE;

        useRddXmitCmdMode = false;
        useRddAuxCmdMode = true;
    }

    /**
     * Called to indicate that the radio should try to start up.
     *
     * @param main         the main application object
     * @param communicator The interface into the rest of the system.
     * @return A boolean that indicates whether the radio was started/or the startup was issued
     */
    public boolean start(AVIDirectorMain main, Communicator communicator) {
        Logger.isDebug();
        Logger.isDebugLevel2();
        Logger.log(RADIO_NAME + ".start", "Initializing " + RADIO_NAME + " radio " + " Ver:" + AvidUtil.getVersion(REVISION));

        // Warn if the radio is asked to start twice
        if (super.started)
            Logger.log(RADIO_NAME + ".start", "WARNING-Radio has already been started");

        super.started = super.start(main, communicator);

        if (super.propertyKeyName == null)
            super.propertyKeyName = RADIO_NAME;  // This is the default name for this radio

        /* set a default timeout */
        super.defaultCommandResponseTimeout = 3000;

        if (super.started) {
            // set the LED to show we are running
            Logger.log(RADIO_NAME + ".start", "Finished successfully");
            setLed(2);
        } else {
            // cycle the LED to show we are NOT running
            Logger.log(RADIO_NAME + ".start", "Finished but DID NOT initialize correctly");
            setLed(0);
            AvidUtil.waitHere(2);
            setLed(2);
            AvidUtil.waitHere(2);
            setLed(1);
            AvidUtil.waitHere(2);
            setLed(3);
        }

        Logger.log(RADIO_NAME + ".start", "Exit");
        return super.started;
    }


    /**
     * Read the configuration data and store it for access.
     *
     * @param configReader The Configuration object that will provide the data
     * @return true if the configuration was read
     */
    public boolean readConfiguration(Configuration configReader) {
        boolean returnValue = false;

        try {
            if (Logger.isDebug()) Logger.debugln(RADIO_NAME + ".readConfiguration", "Reading configuration data");

            // read the base radio's config options
            super.readConfiguration(configReader);

            // now read and store anything related to this specific radio
            modemModel = configReader.getItem(super.propertyKeyName + '.' + "MODEM_MODEL");
            desKeyValue = configReader.getItem(getPropertyKeyName() + '.' + CONFIG_FILE_ENCRYPT_DESKEY, 0L);

            useRddXmitCmdMode = configReader.getItem(getPropertyKeyName() + '.' + CONFIG_FILE_USE_RDD_XMIT_CMD_MODE, false);
            useRddAuxCmdMode = configReader.getItem(getPropertyKeyName() + '.' + CONFIG_FILE_USE_RDD_AUX_CMD_MODE, true);

            Logger.log(RADIO_NAME + ".readConfiguration", "Configuration read, initializing radio");

            returnValue = true;
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".readConfiguration", ex);
        }

        return (returnValue);
    }

    /**
     * Start the radio if it has not been started yet.
     *
     * @return Boolean indicating whether the radio is started
     */
    public boolean startRadioConnection() {
        boolean debug = Logger.isDebug();
        boolean started = super.isStarted();

        if (!started) {
            try {
                started = start(app, communicator);
            } catch (Exception ex) {
                Logger.log(RADIO_NAME + ".startRadioConnection", ex);
            }
        }

        if (debug) {
            if (started == true)
                Logger.debugln(RADIO_NAME + ".startRadioConnection", "Started OK");
            else
                Logger.debugln(RADIO_NAME + ".startRadioConnection", "Error Starting");
        }

        return (started);
    }

    /**
     * Signals any thread waiting on this radio that the thread has run, then ends.
     */
    public final void run() {
        Logger.debugln(RADIO_NAME + ".run", "Starting");
        super.threadRunning = true; // Set to true now that the thread has started

        // wake up anybody waiting on me
        synchronized (this) {
            notify();
        }

        super.threadRunning = false;

        Logger.debugln(RADIO_NAME + ".run", "Ending");
    }

    /**
     * Stop the radio, this will make it so that no more messages get sent
     * or received.
     *
     * @return always true
     */
    public final boolean stop() {
        boolean debug = Logger.isDebug();
        if (debug) Logger.debugln(RADIO_NAME + ".stop", "Stopping");

        try {
            super.stop();
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".stop", "When stopping", ex);
        }

        radioStatus.inRange = true;  // Indicate that we are in range, but our status is unknown
        super.radioErrorIndicator = null;  // No errors

        if (debug) Logger.debugln(RADIO_NAME + ".stop", "Stopped");

        return (true);
    }

    /**
     * Reset the radio device. Inheriting classes can override this method.
     *
     * @return A boolean that indicates whether the reset was executed
     */
    public final boolean resetRadio() {
        Logger.debugln(RADIO_NAME + ".resetRadio", "Resetting Radio");

        int byte1 = 0;

        boolean returnValue = super.resetRadio();

        setCommandMode(false);
        return (returnValue);
    }

    /**
     * Open the radio's serial port.  Allows other methods to concentrate on their own
     * functionality instead of serial port details.  Serial port must be setup before
     * calling.
     *
     * @exception IOException thrown if serial port couldn't be opened
     * @return Boolean indicating whether serial port was successfully opened
     */

    public boolean openSerialPort() throws IOException {
        Logger.isDebug();
        Logger.isDebugLevel2();
        boolean returnValue = false;

        try {
            returnValue = super.openSerialPort();

            commandModeState = Boolean.TRUE;   // Aerocomm radios start out in command mode
            setCommandMode(false);

            modemRxSpinLock = false;
            modemTxSpinLock = false;

            AvidUtil.waitHere(1);

            // Turn the radio on
            returnValue = setRadioOn(true) && returnValue;
        } catch (IOException ioex) {
            Logger.log(RADIO_NAME + ".openSerialPort", "IOException setting up  port:" + super.serialPortName);
        } catch (Exception ex) {
            if (!(ex instanceof IOException)) {
                Logger.log(RADIO_NAME + ".openSerialPort", "Exception: " + ex.toString());
            }
            throw new IOException(ex.getMessage());
        }

        return (returnValue);
    }

    /**
     * Turn the radio on or off. A method so that other radios can modify the approach if
     * needed throught inheritance. An on/off boolean is used instead of separate methods
     * so that other radios can manipulate it at the same time with more control.
     *
     * @param on Boolean indicating on/off
     * @return Boolean indicating whether radio turn on or off was successful
     */
    public boolean setRadioOn(boolean on) {
        boolean returnValue = false;

        if (super.m2m_io != null) {
            // Release the locks, then turn on/off the radio
            modemRxSpinLock = false;
            modemTxSpinLock = false;

            if (on) {
                boolean previousRadioState = m2m_io.getRadioPwrOn();

                if (m2m_io.setRadioPwrOn(true)) {
                    returnValue = true; // initialization successful
                    // if the radio wasn't on yet then wait before the modem can accept data
                    if (!previousRadioState) {
                        if (Logger.isDebug())
                            Logger.debugln(RADIO_NAME + ".setRadioOn", "Waiting 3 seconds for Radio to initialize");

                        AvidUtil.waitHere(3);   // wait 3 seconds for the radio to start up
                    }
                }
            } else {
                returnValue = m2m_io.setRadioPwrOn(false);
            }
        }

        return (returnValue);
    }

    // Switch the modem in or out of command mode, only if the mode actually changes
    public void setCommandMode(boolean enableCommandMode) {
        if (enableCommandMode != commandModeState) {   // only enter or exit commandMode if this method is really changing the current mode

            synchronized (commandModeState) {

                if (enableCommandMode) {
                    commandModeState = Boolean.TRUE;

                    if (useRddAuxCmdMode) {
                        m2m_io.setRadioAuxOn(false);   // Setting the  RDD_CMD_MODE (aux) pin on the radio to execute a command
                        if (Logger.isDebugLevel2())
                            Logger.debugln(RADIO_NAME + ".setCommandMode()", "Setting RDD_AUX to Low");
                    } else if (useRddXmitCmdMode) {
                        m2m_io.setRadioXmitOn(false);   // Setting the  RDD_XMIT_CMD_MODE (transmit) pin on the radio to execute a command
                    } else {
                        serialPort.setDTR(true);   // DSR Active
                    }
                    m2m_io.setLED(2, 1);  // turn on DSR LED
                } else {
                    commandModeState = Boolean.FALSE;

                    if (useRddAuxCmdMode) {
                        m2m_io.setRadioAuxOn(true);    // leave command mode through the aux pin
                        if (Logger.isDebugLevel2())
                            Logger.debugln(RADIO_NAME + ".setCommandMode()", "Setting RDD_AUX to High");
                    } else if (useRddXmitCmdMode) {
                        m2m_io.setRadioXmitOn(true);   // leave command mode through the transmit pin
                    } else {
                        serialPort.setDTR(false);   // DSR InActive
                    }
                    m2m_io.setLED(2, 2);  // turn off DSR LED
                }
            }
        }
        return;
    }

    public boolean getCommandModeState() {
        return (commandModeState.booleanValue());
    }

    /**
     * Switch broadcast mode on or off by changing the API control byte in EEPROM, then
     * reset the radio so the change takes effect.
     *
     * @param mode true to enable broadcasting
     * @return true if the API control byte was written
     */
    public boolean setBroadcastMode(boolean mode) {

        Logger.isDebug();
        Logger.isDebugLevel2();

        boolean success = false;
        int expectedResponseLength = 4;
        int simulTimeout = 4000;

        try {
            // make sure in command mode
            setCommandMode(true);

            // first read the API control byte
            byte[] response = new byte[expectedResponseLength];
            int responseSize = sendRadioCommand(null, AvidUtil.decodeHexStringAsByteArray("CCC0C101"), null, response, 0, expectedResponseLength, simulTimeout, true);

            if (responseSize <= 0) {
                Logger.log(RADIO_NAME + ".setBroadcastMode()", "Could not read the API control byte. Returning failure");
                return (success);
            }

            byte apiCtrl = response[3];

            response = null;
            response = new byte[expectedResponseLength];

            if (mode) // broadcasting: clear bit 4 and set bit 0 of the API control byte
            {
                responseSize = sendRadioCommand(null, AvidUtil.decodeHexStringAsByteArray("CCC1C101" + Integer.toHexString(((byte) ((byte) (apiCtrl & ~(1 << 4)) | 1) & 0xFF) | 0x100).substring(1).toUpperCase()), null, response, 0, expectedResponseLength, simulTimeout, true);
                if (responseSize > 0)
                    success = true;
                else
                    Logger.log(RADIO_NAME + ".setBroadcastMode()", "Command failure");
            } else {
                responseSize = sendRadioCommand(null, AvidUtil.decodeHexStringAsByteArray("CCC1C101" + Integer.toHexString(((byte) ((byte) (apiCtrl | (1 << 4)) & ~1) & 0xFF) | 0x100).substring(1).toUpperCase()), null, response, 0, expectedResponseLength, simulTimeout, true);
                if (responseSize > 0)
                    success = true;
                else {
                    Logger.log(RADIO_NAME + ".setBroadcastMode()", "Command failure");
                    return (success);
                }
            }
            if (resetRadio())
                Logger.log("Resetting radio to see the changes EEPROM params ");
            else
                Logger.log("Could not reset radio ");
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".setBroadcastMode()", ex);
        }

        return (success);
    }

    /**
     * retrieve the 24 bit mac address from EEPROM.
     *
     * @return boolean indicating whether mac address was read
     */
    public boolean readMACAddressFromEEPROM() {
        Logger.isDebug();
        Logger.isDebugLevel2();

        boolean returnValue = false;
        int expectedResponseLength = 9;
        int simulTimeout = 4000;

        try {
            boolean prevCommandMode = commandModeState;

            // make sure in command mode
            setCommandMode(true);

            byte[] response = new byte[expectedResponseLength];

            int responseSize = sendRadioCommand(null, AvidUtil.decodeHexStringAsByteArray("CCC08006"), null, response, 0, expectedResponseLength, simulTimeout, true);

            if (responseSize > 0) {
                radioMacAddress = AvidUtil.byteArrayToInt(response, 6, 3);
                setCommandMode(prevCommandMode);
                returnValue = true;
            } else {
                Logger.log(RADIO_NAME + ".readMACAddressFromEEPROM()", "Could not read the MAC ADDRESS. Returning failure");
            }
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".readMACAddressFromEEPROM()", ex);
        }

        return (returnValue);
    }

    public int getMACAddress() {
        if (radioMacAddress == 0)
            readMACAddressFromEEPROM();

        return radioMacAddress;
    }

    /**
     * Start the radio if it has not been started yet.
     *
     * @return A boolean that indicates whether the radio is started
     */
    public boolean startNetworkConnection() {
        boolean debug = Logger.isDebug();
        boolean started = super.isStarted();

        if (!started) {
            if (start(app, communicator)) {
                if (debug) Logger.debugln(RADIO_NAME + ".startNetworkConnection", "Started Correctly");
            } else {
                if (debug) Logger.debugln(RADIO_NAME + ".startNetworkConnection", "Start Failed");
            }
            started = super.isStarted();
        }

        return (started);
    }

    /**
     * There is no network connection to stop for this radio.
     *
     * @return always true
     */
    public boolean stopNetworkConnection() {
        Logger.isDebug();

        return (true);
    }

    /**
     * Receive string of data from the radio. Passes data to the client application.
     * This method blocks until data arrives.
     *
     * @return A String containing the extracted data
     */
    public final String receiveDataString() {
        return this.receiveDataString(0);
    }

    /**
     * @param timeout time to wait in milliseconds, zero waits until data arrives
     * @return the received data, or null if nothing was received
     */
    public final String receiveDataString(int timeout) {
        byte[] stringBuf = new byte[80]; // 80 character buffer
        int byteCount = this.receiveDataByteArray(stringBuf, 0, stringBuf.length, timeout);
        if (byteCount > 0) {
            return new String(stringBuf, 0, byteCount);
        } else {
            return null;  //no data string, indicate that the read timed out.
        }
    }


    /**
     * Receive a packet of data from the radio. This method simply calls receiveDataByteArray with a zero timeout.
     *
     * @param dataBuf Where to store the data that is received
     * @param dataBufStart The starting location to store the data in
     * @param dataBufLength The number of bytes to try to read. If this is greater than the
     *                      room left in the buffer then the payload will be truncated
     * @return The number of bytes that were actually received. If any error then a negative
     *         return value will be returned.
     */
    public final int receiveDataByteArray(byte[] dataBuf, int dataBufStart, int dataBufLength) {
        // a zero timeout waits until data arrives
        return this.receiveDataByteArray(dataBuf, dataBufStart, dataBufLength, 0);
    }

    /**
     * Receive a packet of data from the radio. This method expects that if any datas is
     * available then that data is likely some amount of the entire packet or some fragment.
     * It is entirely possible that one packet might not exactly match what is sent. If more
     * than one packet is available then all data will be assumed to be one packet.<br>
     * This method is the lowest level receive method and only provides direct communication with the
     * radio without any protocol overhead that other methods add.
     *
     * @param buffer The the byte array that will store the data when it is received
     * @param bufferStart The index in the buffer that data will start to be stored
     * @param bufferLength The maximum number of bytes to store
     * @param timeout Time to wait in milliseconds before returning data or a timeout error.
     *                A timeout of zero waits until data arrives.
     * @return The number of bytes that were actually received. If any error then a negative
     *         return value will be returned. Possible error values include PACKET_ERROR and PACKET_TIMEOUT.
     */
    public final int receiveDataByteArray(byte[] buffer, int bufferStart, int bufferLength, int timeout) {
        boolean debug = Logger.isDebug();
        boolean debugLevel2 = Logger.isDebugLevel2();
        int returnCode = 0;
        int actualTimeout = timeout;
        int bufferBytesRead = 0;
        int bufferAvail = bufferLength;
        boolean rxLocked = false;

        try {
            while (modemRxSpinLock) {
                AvidUtil.waitHereMs(25);

                if (timeout > 0) {
                    // only a specific amount of time is allowed to return data
                    // if a timeout of zero is used then we will wait as long as needed
                    actualTimeout -= 50;
                    if (actualTimeout <= 0) {
                        Logger.log(RADIO_NAME + ".receiveDataByteArray", "Timed out; receivePacket is busy, returing PACKET_TIMEOUT. Timeout=" + timeout);
                        return (PACKET_TIMEOUT);
                    }
                }
                Thread.yield();
            }
            modemRxSpinLock = true;  // now lock up the receive method and only allow one thread in
            rxLocked = true;

            actualTimeout = timeout;
            boolean moreData = true;
            boolean waitForData = true;
            if (debug)
                Logger.debugln(RADIO_NAME + ".receiveDataByteArray", "Waiting for packet" + ", buffer.start=" + bufferStart + " buffer.length=" + bufferLength + " timeout=" + timeout);

            if (bufferStart + bufferLength > buffer.length) {
                bufferAvail = buffer.length - bufferStart;
            }

            setCommandMode(false);     // place Modem in transmit or receive mode so data can flow


            while (moreData && waitForData) {
                // only read when something is available so the read does not block
                try {
                    int bytesAvail = serialPortIn.available();
                    if (bytesAvail > 0) {
                        if (debugLevel2)
                            Logger.debugln(RADIO_NAME + ".receiveDataByteArray", bytesAvail + " bytes available from radio");

                        // read whatever is available instead of waiting for a full payload
                        int bytesRead = serialPortIn.read(buffer, bufferStart + bufferBytesRead, bufferAvail);


                        if (bytesRead > 0) {
                            bufferBytesRead += bytesRead;
                            int remainingPayload = bufferAvail -= bytesRead;

                            if (debug)
                                Logger.debugln(RADIO_NAME + ".receiveDataByteArray", "Read " + bufferBytesRead + "/" + bufferLength + " data bytes from modem");

                            if (remainingPayload <= 0 || timeout <= 0) {
                                // we got it all, or a zero timeout only waits until data arrives
                                moreData = false;
                            }
                        }
                    } else {
                        // if the timeout has expired then get out of the loop
                        AvidUtil.waitHereMs(25);
                        if (timeout > 0) {
                            // only a specific amount of time is allowed to return data
                            // if a timeout of zero is used then we will wait as long as needed
                            actualTimeout -= 50;
                            if (actualTimeout <= 0) {
                                waitForData = false;
                                // we timed out
                                returnCode = PACKET_TIMEOUT;
                                if (debug)
                                    Logger.debugln(RADIO_NAME + ".receiveDataByteArray", "Timed out receiving data. bufferBytesRead=" + bufferBytesRead);
                            }
                        }
                    }
                    Thread.yield();  // give another thread a chance

                } catch (Exception ex) {
                    Logger.log(RADIO_NAME + ".receiveDataByteArray", "Exception while reading", ex);
                    waitForData = false;
                }
            }
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".receiveDataByteArray", "Exception", ex);
            returnCode = -1;  // indicate that an error occurred
        } finally {
            if (rxLocked)
                modemRxSpinLock = false;    // now unlock the receive method and allow others to share
        }

        // any data that was read is returned, otherwise the timeout or error code
        if (bufferBytesRead > 0) {
            returnCode = bufferBytesRead;    // indicate that some data was read
            if (debugLevel2)
                Logger.debugln(RADIO_NAME + ".receiveDataByteArray", "Data=" + AvidUtil.getByteArrayAsHexString(buffer, bufferStart, bufferBytesRead, ' '));
        }

        return (returnCode);
    }

    /**
     * Receive a packet of data from the device and return it along with the header fields.
     * This method expects that if any data is available then that data is likely some amount
     * of the entire packet or some fragment. Send complete packets are passed on to the
     * radio modem listeners.
     *
     * @param buffer Where the packet is stored, starting at the beginning of the buffer
     * @param bufferStart The starting location, only used for logging
     * @param timeout Time to wait in milliseconds for data before returning a timeout error.
     * @param storePayload Boolean that indicates whether to store the packet header bytes
     *                     in the buffer ahead of the payload.
     * @return The number of bytes that were actually received. If any error then a negative
     *         return value will be returned. Possible error values include PACKET_ERROR and PACKET_TIMEOUT.
     */
    public int receivePacket(byte[] buffer, int bufferStart, int timeout, boolean storePayload) {
        int returnCode = 0;
        boolean debug = Logger.isDebug();
        boolean debugLevel2 = Logger.isDebugLevel2();
        StringBuffer dataDumpBuffer = null;

        if (debug)
            dataDumpBuffer = new StringBuffer(512);

        long timeoutTime = System.currentTimeMillis() + (long) timeout;
        boolean rxLocked = false;

        try {
            while (modemRxSpinLock) {
                AvidUtil.waitHereMs(25);
                //check to see if timed out yet
                if (System.currentTimeMillis() > timeoutTime) {
                    Logger.log(RADIO_NAME + ".receivePacket", "Timed out; receivePacket is busy, returning PACKET_TIMEOUT. Timeout=" + timeout);
                    return (PACKET_TIMEOUT);
                }
                Thread.yield();
            }
            modemRxSpinLock = true;  // now lock up the receive method and only allow one thread in
            rxLocked = true;

            // If no packet starts within this period of time then PACKET_TIMEOUT is returned
            timeoutTime = System.currentTimeMillis() + (long) timeout;

            // Get the length of the current buffer
            int bufferLength = buffer.length;

            boolean moreData = true;  // used to know when we have reached the end of the data stream
            boolean waitForData = true;

            // State tells us the number of bytes we are looking for
            // and the order in which we are looking for them
            int packetState = PACKET_RX_HEADER_STATE;

            int packetHeader = 0;
            int packetDataRemaining = -1; // initialize it with an invalid value
            int bufferIndex = 0;
            int totalPacketLength = 0;

            if (debugLevel2)
                Logger.debugln(RADIO_NAME + ".receivePacket", "Waiting for packet" + ", buffer.start=" + bufferStart + " buffer.length=" + bufferLength + " timeout=" + timeout);
            setCommandMode(false);     // place Modem in transmit or receive mode so data can flow


            // Packet format: start byte (0x81), payload length, sender RSSI, local RSSI, 3 byte destination MAC address, payload
            // Send complete format: start byte (0x82), sender RSSI, local RSSI, status

            int waitCount = 0;

            while (moreData && waitForData) {
                boolean sleepIfNoData = true;

                try {
                    int bytesAvail = serialPortIn.available();

                    if (bytesAvail > 0) {
                        if (debugLevel2)
                            dataDumpBuffer.append('<').append(bytesAvail).append(" bytes,");


                        // if a state needs more bytes than are available then leave the loop and
                        // wait until they arrive or the timeout expires
                        readLoop:
                        for (int arrivedDataCount = 0; arrivedDataCount < bytesAvail; arrivedDataCount++) {
                            switch (packetState) {
                                case PACKET_RX_HEADER_STATE:
                                    // Make sure it's a start byte
                                    packetHeader = serialPortIn.read();

                                    if ((packetHeader == API_START_PACKET) ||
                                            (packetHeader == API_SEND_COMPLETE_PACKET)) {
                                        timeoutTime = System.currentTimeMillis() + (long) timeout;
                                        if (debugLevel2) dataDumpBuffer.append("Pkt 0x").append(Integer.toHexString(packetHeader)).append(",");
                                        if (packetHeader == API_START_PACKET) {
                                            if (storePayload) buffer[bufferIndex++] = (byte) packetHeader;
                                            packetState = PACKET_RX_LENGTH_STATE;
                                        } else {
                                            packetState = PACKET_RX_SENDDATACOMPLETE_STATE;  //skips length, destination and data - no payload, go get RSSI bytes
                                        }
                                        sleepIfNoData = false;
                                    } else {
                                        if (debug) Logger.debugln(RADIO_NAME + ".receivePacket", "PACKET_RX_HEADER_STATE - unknown 0x" + Integer.toHexString(packetHeader) + " received");
                                    }
                                    break;

                                case PACKET_RX_LENGTH_STATE:
                                    // Now grab the packet length and see how much data is yet to arrive
                                    packetDataRemaining = (serialPortIn.read());
                                    if (debug) dataDumpBuffer.append("Data size=").append(packetDataRemaining).append(",");
                                    if (storePayload) buffer[bufferIndex++] = (byte) packetDataRemaining;

                                    packetState = PACKET_RX_RSSI_STATE;
                                    sleepIfNoData = false;
                                    waitCount = -1;

                                    break;

                                case PACKET_RX_RSSI_STATE:
                                    // parse out the rssi fields between the data len and the destination MAC address
                                    if (bytesAvail - arrivedDataCount >= 2) {
                                        int sndRssi = serialPortIn.read();
                                        int myRssi = serialPortIn.read();

                                        if (debug) {
                                            dataDumpBuffer.append("SndRSSI=").append(sndRssi).append(" myRSSI=").append(myRssi).append(",");
                                        }
                                        if (storePayload) {
                                            buffer[bufferIndex++] = (byte) sndRssi;
                                            buffer[bufferIndex++] = (byte) myRssi;
                                        }

                                        // account for the extra byte that was just read
                                        arrivedDataCount++;

                                        packetState = PACKET_RX_DESTINATION_STATE;
                                        waitCount = -1;
                                        sleepIfNoData = false;
                                    } else {
                                        // wait for additional data
                                        if (arrivedDataCount != waitCount) {
                                            if (debugLevel2)
                                                Logger.debugln(RADIO_NAME + ".receivePacket", "PACKET_RX_RSSI_STATE - waiting for 2 RSSI bytes. avail=" + (bytesAvail - arrivedDataCount));
                                            waitCount = arrivedDataCount;
                                        }
                                        Thread.yield();  // give other threads a chance to read the port
                                        break readLoop;
                                    }
                                    break;

                                case PACKET_RX_DESTINATION_STATE:
                                    if (bytesAvail - arrivedDataCount >= 3) {
                                        // pick up three destination MAC bytes
                                        byte destMac1 = (byte) serialPortIn.read();
                                        byte destMac2 = (byte) serialPortIn.read();
                                        byte destMac3 = (byte) serialPortIn.read();

                                        byte[] destMacAddr = new byte[3];
                                        destMacAddr[0] = destMac1;
                                        destMacAddr[1] = destMac2;
                                        destMacAddr[2] = destMac3;

                                        int destinationNetworkAddr = AvidUtil.byteArrayToInt(destMacAddr, 0, 3);


                                        if (debug)
                                            dataDumpBuffer.append("DestMAC=").append(AvidUtil.getUnsignedIntAsHexString(destinationNetworkAddr, 6, true)).append(",");

                                        if (storePayload) {
                                            buffer[bufferIndex++] = destMac1;
                                            buffer[bufferIndex++] = destMac2;
                                            buffer[bufferIndex++] = destMac3;
                                        }

                                        arrivedDataCount += 2;    // 3 destination MAC bytes minus 1 for the normal increment
                                        packetState = PACKET_RX_DATA_STATE;

                                        waitCount = -1;
                                        sleepIfNoData = false;
                                    } else {
                                        // wait for additional data
                                        if (arrivedDataCount != waitCount) {
                                            if (debugLevel2)
                                                Logger.debugln(RADIO_NAME + ".receivePacket", "PACKET_RX_DESTINATION_STATE - waiting for 3 destination bytes. avial=" + (bytesAvail - arrivedDataCount));
                                            waitCount = arrivedDataCount;
                                        }
                                        Thread.yield();  // give other threads a chance to read the port
                                        break readLoop;
                                    }
                                    break;

                                case PACKET_RX_DATA_STATE:
                                    // Since we already know that the data is available in the
                                    // buffer then we can just read the complete packet
                                    if (bytesAvail - arrivedDataCount >= packetDataRemaining) {
                                        // Make sure not too much data is read at one time
                                        int remainingPayload = packetDataRemaining;

                                        if (packetDataRemaining + bufferIndex > buffer.length) {
                                            // the new start point can't be past the end of the buffer
                                            remainingPayload = buffer.length - bufferIndex;
                                            Logger.log(RADIO_NAME + ".receivePacket", "ReceivedPacket not large enough. Payload size = " + packetDataRemaining + " but buffer only has room for " + remainingPayload + ". Storing maximum amount of data");
                                        }

                                        int payloadRead = serialPortIn.read(buffer, bufferIndex, remainingPayload);
                                        bufferIndex += payloadRead;

                                        if (debug)
                                            dataDumpBuffer.append("Read ").append(payloadRead).append(" data bytes,");

                                        if (debugLevel2) {
                                            dataDumpBuffer.append('\n');
                                            dataDumpBuffer.append(RADIO_NAME + ".receivePacket").append("-Data[").append(bufferIndex).append("]=");
                                            dataDumpBuffer.append(AvidUtil.getByteArrayAsHexString(buffer, 0, bufferIndex, ' '));
                                        }

                                        totalPacketLength = bufferIndex;
                                        // Set arrivedDataCount to mirror everything that was just read
                                        arrivedDataCount += (payloadRead - 1);

                                        // Now we have everything so set full length
                                        returnCode = totalPacketLength;
                                        moreData = false;
                                        sleepIfNoData = false; // don't let the loop sleep since we're done
                                        break readLoop;
                                    } else {
                                        // wait for all data
                                        if (arrivedDataCount != waitCount) {
                                            if (debugLevel2)
                                                Logger.debugln(RADIO_NAME + ".receivePacket", "PACKET_RX_DATA_STATE - waiting for data payload. Payload len=" + packetDataRemaining + " bytesAvialable=" + bytesAvail + " count=" + arrivedDataCount);
                                            waitCount = arrivedDataCount;
                                        }
                                        Thread.yield();  // give other threads a chance to read the port
                                        break readLoop;
                                    }

                                case PACKET_RX_SENDDATACOMPLETE_STATE:
                                    if (bytesAvail - arrivedDataCount >= 3) {
                                        // sendDataComplete message only has 3 bytes
                                        int sndRssi = serialPortIn.read();
                                        int myRssi = serialPortIn.read();
                                        int status = serialPortIn.read();


                                        arrivedDataCount += 2;
                                        sleepIfNoData = false;

                                        // Update the state to say that the entire packet was read
                                        packetState = PACKET_RX_HEADER_STATE;
                                        waitCount = -1;

                                        // pass the send data complete status to the listeners
                                        if (super.radioModemListenerList != null && super.radioModemListenerList.size() > 0) {
                                            byte[] rssiBytes = new byte[3];
                                            rssiBytes[0] = (byte) sndRssi;
                                            rssiBytes[1] = (byte) myRssi;
                                            rssiBytes[2] = (byte) status;
                                            if (debug)
                                                Logger.debugln(RADIO_NAME + ".receivePacket", "PACKET_RX_SENDDATACOMPLETE_STATE=" + status + " SndRSSI=" + sndRssi + " myRSSI=" + myRssi + " setting Listener");

                                            for (int i = 0; i < super.radioModemListenerList.size(); i++) {
                                                ((RadioModemListener) (super.radioModemListenerList.elementAt(i))).sendDataAcknowledgement(status, rssiBytes);
                                            }
                                        } else {
                                            if (debug)
                                                Logger.debugln(RADIO_NAME + ".receivePacket", "PACKET_RX_SENDDATACOMPLETE_STATE=" + status + " SndRSSI=" + sndRssi + " myRSSI=" + myRssi + " no Listener");

                                        }
                                    }
                                    else {
                                        // wait for additional data
                                        if (arrivedDataCount != waitCount) {
                                            if (debugLevel2)
                                                Logger.debugln(RADIO_NAME + ".receivePacket", "PACKET_RX_SENDDATACOMPLETE_STATE - waiting for 3 Status bytes. avail=" + (bytesAvail - arrivedDataCount));
                                            waitCount = arrivedDataCount;
                                        }
                                        Thread.yield();  // give other threads a chance to read the port
                                        break readLoop;
                                    }
                                    break;

                                default:
                                    Logger.log(RADIO_NAME + ".receivePacket", "Unknown packet state of " + packetState);
                                    break;
                            }    // end of switch
                        }  // end of for loop through available datas
                    }   // end of available > 0 if statement
                } catch (Exception ex) {
                    Logger.log(RADIO_NAME + ".receivePacket", "Exception while reading", ex);
                }
                if (sleepIfNoData) {
                    // if the timeout has expired then get out of the loop
                    AvidUtil.waitHereMs(25);
                    //check to see if timed out yet
                    if (System.currentTimeMillis() > timeoutTime) {
                        // we timed out and didnt get a packet yet
                        waitForData = false;
                        returnCode = PACKET_TIMEOUT;
                        if (debug)
                            dataDumpBuffer.append("Timed out receiving data. packetBytesRead=").append(bufferIndex).append(" state=").append(packetState);
                    }
                    Thread.yield(); // give some other thread a chance to receive or send data
                }
            }
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".receivePacket", "Exception", ex);
            returnCode = PACKET_ERROR;
        } finally {
            if (rxLocked)
                modemRxSpinLock = false;
            if (debug)
                Logger.debugln(RADIO_NAME + ".receivePacket", dataDumpBuffer.toString());
        }

        return (returnCode);
    }

    /**
     * Send a String to the destination stored in the instance data of the radio.
     * Also used to send broadcast messages.
     *
     * @param data A String containing the data to send
     * @returns boolean indicating data was sent
     */
    public final boolean sendDataString(String data) {

        boolean bret = false;
        boolean debugLevel2 = Logger.isDebugLevel2();

        if (debugLevel2) {
            if (super.destinationAddress != null)
                Logger.debugln(RADIO_NAME + ".sendDataString", "> Destination=" + super.destinationAddress + " dataStr=" + data);
            else
                Logger.debugln(RADIO_NAME + ".sendDataString", "> Destination=" + super.destinationAddress + " dataStr=" + data);
        }

        try {
            bret = sendDataByteArray(data.getBytes());
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".sendDataString", "Exception", ex);
        }
        return bret;
    }

    /**
     * Send a byte array of data to the radio. Design to handle sending raw data to the radio.
     *
     * @param dataBuf a fixed array of bytes to be sent, they can be a complete command or not.
     * @param timeout time in milliseconds to wait for the transmit lock
     * @returns boolean indicating data was sent
     */
    public final boolean sendDataByteArray(byte[] dataBuf, int timeout) {
        boolean returnValue = false;
        boolean debug = Logger.isDebug();
        Logger.isDebugLevel2();

        int dataBufLen = dataBuf.length;

        if (debug) {
            if (super.destinationAddress != null)
                Logger.debugln(RADIO_NAME + ".sendDataByteArray", ">Dest=" + super.destinationAddress + " dataBuf[" + dataBufLen + "]=" + AvidUtil.getByteArrayAsHexString(dataBuf, ' '));
            else
                Logger.debugln(RADIO_NAME + ".sendDataByteArray", ">dataBuf[" + dataBufLen + "]=" + AvidUtil.getByteArrayAsHexString(dataBuf, ' '));
        }

        long timeoutTime = System.currentTimeMillis() + timeout;
        boolean txLocked = false;

        try {
            while (modemTxSpinLock) {
                AvidUtil.waitHereMs(25);
                //check to see if timed out yet
                if (System.currentTimeMillis() > timeoutTime) {
                    Logger.log(RADIO_NAME + ".sendDataByteArray", "SendRadioCommand is busy, returing ERROR_RADIO_BUSY");
                    return (false);
                }
                Thread.yield();
            }
            modemTxSpinLock = true;  // now lock up the send method and only allow one thread in
            txLocked = true;

            setCommandMode(false);     // place Modem in transmit mode so data can flow out

            if (dataBufLen > 0) {
                serialPortOut.write(dataBuf);
                serialPortOut.flush();
                returnValue = true;
            } else {
                if (debug)
                    Logger.debugln(RADIO_NAME + ".sendDataByteArray", "No data to send");
            }
        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".sendDataByteArray", "Exception", ex);
        } finally {
            if (txLocked)
                modemTxSpinLock = false; // make sure it gets turned off even if system hung
        }

        return (returnValue);
    }

    /**
     * Send a byte array to the radio, waiting up to 5 seconds for the transmit lock.
     *
     * @param data a fixed array of bytes to be sent, they can be a complete command or not.
     * @returns boolean indicating data was sent
     */

    public final boolean sendDataByteArray(byte[] data) {
        return (sendDataByteArray(data, 5000));
    }


    /**
     * Wrap the data in an API packet and send it to the radio. The payload is limited
     * to 128 bytes.
     *
     * @param destinationAddress the 24 bit address for where you want the packet to be sent
     * @param buffer the data to be sent
     * @param dataStart the index of the first byte to send
     * @param payloadLength the amount of data to be sent
     * @param radioSessionWindow value for the session window byte of the packet
     * @param retryCount value for the retry count byte of the packet
     * @returns boolean indicating data was sent
     */

    public final boolean sendPacket(int destinationAddress, byte[] buffer, int dataStart, int payloadLength, int radioSessionWindow, int retryCount) {
        boolean debug = Logger.isDebug();
        boolean debugLevel2 = Logger.isDebugLevel2();

        int dataLen = payloadLength;
        if (dataLen > 128)
            dataLen = 128;

        // packetData is a larger array to hold the data plus the packet header
        byte[] packetData = new byte[dataLen + API_PACKET_HEADER_LENGTH];
        System.arraycopy(buffer, dataStart, packetData, API_PACKET_HEADER_LENGTH, dataLen);

        packetData[0] = (byte) API_START_PACKET;                         //start byte, API defined
        packetData[1] = (byte) dataLen;                                  //data length
        packetData[2] = (byte) radioSessionWindow;                       //session window
        packetData[3] = (byte) retryCount;                               //retry count
        AvidUtil.intToByteArray(destinationAddress, packetData, 4, 3);  //destination address

        if (debug)
            Logger.debugln(RADIO_NAME + ".sendPacket", ">Packet to " + destinationAddress + " len=" + payloadLength + " sessionCountRefresh=" + radioSessionWindow + " transmitRetries=" + retryCount);
        if (debugLevel2) Logger.debugln("Data=" + AvidUtil.getByteArrayAsHexString(packetData, 0, packetData.length, ' '));

        return (this.sendDataByteArray(packetData, 5000));
    }

    /**
     * Wrap the whole buffer in an API packet and send it to the radio.
     *
     * @param destinationAddress the 24 bit address for where you want the packet to be sent
     * @param buffer the data to be sent
     * @param radioSessionWindow value for the session window byte of the packet
     * @param retryCount value for the retry count byte of the packet
     * @returns boolean indicating data was sent
     */
    public final boolean sendPacket(int destinationAddress, byte[] buffer, int radioSessionWindow, int retryCount) {
        return (this.sendPacket(destinationAddress, buffer, 0, buffer.length, radioSessionWindow, retryCount));
    }


    /**
     * Return the maximum size message that the radio can handle. This is useful for determining
     * if segmentation must be used.
     *
     * @return int indicating maximum message size in bytes.
     */
    public int getMaximumMessageSize() {
        return (128);                                          // maximum payload of one packet
    }

    /**
     * Set the destination address for the packet to be sent to.
     * This will send the 'set destination' command to the radio and set the global variable
     * in this class.
     *
     * @param anDestinationAddress hex String whose last 3 bytes are the destination address
     * @return boolean indicating that the destination was set
     */
    public boolean setDestinationAddress(String anDestinationAddress) {
        boolean bRet = false;

        boolean debug = Logger.isDebug();
        boolean debugLevel2 = Logger.isDebugLevel2();

        try {

            if (anDestinationAddress != null && anDestinationAddress.length() >= 6) {

                byte[] destAddrByteArray = AvidUtil.decodeHexStringAsByteArray(anDestinationAddress);

                int addrLen = destAddrByteArray.length;

                if (debugLevel2) {
                    Logger.debugln(RADIO_NAME + ".setDestinationAddress", "Destination address=" + anDestinationAddress + " " + AvidUtil.getByteArrayAsHexString(destAddrByteArray, ' ') + " Len=" + destAddrByteArray.length);
                }


                // now do the actual command

                byte[] commandString = { (byte) 0xCC, 0x10, destAddrByteArray[addrLen - 3], destAddrByteArray[addrLen - 2], destAddrByteArray[addrLen - 1] };

                // getCommandResponseLength() returns the appropriate response length.
                int commandResponseLength = getCommandResponseLength(commandString);

                byte[] response = new byte[commandResponseLength];

                if (debug) {
                    Logger.debugln(RADIO_NAME + ".setDestinationAddress", "Sending command " + AvidUtil.getByteArrayAsHexString(commandString, ' ') + " and looking for a response to of " + commandResponseLength + " bytes");
                }


                int responseLen = sendRadioCommand(RADIO_NAME + ".setDestinationAddress", commandString, null, response, 0, commandResponseLength, super.serialPortTimeout, true);
                if (responseLen >= 0)
                    bRet = true;



                // store the destination address into the destination field
                super.destinationAddress = anDestinationAddress;

                if (debug)
                    Logger.debugln(RADIO_NAME + ".setDestinationAddress", "Destination Address=" + super.destinationAddress + " dataStr=" + AvidUtil.getByteArrayAsHexString(response, ' '));

            } else {
                Logger.log(RADIO_NAME + ".setDestinationAddress", "Invalid Destination address, must be at least 6 digits long. " + anDestinationAddress);
            }

        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".setDestinationAddress", "Destination Address=" + anDestinationAddress, ex);
        }

        return (bRet);
    }

    public boolean setDestinationAddress(int anDestinationAddress) {
        boolean bRet = false;

        boolean debug = Logger.isDebug();
        boolean debugLevel2 = Logger.isDebugLevel2();

        try {

            if (anDestinationAddress >= 0 && anDestinationAddress <= 0xffffff) {

                byte[] destAddrByteArray = AvidUtil.intToByteArray(anDestinationAddress, 3);

                int addrLen = destAddrByteArray.length;

                if (debugLevel2) {
                    Logger.debugln(RADIO_NAME + ".setDestinationAddress", "Destination address=" + anDestinationAddress + " " + AvidUtil.getByteArrayAsHexString(destAddrByteArray, ' ') + " Len=" + destAddrByteArray.length);
                }


                // now do the actual command

                byte[] commandString = { (byte) 0xCC, 0x10, destAddrByteArray[addrLen - 3], destAddrByteArray[addrLen - 2], destAddrByteArray[addrLen - 1] };

                // getCommandResponseLength() returns the appropriate response length.
                int commandResponseLength = getCommandResponseLength(commandString);

                byte[] response = new byte[commandResponseLength];

                if (debug) {
                    Logger.debugln(RADIO_NAME + ".setDestinationAddress", "Sending command " + AvidUtil.getByteArrayAsHexString(commandString, ' ') + " and looking for a response to of " + commandResponseLength + " bytes");
                }


                int responseLen = sendRadioCommand(RADIO_NAME + ".setDestinationAddress", commandString, null, response, 0, commandResponseLength, super.serialPortTimeout, true);
                if (responseLen >= 0)
                    bRet = true;



                // store the destination address into the destination field
                super.destinationAddress = Integer.toHexString(anDestinationAddress);

                if (debug)
                    Logger.debugln(RADIO_NAME + ".setDestinationAddress", "Destination Address=" + super.destinationAddress + " dataStr=" + AvidUtil.getByteArrayAsHexString(response, ' '));

            } else {
                Logger.log(RADIO_NAME + ".setDestinationAddress", "Invalid Destination address, must be between 0 and 0xFFFFFF. " + Integer.toHexString(anDestinationAddress));
            }

        } catch (Exception ex) {
            Logger.log(RADIO_NAME + ".setDestinationAddress", "Destination Address=" + anDestinationAddress, ex);
        }

        return (bRet);
    }

    /**
     * Send the command specified in commandArray to the radio module and optionally
     * read the response. The response is searched for its start byte; data before it is
     * discarded.
     *
     * @param tag                log tag, a default is used when null
     * @param commandArray       A fixed array of bytes to be sent, at least 2 bytes long.
     * @param trailerByteArray   optional bytes sent after the command
     * @param responseBuf        buffer for the response, or null if no response is read
     * @param responseBufStart   where the response data after the start byte is stored
     * @param responseLength     number of response bytes to read
     * @param timeout            time in milliseconds to wait for the lock and for the response
     * @param restoreCommandMode boolean indicating that command mode should be left after the command
     * @return the number of response bytes read, 0 if the command was sent without a response,
     *         or a negative error code
     */
    public int sendRadioCommand(String tag, byte[] commandArray, byte[] trailerByteArray, byte[] responseBuf, int responseBufStart, int responseLength, int timeout, boolean restoreCommandMode) throws IOException {

        if (tag == null)
            tag = RADIO_NAME + ".sendRadioCommand";

        int returnCode = -1;  // indicate that an error occurred
        long timeoutTime = System.currentTimeMillis() + timeout;
        while (modemRxSpinLock || modemTxSpinLock) {
            AvidUtil.waitHereMs(25);
            if (System.currentTimeMillis() > timeoutTime) {
                if (commandArray != null)
                    Logger.log(tag, "SendRadioCommand is busy, returing ERROR_RADIO_BUSY to command:  " + AvidUtil.getByteArrayAsHexString(commandArray, ' '));
                else
                    Logger.log(tag, "SendRadioCommand is busy, returing ERROR_RADIO_BUSY");


                return (-53);
            }
            Thread.yield();
        }
        // Now lock up access to this radio while sending a command
        modemRxSpinLock = true;
        modemTxSpinLock = true;
        boolean debug = Logger.isDebug();
        boolean debugLevel2 = Logger.isDebugLevel2();
        byte wByte;

        byte commandCode = -1;    // set to -1 if there is no command
        int writeCount = 0;
        int commandByteLength = 0;

        try {
            if (commandArray != null && commandArray.length >= 2) {
                commandCode = commandArray[1];    // always grab the command code in case the response needs to know what type it is

                setCommandMode(true);  // place Aerocomm in command mode so the command can be executed

                emptyInputBuffer();

                commandByteLength = commandArray.length;
                while (writeCount < commandByteLength) {
                    wByte = commandArray[writeCount++];

                    super.serialPortOut.write(wByte);
                }


                if (commandCode == 0x56)
                    configureEEPROMmode = false;    // turn off configuration EEPROM command mode

                // now the same for the trailer byte array
                if (trailerByteArray != null) {
                    super.serialPortOut.write(trailerByteArray);

                    if (debugLevel2)
                        Logger.debugln(tag, " --> " + AvidUtil.getByteArrayAsHexString(commandArray, ' ') + "," + AvidUtil.getByteArrayAsHexString(trailerByteArray, ' '));

                } else {

                    if (debugLevel2)
                        Logger.debugln(tag, " --> " + AvidUtil.getByteArrayAsHexString(commandArray, ' '));       // copy of sent bytes for output ascii
                }
                super.serialPortOut.flush();
                returnCode = 0;
            }
            if (responseBuf != null && responseLength > 0) {

                // if responseBuf has been sent in, we know we want to wait for a response
                int totalBytesRead = 0;

                boolean foundSTX = false;

                int runOffset = responseBufStart;
                int remLength = responseLength;
                long localTimeoutTime = System.currentTimeMillis() + timeout;

                boolean moreData = true;   // used to know when we have reached the end of the data stream
                int STX = 0xcc;            // start byte of the response

                if (commandCode > 0) {
                    switch ((int) commandCode) {
                        case 0xc0:
                            if (configureEEPROMmode)
                                STX = 0xc0;
                            break;
                        case 0xc1:
                            foundSTX = true;
                            break;
                        default:
                            break;
                    }
                }

                while (moreData) {

                    int bytesAvail = super.serialPortIn.available();
                    if (bytesAvail > 0) {
                        // don't read more than what was asked for
                        if (bytesAvail > remLength) {
                            bytesAvail = remLength;
                        }

                        // first search for the STX, data before it's worthless
                        while (!foundSTX && bytesAvail > 0) {
                            int newByte = super.serialPortIn.read();
                            bytesAvail--;

                            if (newByte == STX) {    // find where the response starts
                                foundSTX = true;
                                responseBuf[0] = (byte) newByte;
                                totalBytesRead++;
                                runOffset++;
                                remLength--;
                                if (remLength <= 0)
                                    moreData = false;
                            }
                        }

                        // keep reading until the data contains the entire response
                        if (foundSTX && bytesAvail > 0) {
                            int len = super.serialPortIn.read(responseBuf, runOffset, bytesAvail);

                            totalBytesRead += len;
                            runOffset += len;           // where next read data byte will go into read buffer
                            remLength -= len;           // usable space left in read buffer

                            if (remLength <= 0)
                                moreData = false;
                        }
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        if (System.currentTimeMillis() > localTimeoutTime) {
                            moreData = false;
                            returnCode = -108;
                            if (debugLevel2)
                                Logger.debugln(tag, "Timed out waiting for response");
                        }
                    }
                }
                if (totalBytesRead > 0) {
                    if (debugLevel2)
                        Logger.debugln(tag, "<-- " + AvidUtil.getByteArrayAsHexString(responseBuf, responseBufStart, totalBytesRead, ' ') + "   " + totalBytesRead + "/" + responseLength);

                    returnCode = totalBytesRead;
                } else {
                    if (debug)
                        Logger.debugln(tag, "No response found, timed out.   " + totalBytesRead + "/" + responseLength);
                }
            }
        }
        finally {
            try {
                if (restoreCommandMode)
                    setCommandMode(false);
            } catch (Exception ex) {
            }

            modemRxSpinLock = false;    // now unlock the receive method and allow others to share
            modemTxSpinLock = false; // make sure it gets turned off even if system hung
        }

        return (returnCode);
    }

    /**
     * return the response length of the command by looking in the data field of the command string
     *
     * @param commandArray reference to a fixed command string array to be sent.
     * @return the number of response bytes expected.
     */
    public int getCommandResponseLength(byte[] commandArray) {

        int commandLength;
        int commandCodeLocation;

        // the command codes are read as unsigned values
        int commandCode;

        if (commandArray != null) {
            commandLength = commandArray.length;
            if (commandLength == 1) {
                commandCode = commandArray[0];
                // This value is signed, but we need to read it as a unsigned value or else it won't compare correctly

                if (commandCode < 0)
                    commandCode = commandCode + 256;


                if (commandCode == 0x56) {
                    return 1;
                }
                return (0);
            }


            if (commandLength >= 2) {

                if (configureEEPROMmode) {
                    commandCodeLocation = 0;
                } else {
                    commandCodeLocation = 1;
                }

                commandCode = commandArray[commandCodeLocation];


                // This value is signed, but we need to read it as a unsigned value or else it won't compare correctly
                if (commandCode < 0)
                    commandCode = commandCode + 256;


                // response length by command code
                switch (commandCode) {
                    case 0x00:
                    case 0x03:
                    case 0x21:
                    case 0x24:
                        return 3;

                    case 0x06:
                    case 0x07:
                    case 0x15:
                    case 0x20:
                    case 0x22:
                    case 0x23:
                    case 0x25:
                    case 0x30:
                    case 0x86:
                    case 0xA4:
                        return 2;

                    case 0x10:
                    case 0x11:
                    case 0x41:
                    case 0xC1:
                        return 4;

                    case 0xC0: {
                        // the response holds the requested number of data bytes plus 3 header bytes
                        if (configureEEPROMmode)
                            commandCodeLocation = 2;
                        else
                            commandCodeLocation = 3;

                        int payloadLength = commandArray[commandCodeLocation];

                        if (payloadLength < 0) { payloadLength += 256; }

                        return payloadLength + 3;
                    }

                    default:
                        return 0;
                }
            }
        }
        return 0;
    }


    /**
     * Poll the base server. Not supported by this radio.
     */
    public boolean pollM2mxmlServer() {
        return (false);
    }

    /**
     * SetRadioFeature for this radio. No features are supported.
     *
     * @param radioFeature the feature being set as defined in RadioFactory
     * @param parmArray the feature parameters
     * @return Boolean indicating whether the radio feature was set
     */
    public boolean setRadioFeature(int radioFeature, Object[] parmArray) {
        return (false);
    }

    /**
     * Get the radio's current RSSI signal reading. The reading is cleared and then up to
     * 10 seconds are spent waiting for a new one.
     *
     * @return An int that contains the current RSSI, -1 if none arrived
     */
    public int getRSSI() {
        radioStatus.rssi = -1;
        synchronized (radioStatus) {
            if (radioStatus.rssi == -1) {
                try {
                    radioStatus.wait(10000);
                } catch (IllegalMonitorStateException ex) {
                    Logger.log(RADIO_NAME + ".getRSSI", "IllegalMonitorStateException in synchronized wait for radioStatus");
                } catch (InterruptedException ex) {
                }
            }
        }

        return (radioStatus.rssi);
    }

    /**
     * Get the status of the modem as a string. This string will be sent to the
     * master as an alarm message with the normal string length limitations.
     */
    public String getStatusString() {
        return ("");
    }

    /**
     * Set to use or not use the transmit line (rdd_xmit) on modem to drop into command mode
     *
     * @param mode boolean indicating if this line should be used
     */
    public void setUseRddXmitCmdMode(boolean mode) {
        useRddXmitCmdMode = mode;
    }

    /**
     * Set to use or not use the auxillary line (rdd_aux) on modem to drop into command mode
     *
     * @param mode boolean indicating if this line should be used
     */
    public void setUseRddAuxCmdMode(boolean mode) {
        useRddAuxCmdMode = mode;
    }

    /**
     * gets the MSN of the radio
     *
     * @return a String representing the MSN of the radio
     */
    public String getRadioMSN() {
        if (getMACAddress() != 0) {
            return String.valueOf(radioMacAddress);
        }
        //try to pick up the address here if it wasnt picked up before
        for (int i = 0; i < 15; i++)
        {
            if (radioMacAddress > 0) {
                radioStatus.networkAddress = String.valueOf(radioMacAddress);
                break;
            }
            AvidUtil.waitHere(1);
        }
        return radioStatus.networkAddress;
    }


}
