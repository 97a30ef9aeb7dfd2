package com.brivonia.radio;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.Communicator;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.WatchDogTimer;

import java.io.IOException;

/**
 * Methods and constants common to all Directors and their radios.
 * <br>
 * Constants used to retrieve information from the configuration file.
 *
 */
public interface ADRadio {
    
    public static final String REVISION                               = "$Revision: 8 $";
    
    /** String containing the empty communcator name.*/
    public static final String CONFIG_FILE_NO_COMMUNICATOR            = "NO_COMMUNICATOR";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_ACTIVE_COMMUNICATOR        = "ACTIVE_COMMUNICATOR";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_RADIO_MODEM_MODEL          = "MODEM_MODEL";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_RADIO_SERIAL_PORT          = "SERIAL_PORT";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_RADIO_SERIAL_PORT_BAUDRATE = "SERIAL_PORT_BAUDRATE";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_RADIO_SERIAL_PORT_TIMEOUT  = "SERIAL_PORT_TIMEOUT";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_AT_INIT                    = "AT_INIT";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_IP_ADDRESS                 = "IP_ADDRESS";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_PHONE_NUMBER               = "PHONE_NUMBER";
    
    public static final String CONFIG_FILE_NETWORK_NAME               = "NETWORK_NAME";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_RADIO_SLOT                 = "SLOT";
    
    public static final String CONFIG_FILE_SERVER_IP_ADDRESS          = "SERVER_IP_ADDRESS";
    public static final String CONFIG_FILE_SERVER_PORT                = "SERVER_PORT";
    public static final String CONFIG_FILE_SERVER_SMS_NUMBER          = "SERVER_SMS_NUMBER";
    public static final String CONFIG_FILE_SMS_STORE                  = "SMS_STORE";
    public static final String CONFIG_FILE_NEW_SMS_MESSAGE_MODE       = "NEW_SMS_MESSAGE_MODE";
    public static final String CONFIG_FILE_SERVER_HTTP_M2MXML_SEND_PAGE   = "SERVER_HTTP_M2MXML_SEND_PAGE";
    public static final String CONFIG_FILE_SERVER_HTTP_USE_HTTP_11        = "SERVER_HTTP_USE_HTTP_11";
    public static final String CONFIG_FILE_SERVER_HTTP_SEND_USER_AGENT     = "SERVER_HTTP_SEND_USER_AGENT";
    public static final String CONFIG_FILE_SERVER_HTTP_M2MXML_POLL_PAGE_PAGE   = "SERVER_HTTP_M2MXML_POLL_PAGE";
    public static final String CONFIG_FILE_SERVER_M2MXML_POLL_TIME   = "SERVER_M2MXML_POLL_TIME";
    public static final String CONFIG_FILE_SERVER_M2MXML_UDP_PORT     = "SERVER_M2MXML_UDP_PORT";
    
    public static final String CONFIG_FILE_POWER_ON_WAIT_TIME         = "POWER_ON_WAIT_TIME";
    public static final String CONFIG_FILE_INVERT_RADIO_PWRON         = "INVERT_RADIO_PWRON";
    public static final String CONFIG_FILE_RESET_RADIO                = "RESET_RADIO";
    
    public static final String CONFIG_FILE_MAX_FATAL_ERRORS           = "MAX_FATAL_ERRORS";
    public static final String CONFIG_FILE_MAX_RADIO_NOT_READY_ERRORS = "MAX_RADIO_NOT_READY_ERRORS";

    public static final String CONFIG_FILE_GPRS_APN                   = "GPRS_APN";
    public static final String CONFIG_FILE_SMSC                       = "SMSC";
    public static final String CONFIG_REG_MODE                        = "REG_MODE";
    public static final String CONFIG_REG_CARRIER                     = "REG_CARRIER";
    
    public static final String CONFIG_FILE_PPP_USERNAME               = "PPP_USERNAME";
    public static final String CONFIG_FILE_PPP_PASSWORD               = "PPP_PASSWORD";
    public static final String CONFIG_FILE_PPP_GATEWAY                = "PPP_GATEWAY";
    public static final String CONFIG_FILE_PPP_PASSIVE                = "PPP_PASSIVE";
    public static final String CONFIG_FILE_PPP_DNS_PRIMARY            = "PPP_DNS_PRIMARY";
    public static final String CONFIG_FILE_PPP_DNS_SECONDARY          = "PPP_DNS_SECONDARY";
    public static final String CONFIG_FILE_DNS_TIMEOUT                = "DNS_TIMEOUT";
    public static final String CONFIG_FILE_DNS_RETRIES                = "DNS_RETRIES";
    public static final String CONFIG_FILE_SOCKET_TIMEOUT             = "SOCKET_TIMEOUT";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_PPP_AUTHENTICATION         = "PPP_AUTHENTICATION";
    
    public static final String CONFIG_FILE_PPP_MRU                    = "PPP_MRU";
    
