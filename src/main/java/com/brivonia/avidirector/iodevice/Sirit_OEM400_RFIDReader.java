package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.dalsemi.system.ArrayUtils;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/******************************************************************************
 *<p>Description:  Sirit_OEM400_RFIDReader -
 * This class implements a Sirit OEM 400 RFID tag reader device connected
 * over a serial port.
 *
 * Class Hierarchy:
 *   java.lang.Object
 *    +--com.brivonia.avidirector.iodevice.IODevice
 *       +--com.brivonia.avidirector.iodevice.Sirit_OEM400_RFIDReader
 *******************************************************************************/

public final class Sirit_OEM400_RFIDReader extends IODevice implements ADConstants
{
	/***************************************************************************
	 *Public Fields
	 **************************************************************************/
	public static final String REVISION = "$Revision: 1 $";
	public static final String DEVICE_NAME = "SIRIT_OEM400_RFID_READER";

  /***************************************************************************
	 *Data Fields
	 **************************************************************************/
  //The property name for the serial port name, i.e. SERIAL_PORT
  public static final String CONFIG_FILE_SERIAL_PORT = "SERIAL_PORT";
  public static final String CONFIG_FILE_TAG_TYPE = "TAGTYPE";
  public static final String CONFIG_FILE_ENABLED = "ENABLE";

  public static final int RFID_READER_SERIAL_PORT_BAUDRATE = 38400;
  /**
   * In milliseconds. Used both as the wait to open the port and as the receive timeout.
   */
  public static final int RFID_READER_SERIAL_PORT_TIMEOUT = 3000;


