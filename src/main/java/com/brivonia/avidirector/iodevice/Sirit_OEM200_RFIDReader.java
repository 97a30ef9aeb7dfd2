package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brarobex.messages.ControlCommand;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

final public class Sirit_OEM200_RFIDReader extends IODevice implements ADConstants {

	////////////////////////////////////////////////////////////////////////
	//
	//	Constants
	//
	////////////////////////////////////////////////////////////////////////

	public static final String REVISION = "$Revision: 1 $";

	public	static final String DEVICE_NAME = "SIRIT_OEM200_RFID_READER";

	// configuration keys
	public	static final String CONFIG_FILE_SERIAL_PORT 	= "SERIAL_PORT";
	public	static final String CONFIG_FILE_TAG_TYPE 		= "TAGTYPE";
	public	static final String CONFIG_FILE_READ_REPEAT 	= "READ_REPEAT";
	public	static final String CONFIG_FILE_ENABLED 		= "ENABLE";

	public	static final int RFID_READER_SERIAL_PORT_BAUDRATE = 115200;
	public	static final int RFID_READER_SERIAL_PORT_TIMEOUT = 3000;

	// Tag Classes
	public	static final int CLASS_0_TAG = 0;
	public	static final int CLASS_1_TAG = 1;
	public	static final int CLASS_2_TAG = 2;

	// Command Types
	public	static final int DOWNLOAD_COMMAND 	= 0x00;
	public	static final int SYSTEM_COMMAND 	= 0x01;
	public	static final int CLASS_0_COMMAND 	= 0x02;
	public	static final int CLASS_1_COMMAND 	= 0x03;

	// System Health Subcommands
	public	static final int SYSTEM_NO_CHG_SUBCOMMAND 	= 0x00;
	public	static final int SYSTEM_STANDBY_SUBCOMMAND 	= 0x01;
	public	static final int SYSTEM_ENABLED_SUBCOMMAND 	= 0x02;
	public	static final int SYSTEM_RF_ON_SUBCOMMAND 	= 0x80;

	// Class 0 Subcommands
	public	static final int CLASS_0_SET_SUBCOMMAND 	= 0x00;
	public	static final int CLASS_0_READ_SUBCOMMAND 	= 0x01;
	public	static final int CLASS_0_KILL_SUBCOMMAND 	= 0xFF;

	// Command Status
	public	static final int STATUS_ERROR 		= 0xFF;
	public	static final int STATUS_COMPLETE 	= 0x00;
	public	static final int STATUS_IN_PROGRESS = 0x01;

	// Reader Errors
	public	static final int ERR_NONE 				= 0x00;
	public	static final int ERR_UNDEFINED 			= 0xFF;
	public	static final int ERR_INVALID_CMD 		= 0xFE;
	public	static final int ERR_INVALID_PARAM 		= 0xFD;
	public	static final int ERR_INSUFFICIENT_DATA 	= 0xFC;
	public	static final int ERR_ANT_FAULT 			= 0xFB;
	public	static final int ERR_PLL_LOCK_FAIL 		= 0xFA;
	public	static final int ERR_DC_FAIL 			= 0xF9;
	public	static final int ERR_RF_FAIL 			= 0xF8;
	public	static final int ERR_OVER_TEMP 			= 0xF7;
	public	static final int ERR_DNL_BAD_CRC 		= 0xF6;
	public	static final int ERR_DNL_INVALID_ADDR 	= 0xF5;
	public	static final int ERR_DNL_INVALID_SUBCMD	= 0xF4;
	public	static final int ERR_DNL_ERASE_TIMEOUT 	= 0xF3;
	public	static final int ERR_DNL_WRITE_TIMEOUT 	= 0xF2;
	public	static final int ERR_DNL_WRITE_FAIL 		= 0xF1;
	public	static final int ERR_FP_READ_FAIL 		= 0xF0;
	public	static final int ERR_VOLT_MON_FAIL 		= 0xEF;
	public	static final int ERR_READ_ANT_SENSE_FAIL 	= 0xEE;
	public	static final int ERR_READ_PA_TEMP_FAIL 	= 0xED;
	public	static final int ERR_INVALID_SUB_CMD 	= 0xEC;
	public	static final int ERR_PROG_ID_FAIL 		= 0xEB;
	public	static final int ERR_TAG_READ_FAIL 		= 0xEA;
	public	static final int ERR_ERASE_ID_FAIL 		= 0xE9;
	public	static final int ERR_LOCK_ID_FAIL 		= 0xE8;
	public	static final int ERR_KILL_ID_FAIL 		= 0xE7;

	////////////////////////////////////////////////////////////////////////
	//
	//	Class Variables
	//
	////////////////////////////////////////////////////////////////////////

	static final byte[] RFID_INIT_CMD  = {0x00,0x00,0x00,(byte)0xF0};
	static final byte[] RFID_CLASS_0_READ_CMD  = {0x02,0x01, 0x02, 0x00, 0x00};	// CMD=02, Subcmd=01
	static final byte[] RFID_CLASS_0_SET_CMD  = {0x02,0x00, 0x00, 0x00};	// CMD=02, Subcmd=00, PowerLevel, ModDepth

	// start of frame byte of every reader packet
	private static final int SOF = 1;

	////////////////////////////////////////////////////////////////////////
	//
	//	Instance Variables
	//
	////////////////////////////////////////////////////////////////////////