    public static final String CONFIG_FILE_PPP_DIALNUMBER             = "PPP_DIALNUMBER";
    
    /** The amout of time to allow for dialing.*/
    public static final String CONFIG_FILE_PPP_DIALTIME               = "PPP_DIALTIME"; 

    public static final String CONFIG_FILE_PPP_CONNECTTIME            = "PPP_CONNECTTIME";
    
    public static final String CONFIG_FILE_PPP_HANGTIME               = "PPP_HANGTIME";
    
    public static final String CONFIG_FILE_KEEP_CONNECTION_UP         = "KEEP_CONNECTION_UP";
    
    /** String containing the name of the property.*/
    public static final String CONFIG_FILE_CONNECTION_TYPE            = "CONNECTION_TYPE";
    
    public static final String CONFIG_FILE_DEVICE_TYPE                = "DEVICE_TYPE";
    
    public static final String CONFIG_FILE_SERVICE_NAME               = "SERVICE_NAME";

    public static final String CONFIG_FILE_DYNDNS_HOSTNAME            = "DYNDNS_HOSTNAME";
    public static final String CONFIG_FILE_DYNDNS_USERNAME            = "DYNDNS_USERNAME";
    public static final String CONFIG_FILE_DYNDNS_PASSWORD            = "DYNDNS_PASSWORD";
    public static final String CONFIG_FILE_DYNDNS_DNS_TYPE            = "DYNDNS_DNS_TYPE";
    public static final String CONFIG_FILE_DYNDNS_AUTOUPDATE          = "DYNDNS_AUTOUPDATE";

    public static final String CONFIG_FILE_SIM_PIN                    = "SIM_PIN";
    public static final String CONFIG_FILE_SIM_PIN2                   = "SIM_PIN2";

    /**
     * start the radio.
     * <br>
     * @param app The main application
     * @param comm The communicator using this radio
     */
    public boolean start(AVIDirectorMain app, Communicator comm);
    public boolean start();
    
    /**
     * Read and interpret the configuration for a radio. Starting 
     * for the radio is done in a separate method.
     * @param settings The configuration file.
     * @return TRUE if the radio configuration is OK.
     */
    public boolean readConfiguration(Configuration settings);
    
    /**
     * check if the radio is started and initialized properly
     * @return  true if radio is started and ready, otherwise false
     */
    public boolean isStarted();
    
    /**
     * stops the radio
     * @return true if the stopping was successful
     */
    public boolean stop();
    
    /**
     * turns radio on or off
     * @param turnOn true turns Radio on, false will shot down the radio 
     * @return true if the radio was turned off or on successfully
     */
    public boolean setRadioOn(boolean turnOn);
    
    /**
     * reset Radio
     * @return true if successful resetting Radio
     */
    public boolean resetRadio();
    
    /**
     * cause the radio to start establishing a network
     * connection.
     */
    public boolean startRadioConnection();
    
    /**
     * start socket connection
     */
    public boolean startNetworkConnection();
    
    /**
     * shut down the radio's network connection.
     * @return TRUE if successful
     */
    public boolean stopNetworkConnection();
    
    /**
     * check if network is active
     */
    public boolean isNetworkActive();
    
    /**
     * receive inbound data off of a network connection. This is only
     * used when the remote side has initiated a connection.
     * @return String containing the received data
     */
    public String receiveDataString();
    
    /**
     * receive data for a TCP/IP connection. This is 
     * only used when the remote side has initiated a connection.
     * @param timeout Wait for a timeout value
     * @return String containing the received data
     */
    public String receiveDataString(int timeout);
    
    /**
     * receive Data as a byte array
     * @param buffer the byte array receiving data
     * @param offset the offset to where to place the received data
     * @param length the length to receive data
     * @return the number of bytes received
     */
    public int receiveDataByteArray(byte[] buffer, int offset, int length);
    
    /**
     * receive Data as a byte array with timeout
     * @param buffer the byte array receiving data
     * @param offset the offset to where to place the received data
     * @param length the length to receive data
     * @param timeout wait for this amount of timeout
     * @return the number of bytes received
     */
    public int receiveDataByteArray(byte[] buffer, int offset, int length, int timeout);
    
    /**
     * send data to a server via a socket already established before
     * @param dataPacket data to send
     * @return true if sending was successful
     */
    public boolean sendDataString(String dataPacket);
    
    /**
     * sends data from a byte array to the previously established data socket, 
     * starting with the first byte and ending with the last byte
     * @param dataPacket contains bytes to send
     * @return true if sending was successful
     */
    public boolean sendDataByteArray(byte[] dataPacket);
    
    /**
     * returns the maximum message size
     * @return the maximum number of bytes in a message
     */
    public int getMaximumMessageSize();
    
    /**
     * Connect to the server and get any outstanding messages.
     * @return True if successful
     */
    public boolean pollM2mxmlServer();
    