  // Reader commands - initialize, read tag ID, read and write data blocks
  static final byte[] RFID_INIT_CMD = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0xF0};
  static final byte[] RFID_GET_ISO_TAGID_CMD = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x60, (byte)0x11, (byte)0x03, (byte)0x2B};
  /**
   * The read and write command arrays below are patched in place before each send, with block
   * numbers and data. Their trailing bytes hold whatever the last call put there. They are static
   * and shared by every instance.
   */
  static final byte[] RFID_READ_ISO_BLOCK_CMD = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x60, (byte)0x11, (byte)0x03, (byte)0x20, (byte)0x01 };
  static final byte[] RFID_READ_MULTI_ISO_BLOCKS_CMD = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x60, (byte)0x11, (byte)0x03, (byte)0x23, (byte)0x01, (byte)0x02 };
  // Last 5 bytes are the block address followed by the 4 data bytes
  static final byte[] RFID_WRITE_ISO_BLOCK_CMD = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x60, (byte)0x11, (byte)0x43, (byte)0x21, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05 };

  //Operational Variables
  //Global configuration - from configuration file
	String serialPortName = "serial1";
  /**
   * Replaced by 38400 in the constructor and again in start.
   */
  int serialPortBaudRate = 115200;
  //Serial Port
  CommPortIdentifier serialPortId;
  SerialPort serialPort;
	InputStream serialIn;
	OutputStream serialOut;
  int serialPortTimeout;
  public String tagType;
  private String lastRfidTag;
  private String lastRfidTagReadTagID;

  /**
   * True once INIT has succeeded. Commands then go out without another reset.
   */
  private volatile boolean readerReset;
  private volatile boolean readerEnabled;  //Set to true if ready for commands and false if disabled.
  /**
   * Only reports activity to isReaderFree. Mutual exclusion comes from the synchronized methods.
   */
  private volatile boolean readerOwned;    //Set to true if owned by a thread and false if released.
  private volatile boolean devicePolling;
  private long pollingInterval = 0;
  //Assigned on start.
  private boolean isDebug;
  private boolean isDebugLevel2;

  /*===========================================================================*
  ** Constructor
  *===========================================================================*/
  public Sirit_OEM400_RFIDReader()
  {
    super.started = false;
    setDeviceName(DEVICE_NAME);
    setDeviceAddress(DEVICE_NAME);
    setDeviceDescription("Sirit OEM 400 RFID Tag Reader");
    setPropertyKeyName(DEVICE_NAME);
    serialPortBaudRate = RFID_READER_SERIAL_PORT_BAUDRATE;
    serialPortTimeout = RFID_READER_SERIAL_PORT_TIMEOUT;
  }

  /*===========================================================================*
   * Method:
   *         public final boolean start( AVIDirectorMain app );
   *
   * Purpose:
   *          Starts the I/O Thread
   *
   * Incoming Parameters:
   *              AVIDirectorMain app          - pointer to the current instance of the AVIDirectorMain class
   *
   * Return Parameters:
   *           true if the reader started
   *
   *===========================================================================*/

	public final boolean start( AVIDirectorMain app )
  {
    super.started = false;
    super.app = app;

    // Should this device be Enabled. If no AVIDirector object this will always be true
    if( super.app != null )
    {
        // ENABLE defaults to true, so a device without that entry starts.
        readerEnabled = super.app.getConfigurationItem( super.propertyKeyName + '.' + CONFIG_FILE_ENABLED, true );
    }
    else
      readerEnabled = true;

    if( readerEnabled )
    {
        super.runIODevice = true;
        //Read configuration parameters
        if( super.app != null )
        {
           // When an app is present, these replace values set through setSerialPortName,
           // setTagType and setPollingInterval.
           serialPortName = super.app.getConfigurationItem( super.propertyKeyName + '.' + CONFIG_FILE_SERIAL_PORT, "serial1" );
           tagType = super.app.getConfigurationItem( super.propertyKeyName + '.' + CONFIG_FILE_TAG_TYPE );
           // POLLTIME defaults to 0, which starts no polling thread.
           pollingInterval =  super.app.getConfigurationItem( super.propertyKeyName + '.' + "POLLTIME", 0L );
        }

        // These overwrite values given through setSerialBaudRate or setSerialPortTimeout, so the
        // port always opens at 38400 baud with a 3000 ms timeout.
        serialPortBaudRate = RFID_READER_SERIAL_PORT_BAUDRATE;
        serialPortTimeout = RFID_READER_SERIAL_PORT_TIMEOUT;

        // Cleared so the first tag seen after start is always reported by polling.
        lastRfidTag = "";
        lastRfidTagReadTagID = "";
        super.started = initializeReader() ;

        //Start the periodic reading thread
        if( pollingInterval > 0 )
        {
            // Polling starts even if initializeReader failed. Each poll then does nothing, because
            // started is false.
            if( startPeriodicReadingThread( pollingInterval, 120000L ) )
            {
                devicePolling = true;
                if( isDebug )
                    Logger.debugln( "Sirit_OEM400_RFIDReader.start", "Started Polling RFID Reader at " + pollingInterval + " ms" );
            }
            else
                Logger.log( "Sirit_OEM400_RFIDReader.start", "Error starting to poll RFID Reader" );
        }
    }
    return super.started;
  }
  /*===========================================================================*
   * Method:
   *         private final boolean initializeReader();
   *
   * Purpose:
   *          Initializes the serial port and related variables. Does not start
   *          the periodic polling.
   *
   * Incoming Parameters: None
   *
   * Return Parameters:
   *           true if reader started OK
   *
   *===========================================================================*/
   private final boolean initializeReader()
   {
       super.started = false;
       super.runIODevice = true;

       // Forces the INIT command before the first read or write on the newly opened port.
       readerReset = false;
       CommPortIdentifier commPortId;

       isDebug = Logger.isDebug();
       isDebugLevel2 = Logger.isDebugLevel2();

    // open serial port
    try
    {
        if( isDebug )
          Logger.debugln( "Sirit_OEM400_RFIDReader.initializeReader", "Opening RFID Reader port " + serialPortName + " " + serialPortBaudRate + " T=" +serialPortTimeout );
        commPortId = CommPortIdentifier.getPortIdentifier( serialPortName );
        // open waits up to serialPortTimeout ms for the port's current owner. enableReceiveTimeout
        // then lets each read return after that long without data instead of blocking.
        serialPort = (SerialPort)commPortId.open( DEVICE_NAME,  serialPortTimeout );
        serialPort.setSerialPortParams( serialPortBaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE );
        serialPort.enableReceiveTimeout( serialPortTimeout );
        serialIn = serialPort.getInputStream();
        serialOut = serialPort.getOutputStream();

        if( isDebug )
          Logger.debugln( "Sirit_OEM400_RFIDReader.initializeReader", "Success" );
        readerReset = false;
        super.started = true;
    }
    catch( IOException ex )
    {
        Logger.log( "Sirit_OEM400_RFIDReader.initializeReader", "IO Exception on serial port (" + serialPortName );
    }
    catch( NoSuchPortException ex )
    {
        Logger.log( "Sirit_OEM400_RFIDReader.initializeReader", "Specified serial port (" + serialPortName + ") does not exist" );
    }
    catch( PortInUseException ex )
    {
        Logger.log( "Sirit_OEM400_RFIDReader.initializeReader", "Serial port " + serialPortName + " is in use by another application" );
    }
    catch( UnsupportedCommOperationException ex )
    {
        Logger.log( "Sirit_OEM400_RFIDReader.initializeReader", "Unable to configure port:" + serialPortName );
    }
    finally
    {
       if( super.started )  //Check and print success
           Logger.log( "Sirit_OEM400_RFIDReader.initializeReader", "Finished successfully" );
       else
       {
           Logger.log( "Sirit_OEM400_RFIDReader.initializeReader", "Finished but problems initializing" );
           // Any failure closes whatever streams or port were opened and nulls those fields, so a
           // later start can open the port again.
           closeSerialPorts();
       }
    }

 
    return super.started;
  }



	/***************************************************************************
	*<pre>
	*Method Name:  public String processControlCommand( ControlCommand message )
	*
	*Return value: The String to return to the Portal. This is an M2M-XML Response String.
	*
	*Description:  Handles a ControlCommand message from the Portal. This method
	               is called from the AVIDirectorMain.processControlCommandMsg method
	*
	*Arguments:  ControlCommand message - Parsed Control Command M2M-XML message
	*</pre>
	*******************************************************************************/
	public String processControlCommand( ControlCommand message )
  	{
      // Every control command is answered as unrecognized, and nothing is sent to the reader.
      if( Logger.isDebug() )
      {
	  	Logger.debugln( "Sirit_OEM400_RFIDReader.processControlCommand", "Message " + message.getSequenceNumberStr() + " to " + message.getAddress() + " is not implemented" );
      }

      //return "Unimplemented Command" to Portal
      return M2MXML_Messages.createResponseString( new Response( Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented Command M2M-XML Message", message.getSequenceNumberStr() ) );

  }
  /***************************************************************************
  *<pre>
  *Method Name:  public boolean getSensorReading( String sensorName, String deviceAddress, String sequenceNumber )
  *
  *Description:  Handle a request for a sensor reading from the Portal. This method
  *              is called from the AVIDirectorMain.processCreateRead method
  *
  *Arguments:  String sensorName - name of the sensor, i.e. OUTPORT1
  *            String deviceAddress - the device address, i.e. xil://1:R405
  *            String sequenceNumber - M2M-XML sequence number
  *
  *Returns:  true if able to retrieve the sensor value. Does not return false due to an invalid
  *          sequence number.
  *</pre>
   *******************************************************************************/
	public boolean getSensorReading( String sensorName, String deviceAddress, String sequenceNumber )
    {
        isDebug = Logger.isDebug();

        boolean retValue = false;

        // If the device is not started or is stopping, this returns false and sends nothing to the
        // Portal, even with a sequence number.
        if( super.started && super.runIODevice )
        {
            try
            {
                // readTagID and readTagDataString each take the lock separately, so another
                // command can run between them.
                String rfidTagStr = readTagID();
                if( super.runIODevice //Note check since could have exited readRfidTag due to stop()
                        && rfidTagStr.length() > 3 )
                {
                    // Updating lastRfidTag here keeps polling from sending the same tag again.
                    lastRfidTag = rfidTagStr;
                    String dataStr = readTagDataString();
                    // The data string, if any, is appended to the ID with no separator.
                    if( dataStr != null && dataStr.length() > 0 )
                        rfidTagStr += dataStr;
                    if( isDebug )
                        Logger.debugln( "Sirit_OEM400_RFIDReader.getSensorReading(" + sensorName + ')', "RFID Tag=" + rfidTagStr );
                    super.app.sendMessageToPortal( M2MXML_Messages.createPerceptString( deviceAddress, rfidTagStr, "string", sequenceNumber ) );
                    // Only requests with a sequence number get a success Response. The percept is
                    // sent either way.
                    if( sequenceNumber != null )
                        super.app.sendMessageToPortal( M2MXML_Messages.createResponseString( new Response( Response.SUCCESS_RESULT_CODE, null, sequenceNumber ) ) );
                    retValue = true;
                }
                else if( sequenceNumber != null )
                {
                    if( isDebug )
                        Logger.debugln( "Sirit_OEM400_RFIDReader.getSensorReading", "Error reading RFID Tag-No Tag Present" );
                    super.app.sendMessageToPortal( M2MXML_Messages.createResponseString( new Response( Response.EXECUTION_FAILED_RESULT_CODE, "Error reading RFID Tag-No Tag Present", sequenceNumber ) ) );
                }
            }
            catch( IODeviceException ex )
            {
                if( sequenceNumber != null )
                {
                    //use same error code as above.
                    super.app.sendMessageToPortal( M2MXML_Messages.createResponseString( new Response( Response.EXECUTION_FAILED_RESULT_CODE,ex.getMessage(), sequenceNumber ) ) );
                }
            }
        }
        return retValue;
    }


  /*===========================================================================*
   * Method:    public boolean processSetConfigurationItem( String propertyName, String oldValue, String newParameterValue, String sequenceNumber );
   *
   *
   * Return Parameters:  true if property name is valid  and new parameter value is correct.
   *
   *===========================================================================*/
  public boolean processSetConfigurationItem( String propertyName, String oldValue, String newParameterValue, String sequenceNumber )
  {
      boolean retValue = false;
      isDebug = Logger.isDebug();

      if( propertyName.equals( "POLLTIME" ) )
      {
          // The accepted range is 0 to 100000000 ms. A value of 0 stops polling through
          // startPeriodicReadingThread(0).
          pollingInterval =  AvidUtil.parseLong( newParameterValue );
          //Basic validity test
          if( pollingInterval >= 0 && pollingInterval <= 100000000 )
          {
              if( startPeriodicReadingThread( pollingInterval ) )
              {
                  retValue = true;
                  if( pollingInterval > 0 )
                  {
                      devicePolling = true;
                      Logger.log( "Sirit_OEM400_RFIDReader.processSetConfigurationItem", "Started Polling RFID Reader at " + pollingInterval + " ms" );
                  }
                  else
                  {
                      devicePolling = false;
                      Logger.log( "Sirit_OEM400_RFIDReader.processSetConfigurationItem", "Stopped Polling RFID Reader" );
                  }
              }
              else
                  Logger.log( "Sirit_OEM400_RFIDReader.processSetConfigurationItem", "Error starting to poll RFID Reader" );
          }
      }
      //Serial port cannot be changed during operation. Setting changes reader configuration data, it does not take effect right away
      else if( propertyName.equals( CONFIG_FILE_SERIAL_PORT ) )
      {
          Logger.log( "Sirit_OEM400_RFIDReader.processSetConfigurationItem", "Set SERIAL_PORT to " + newParameterValue );
          // Takes effect only when start next opens the port.
          serialPortName = newParameterValue;
          retValue = true;
      }
      else if( propertyName.equals( CONFIG_FILE_TAG_TYPE ) )
      {
          Logger.log( "Sirit_OEM400_RFIDReader.processSetConfigurationItem", "Set TAGTYPE to " + newParameterValue );
          tagType = newParameterValue;
          retValue = true;
      }
      else if( propertyName.equals( CONFIG_FILE_ENABLED ) )
      {
          Logger.log( "Sirit_OEM400_RFIDReader.processSetConfigurationItem", "Set ENABLE to " + newParameterValue );
          readerEnabled = AvidUtil.parseBoolean( newParameterValue );
          // Enabling an unstarted device runs start, which reads the configuration again and opens
          // the port. Disabling only stops polling and leaves the port open.
          if( readerEnabled && !super.started )
              start( super.app );
          else if( !readerEnabled )
              startPeriodicReadingThread( 0L );
          retValue = true;
      }
      else
      {
          if( isDebug )
            Logger.debugln( "Sirit_OEM400_RFIDReader.processSetConfigurationItem", "Unknown Property " + propertyName );
          retValue = false;
      }
      return retValue;
  }

  /*===========================================================================*
  ** Method:  public void periodicReadingRequest( String )
  **
  ** Purpose:  This class takes a periodic reading. It checks to see if the reader
  **           is ready and then gets a tag ID.
  **
  ** Incoming Parameters:    String trigger - information on what triggered the reading. Not used.
  **
  ** Return Parameters: None
  **
  ** Notes:   Uses readTagID.
  *===========================================================================*/
  public void periodicReadingRequest( String trigger )
  {
      isDebug = Logger.isDebug();

      //Now read the tag. Will be empty if no tag
      if( super.started && super.runIODevice )
      {
          try
          {
              String rfidTagStr = readTagID();
              if( super.runIODevice //Note check since could have exited readRfidTag due to stop()
                  && rfidTagStr.length() > 3 )
              {
                  // A percept is sent only when the tag differs from the last one reported.
                  // lastRfidTag is cleared when no tag is read, so a tag that leaves and returns
                  // is reported again.
                  if( !rfidTagStr.equals(lastRfidTag) )
                  {
                      lastRfidTag = rfidTagStr;
                      String dataStr = readTagDataString();
                      if( dataStr != null && dataStr.length() > 0 )
                          rfidTagStr += dataStr;
                      // Sent without a sequence number, since no request prompted it.
                      super.app.sendMessageToPortal( M2MXML_Messages.createPerceptString( super.getDeviceAddress(), rfidTagStr, "string", null ) );
                  }
                  else
                  {
                      if( isDebug )
                        Logger.debugln( "Sirit_OEM400_RFIDReader.periodicReadingRequest", "No change in RFID Tag " + rfidTagStr );
                  }
              }
              else
                  lastRfidTag = "";
          }
          catch( IODeviceException ex )
          {
              // Read failures during polling are only logged, and only at debug level. The next
              // poll tries again.
              if( isDebug )
                Logger.debugln( "Sirit_OEM400_RFIDReader.periodicReadingRequest", "IODeviceException reading RFID Tag", ex );
          }
      }
  }

  /**
   * Closes the port after the base-class stop and clears readerEnabled. readerReset keeps its
   * value.
   */
  public void stop()
  {
   //Stop the reading thread
    super.stop();
    //Close the serial ports
    closeSerialPorts();
    //Reset the reader start flags
    readerEnabled = false;
  }

  /**
   * closeSerialPorts
   */
  private final void closeSerialPorts()
  {
    // Streams close before the port. An IOException from a stream still lets the port close, and
    // the nulled fields make a second call do nothing.
    try
    {
      try
      {
          if( serialIn != null )
          {
            serialIn.close();
            serialIn = null;
          }
          if( serialOut != null )
          {
            serialOut.close();
            serialOut = null;
          }
      }
      catch( IOException ex )
      {
          Logger.log( "Sirit_OEM400_RFIDReader.closeSerialPorts", ex );
      }
        if( serialPort != null )
        {
          serialPort.close();
          serialPort = null;
        }
    }
    catch( Exception ex )
    {
        Logger.log( "Sirit_OEM400_RFIDReader.closeSerialPorts", ex );
    }
  }

    /*===========================================================================*
     * Method:  public final synchronized String readTagID()
     *
     * Purpose:  This class resets the reader if needed and reads the tag ID.
     *
     * Incoming Parameters:
     *          None
     *
     * Return Parameters:  Tag ID in ASCII Hex format, empty string if no tag
     *
     * Error Status: Throws IODeviceException for serious errors. Returns empty string
     *               if no tag in field.
     *
     * Notes:  Does not read the tag data.
     *         Synchronized since only one serial comm packet works at a time and
     *         readerBusy could cause a double reset.
     *
     *===========================================================================*/
    public final synchronized String readTagID() throws IODeviceException
    {

        isDebug = Logger.isDebug();
        isDebugLevel2 = Logger.isDebugLevel2();

        String tagIDAscii = "";
        byte[] dataBufs = new byte[ 256 ];
        int readStatus;
        // Marks the reader busy for isReaderFree. The finally block clears it on every exit path.
        readerOwned = true;

        try
        {
            //Check if tag is being read and if need to reset
            if( !readerReset )
            {
                // The INIT command is sent only while readerReset is false. Once a reset succeeds,
                // later commands skip it. A failed reset is retried on the next call.
                resetReader();
            }

            // With readerReset true but runIODevice false, nothing is sent and the empty string is
            // returned.
            if( super.runIODevice && readerReset )
            {
                //Issue the read tag ID command
                AvidUtil.clearInputStream( serialIn );
                if( isDebugLevel2 )
                    Logger.debugln( "Sirit_OEM400_RFIDReader.readTagID", "Sending read info command and getting tag" );
                writeSiritPacket( RFID_GET_ISO_TAGID_CMD );
                //Read the ID
                readStatus = readSiritPacket( dataBufs );
                if( readStatus > 0 )  //Success, convert response to ASCII hex
                {
                    // Replies of 12 bytes or fewer mean no tag is in the field and give an empty
                    // ID. A zero-byte reply also leaves the ID empty rather than throwing.
                    if( readStatus > 12 )
                    {
                        //Tag ID is 8 bytes starting at offset 9, returned in reverse byte order
                        tagIDAscii = AvidUtil.getByteArrayAsReverseHexString( dataBufs, 9, 8, '\0' ) ;
                        //Log only when the tag differs from the last one read
                        if( isDebugLevel2 || ( isDebug && !lastRfidTagReadTagID.equals( tagIDAscii ) ) )
                            Logger.debugln( "Sirit_OEM400_RFIDReader.readTagID", "RFID Tag read=" + tagIDAscii );
                        // Kept only to decide whether the next ID read is worth logging at the
                        // first debug level.
                        lastRfidTagReadTagID = tagIDAscii;
                    }
                    else
                    {
                        if( isDebugLevel2 )
                            Logger.debugln( "Sirit_OEM400_RFIDReader.readTagID", "No tag to read L=" + readStatus );
                        tagIDAscii = "";
                    }
                }
                else if( readStatus < 0 )
                {
                    //Got error, number of characters read < 0
                    throw new IODeviceException( super.app.getErrorString(readStatus) );
                }
            }
            else if( readerReset == false )  //if did the reset and still failed
               throw new IODeviceException( "Cannot reset the Reader to read a tag" );
       }
       catch( IOException ex )
       {
           Logger.log( "Sirit_OEM400_RFIDReader.readTagID", ex );
           throw new IODeviceException( "IOException in Sirit_OEM400_RFIDReader.readTagID" );
       }
       finally
       {
           dataBufs = null;
           readerOwned = false;
       }
       return tagIDAscii;
  }

    /*===========================================================================*
     * Method:  public final synchronized byte[] readTagDataBlocks( int startBlock, int nbrBlocks )
     *
     * Purpose:  This class resets the reader if needed and reads data blocks.
     *
     * Incoming Parameters:
     *     int startBlock - the first data block to start with
     *     int nbrBlocks  - number of blocks to read Sirit Tag , 4 bytes per block
     *
     *
     * Return Parameters:
     *     byte[] data blocks in binary format
     *
     * Error Status: If the response is too short, returns a 1-byte array
     *               with the error number.
     *
     *===========================================================================*/
    public final synchronized byte[] readTagDataBlocks( int startBlock, int nbrBlocks ) throws IODeviceException
    {

        // Returned unchanged as one zero byte when the reader answers with no bytes, or when
        // runIODevice is false after the reset.
        byte[] returnChars = new byte[ 1 ];
        byte[] dataBufs;
        int readStatus;
        readerOwned = true;

        isDebug = Logger.isDebug();
        isDebugLevel2 = Logger.isDebugLevel2();

        final int nbrBytes = nbrBlocks * 4;

        try
        {
            //Check if tag is being read and if need to reset
            if( !readerReset )
            {
                resetReader();
            }

            if( super.runIODevice && readerReset )
            {
                //Issue the read data command
                AvidUtil.clearInputStream( serialIn );
                if( isDebugLevel2 )
                    Logger.debugln( "Sirit_OEM400_RFIDReader.readTagDataBlocks", "Sending read " + nbrBlocks + " data blocks command" );
                // The last two command bytes carry the start block and the block count minus one,
                // each cut to a byte. For example, startBlock 2 and nbrBlocks 3 send 0x02, 0x02
                // and expect 12 data bytes.
                RFID_READ_MULTI_ISO_BLOCKS_CMD[ RFID_READ_MULTI_ISO_BLOCKS_CMD.length - 2 ] = (byte)startBlock;
                RFID_READ_MULTI_ISO_BLOCKS_CMD[ RFID_READ_MULTI_ISO_BLOCKS_CMD.length - 1 ] = (byte)(nbrBlocks-1);//Note count starts at 0
                writeSiritPacket( RFID_READ_MULTI_ISO_BLOCKS_CMD );
                // Sized for the longest expected reply, so readSiritPacket does not truncate it.
                dataBufs = new byte[ 256 + nbrBytes ];
                //Read the characters
                readStatus = readSiritPacket( dataBufs );
                if( readStatus > 0 )  //Success
                {
                    // A full reply is 10 bytes of framing plus the data, with the data starting at
                    // offset 8. Three blocks need at least 22 bytes.
                    if( readStatus < 10 + nbrBytes )
                    {
                        if( isDebugLevel2 )
                            Logger.debugln( "Sirit_OEM400_RFIDReader.readTagDataBlocks", "Error reading tag L=" + readStatus + " " + AvidUtil.getByteArrayAsHexString( dataBufs, 0, readStatus, ','));
                        // A short reply yields a one-byte array holding 123 instead of an
                        // exception. Callers must check the length to tell it from real data.
                        returnChars[ 0 ] = 123;
                    }
                    else  //Return all the data blocks starting at offset 8.
                    {
                        returnChars = new byte[ nbrBytes ];
                        ArrayUtils.arrayCopyUnequal( dataBufs, 8, returnChars, 0, nbrBytes );
                        if( isDebug )
                            Logger.debugln( "Sirit_OEM400_RFIDReader.readTagDataBlocks", "Data Block=" + AvidUtil.getByteArrayAsHexString( returnChars, 0, returnChars.length, ',' ) );
                    }
                }
                else if( readStatus < 0 )
                {
                    returnChars[  0 ] = (byte)readStatus;
                    //Got error, number of characters read < 0
                    throw new IODeviceException( super.app.getErrorString(readStatus) );
                }
            }
            else if( readerReset == false )
               throw new IODeviceException( "Cannot reset the Reader to read data block" );
       }
       catch( IOException ex )
       {
           Logger.log( "Sirit_OEM400_RFIDReader.readTagDataBlocks", ex );
           throw new IODeviceException( "IOException in Sirit_OEM400_RFIDReader.readTagDataBlocks" );
       }
       finally
       {
           dataBufs = null;
           readerOwned = false;
       }
       return returnChars;
    }

    /*===========================================================================*
     * Method:  public final synchronized String readTagDataString()
     *
     * Purpose:  This class resets the reader if needed and reads an text data block string.
     *
     * Incoming Parameters:
     *             None
     *
     * Return Parameters:
     *     String data blocks in String format, null if not found or all Zeros
     *
     * Error Status: Errors are logged; returns the characters read so far, or
     *               null if none were read.
     *
     * Notes:  Reads the tag Data as blocks of 4 hex bytes. Every byte is a UTF-8 character.
     *
     *===========================================================================*/
    public final synchronized String readTagDataString()  throws IODeviceException
    {

        String readString = null;
        byte[]  dataBufs = new byte[ 256 ];
        int     dataStrBufCntr = 0;
        boolean keepReading = true;
        int readStatus;
        readerOwned = true;

        isDebug = Logger.isDebug();
        isDebugLevel2 = Logger.isDebugLevel2();

        try
        {
            //Check if tag is being read and if need to reset
            if( !readerReset )
            {
                resetReader();
            }

            if( super.runIODevice && readerReset )
            {
                //Issue the read data command
                AvidUtil.clearInputStream( serialIn );
                int  curDataBlockNum = 0;
                // Blocks are read one at a time from block 0. The last command byte is the block
                // number and advances after every reply.
                RFID_READ_ISO_BLOCK_CMD[ RFID_READ_ISO_BLOCK_CMD.length - 1 ] = (byte) curDataBlockNum; //Read starting at block 0
                byte[] returnChars = new byte[ 64 ];
                // At most 63 blocks (0 to 62) are read, which is 252 bytes and fits the 256-byte
                // dataBufs.
                while( keepReading && curDataBlockNum < 63 )
                {
                    if( isDebugLevel2 )
                        Logger.debugln( "Sirit_OEM400_RFIDReader.readTagDataString", "Reading data block " +  curDataBlockNum );
                     writeSiritPacket( RFID_READ_ISO_BLOCK_CMD );
                     //Read the characters
                     readStatus = readSiritPacket( returnChars );
                     if( readStatus > 0 )  //Success
                     {
                         // A reply under 14 bytes ends the scan. Characters collected from earlier
                         // blocks are still returned by the finally block.
                         if( readStatus < 14 )
                         {
                             if( isDebugLevel2 )
                                Logger.debugln( "Sirit_OEM400_RFIDReader.readTagDataString", "Error reading tag L=" + readStatus + " " + AvidUtil.getByteArrayAsHexString( returnChars, 0, readStatus, ','));
                             keepReading = false;
                             readString = null;
                         }
                         else  //Convert the hex chars to String
                         {
                            //Append the block of data into the string buffer. Stop at the
                            // first zero byte.
                            for( int i=0; i <= 3; i++ )
                            {
                                // Each reply carries its 4 data bytes at offsets 8 to 11. Copying
                                // stops at the first zero byte, which also ends the scan, so a
                                // string written with a trailing zero reads back without visiting
                                // every block.
                                dataBufs[ dataStrBufCntr ] = returnChars[ 8+i ];
                                if( dataBufs[ dataStrBufCntr ] == 0 )
                                {
                                    keepReading = false;
                                    break;
                                }
                                dataStrBufCntr++;
                            }
                            if( isDebugLevel2 )
                                Logger.debugln( "Sirit_OEM400_RFIDReader.readTagDataString", "Data Block " +  curDataBlockNum + " = " + AvidUtil.getByteArrayAsHexString( returnChars, 8, 4, ',' ) + " BufCounter=" + dataStrBufCntr );

                         }
                     }
                     else
                     {
                         // A zero-byte reply is skipped, and the next block is requested.
                         if( readStatus < 0 )
                         {
                             // Got error, number of characters read < 0
                             throw  new IODeviceException( super.app.getErrorString( readStatus ) );
                         }
                     }
                     curDataBlockNum++;
                     RFID_READ_ISO_BLOCK_CMD[ RFID_READ_ISO_BLOCK_CMD.length - 1 ] = (byte) curDataBlockNum;
                }  //end of while
            }  // end of if( super.runIODevice && readerReset )
            else if( readerReset == false )
               throw new IODeviceException( "Cannot reset the Reader to read data block" );
       }
       catch( IOException ex )
       {
           Logger.log( "Sirit_OEM400_RFIDReader.readTagDataString", ex );
           throw new IODeviceException( "IOException in Sirit_OEM400_RFIDReader.readTagDataString" );
       }
       finally
       {
          //Clean up and return the string, if one was read
           readerOwned = false;

           if( dataStrBufCntr > 0 )
           {
                // Decoded with the platform default charset, using only the bytes before the
                // terminating zero.
                readString = new String( dataBufs, 0, dataStrBufCntr );
                if( isDebug )
                    Logger.debugln( "Sirit_OEM400_RFIDReader.readTagDataString", "Data String: '" + readString + "' #chars=" + dataStrBufCntr );
           }
           else
                readString = null;
           // Because this return sits in finally, it replaces any IODeviceException thrown in the
           // try block, including the one wrapping an IOException. Callers never see an exception
           // from this method. They get the characters gathered before the failure, or null if
           // there were none.
           return readString;
       }
    }

    /*===========================================================================*
     * Method:  public final synchronized int writeTagDataBlocks( byte[] dataBlocks, int startBlock )
     *
     * Purpose:  This class resets the reader if needed and writes data blocks.
     *
     * Incoming Parameters:
     *     byte[] dataBlocks  - the data block in binary format. If not in multiples of 4 bytes, zeros will be appended
     *     int startBlock - Block to start writing with.
     *
     * Return Parameters:
     *     1 - if data written correctly
     *     -131 - response too short
     *     -134 - tag reported a write error
     *
     * Error Status:  Throws IODeviceException if the reader cannot be reset or
     *                reports a read error.
     *
     * Notes:   Each command writes one 4-byte block: the block address is followed
     *          by the 4 data bytes at the end of RFID_WRITE_ISO_BLOCK_CMD.
     *
     *===========================================================================*/
    public final synchronized int writeTagDataBlocks( byte[] dataBlocks, int startingBlockNum ) throws IODeviceException
    {
        int returnStatus = -1;
        int maxDataByteCount = dataBlocks.length;
        byte[]  dataBufs;
        int readStatus;
        readerOwned = true;

        isDebug = Logger.isDebug();
        isDebugLevel2 = Logger.isDebugLevel2();

    //Check the length of the string. Must be in multiples of 4. Add if not in
    if( maxDataByteCount % 4 != 0 )
    {
        // Rounds up to whole 4-byte blocks and pads with zeros. For example, 5 bytes become 8,
        // which is two blocks.
        int newLength = ( (maxDataByteCount + 3) / 4) * 4;
        if( isDebugLevel2 )
            Logger.debugln( "Sirit_OEM400_RFIDReader.writeTagDataBlocks", "Making array full size, old size=" + maxDataByteCount + " new size=" + newLength );
        byte[] tmpBufs = new byte[ newLength ];
        ArrayUtils.arrayCopyUnequal( dataBlocks, 0, tmpBufs, 0, maxDataByteCount );
        dataBlocks = tmpBufs;
        tmpBufs = null;
        maxDataByteCount = newLength;
    }
    //Calculate the ending block. Since 4 bytes = 1 block, ending block cannot be > dataBlock.length
    int maxNbrBlocks = startingBlockNum + (maxDataByteCount / 4 );
    // Above 64 the end is held at 63, so block 62 is the highest written and the remaining data is
    // not sent.
    if( maxNbrBlocks > 64 )
        maxNbrBlocks = 63;

    dataBufs = new byte[ 128 ];
    try
    {
            //Check if tag is being read and if need to reset
            if( !readerReset )
            {
                resetReader();
            }

            if( super.runIODevice && readerReset )
            {
                //Step through the data blocks, writing each
                int dataByteCounter = 0;
                int blkNumber;
                for( blkNumber = startingBlockNum; blkNumber < maxNbrBlocks; blkNumber++ )
                {
                    //Issue the write data command
                    AvidUtil.clearInputStream( serialIn );
                    if( isDebugLevel2 )
                        Logger.debugln( "Sirit_OEM400_RFIDReader.writeTagDataBlocks", "Sending write block " + blkNumber + " = " + AvidUtil.getByteArrayAsHexString( dataBlocks, dataByteCounter, 4, ',' ) );
                    // The block number goes fifth from the end, followed by the 4 data bytes, so
                    // each command writes exactly one block.
                    RFID_WRITE_ISO_BLOCK_CMD[ RFID_WRITE_ISO_BLOCK_CMD.length - 5 ] = (byte) blkNumber; //Note 4 block size
                    //array copy 4 bytes to end of buffer.
                    ArrayUtils.arrayCopyUnequal( dataBlocks, dataByteCounter, RFID_WRITE_ISO_BLOCK_CMD, RFID_WRITE_ISO_BLOCK_CMD.length - 4, 4 );
                    writeSiritPacket( RFID_WRITE_ISO_BLOCK_CMD );
                    readStatus = readSiritPacket( dataBufs );
                    if( readStatus > 0 )  //Success
                    {
                        // A reply under 10 bytes stops the writing with -131, the same value
                        // readSiritPacket uses for an STX timeout. Blocks already written stay
                        // written.
                        if( readStatus < 10 )
                        {
                            if( isDebugLevel2 )
                                Logger.debugln( "Sirit_OEM400_RFIDReader.writeTagDataBlocks", "Error writing tag L=" + readStatus + " " + AvidUtil.getByteArrayAsHexString( dataBufs, 0, dataBufs.length, ','  ) );
                            return -131;
                        }
                        //Check the type=0x60, cmd. status= should be 0x00
                        if( dataBufs[ 6 ] == (byte)0x60 )
                        {
                            // When byte 6 echoes 0x60, byte 7 is the write status, and a nonzero
                            // status stops the writing with -134. A reply with any other byte 6 is
                            // only logged, and writing continues.
                            if( dataBufs[ 7 ] != 0 )
                            {
                                 if( isDebug )
                                    Logger.debugln( "Sirit_OEM400_RFIDReader.writeTagDataBlocks", "ERROR Write Block " + blkNumber + " Status = " + dataBufs[ 7 ] + " " + AvidUtil.getByteArrayAsHexString( dataBufs, 0, readStatus, ',' ) );
                                 return -134;
                            }
                            else
                            {
                                if( isDebugLevel2 )
                                    Logger.debugln( "Sirit_OEM400_RFIDReader.writeTagDataBlocks", "GOOD Write Block " + blkNumber + " Status = " + dataBufs[ 7 ] + " " + AvidUtil.getByteArrayAsHexString( dataBufs, 0, readStatus, ',' ) );
                            }
                        }
                        else
                        {
                            if( isDebug )
                                Logger.debugln( "Sirit_OEM400_RFIDReader.writeTagDataBlocks", "ERROR Write Block " + blkNumber + " Unknown data block Returned " + AvidUtil.getByteArrayAsHexString( dataBufs, 0, readStatus, ',' ) );
                        }
                    }
                    else if( readStatus < 0 )
                    {
                        //Got error, number of characters read < 0
                        throw new IODeviceException( super.app.getErrorString( readStatus ) );
                    }
                    // Advances even after an empty or unrecognised reply, so every block in range
                    // is sent once.
                    dataByteCounter += 4;
                }
                // Also returned when startingBlockNum is already at or past the end block, in
                // which case nothing is sent.
                returnStatus = 1;
            }
            else if( readerReset == false )
               throw new IODeviceException( "Cannot reset the Reader to read data block" );
       }
       catch( IOException ex )
       {
           Logger.log( "Sirit_OEM400_RFIDReader.writeTagDataBlocks", ex );
           throw new IODeviceException( "IOException in Sirit_OEM400_RFIDReader.writeTagDataBlocks" );
       }
       finally
       {
           readerOwned = false;
           dataBufs = null;
       }
       // Still -1 here only when runIODevice was false after a successful reset and nothing was
       // written.
       return returnStatus;
    }

    /*===========================================================================*
     * Method:  public final int writeTagDataBlockString( String dataString )
     *
     * Purpose:  This class writes a zero-terminated string to the tag, starting at block 0.
     *
     * Incoming Parameters:
     *     String datastring  - the data block in string format.
     *
     * Return Parameters:
     *     same error codes as writeTagDataBlocks, 0 if the string is null
     *
     * Notes:   String is truncated at 252 characters.
     *
     *===========================================================================*/
    public final int writeTagDataBlockString( String dataStr ) throws IODeviceException
    {
        // A null string writes nothing and returns 0.
        if( dataStr == null )
            return 0;
        //Check the length of the string. Truncate at 252 bytes so adds 0 at end of string
        if( dataStr.length() > 252 )
            dataStr = dataStr.substring( 0, 252 );
        // getBytes uses the platform default charset, so the 252 limit above counts characters,
        // not bytes.
        byte[] tmpBufs = dataStr.getBytes();
        // The extra byte stays zero as the terminator readTagDataString stops at. With single-byte
        // characters, 252 plus the terminator is 253 bytes, padded to 256, which is 64 blocks from
        // block 0.
        byte[] outBufs = new byte[ tmpBufs.length+1 ];
        ArrayUtils.arrayCopyUnequal( tmpBufs, 0, outBufs, 0, tmpBufs.length );
        tmpBufs = null;
        return writeTagDataBlocks( outBufs, 0 );
    }












    //----------------------------------------------------
    // Serial Communication methods
    //----------------------------------------------------

    /*===========================================================================*
     * Method:  public final synchronized boolean resetReader() throws IOException
     *
     * Purpose:  This class resets the Reader device sets the readerReset true or
     *           false.
     *
     * Incoming Parameters:
     *      None
     *
     *Return Parameters:
     *      true if reset and false if did not reset
     *
     *Error Status: Returns false if cannot reset
     *
     *Notes:  Issues a soft reset and then verifys operation
     *
     *===========================================================================*/
    public final synchronized boolean resetReader() throws IOException
    {
        // Cleared first, so a reset that fails or throws IOException leaves the next command to
        // try again.
        readerReset = false;

        if( isDebug )
            Logger.debugln( "Sirit_OEM400_RFIDReader.resetReader", "Initializing RFID Reader" );

        AvidUtil.clearInputStream( serialIn );
        //Reset the device
        writeSiritPacket( RFID_INIT_CMD );
        //Read the response
        byte returnBuffer[] = new byte[ 80 ];
        int readStatus = readSiritPacket( returnBuffer );
        //Check response
        if( readStatus >= 10 )
        {
            if( isDebug )
                Logger.debugln( "Sirit_OEM400_RFIDReader.resetReader", "Initized correctly" );
            readerReset = true;
        }
        else
        {
            Logger.log( "Sirit_OEM400_RFIDReader.resetReader", "Error initializing RFID Reader, Status=" + readStatus );
        }
        returnBuffer = null;
        // Cleared here even when called from a read or write that still holds the lock.
        readerOwned = false;  //Always set readerOwned to false.

        return readerReset;
    }

    /**
     * isReaderFree
     *
     * @return boolean
     */
    public boolean isReaderFree()
    {
      // Reflects readerOwned only and takes no lock, so the reader may be claimed right after this
      // returns true.
      return !readerOwned;
    }




    /**
     * isReaderEnabled
     *
     * @return boolean
     */
    public boolean isReaderEnabled()
    {
        return readerEnabled;
    }

        /*===========================================================================*
         * Method:  public final synchronized int readSiritPacket( byte[] readBuffer ) throws IOException
         *
         * Purpose:  This class reads a packet, starting with the stx from the serial buffer.
         *           Discards any characters before the stx. Will always return the
         *           amount of data read or processed. Synchronized since only one
         *           serial comm packet works at a time.
         *
         * Incoming Parameters:
         *      byte[] readBuffer - the data buffer to read into. A longer packet is
         *              truncated to the buffer length.
         *
         * Return Parameters:
         *         >0 - the number of characters read from the serial port
         *          0   - no characters read and no errors detected - timeout or no tag
         *         -6   - read buffer shorter than 3 bytes
         *         -131 - timeout waiting for the stx
         *         -133 - negative packet length
         *         -1   - packet too short
         *
         * Notes:   Sirit response packets start with stx followed by the packet length
         *          which counts the stx as character 1.
         *
         *===========================================================================*/
        public final synchronized int readSiritPacket( byte[] readBuffer )  throws IOException
        {
            int readStatus = 0, numberBytes = 0;
            //Validate the read buffer length. Fixed length packets, 3 or higher
            if( readBuffer.length < 3 )
                return -6;

            // Read from the input stream until the stx is found, has timeout loop.
            // Discard any characters that are not part of a packet.
            int waitTime = 0;
            // 40 polls with a 25 ms wait each give about one second for the STX to arrive before
            // -131 is returned.
            final int timeOutCntr = 40;  //Note 40 * 25 ms waits
            // If runIODevice turns false while waiting, the loop ends and 0 is returned before any
            // further read.
            while( super.runIODevice && waitTime < timeOutCntr )
            {
               if( serialIn.available() > 0 )
               {
                  // Read the first character
                    numberBytes = serialIn.read( readBuffer, 0, 1 );
                    // Only a byte of value 1 (the STX) starts a packet. Any other byte is
                    // discarded, and discarded bytes do not count against the timeout; only empty
                    // polls do.
                    if( numberBytes == 1 && readBuffer[ 0 ] == 1 )
                        break;  //good result
                    else if( numberBytes <= 0 )
                        return numberBytes;  //error
                   // Else just loop which discards the character.
               }
               else  // Nothing to read, wait and keep track of timeout.
               {
                   AvidUtil.waitHereMs( 25 );
                   waitTime++;
                   if( waitTime >= timeOutCntr )
                      return -131;
               }
            } // end of while not found
            // Could block on read and not be able to kill the thread in shutdown
            if( !super.runIODevice )  //shutting down
               return 0;

            // Read the 2 character packet length
            readStatus = serialIn.read( readBuffer, 1, 2 );
            if( readStatus <= 0 ) // < 0 = error, 0 is no bytes read
               return readStatus;
            // Found a packet start. Get the bytes to read next
            int readBlockLen = AvidUtil.byteArrayToIntIntel( readBuffer, 1, 2 );  //Note includes the checksum bytes
            if( isDebugLevel2 )
            {
                Logger.debugln( "Sirit_OEM400_RFIDReader.readSiritPacket", "Sirit packet, len=" + readBlockLen );
            }
            // A longer packet is cut to the buffer size. Its remaining bytes are not read here.
            if( readBlockLen > readBuffer.length )
            {
                Logger.log( "Sirit_OEM400_RFIDReader.readSiritPacket", "Sirit packet too long, len=" + readBlockLen + " buf.length=" + readBuffer.length );
                readBlockLen = readBuffer.length;
            }
            else if( readBlockLen < 0 )
            {
                Logger.log( "Sirit_OEM400_RFIDReader.readSiritPacket", "Sirit packet negative, len=" + readBlockLen );
                return -133;
            }
            //Read the rest of the packet. Loop based on the length
            int numberCharsRead = 3;  //Since have stx, and 2 character packet length
            int readBufPtr = 3;  //Buffer pointer
            int remBytesCntr = readBlockLen - numberCharsRead;
            // A length below 5 leaves no room for the two checksum bytes, so the packet is
            // rejected with -1.
            if( remBytesCntr < 2 )
                return -1;
            do
            {
                readStatus = serialIn.read( readBuffer, readBufPtr, remBytesCntr );
                if( readStatus <= 0 ) // < 0 = error, 0 is no bytes read
                    return (numberCharsRead > 0) ? numberCharsRead : readStatus;
                numberCharsRead += readStatus;
                readBufPtr += readStatus;
                remBytesCntr -= readStatus;
            }
            while( remBytesCntr > 0 );
           // DONE reading the bytes
           if( isDebugLevel2 )
              Logger.debugln( "Sirit_OEM400_RFIDReader.readSiritPacket", "Read " + numberCharsRead + " char " + AvidUtil.getByteArrayAsHexString( readBuffer, 0, numberCharsRead, ',' ) );
           return numberCharsRead;
     }

      /*===========================================================================*
        * Method:  public final synchronized void sendReadInfoCommend()
        *
        * Purpose:  Sends a request to get the tag info
        *
        * Incoming Parameters:
        *             None
        *
        *===========================================================================*/
       public final synchronized void sendReadInfoCommend() throws IOException
       {
           // Sends the tag ID request without reading the reply, which is left in the input
           // stream.
           writeSiritPacket(RFID_GET_ISO_TAGID_CMD);
       }
       /*===========================================================================*
        * Method:  public final synchronized void writeSiritPacket( byte[] tx_command )
        *
        * Purpose:  Sends a command in, wraps the command with the control and checksum bytes
        *
        * Incoming Parameters:
        *          byte[] tx_command - transmitted command in binary format
        *
        * Notes: [stx] [len lo] [len hi] [packet ...] [cs] [~cs]
        *[stx] =1
        *[len] 2 bytes packet length, intel format, includes the two checksum bytes
        *[cs]  xor of all preceding bytes
        *[~cs] cs xor'ed with 0xff
        *
        *===========================================================================*/
       public final synchronized void writeSiritPacket( byte[] tx_command )  throws IOException
       {
           // The frame is STX, two length bytes, the command, then two checksum bytes, so it is 5
           // bytes longer than the command. RFID_INIT_CMD's 4 bytes give a 9-byte frame.
           byte[] outputBuffer;
           // Create output buffer with enough room for STX
           // byte, packet length ushort, command and 2 checksum bytes
           outputBuffer = new byte[ 2+1+tx_command.length+1+1 ];
           // Copy the input into the output buffer
           ArrayUtils.arrayCopyUnequal( tx_command, 0, outputBuffer, 3, tx_command.length );
           //Add the STX
           outputBuffer[ 0 ] = 1;
           // 2-bytes packet length, intel format, includes the checksum bytes
           int packetLen = outputBuffer.length;
           // The length field counts the whole frame, STX and both checksum bytes included, low
           // byte first. For the 9-byte frame above it writes 0x09, 0x00.
           AvidUtil.intToByteArrayIntel( packetLen, outputBuffer, 1, 2 );
           // Calculate the checksum
           outputBuffer[ outputBuffer.length - 2 ] = 0;  // Initialize
           // The checksum XORs every byte before its slot, STX and the length bytes included. The
           // loop stops before the zeroed slot, so that slot adds nothing.
           for ( int i = 0; i < outputBuffer.length - 2; i++ )
           {
             outputBuffer[ outputBuffer.length - 2] ^= outputBuffer[ i ];
           }
           // The final byte is the checksum XORed with 0xFF.
           outputBuffer[ outputBuffer.length - 1 ] = (byte)(0xff ^ outputBuffer[ outputBuffer.length - 2 ]);
           if( isDebugLevel2 )
               Logger.debugln( "Sirit_OEM400_RFIDReader.writeSiritPacket", "Write:"  + AvidUtil.getByteArrayAsHexString( outputBuffer, ',' ) );
           //Write the string
           serialOut.write( outputBuffer );
           outputBuffer = null;
        }
    /**
     * setSerialPortName
     *
     * @param str String
     */
    public void setSerialPortName( String str )
    {
      serialPortName  = str;
    }
    /**
     * setSerialBaudRate
     *
     * @param val int
     */
    public void setSerialBaudRate( int val )
    {
      serialPortBaudRate  = val;
    }

    /**
     * setSerialPortTimeout
     *
     * @param val int
     */
    public void setSerialPortTimeout( int val )
    {
      serialPortTimeout = val;
    }
    /**
     * setPollingInterval
     *
     * @param val int
     */
    public void setPollingInterval( int val )
    {
        pollingInterval  = val;
    }
    /**
     * setTagType
     *
     * @param str String
     */
    public void setTagType( String str )
    {
        tagType  = str;
    }

}