	String serialPortName = "serial1";
	int serialPortBaudRate = RFID_READER_SERIAL_PORT_BAUDRATE;
	CommPortIdentifier serialPortId;
	SerialPort serialPort;
	InputStream serialIn;
	OutputStream serialOut;
	int serialPortTimeout;

	// propeties
	public int tagType;		// 0 Class 0 tags (default), 1 Class 1 tags, 2 Class 2 tags

 	// Configuration file values
 	public	int repeatReadTags;				// number of times to ask when reading tags in the field

	// Internal status variables
 	private volatile boolean readerReset;				// reader has been Cleared
 	public volatile boolean readerEnabled;	// enabled by configuration
 	private volatile boolean readerOwned;
 	private volatile boolean devicePolling;
 	private long		pollingInterval;
 	
 	private Hashtable rfidTagDb;
 	private boolean isDebug, isDebugLevel2;

	////////////////////////////////////////////////////////////////////////
	//
	//	Constructor
	//
	////////////////////////////////////////////////////////////////////////

	public Sirit_OEM200_RFIDReader()	{	
		// inherit this information from IODevice
		super.started = false;
		setDeviceName(DEVICE_NAME);
		setDeviceAddress(DEVICE_NAME);
		setDeviceDescription("Sirit OEM 200 RFID Tag Reader");
		setPropertyKeyName(DEVICE_NAME);

		// set values from constants
		serialPortBaudRate = RFID_READER_SERIAL_PORT_BAUDRATE;
		serialPortTimeout = RFID_READER_SERIAL_PORT_TIMEOUT;
	}


	////////////////////////////////////////////////////////////////////////
	//
	//	Methods
	//
	////////////////////////////////////////////////////////////////////////

	public final boolean start(AVIDirectorMain app)	{	
		super.started = false;
		super.app = app;

		// default to ON unless explicitly off
		if (super.app != null)
			readerEnabled = super.app.getConfigurationItem(super.propertyKeyName+"."+CONFIG_FILE_ENABLED, true);
		else
			readerEnabled = true;

		if (readerEnabled)	{
			super.runIODevice  = true;

	 		if (super.app != null)	{	 		
		 		// get properties
				serialPortName = super.app.getConfigurationItem(super.propertyKeyName+"."+CONFIG_FILE_SERIAL_PORT,"serial1");
		 		tagType = super.app.getConfigurationItem(super.propertyKeyName+"."+CONFIG_FILE_TAG_TYPE,0);
		 		repeatReadTags = super.app.getConfigurationItem(super.propertyKeyName+"."+CONFIG_FILE_READ_REPEAT,4);

				pollingInterval = super.app.getConfigurationItem(super.propertyKeyName+"."+"POLLTIME",0L);
			}

	 		serialPortBaudRate = RFID_READER_SERIAL_PORT_BAUDRATE;
	 		serialPortTimeout = RFID_READER_SERIAL_PORT_TIMEOUT;

			// initialize the values
			super.started = initializeReader();

			// is the device going to be periodically sampled?
			if (pollingInterval > 0)	{
				if (startPeriodicReadingThread(pollingInterval,120000L))		{
					devicePolling = true;
					if (isDebug)
						Logger.debugln("Sirit_OEM200_RFIDReader.start", "Started Polling RFID Reader at "+pollingInterval+" ms");
				}
				else
					Logger.log("Sirit_OEM200_RFIDReader.start", "Error starting to poll RFID Reader");
			}
		}

		return(super.started);
	}