    /**
     * update in range status whenever a packet is received or running 
     * a test in range mechanism
     * @param status inRange
     */
    public void updateInRangeStatus(boolean status);
    
    /**
     * update radio enabled status whenever turning radio on or off or getting the radio available
     * @param status radio enabled status to update
     */
    public void updateRadioEnabledStatus(boolean status);

    /**
     * flash the status led in the specified color.
     * <br>
     * @param color Color of LED to flash.
     */
    public void setLed(int color);
    
    /**
     * Flash the LED for a number of times.
     * <br>
     * @param color Color of LED.
     * @param ontime Time in ms that the LED is on.
     * @param offtime Time in ms that the LED in off.
     * @param numberofblinks Number of times to blink the LED.
     */
    public void flashLED(int color, int ontime, int offtime, int numberofblinks);
    
    /**
     * Flash the LED for a number of times. The LED flashing occurs as a separate
     * thread, so method will return immediately.
     * <br>
     * @param color Color of LED.
     * @param ontime Time in ms that the LED is on.
     * @param offtime Time in ms that the LED in off.
     * @param numberofblinks Number of times to blink the LED.
     */
    public void flashLEDBackground(int color, int ontime, int offtime, int numberofblinks);
    
    /**
     * Check to see if the LED is still flashing (background mode). Return TRUE if so.
     * @return True if LED is flashing.
     */
    public boolean isFlashingLEDBackground();
    
    /**
     * On a separate thread, turn on the radio error indicator.
     */
    public void startRadioErrorIndicator();
    
    /**
     * Stop the thread that is indicating a radio error.
     */
    public void stopRadioErrorIndicator();
    
    /**
     * Open the serial port to the radio and any other associated port.
     * 
     * Subclasses should override this method with the specific method
     * for dealing with their serial port configuration.
     * 
     * @return TRUE if successful.
     * @throws IOException
     */
    public boolean openSerialPort() throws IOException;

    /**
     * Close the serial port to the radio.
     * 
     * Subclasses should override this method with a specific method
     * for dealing with their serial port configuration.
     * 
     * @return TRUE if successful.
     */
    public boolean closeSerialPort();
    
    /**
     * Check to see if the serial port is open.
     * @return TRUE if it is open, FALSE otherwise.
     */
    public boolean isSerialPortOpen();
    
    // Serial port information

    /**
     * Get the name of the serial port
     * 
     * @return The name of the serial port.
     */
    public String getSerialPort();

    /**
     * Set the name of the serial port.
     * 
     * @param serialPort Name of the serial port
     */
    public void   setSerialPort(String serialPort);

    /**
     * Get the baudrate of the serial port.
     * 
     * @return Baudrate of the serial port
     */
    public int    getSerialPortBaudRate();

    /**
     * Set the baudrate of the serial port.
     * 
     * @param serialPortBaudRate Baudrate of the serial port
     */
    public void   setSerialPortBaudRate(int serialPortBaudRate);

    /**
     * Get the serial port timeout for synchronous receives.
     */
    public int    getSerialPortTimeout();
    /**
     * Set the serial port timeout for synchronous receives.
     */
    public void   setSerialPortTimeout(int serialPortTimeout);

    /**
     * get the radio status for RSSI value
     * 
     * @return radio status including Signal Strength
     */
    public RadioStatus getRadioStatus();
    
    /**
     * @return an integer representing the Received Signal Strength Indicator from the radio
     */
    public int getRSSI();
    
    /**
     * @return a string containing the name of the radio
     */
    public String getRadioName();
    
    /**
     * @return a string containing the MSN or Serial Number of the radio
     */
    public String getRadioMSN();
    
    /**
     * Sets the radio name. This should be an alphanumeric text string.
     */
    public void setRadioName(String nodeName);

    /**
     * @return a string containing the name of the radio
     */
    public String getRadioDescription();
    
    /**
     * Sets the radio description. This should be an alphanumeric text string.
     */
    public void setRadioDescription(String description);

    /**
     * Set the value of a specific radio feature. Each feature requires
     * a different set of arguments for the radio.
     */
    public boolean setRadioFeature(int typeOfFeature, Object[] radioArguments);
    
    /**
     * Get the key name of the property used to select the radio
     * @return The property key name.
     */
    public String getPropertyKeyName();
    
  /**
   * Set the property key name of the radio. This is used for setup menu
   * and configuration file generation. This method is called by the base radio class.
   * @param keyName The property key name, but not the value. The key name /class name is
   * used as the value.
   */
    public void setPropertyKeyName(String keyName);
    
    /**
     * Get a radio specific status string
     */
    public String getStatusString();

  /**
   * WatchDogTimer
   * 
   * Get the watch dog timer.
   */
  public WatchDogTimer getWatchDogTimer();
  
  /**
   * WatchDogTimer
   * 
   * Set the watch dog timer associated with this radio connection
   */
  public void setWatchDogTimer(WatchDogTimer watchDogTimer);
  
}