	final private boolean initializeReader()	{
 		// Reader 0 init
		super.started = false;
		super.runIODevice = true;
		readerReset = false;
		isDebug = Logger.isDebug();
		isDebugLevel2 = Logger.isDebugLevel2();

		try {
			// setup serial port
			if (isDebug)
				Logger.debugln("Sirit_OEM200_RFIDReader.initializeReader", "Opening RFID Reader port "+serialPortName+" "+serialPortBaudRate+" T="+serialPortTimeout);
			serialPort = (SerialPort)(CommPortIdentifier.getPortIdentifier(serialPortName).open(DEVICE_NAME,serialPortTimeout));
			serialPort.setSerialPortParams(serialPortBaudRate,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
			serialPort.enableReceiveTimeout(serialPortTimeout);
			serialPort.setInputBufferSize(8192);
			serialPort.setOutputBufferSize(128);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			serialIn = serialPort.getInputStream();
			serialOut = serialPort.getOutputStream();

			if (isDebug)
				Logger.debugln("Sirit_OEM200_RFIDReader.initializeReader","success");
			readerReset = false;
			super.started = true;
		}
		catch (IOException ix)		{
			Logger.log("Sirit_OEM200_RFIDReader.initializeReader","IO Exception on serial port ("+serialPortName);
		}
		catch (NoSuchPortException nspx)		{
			Logger.log("Sirit_OEM200_RFIDReader.initializeReader","Specified serial port ("+serialPortName+") does not exist");
		}
		catch (PortInUseException piux)		{
			Logger.log("Sirit_OEM200_RFIDReader.initializeReader","Serial port "+serialPortName+" is in use by another application");
		}
		catch (UnsupportedCommOperationException ucx)		{
			Logger.log("Sirit_OEM200_RFIDReader.initializeReader", "Unable to configure port:"+serialPortName);
		}
		finally	{
			if (super.started)
				Logger.log("Sirit_OEM200_RFIDReader.initializeReader", "Finished successfully");
			else	{
				Logger.log("Sirit_OEM200_RFIDReader.initializeReader", "Finished but problems initializing");
				closeSerialPorts();	// try to fix
			}
		}

		return(super.started);
	}

	public String processControlCommand(ControlCommand ctrlCmd)	{
	 	if (Logger.isDebug())
	 		Logger.debugln("Sirit_OEM200_RFIDReader.processControlCommand","Message "+ctrlCmd.getSequenceNumberStr()+" to "+ctrlCmd.getAddress()+" is not implemented");
		return M2MXML_Messages.createResponseString(new Response(Response.UNRECOGNIZED_COMMAND_RESULT_CODE, "Unimplemented Command M2M-XML Message", ctrlCmd.getSequenceNumberStr()));
	}

	public boolean getSensorReading(final String deviceName, final String deviceAddress, final String mID)	{
	 	RFID_Data tagData = null;
	 	int numberUniqueTags=0;
	 	boolean status = false;
	 	StringBuffer messageBuffer;
	 	String tagStringToPost;
		int tagIdx, tagArrayCnt;
		int numberTagsReportedAtOneTime = 5;
		String errorMsg;

		isDebug = Logger.isDebug();

		if (super.started && super.runIODevice)	{
		 	// do read
		 	try	{
				// initialize buffer to hold tag data before communicating it
				messageBuffer = new StringBuffer(512);

				tagData = readRFIDTags(tagType,repeatReadTags);
				
			 	// are we still running?
			 	if (super.runIODevice)	{
				 	if ( ((tagData != null) && tagData.numberTags>0) )	{					 		
						tagArrayCnt = tagData.tags.length;

						if (isDebug)
							Logger.debugln("Sirit_OEM200_RFIDReader.getSensorReading("+deviceName+")","Read "+tagData.numberTags+" tags");

						tagIdx = 0;

						do	{
							// distill out just the tags we want out
							tagStringToPost = tagData.tags[tagIdx++].id;
							
							messageBuffer.append(M2MXML_Messages.createPerceptString(deviceAddress,tagStringToPost,"string",mID));
							
							// does the buffer need transmitting?
							if (++numberUniqueTags==numberTagsReportedAtOneTime)	{
							 	if (super.app != null)
							 		super.app.sendMessageToPortal(messageBuffer.toString());
								messageBuffer.setLength(0);	// clear
								numberUniqueTags = 0;
							}

						}while(tagIdx<tagArrayCnt);
						
						if (mID != null)	{
							messageBuffer.append(M2MXML_Messages.createResponseString(new Response(Response.SUCCESS_RESULT_CODE,null,mID)));
						}
						
						// need to send anything left over in the buffer?
						if (super.app != null && ((mID != null) || numberUniqueTags>0))
					 		super.app.sendMessageToPortal(messageBuffer.toString());

						status = true;	// tag found
					}
					else
						// no tags found
						if (mID != null)	{
							errorMsg = "Error reading RFID Tag-No Tag Present";
							if (isDebug)
								Logger.debugln("Sirit_OEM200_RFIDReader.getSensorReading("+deviceName+")","Error reading RFID Tag-No Tags Present");
							
							if (super.app != null)
								super.app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response( Response.EXECUTION_FAILED_RESULT_CODE, errorMsg, mID)));
						}
				}
		 	}
			catch (IODeviceException iode)	{
				// we have to make sure we send a response
				if (mID != null)	{
					if (super.app != null)						
						super.app.sendMessageToPortal(M2MXML_Messages.createResponseString(new Response( Response.EXECUTION_FAILED_RESULT_CODE, iode.getMessage(), mID)));
				}
			}
		}

		return(status);
	}
	
	private void sendRFIDTagsToPortal(RFID_Data rfidData, final String deviceName, final String portalMsgId)	{}

	public boolean processSetConfigurationItem(final String item, final String oldValue, final String value, final String portalMsgId)	{
		boolean status = false;
	 	int tmpInt;

		isDebug = Logger.isDebug();

		if (item.equals("POLLTIME"))	{
			// numeric value for time in ms
			pollingInterval = AvidUtil.parseLong(value);
			if (pollingInterval>=0L && pollingInterval <=100000000L)	{
				if (startPeriodicReadingThread(pollingInterval))	{
					if (pollingInterval > 0)	{
						devicePolling = true;
						Logger.log("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Started Polling RFID Reader at "+pollingInterval+" ms");
					}
					else	{
						devicePolling = false;
						Logger.log("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Stopped Polling RFID Reader");
					}
					status = true;
				}
				else	{
					Logger.log("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Error starting to poll RFID Reader");
				}
			}
		}
		else if (item.equals(CONFIG_FILE_SERIAL_PORT))	{
			Logger.log("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Set "+CONFIG_FILE_SERIAL_PORT+" to "+value);
			serialPortName = value;
			status = true;
		}
		else if (item.equals(CONFIG_FILE_TAG_TYPE))	{
			Logger.log("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Set "+CONFIG_FILE_TAG_TYPE+" to "+value);
			tmpInt = AvidUtil.parseInt(value);
			if (tmpInt != Integer.MAX_VALUE)	{
				tagType = tmpInt;
				status = true;
			}
			else
				status = false;
		}
		else if (item.equals(CONFIG_FILE_READ_REPEAT))	{
			Logger.log("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Set "+CONFIG_FILE_READ_REPEAT+" to "+value);
			tmpInt = AvidUtil.parseInt(value);
			if (tmpInt != Integer.MAX_VALUE)	{
				repeatReadTags = tmpInt;
				status = true;
			}
			else
				status = false;
		}
		else if (item.equals(CONFIG_FILE_ENABLED))	{
			Logger.log("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Set "+CONFIG_FILE_ENABLED+" to "+value);
			readerEnabled = AvidUtil.parseBoolean(value);

			// do we now have to initialize the driver
			if (readerEnabled && !super.started)	{
				start(super.app);
			}
			// do we have to stop the driver?
			else if (readerEnabled == false)	{
				startPeriodicReadingThread(0L);
			}
			
			status = true;	// always returns true
		}
		else	{
			if (isDebug)
				Logger.debugln("Sirit_OEM200_RFIDReader.processSetConfigurationItem","Unknown Property "+item);
		}

		return(status);
	}

	public void periodicReadingRequest(final String context)	{
		String tagString;
		Enumeration elements;
	 	RFID_Data tagData;
		RFIDTagStatus tagStatus;
		long		currentTimeInMs, missingTagTime;

		isDebug = Logger.isDebug();

		if (rfidTagDb == null)
			rfidTagDb = new Hashtable(50,0.75f);

		// we only do reading if we are running
		if (super.started && super.runIODevice)	{
		 	// do read
		 	try	{
				tagData = readRFIDTags(tagType,repeatReadTags);
			 	// are we still running?
			 	if (super.runIODevice)	{
				 	if ( ((tagData != null) && tagData.numberTags>0) )	{
						int tagArrayCnt = tagData.tags.length;

						if (isDebug)
							Logger.debugln("Sirit_OEM200_RFIDReader.periodicReadingRequest", "Read "+tagArrayCnt+" tags");
						
						// get current time
						currentTimeInMs = System.currentTimeMillis();

						// first go through each tag we read, and see if we have to update the status
						for (int i=0; i<tagArrayCnt; i++)	{
							tagString = tagData.tags[i].id;

							// see if the tag is already in the exist database
							tagStatus = (RFIDTagStatus)rfidTagDb.get(tagString);

							// existed before, update the information
							if (tagStatus != null)	{
								if (tagStatus.reportedMissing)	{
									// reset status
									tagStatus.reportedMissing = false;
									tagStatus.lastTimeRead = currentTimeInMs;
									rfidTagDb.put(tagString,tagStatus);

									// tell portal about event
									if (isDebug)
										Logger.debugln("Sirit_OEM200_RFIDReader.periodicReadingRequest","Found MISSING tag "+tagString);
									if (super.app != null)
										super.app.sendMessageToPortal(M2MXML_Messages.createPerceptString(super.getDeviceAddress(),tagString,"string","entryType=\"newTag\"",null));
								}
								else	{
									// update the last time we read it
									tagStatus.lastTimeRead = currentTimeInMs;
									rfidTagDb.put(tagString,tagStatus);
									if (isDebug)
										Logger.debugln("Sirit_OEM200_RFIDReader.periodicReadingRequest","Updating EXISTING tag "+tagString);
								}
							}
							// new! put the information information into the hashtable and send it to the portal
							else	{
								// do not exist, add to database and report
								tagStatus = new RFIDTagStatus(tagString,currentTimeInMs);
								rfidTagDb.put(tagString,tagStatus);

								if (isDebug)
									Logger.debugln("Sirit_OEM200_RFIDReader.periodicReadingRequest","Adding NEW tag "+tagString);
								if (super.app != null)
									super.app.sendMessageToPortal(M2MXML_Messages.createPerceptString(super.getDeviceAddress(),tagString,"string","entryType=\"newTag\"",null));
							}
						}
					}
					else
						// no tags found
						if (isDebug)
							Logger.debugln("Sirit_OEM200_RFIDReader.periodicReadingRequest","Error reading RFID Tag-No Tags Present");

					// were we interrupted within the code above? if we were, don't do the following tests for missing tags
					if (super.runIODevice)	{
						// now we go through and see if any tags we know about are gone
						currentTimeInMs = System.currentTimeMillis();
						missingTagTime = pollingInterval*4L;
						
						elements = rfidTagDb.elements();
						while (elements.hasMoreElements())	{
							tagStatus = (RFIDTagStatus)elements.nextElement();
							
							// see if this tag has passed missing tag time
							if ( (currentTimeInMs-tagStatus.lastTimeRead) > missingTagTime)	{
								tagStatus.reportedMissing = true;
								rfidTagDb.put(tagStatus.tagId,tagStatus);

								// tell portal about event
								if (isDebug)
									Logger.debugln("Sirit_OEM200_RFIDReader.periodicReadingRequest","Tag "+tagStatus.tagId+" is reported missing");
								if (super.app != null)
									super.app.sendMessageToPortal(M2MXML_Messages.createPerceptString(super.getDeviceAddress(), tagStatus.tagId, "string", "entryType=\"missingTag\"",null));
							}
						}
					}
				}
			}
		 	catch (IODeviceException iode)	{
				if (isDebug)
					Logger.debugln("Sirit_OEM200_RFIDReader.periodicReadingRequest", "IODeviceException reading RFID Tag",iode);
			}
		}
	}

	public void stop()	{
		// let parent know IODevice is going away
		super.stop();

		closeSerialPorts();
		readerEnabled = false;
	}	
 	
	final private void	closeSerialPorts() {
		try	{
			try	{
				if (serialIn != null)	{
					serialIn.close();
					serialIn = null;
				}

				if (serialOut != null)	{
					serialOut.close();
					serialOut = null;
				}
			}
			catch (IOException iox)	{
				Logger.log("Sirit_OEM200_RFIDReader.closeSerialPorts", iox);
			}

			if (serialPort != null)	{
				serialPort.close();
				serialPort = null;
			}
		}
		catch (Exception ex)	{
			Logger.log("Sirit_OEM200_RFIDReader.closeSerialPorts", ex);
		}
	}

	public final synchronized	RFID_Data readRFIDTags(final int tagType, int numberOfTimesToReadForTags) throws IODeviceException {
		byte[] rx = null;
		int msgLength;
	 	boolean readingData;
	 	RFID_Data tagsFound;
		Hashtable uniqueTagIds = null;
		int totalNumberUniqueTags=0;
		int numberUniqueTags;			// real tags in the last tag data packet
		int totalNumberReadRawTags;		// real tags read in the current read attempt
		int initialUniqueTags=0;	// unique tags counted when the last read attempt completed
	 	
		readerOwned = true;

		isDebug = Logger.isDebug();
		isDebugLevel2 = Logger.isDebugLevel2();

		tagsFound = new RFID_Data();
		rx = new byte[257];

		try	{
			// are we initialized correctly?
			if (!readerReset)	{
				resetReader();
			}

			// if something went wrong above, then we don't continue
			if (super.runIODevice && readerReset)	{
				// dump words before this
				AvidUtil.clearInputStream(serialIn);	// clear garbage characters

				switch(tagType) {
					case CLASS_0_TAG:	{ // use CLASS_0_COMMAND Commands

						// Zero means read it just once
						if (numberOfTimesToReadForTags==0) {
							numberOfTimesToReadForTags = 1;
						}
						else if (numberOfTimesToReadForTags>100) {
							numberOfTimesToReadForTags = 100;
						}

						for (int timesRead = 0; timesRead < numberOfTimesToReadForTags; timesRead++)	{
							if (isDebugLevel2)
								Logger.debugln("Sirit_OEM200_RFIDReader.readRFIDTags","Sending read info command and getting tag, Hop="+(timesRead+1));

							// request the read
							writePacket(RFID_CLASS_0_READ_CMD);

							totalNumberReadRawTags=0;
							numberUniqueTags=0;

							// try to read tags; we are not done until there are no more bytes to send
							for (readingData=true; readingData ;)	{
								int bytesRead = readPacket(rx);
								if (bytesRead	> 4)	{
									// the first time we come into this code, we allocate a
									// hashtable to contain the tag IDs we've read
									if (uniqueTagIds==null)
										uniqueTagIds = new Hashtable(50);
							
									switch (rx[2])	{
										case STATUS_IN_PROGRESS :	// packet carries tag data
										{
											int numTags, tagLength;
											String hexTagIdStr;

											numTags = rx[3];
										
											numberUniqueTags = 0;
										
											for (int i=0, beginPosition=4; i<numTags; i++)	{
												tagLength = ((rx[beginPosition] & 0x0c0) == 0x000) ? 12: 8;

												// tag data must end before the two CRC bytes of the packet
												if (beginPosition + tagLength > bytesRead - 2)	{
													Logger.log("Sirit_OEM200_RFIDReader.readRFIDTags","Tag data exceeds packet length, tag "+(i+1)+'/'+numTags+" len="+bytesRead);
													break;
												}
										
												// convert bytes to HEX number
												hexTagIdStr = AvidUtil.getByteArrayAsHexString(rx,beginPosition,tagLength);
												beginPosition += tagLength;
										
												// tag IDs starting with FF are treated as phantom reads
												if (hexTagIdStr.charAt(0)=='F' && hexTagIdStr.charAt(1)=='F')	{
													if (isDebug)
														Logger.debugln("Sirit_OEM200_RFIDReader.readRFIDTags", "Phantom tag read - IGNORING");
												}
												else	{
													// we found a real tag!
													numberUniqueTags++;
													totalNumberReadRawTags++;
										
													// do we know about this tag? if not, add it here
													if (!uniqueTagIds.containsKey(hexTagIdStr)) {
														uniqueTagIds.put(hexTagIdStr, new RFID_Data.Tag(hexTagIdStr));
														totalNumberUniqueTags++;
										
														if (isDebug)
															Logger.debugln("Sirit_OEM200_RFIDReader.readRFIDTags","\u0007Read tag " +(i+1)+ '/' +numTags+ '/' +totalNumberReadRawTags+" #"+totalNumberUniqueTags+" "+hexTagIdStr);
													}
													else if (isDebug)
														Logger.debugln("Sirit_OEM200_RFIDReader.readRFIDTags","Read tag " +(i+1)+ '/' +numTags+ '/' +totalNumberReadRawTags+" DUP "+hexTagIdStr);
												}
											}
											break;
										}

										case STATUS_COMPLETE:	// means we are done with the read data
											// we are done with this read attempt
											readingData = false;
							
											msgLength = AvidUtil.byteArrayToInt(rx,3,2);
											// check for integrity, since we know the actual count
											if (msgLength==totalNumberReadRawTags)	{
												if (isDebug & msgLength > 0 || isDebugLevel2)	{
													Logger.debugln("Sirit_OEM200_RFIDReader.readRFIDTags","Finished reading "+msgLength+" tags; "+(totalNumberUniqueTags-initialUniqueTags)+" new tags read");
												}
											}
											else
												Logger.log("Sirit_OEM200_RFIDReader.readRFIDTags","Total tags read count is wrong. Read "+totalNumberReadRawTags+" but should have read "+msgLength);

											initialUniqueTags = totalNumberUniqueTags;
							
											break;
						
										case (byte)STATUS_ERROR:
											Logger.log("Sirit_OEM200_RFIDReader.readRFIDTags", "Received STATUS ERROR message");
											// we are done with this read attempt
											readingData = false;
											break;
						
										default:
											String errMsg = "Unknown READ command of " +Integer.toHexString(rx[2]);
											Logger.log("Sirit_OEM200_RFIDReader.readRFIDTags",errMsg);
											if (numberUniqueTags==0)
												throw new IODeviceException(errMsg);
											else	{
												readingData = false;
												break;
											}
									}
								}
								else if (bytesRead < 0)	{
									if (bytesRead != -136)
										throw new IODeviceException(AVIDirectorApp.GetErrorString(bytesRead));
								}
								else	{
									// nothing to read, we are done with this read attempt
									if (numberUniqueTags==0)
										throw new IODeviceException(AVIDirectorApp.GetErrorString(-131));
									else
										readingData = false;
								}
							}
						}

						break;
					}
			
					case CLASS_1_TAG:		// use CLASS_1_COMMAND commands
					{
						String errMsg = "Class 1 Tags not yet supported";
						Logger.log("Sirit_OEM200_RFIDReader.readRFIDTags",errMsg);
						throw new IODeviceException(errMsg);
					}

					case CLASS_2_TAG:
					{
						String errMsg = "Class 2 Tags not yet supported";
						Logger.log("Sirit_OEM200_RFIDReader.readRFIDTags",errMsg);
						throw new IODeviceException(errMsg);
					}
				}
			}
			else if (!readerReset)	{
				// we can't return anything useful here
				throw new IODeviceException("Cannot reset the Reader to read a tag");
			}
		}
		catch (IOException iox)	{
		 	Logger.log("Sirit_OEM200_RFIDReader.readRFIDTags", iox);
		 	throw new IODeviceException("IOException in Sirit_OEM200_RFIDReader.readRFIDTags");
		}
		finally	{
			// free up HashTable Containing unique tags read
			if (uniqueTagIds != null)	{
				if (uniqueTagIds.size()>0)	{
					// build rfid_data structure no matter what
					int cnt = 0;
					tagsFound.setTagArraySize(uniqueTagIds.size());

					for (Enumeration e = uniqueTagIds.elements() ; e.hasMoreElements() ;)
						tagsFound.tags[cnt++] = (RFID_Data.Tag)e.nextElement();

					tagsFound.numberTags = cnt;
					tagsFound.timestamp = System.currentTimeMillis();

					if (isDebug)
						Logger.debugln("Sirit_OEM200_RFIDReader.readRFIDTags", "Returning "+cnt+" unique tags");

					uniqueTagIds.clear();
				}
			}

			readerOwned = false;
		}

		return(tagsFound);
	}

	public final synchronized int setPowerLevel(final int tagType, int percentOfMaxPower) throws IODeviceException {
		int totalBytesRead;
		byte[] rx = null;
		int retValue = 1;

		readerOwned = true;

		isDebug = Logger.isDebug();
		isDebugLevel2 = Logger.isDebugLevel2();

		rx = new byte[127];

		try	{
			// are we initialized correctly?
			if (!readerReset)	{
				resetReader();
			}

			// if something went wrong above, then we don't continue
			if (super.runIODevice && readerReset)	{
				// dump words before this
				AvidUtil.clearInputStream(serialIn);	// clear garbage characters

				switch(tagType) {
					case CLASS_0_TAG:	{ // use CLASS_0_COMMAND Commands
						int powerLevel;
						
						// scale the percentage to the reader power level (max 32); 0 is sent as is
						if (percentOfMaxPower != 0x00)	{
							if (percentOfMaxPower < 0)
								percentOfMaxPower = 0;
							if (percentOfMaxPower > 100)
								percentOfMaxPower = 100;
							powerLevel = (int)(percentOfMaxPower*0.32);
						}
						else
							powerLevel = 0x00;

						if (isDebug)
							Logger.debugln("Sirit_OEM200_RFIDReader.setPowerLevel","Setting powerLevel="+percentOfMaxPower+" value="+powerLevel);
						RFID_CLASS_0_SET_CMD[2] = (byte)powerLevel;
						RFID_CLASS_0_SET_CMD[3] = (byte)0x00;
								
						// send the set command
						writePacket(RFID_CLASS_0_SET_CMD);

						// wait for power to be set
						totalBytesRead = readPacket(rx);
						if (totalBytesRead != 7)	{
							if (totalBytesRead < 0)
								throw new IODeviceException(AVIDirectorApp.GetErrorString(totalBytesRead));
							else
								throw new IODeviceException(AVIDirectorApp.GetErrorString(-131));
						}
						else	{
							// first check if we have an error code returned
							if (rx[2] != 0x00)	{
								throw new IODeviceException(AVIDirectorApp.GetErrorString(-139));
							}
							
							if (isDebug)
								Logger.debugln("Sirit_OEM200_RFIDReader.setPowerLevel", "Set PowerLevel="+AvidUtil.getUnsignedByte(rx[3])+" ModDepth="+ AvidUtil.getUnsignedByte(rx[4]));
							
							retValue = AvidUtil.getUnsignedByte(rx[3]);
						}
						break;
					}

					case CLASS_1_TAG:		// use CLASS_1_COMMAND commands
					{
						String errMsg = "Class 1 Tags not yet supported";
						Logger.log("Sirit_OEM200_RFIDReader.setPowerLevel",errMsg);
						throw new IODeviceException(errMsg);
					}

					case CLASS_2_TAG:
					{
						String errMsg = "Class 2 Tags not yet supported";
						Logger.log("Sirit_OEM200_RFIDReader.setPowerLevel",errMsg);
						throw new IODeviceException(errMsg);
					}
				}
			}
			else if (!readerReset)	{
				// we can't return anything useful here
				throw new IODeviceException("Cannot reset the Reader to set a tag");
			}
		}
		catch (IOException iox)	{
		 	Logger.log("Sirit_OEM200_RFIDReader.setPowerLevel", iox);
		 	throw new IODeviceException("IOException in Sirit_OEM200_RFIDReader.setPowerLevel");
		}
		finally	{
			readerOwned = false;
		}

		return(retValue);
	}

	public final synchronized int setModDepth(final int tagType, int percentOfModDepth) throws IODeviceException {
		int totalBytesRead;
		byte[] rx = null;
		int retValue = 1;

		readerOwned = true;

		isDebug = Logger.isDebug();
		isDebugLevel2 = Logger.isDebugLevel2();

		rx = new byte[127];

		try	{
			// are we initialized correctly?
			if (!readerReset)	{
				resetReader();
			}

			// if something went wrong above, then we don't continue
			if (super.runIODevice && readerReset)	{
				// dump words before this
				AvidUtil.clearInputStream(serialIn);	// clear garbage characters

				switch(tagType) {
					case CLASS_0_TAG:	{ // use CLASS_0_COMMAND Commands
						int modDepthCutDown;
						
						// scale the percentage to the reader modulation depth; 0 is sent as is
						if (percentOfModDepth != 0x00)	{
							if (percentOfModDepth < 0)
								percentOfModDepth = 0;
							if (percentOfModDepth > 100)
								percentOfModDepth = 100;
							modDepthCutDown = (int)(percentOfModDepth*0.16);	// 16 is the max modulation depth
						}
						else
							modDepthCutDown = 0x00;

						if (isDebug)
							Logger.debugln("Sirit_OEM200_RFIDReader.setModDepth","Setting mod Depth="+percentOfModDepth+" value="+modDepthCutDown);
						RFID_CLASS_0_SET_CMD[2] = 0x00;
						RFID_CLASS_0_SET_CMD[3] = (byte)modDepthCutDown;
								
						// send the set command
						writePacket(RFID_CLASS_0_SET_CMD);

						// wait for the modulation depth to be set
						totalBytesRead = readPacket(rx);
						if (totalBytesRead != 7)	{
							if (totalBytesRead < 0)
								throw new IODeviceException(AVIDirectorApp.GetErrorString(totalBytesRead));
							else
								throw new IODeviceException(AVIDirectorApp.GetErrorString(-131));
						}
						else	{
							// first check if we have an error code returned
							if (rx[2] != 0x00)	{
								throw new IODeviceException(AVIDirectorApp.GetErrorString(-139));
							}
							
							if (isDebug)
								Logger.debugln("Sirit_OEM200_RFIDReader.setModDepth", "Set PowerLevel="+AvidUtil.getUnsignedByte(rx[3])+" ModDepth="+ AvidUtil.getUnsignedByte(rx[4]));
							
							retValue = AvidUtil.getUnsignedByte(rx[4]);
						}
						break;
					}

					case CLASS_1_TAG:		// use CLASS_1_COMMAND commands
					{
						String errMsg = "Class 1 Tags not yet supported";
						Logger.log("Sirit_OEM200_RFIDReader.setModDepth",errMsg);
						throw new IODeviceException(errMsg);
					}

					case CLASS_2_TAG:
					{
						String errMsg = "Class 2 Tags not yet supported";
						Logger.log("Sirit_OEM200_RFIDReader.setModDepth",errMsg);
						throw new IODeviceException(errMsg);
					}
				}
			}
			else if (!readerReset)	{
				// we can't return anything useful here
				throw new IODeviceException("Cannot reset the Reader to set a tag");
			}
		}
		catch (IOException iox)	{
		 	Logger.log("Sirit_OEM200_RFIDReader.setModDepth", iox);
		 	throw new IODeviceException("IOException in Sirit_OEM200_RFIDReader.setModDepth");
		}
		finally	{
			readerOwned = false;
		}

		return(retValue);
	}

	public final synchronized	boolean	resetReader() throws IOException	{
		readerReset = true;
		readerOwned = false;

		if (isDebug)
			Logger.debugln("Sirit_OEM200_RFIDReader.resetReader", "Initializing RFID Reader");

		AvidUtil.clearInputStream(serialIn);	// clear garbage characters

		return(readerReset);
	}

	public boolean isReaderFree()	{
		return(!readerOwned);
	}

	public boolean isReaderEnabled()	{
		return(readerEnabled);
	}

	public final synchronized int	readPacket(byte[] readBuffer) throws IOException	{
		int totalBytesRead = 0;
		int tries=0;	// to exhaust tries to read single character
		int calcCRC;

		// get first character for SOF
		while (super.runIODevice && tries < 40 ) {
			int rec = serialIn.available();
			if (rec <= 0)	{
				AvidUtil.waitHereMs(25);	// wait 25ms before checking for a character again
				tries++;

				// didn't get a character for 1 Sec; abort
				if (tries >= 40)		{
					return -131;
				}
			}
			else	{
				totalBytesRead = 0;	// reset counters

				// read the first character
				if ((rec=serialIn.read(readBuffer, 0, 1))==1 && readBuffer[0] == SOF)
					break;
				else if (rec <= 0)	{
					// nothing read; return what the stream gave us
					return rec;
				}
			}
		}

		// are we killed since we started?
		if (!super.runIODevice)
			return(0);

		// read the next character to get the message length
		if (serialIn.read(readBuffer, 1, 1) <=0)	{
			return -131;
		}
		else	{
			int len = (int)readBuffer[1];
			if (len<0)
				len+=256;	// normalize for signed case
			len++;	// add one for the SOF byte, which the length does not count

			if (isDebugLevel2)
				Logger.debugln("Sirit_OEM200_RFIDReader.readPacket","Sirit packet, len="+len);

			//  is the read size specified too big for the working buffer?
			if (len >= readBuffer.length)	{
				Logger.log("Sirit_OEM200_RFIDReader.readPacket","Sirit packet longer than buffer, len="+len+" buf.length="+readBuffer.length);
				len = readBuffer.length;
			}

			totalBytesRead = 2;
			int idx = totalBytesRead;
			int bytesRemaining = len-totalBytesRead;	// tot len minus sof byte and length byte
			if (bytesRemaining >= 2)	{
				// read the very last parts of the packet
				do	{
					// read message
					int cnt = serialIn.read(readBuffer, idx, bytesRemaining);
					if (cnt<=0 )	{
						// return negative since we were started to read a packet
						return(-108);
					}

					totalBytesRead += cnt;
					idx += cnt;
					bytesRemaining -= cnt;
				}while(bytesRemaining > 0);

				// now check the CRC and indicate error if need be
				if (isDebugLevel2)
					Logger.debugln("Sirit_OEM200_RFIDReader.readPacket","Read "+totalBytesRead+" char "+AvidUtil.getByteArrayAsHexString(readBuffer,0,totalBytesRead,','));

				calcCRC = CRC_Calc(readBuffer,totalBytesRead);
				if (calcCRC != 0)	{
					Logger.log("Sirit_OEM200_RFIDReader.readPacket", "Reader packet failed CRC, CRC="+Integer.toHexString(calcCRC&0x0ffff));
					return(-136);
				}
			}
			else	{
				// not enough data to read
				return(-112);
			}
		}
		
		return(totalBytesRead);
	}

	public final synchronized	void	writePacket(byte packet[]) throws IOException {
		int length = packet.length;

		// allocate local send packet and fill in bytes
		byte[] buffer = new byte[length+4];
		System.arraycopy(packet,0,buffer,2,length);

		// insert SOF and length possition
		buffer[0]	= SOF;
		buffer[1]	= (byte)(buffer.length-1);	// don't count SOF

		// calculate CRC and add to send buffer
		int	crc = CRC_Calc(buffer,buffer.length-2);	// don't include the CRC bytes
		buffer[buffer.length-2] = (byte)(crc>>8);
		buffer[buffer.length-1] = (byte)(crc&0x0ff);

		if (isDebugLevel2)
			Logger.debugln("Sirit_OEM200_RFIDReader.writePacket","CRC="+Integer.toHexString(crc)+" Wrote:"+AvidUtil.getByteArrayAsHexString(buffer,','));

		serialOut.write(buffer);
	}

	final static int	CRC_Calc(byte in[], int numberChar)	{
		short	crc;
		byte c;
		short j;
		short shiftedBit ;
		short crcMask=0x1021;
		crc = (short)0xFFFF;

		// CRC starts after the SOF byte
		for( short i = 1; i < numberChar; i++)	{
			for (c = in[i], j = 0 ; j <= 7 ; j++){
				shiftedBit = (short)((crc >> 15) ^ (c >> 7));	// process high bit
				crc <<= 1;
				if (shiftedBit != 0x0000)			// was it set?
					crc ^= crcMask;	// if so, apply polynomial 0x1021
				c <<= 1;
			}
		}

		return((int)crc&0x0000FFFF);
	}

	public void	setSerialPortName(String serialPortName)	{
		this.serialPortName = serialPortName;
	}

	public void	setSerialBaudRate(int baudRate)	{
		this.serialPortBaudRate = baudRate;
	}

	public void	setSerialPortTimeout(int timeoutInMs)	{
		this.serialPortTimeout = timeoutInMs;
	}

	public void setPollingInterval(int pollingInterval)	{
		this.pollingInterval = pollingInterval;
	}

	public void setTagType(int tagType)	{
		this.tagType = tagType;
	}

	public int getRepeatReadTags()	{
		return(this.repeatReadTags);
	}

	public void setRepeatReadTags(int repeatReadTags)	{
		this.repeatReadTags = repeatReadTags;
	}


	////////////////////////////////////////////////////////////////////////
	//
	//	Nested Classes
	//
	////////////////////////////////////////////////////////////////////////

	private static class RFIDTagStatus	{
		String tagId;
		long	lastTimeRead;
		boolean reportedMissing;

		RFIDTagStatus(String tagId, long lastTimeRead)	{
			this.tagId = tagId;
			this.lastTimeRead = lastTimeRead;
			reportedMissing = false;
		}
	}
}
