/*
 * Reads values from a Modbus RTU device over a serial port and forwards them to the portal as
 * Percept messages, with failures sent as failed Responses. start() turns numbered configuration
 * entries into a list of ModbusData objects, each holding one start address, a set of Percept
 * names and a typed array that receives the values. It then starts a polling thread and waits for
 * run() to signal that it is running. run() opens the port once per update interval, asks each
 * entry to read itself into a shared StringBuffer, and sends and clears that buffer.
 * processSetConfigurationItem() can change the interval or device address while the thread runs.
 * stop() ends the loop by clearing threadRunning.
 */
import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2Mlet;
import com.brivonia.avidirector.WatchDogMonitoredClass;
import com.brivonia.avidirector.WatchDogTimer;
import com.focus_sw.fieldtalk.BusProtocolException;
import com.focus_sw.fieldtalk.MbusMasterFunctions;
import com.focus_sw.fieldtalk.MbusRtuMasterProtocol;
import com.brarobex.messages.M2MXML_Messages;
import com.brarobex.messages.Response;

import java.io.IOException;
import java.util.Vector;

/**
 * This is used for gathering data from MODBUS devices and sending the data off
 * to the portal as Percepts.  The MODBUS device ID and the addresses
 * of the desired data items and Percepts names are configured in the config 
 * file.  The update interval and the device ID can also be changed via
 * configuration commands from the Portal.
 */
public class Modbus_M2Mlet extends M2Mlet implements Runnable, WatchDogMonitoredClass
{
	/**
	 * Passed to AvidUtil.getVersion() to build the strings returned by getAppName() and
	 * getDescription().
	 */
	static final String REVISION = "$Revision: 4 $" ;


	/** Send data gathered to the portal this often, in ms */
    static final String CONFIG_FILE_PORTAL_UPDATE="UPDATE_INTERVAL";
    
    /** MODBUS device address to read data from */
    static final String CONFIG_FILE_MODBUS_DEVICE="MODBUS_DEVICE";
    
    /** Serial port to use */
    static final String CONFIG_FILE_SERIAL_PORT="SERIAL_PORT";
    
    /** Ethernet address of MODBUS TCP device */
    static final String CONFIG_FILE_ETHERNET_ADDRESS="ETHERNET_ADDRESS";

    /** 
     * MODBUS data Entry address to begin reading from.  The entry value is 
     * type * 100000 + address, where type is the kind of MODBUS data:<BR>
     * <PRE>
     *           
     *           00 = Coils (Discrete Outputs)
     *           01 = Discrete Inputs (Contacts)
     *           03 = Input Registers
     *           04 = Output Registers (Holding Registers)
     *           08=output Registers as a 32 bit value (requires two 16 bit holding registers) 
     *</PRE>
     * and address is the data address to read.<P> The first starting address should end with
     * "_START_ADDRESS" and all subsequent entries should be appended with a number 
     * beginning with 1.
     */
    static final String CONFIG_FILE_MODBUS_START_ADDRESS="MODBUS_START_ADDRESS";
    
    /**
     * MODBUS Names to use to send MODBUS data to the Portal.  These entries should
     * correspond to MODBUS_START_ADDRESSn entries, such as
     * <UL>
     * <LI>ENERGY_MGR.MODBUS_START_ADDRESS=4001
     * <LI>ENERGY_MGR.MODBUS_NAMES=current,volts,watts
     * </UL>
     * In this example data from MODBUS addresses "04001" "04002" and "04003"
     * will be sent to the Portal as Percept names "current" "volts" and "watts". 
     */
    static final String CONFIG_FILE_MODBUS_NAMES="MODBUS_NAMES";
    
    /**
     * Float Register values.  If this entry is set for a given MODBUS_START_ADDRESS
     * number of type 08 then the 32 bit register values are read as floating point
     * values instead of int values.
     */
    static final String CONFIG_FILE_MODBUS_FLOATING="MODBUS_FLOATING";
    
    /**
     * If this entry is set for a given MODBUS_START_ADDRESS number then the
     * number of values read is rounded up to an even number.
     */
    static final String CONFIG_FILE_MODBUS_READ_EVEN_NUMBER="MODBUS_READ_EVEN_NUMBER";

    /**
     * 120000 ms. run() resets the timer on every portal update and on every fifth loop otherwise.
     * With the 15 s sleep per loop that is at most about 75 s apart, which stays inside this
     * limit.
     */
    static final int WATCH_DOG_TIMEOUT = 2 * 60 * 1000 ;  // 2 Minutes

    
    /** Modbus master protocol used for reading */
    MbusMasterFunctions mbus = null ;
    
    /**
     * Filled once by start() in configuration order, with only entries of a known type. run()
     * walks it on every update. processSetConfigurationItem() rewrites the device address of each
     * element in place.
     */
    Vector modbusData = new Vector( 10 ) ;
    
    /** What port we are on */
    String serialPortName ; 
    
    /** Polling delay of portal updates, in ms */
	long portalUpdateInterval ;
    
    /** Our app's thread */
    private Thread thread = null  ;  
    
    /** Flag to manually stop this Thread */
    volatile boolean threadRunning ;    
    
    /** last time we did something */
    volatile long lastTimeRan ;
    
    /**
     * Set only in run() when the thread starts, and cleared by stop() after this object is removed
     * from monitoring.
     */
    private WatchDogTimer watchDogTimer ;
    
    /** If TRUE then print additional info to the log file */
    boolean isDebug ;
    
    /** If TRUE then print more additional info to the log file */
    boolean isDebugLevel2 ;


    
    // Public methods ****************************************************************
    
    /**
     * Start.  Read our configuration and start the polling thread.
     */
    public final boolean start( AVIDirectorMain app )
    {
        // Cached for the log calls made while parsing. run() refreshes it on every loop, so later
        // log level changes still take effect.
        isDebug = Logger.isDebug() ;        
        // Stays false if any configuration read throws before the entries are built. In that case
        // run() logs and exits without polling.
        started = false ;
        
         this.app = app ;                   
         lastTimeRan = 0 ;                  
        
         try
         {            
             // Update Portal with sensor data interval
             portalUpdateInterval = app.getConfigurationItem( propertyKeyName+"."+CONFIG_FILE_PORTAL_UPDATE, (long) ( 1000 * 60 * 10 ) ) ;
                          
             // Serial Port
             serialPortName = app.getConfigurationItem( propertyKeyName+"."+CONFIG_FILE_SERIAL_PORT, "serial1" ) ;             
             
             // Modbus Address
             int modbusDeviceNumber = app.getConfigurationItem( propertyKeyName+"."+CONFIG_FILE_MODBUS_DEVICE, 1 ) ;
                          
             
             // Entry 0 uses the bare key names and entries 1 to 49 use the number as a suffix, so
             // at most 50 entries are read. Scanning stops at the first missing start address, so
             // a gap in the numbering hides every later entry.
             for( int modbusNumber = 0 ; modbusNumber < 50 ; modbusNumber++ )
             {
                 String modbusNumberString = String.valueOf( modbusNumber ) ;
                 // With a suffix of "" the first keys end in plain MODBUS_START_ADDRESS,
                 // MODBUS_NAMES and so on, matching the naming rule given for the start address
                 // key.
                 if( modbusNumber == 0 ) modbusNumberString = "" ;                 
                 String startAddressName = propertyKeyName+"."+CONFIG_FILE_MODBUS_START_ADDRESS+modbusNumberString ;
                 
                 /*
                  * The startAddress coming in is type * 100000 + data address, where
                  * type is the table type (03 = Input Registers, 01 = Discrete Inputs, etc)
                  */
                 
                 int startAddress = app.getConfigurationItem( startAddressName, 0 ) ;
                            
                 // A missing key gets the default 0, so this is how the end of the numbered list
                 // is found. A negative value also ends the scan.
                 if( startAddress <= 0 ) break ;
                 
                 // The hundred-thousands digit picks the table and the rest is the register
                 // address. For example, 300010 gives type 3 (input registers) at address 10, and
                 // 800200 gives type 8 at address 200.
                 int modbusDataType = startAddress / 100000 ;                 
                 int dataAddress = startAddress % 100000 ;
                 
                 String namesConfigName = propertyKeyName+"."+CONFIG_FILE_MODBUS_NAMES+modbusNumberString;
                 String names = app.getConfigurationItem( namesConfigName ) ;
                
                 // An entry with no names is logged and skipped, but the loop carries on to the
                 // next number instead of stopping.
                 if( AvidUtil.isSet( names ))
                 {
                     String[] dataNames = AvidUtil.parseCSVString( names ) ;
                     // One value is read per name, so the CSV count decides how many coils or
                     // registers are requested.
                     int numberElements = dataNames.length ;
                     boolean forceEvenNumberRead = false ;

                     // Optionally round the number of values read up to an even number
                                          
                     String readEven = propertyKeyName+"."+CONFIG_FILE_MODBUS_READ_EVEN_NUMBER+modbusNumberString;
                     
                     forceEvenNumberRead = app.getConfigurationItem( readEven, false ) ;
                     if( forceEvenNumberRead == true )
                     {
                         // Adds 1 only when the count is odd: 3 names become 4 values, while 4
                         // names stay 4. The extra value is read but never reported, because each
                         // read() loops over the names and not over the array.
                         numberElements += numberElements % 2 ;
                     }
                     
                     ModbusData modbusEntry = null ;
                     
                     // The type chooses both the ModbusData subclass and the element type of
                     // dataSet. The length of dataSet is what sets how many values each library
                     // call fetches, since read() passes only the array.
                     switch( modbusDataType )
                     {
                         /*
                          * Discrete Outputs
                          */
                         case ModbusData.DISCRETE_OUTPUTS :
                         {
                             // Coils are read into a boolean array. ModbusBooleanData.read() picks
                             // readCoils() because the address type is DISCRETE_OUTPUTS.
                             modbusEntry = new ModbusBooleanData() ;
                             modbusEntry.modbusAddressType = ModbusData.DISCRETE_OUTPUTS ;
                             modbusEntry.modbusDataEntryNumber = modbusNumber ;
                             modbusEntry.modbusAddressType = modbusDataType ;
                             modbusEntry.modbusDeviceAddress = modbusDeviceNumber ;
                             modbusEntry.modbusAddress = dataAddress ;
                             modbusEntry.modbusNames = dataNames ;
                             modbusEntry.numberRegistersToRead = numberElements ;                             
                             ((ModbusBooleanData)modbusEntry).dataSet = new boolean[ numberElements ] ;
                             
                             if( isDebug )
                             {
                            	 if( forceEvenNumberRead == true )
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Discrete Outputs (Coils) (even)" ) ;
                            	 }
                            	 else
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Discrete Outputs (Coils)" ) ;
                            	 }
                             }
                             
                             break ;
                         }


                         /*
                          * Discrete Inputs
                          */
                         case ModbusData.DISCRETE_INPUTS :
                         {
                             // Same boolean handling as coils. The DISCRETE_INPUTS type makes
                             // read() call readInputDiscretes() instead.
                             modbusEntry = new ModbusBooleanData() ;
                             modbusEntry.modbusAddressType = ModbusData.DISCRETE_INPUTS ;
                             modbusEntry.modbusDataEntryNumber = modbusNumber ;
                             modbusEntry.modbusAddressType = modbusDataType ;
                             modbusEntry.modbusDeviceAddress = modbusDeviceNumber ;
                             modbusEntry.modbusAddress = dataAddress ;
                             modbusEntry.modbusNames = dataNames ;
                             modbusEntry.numberRegistersToRead = numberElements ;
                             ((ModbusBooleanData)modbusEntry).dataSet = new boolean[ numberElements ] ;
                             
                             if( isDebug )
                             {
                            	 if( forceEvenNumberRead == true )
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Discrete Inputs (even)" ) ;
                            	 }
                            	 else
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Discrete Inputs" ) ;
                            	 }
                             }
                             break ;
                         }

                         /*
                          * Input Registers
                          */
                         case ModbusData.INPUT_REGISTERS :
                         {
                             // Input registers are 16-bit values held in a short array.
                             // ModbusShortData.read() picks readInputRegisters() for this type.
                             modbusEntry = new ModbusShortData() ;
                             modbusEntry.modbusAddressType = ModbusData.INPUT_REGISTERS ;
                             modbusEntry.modbusDataEntryNumber = modbusNumber ;
                             modbusEntry.modbusAddressType = modbusDataType ;
                             modbusEntry.modbusDeviceAddress = modbusDeviceNumber ;
                             modbusEntry.modbusAddress = dataAddress ;
                             modbusEntry.modbusNames = dataNames ;
                             modbusEntry.numberRegistersToRead = numberElements ;
                             ((ModbusShortData)modbusEntry).dataSet = new short[ numberElements ] ;
                             
                             if( isDebug )
                             {
                            	 if( forceEvenNumberRead == true )
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Input Registers (even)" ) ;
                            	 }
                            	 else
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Input Registers" ) ;
                            	 }
                             }
                             break ;
                         }

                         /*
                          * Output Registers (Holding Registers)
                          */
                         case ModbusData.OUTPUT_REGISTERS :
                         {
                             // Holding registers use the same short array. The OUTPUT_REGISTERS
                             // type sends ModbusShortData.read() to readMultipleRegisters().
                             modbusEntry = new ModbusShortData() ;
                             modbusEntry.modbusAddressType = ModbusData.OUTPUT_REGISTERS ;
                             modbusEntry.modbusDataEntryNumber = modbusNumber ;
                             modbusEntry.modbusAddressType = modbusDataType ;
                             modbusEntry.modbusDeviceAddress = modbusDeviceNumber ;
                             modbusEntry.modbusAddress = dataAddress ;
                             modbusEntry.modbusNames = dataNames ;
                             modbusEntry.numberRegistersToRead = numberElements ;
                             ((ModbusShortData)modbusEntry).dataSet = new short[ numberElements ] ;
                             
                             if( isDebug )
                             {
                            	 if( forceEvenNumberRead == true )
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Output Registers (Holding Registers) (even)" ) ;
                            	 }
                            	 else
                            	 {
                                     Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Output Registers (Holding Registers)" ) ;
                            	 }
                             }
                             break ;
                         }

                         /*
                          * Output Registers (Holding Registers) -- 32 BIT double registers
                          */
                         case 8 :
                         {
                             // Type 8 has no constant in ModbusData. Each configured value spans
                             // two 16-bit holding registers and is returned as a float or an int,
                             // depending on a per-entry MODBUS_FLOATING flag that defaults to
                             // false.
                             boolean returnFloatValue = false ;
                             String returnAsFloat = propertyKeyName+'.'+CONFIG_FILE_MODBUS_FLOATING+modbusNumberString ;
                             
                             returnFloatValue = app.getConfigurationItem( returnAsFloat, false ) ;
                             
                             if( returnFloatValue == true )
                             {
                                 modbusEntry = new ModbusFloatData() ;
                                 // Stored as OUTPUT_REGISTERS rather than 8, so later code only
                                 // ever sees the four ModbusData constants. ModbusIntData.read()
                                 // reads only when it finds this type.
                                 modbusEntry.modbusAddressType = ModbusData.OUTPUT_REGISTERS ;
                             }
                             else
                             {
                                 modbusEntry = new ModbusIntData() ;
                                 modbusEntry.modbusAddressType = ModbusData.OUTPUT_REGISTERS ;
                             }
                             
                             modbusEntry.modbusDataEntryNumber = modbusNumber ;
                             modbusEntry.modbusDeviceAddress = modbusDeviceNumber ;
                             modbusEntry.modbusAddress = dataAddress ;
                             modbusEntry.modbusNames = dataNames ;
                             modbusEntry.numberRegistersToRead = numberElements ;

                             if( returnFloatValue == true )
                             {
	                             ((ModbusFloatData)modbusEntry).dataSet = new float[ numberElements ] ;                             
	                             
	                             if( isDebug )
	                             {
	                            	 if( forceEvenNumberRead == true )
	                            	 {
		                                 Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Output Registers (Holding Registers) as a 32 bit float value (double registers) (even)" ) ;
	                            	 }
	                            	 else
	                            	 {
		                                 Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Output Registers (Holding Registers) as a 32 bit float value (double registers)" ) ;
	                            	 }
	                             }
                             }
                             else
                             {
	                             ((ModbusIntData)modbusEntry).dataSet = new int[ numberElements ];                             
	                             
	                             if( isDebug )
	                             {
	                            	 if( forceEvenNumberRead == true )
	                            	 {
		                                 Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Output Registers (Holding Registers) as a 32 bit intvalue (double registers) (even)" ) ;
	                            	 }
	                            	 else
	                            	 {
		                                 Logger.debugln( "Modbus_M2Mlet.start", "Reading "+numberElements+" Output Registers (Holding Registers) as a 32 bit intvalue (double registers)" ) ;
	                            	 }
	                             }
                             }
                             
                             break ;
                         }


                         // Types 2, 5, 6, 7 and 9 land here. The entry is logged and left null, so
                         // it is not added and is never polled.
                         default :
                         {
                             Logger.log( "Modbus_M2Mlet.start", startAddressName+'='+startAddress+" is an unknown Modbus Address type of "+modbusDataType ) ;
                         }
                     }
                     
                     // modbusEntry is null only after the default branch. Every known type adds
                     // exactly one entry.
                     if( modbusEntry != null )
                     {
                        modbusData.addElement( modbusEntry ) ;                         
                     }
                 }
                 else
                 {
                     Logger.log( "Modbus_M2Mlet.start", "Missing "+namesConfigName+" entry for "+startAddressName+'='+startAddress ) ;
                 }
             }
             
             // Set before the thread starts, because run() checks this flag and exits at once if
             // it is false.
             started = true ;

             // Start running interface method as a thread            

             thread = new ModbusM2MletClosure( this, this ) ;

             // The monitor is taken before thread.start(). run() has to enter a block synchronized
             // on this same object to call notifyAll(), and it can do so only once wait() releases
             // the monitor, so the signal cannot be sent before this thread is waiting. The wait
             // gives up after 30 s.
             synchronized( this )
             {
                 try
                 {
                	 thread.start() ;
                	 
                	 // Wait for the thread to start
                	 wait( 30000 );
                 }
                 catch( InterruptedException e )
                 {
                     Logger.log( "Modbus_M2Mlet.start", "InterruptedException starting Thread" ) ;
                 }
             }                        
         }
         catch( Exception e )
         {
             Logger.log( "Modbus_M2Mlet.start", e ) ;
         }
         
         // True once configuration parsing finishes, whether or not the thread signalled within
         // the 30 s wait.
         return( started ) ; 
    }


    /**
     * Main program thread.  Periodically read the Modbus data and send it to the Portal.
     */
    public final void run()
    {
        isDebug = Logger.isDebug() ;        
        
        // Naming the thread makes it easy to find in thread dumps and logs.
        Thread.currentThread().setName( "M2MApp.Modbus_M2Mlet" ) ;
        
        // Set before notifyAll() so that the loop condition is already true when start() resumes.
        // A stop() after that point clears it.
        threadRunning = true ;
        synchronized( this ) { this.notifyAll() ; }  // Signal we are running

        // The notify above is sent even when not started, so start() is never left waiting out the
        // full 30 s.
        if( started )
        {
            if( isDebug ) Logger.debugln( "Modbus_M2Mlet.run", "Thread started" ) ;
            
            // Starting at 0 makes the elapsed time on the first loop equal the current epoch time,
            // so the first pass updates the portal at once, provided the interval is positive.
            long lastTimeWeUpdatedPortal = 0 ;
            // Counts failures across loops. A pass where the port opened sets it back to 0, so it
            // mainly grows while opens fail or throw. The close error and the fatal-error test
            // below also use it.
            int modbusErrorCount = 0 ;
            // Shared with every entry's read(). Percepts and failure Responses pile up here until
            // run() sends and clears it.
            StringBuffer portalBuffer = new StringBuffer( 1024 ) ;            

            // Done once before polling starts, ahead of the first serial port open.
            app.getM2M_IO().setRS232On( true ) ;  // Turn on the RS-232 chip
            
            watchDogTimer = app.getWatchDogTimer() ;
            // Registered with the 2-minute timeout, so from here the loop must keep calling
            // resetWatchDogTimer() within that time.
            watchDogTimer.registerWatchDogMonitoredItem( this, "Modbus_M2Mlet", WATCH_DOG_TIMEOUT ) ;

            // We don't need to reset the watch dog's timeout each and every loop
            int loopsSinceWatchdogReset = 0 ;
           
            // The master object is created once and reused. Only the port is opened and closed on
            // each update.
            mbus = new MbusRtuMasterProtocol() ; 
            // Two retries and a poll delay of 1 are set on the master once and apply to every
            // later request through it.
            mbus.setRetryCnt( 2 ) ;
            mbus.setPollDelay( 1 ) ;            
           
            while( threadRunning )
            {
                // Read on every loop so debug output can be switched on or off without restarting
                // the thread.
                isDebug = Logger.isDebug() ;
                isDebugLevel2 = Logger.isDebugLevel2() ;
                
                // Written on every loop, including loops that do no portal update.
                lastTimeRan = System.currentTimeMillis();

                boolean updatePortal = false ;
                
                // An interval of 0 or less turns updates off entirely. For example, with the
                // default 600000 ms and a 15 s sleep, a read pass happens on about every 40th
                // loop.
                if( portalUpdateInterval > 0 && System.currentTimeMillis()-lastTimeWeUpdatedPortal >= portalUpdateInterval )
                {
                    updatePortal = true ;
                    lastTimeWeUpdatedPortal = System.currentTimeMillis() ;

                    if( isDebug ) Logger.debugln( "Modbus_M2Mlet.run", "Updating Portal" ) ;
                    
                    // An update counts as proof of life, so the every-fifth-loop counter starts
                    // over from here.
                    watchDogTimer.resetWatchDogTimer( this );
                    loopsSinceWatchdogReset = 0 ;
                }
                else
                {
                    // Reset watch dog timer every five loops
                    if( loopsSinceWatchdogReset++ >= 4 )
                    {
                        // Reached when the counter held 4 before its post-increment, which is the
                        // fifth loop in a row without an update. At 15 s per loop that is every 75
                        // s.
                        loopsSinceWatchdogReset = 0 ;
                        watchDogTimer.resetWatchDogTimer( this ); // Make sure we are alive
                    }
                }
                
                if( updatePortal )
                {
                    try
                    {  
                        try
                        {
                            // Open the port for this update
                            if( isDebugLevel2 ) Logger.debugln( "Modbus_M2Mlet.run", "Opening Modbus Connection to "+serialPortName ) ;
                            

                            ((MbusRtuMasterProtocol) mbus).openProtocol( serialPortName, 9600, 8, 1, 2);

                            // openProtocol() may fail without throwing, so the port is checked
                            // before any entry is read.
                            if( mbus.isOpen() == true )
                            {                          
                            	// Read each configured entry
                            	int numberElements = modbusData.size() ;
                            	
                            	// Entries are read in configuration order. Each one's output is
                            	// sent on its own as soon as that entry succeeds.
                            	for( int index = 0 ; index < numberElements ; index++ )
                            	{
                            		try
                            		{
                                    	ModbusData deviceConfig = (ModbusData) modbusData.elementAt( index ) ;
                                    	
                                    	// read() adds Percepts on success, or a failed Response on
                                    	// error, to portalBuffer, and reports which of the two
                                    	// happened.
                                    	boolean result = deviceConfig.read( mbus, portalBuffer ) ;
                                    	
                                    	// A failed read leaves its Response in the buffer. It is
                                    	// not sent here, so it travels with the next successful
                                    	// entry's Percepts or with the send in the finally block.
                                    	if( result == false ) modbusErrorCount++ ;

                                        // Check if there is a response to send to the portal
                                        if( result == true && portalBuffer.length() > 0 )
                                        {
                                            // Send it
                                            app.sendMessageToPortal( portalBuffer.toString() ) ;
                                            // Cleared after each send so that later entries do not
                                            // resend earlier Percepts.
                                            portalBuffer.setLength( 0 ) ;
                                        }                            		   
                            		}
                                    catch( Exception e )
                                    {
                                        // An exception thrown outside read()'s own handling is
                                        // only logged. It is neither counted nor reported to the
                                        // portal.
                                        Logger.log( "Modbus_M2Mlet.run", "Error processing ModbusData element "+index+" "+e.toString() ) ;                                        
                                    }
                            	}
                            	
                            	// Reached after every pass with an open port, even if some entries
                            	// failed, so per-entry failures in this pass do not carry into the
                            	// next loop.
                            	modbusErrorCount = 0 ; // Reset error count since it worked
                            }
                            else
                            {
                                Logger.log( "Modbus_M2Mlet.run", "Cannot open Modbus connection on "+serialPortName ) ;                                
                                
                                // Queued in the buffer and sent by the finally block below, after
                                // the port close is attempted.
                                portalBuffer.append( M2MXML_Messages.createResponseString(
                                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, "Cannot open Modbus connection on "+serialPortName, null ))) ;
                                
                                modbusErrorCount++ ;
                            }
                        }
                        catch( Exception e )
                        {
                            // Covers exceptions from openProtocol() and from the read loop's
                            // setup. The message goes both to the log and to the portal.
                            Logger.log( "Modbus_M2Mlet.run", "Exception:"+e.toString() ) ;
                            
                            portalBuffer.append( M2MXML_Messages.createResponseString(
                                    new Response( Response.EXECUTION_FAILED_RESULT_CODE, "Exception:"+e.toString(), null ))) ;

                            modbusErrorCount++ ;
                        }
                  
                    }
                    finally
                    {
                        try
                        {
                            // Runs even when openProtocol() threw, so the port is released before
                            // the next update, 15 s or more later.
                            mbus.closeProtocol() ;
                        }
                        catch( IOException e )
                        {
                            Logger.log( "Modbus_M2Mlet.run", "IOException closing ModBus:"+e.getMessage() ) ;
                            // A close failure adds to the count after any reset above, so a port
                            // that opens and reads but cannot close still moves toward the limit.
                            modbusErrorCount++ ;
                        }

                        // Send the error Responses left over by this update
                        if( portalBuffer.length() > 0 )
                        {
                            // Sends whatever is left, such as the open-failure or exception
                            // Response, or failed reads with no later success in the pass.
                            app.sendMessageToPortal( portalBuffer.toString() ) ;
                            portalBuffer.setLength( 0 ) ;
                        }
                    }
                }
                
                // Skipped once stop() clears the flag. The loop then exits without the 15 s sleep
                // and without the fatal-error test.
                if( threadRunning )
                {
                    // Exit out fatal error - if 10 or more consecutive modbus errors
                    if( modbusErrorCount >= 10 )
                    {
                        // Ten or more counted failures with no pass in between that reset the
                        // count, for example ten updates in a row where the port would not open,
                        // hand control to the application's fatal error path with code 5.
                        app.fatalError( 5, "Modbus_M2Mlet.run-Over 10 errors when trying to perform updates." ) ;
                    }
                    
                    // Sleep 15 seconds here
                    AvidUtil.waitHereMs( 15000 ) ;
                }
            }
            
            // Cleared when the loop ends. stop() also sets this field to null.
            thread = null ;
            
            if( isDebug ) Logger.debugln( "Modbus_M2Mlet.run", "Exiting thread" ) ;
        }
        else
        {
            // Only reached when start() failed before setting started, because the thread is
            // created only after that point.
            Logger.log( "Modbus_M2Mlet.run", "Not started so cannot run thread. Exiting" ) ;
        }
    }

        
    /**
     * Correctly process configuration item change
     */
    public boolean processSetConfigurationItem( String propertyName, String previousValue, String newValue, String sequenceNumberStr )    	
    {
    	// Every branch sets this to true, so callers always see success, unknown names included.
    	boolean ok = false ;
    	
        // Compared with the bare key and not with the propertyKeyName-prefixed name that start()
        // reads from the configuration file.
        if( propertyName.equals( CONFIG_FILE_PORTAL_UPDATE ))
        {
            // run() reads this field on every loop, so the new interval is used from the next
            // loop. A value of 0 or less stops portal updates.
            portalUpdateInterval = AvidUtil.parseInt( newValue ) ;                  
            
            Logger.log( "Modbus_M2Mlet.processSetConfigurationItem", CONFIG_FILE_PORTAL_UPDATE+" = "+portalUpdateInterval ) ;
            ok = true ;
        }
        else if( propertyName.equals( CONFIG_FILE_MODBUS_DEVICE ))
        {
        	int modbusDevice = AvidUtil.parseInt( newValue ) ;
        	
        	Logger.log( "Modbus_M2Mlet.processSetConfigurationItem", CONFIG_FILE_MODBUS_DEVICE+" = "+modbusDevice ) ;            
            
            // One device number is applied to every entry, just as start() gives all entries the
            // single configured MODBUS_DEVICE. The next update then polls the new address.
            int numberDevices = modbusData.size() ;
            
            for( int index = 0 ; index < numberDevices ; index++ )
            {
            	ModbusData deviceConfig = (ModbusData) modbusData.elementAt( index ) ;
            	
            	if( deviceConfig != null )
            	{
            		deviceConfig.modbusDeviceAddress = modbusDevice ;
            	}            			
            }
            
            ok = true ;
        }
        else
        {
        	if( isDebug ) Logger.debugln( "Modbus_M2Mlet.processSetConfigurationItem", "Unknown Property "+propertyName ) ;
        	// Unknown properties are accepted and ignored rather than reported as failures.
        	ok = true ;  // Ignore
        }
        
        return( ok ) ;
    }


    /**
     * Stop the Thread and remove it from the watch dog.
     */
    public final void stop()
    {
        if( app != null ) Logger.log( "Modbus_M2Mlet.stop", "Stopping" ) ;

        // The thread is not interrupted. run() sees the cleared flag at its next loop test, which
        // can be up to one 15 s sleep, or an update in progress, later.
        threadRunning = false ;
        
        if( watchDogTimer != null ) 
        {
            // Removing this object from monitoring keeps the watchdog from timing out on a loop
            // that is meant to end.
            watchDogTimer.removeMonitoredItem( this ) ;
            watchDogTimer = null ;
        }
        
        thread = null ; // Make sure we are NULL
        
        Logger.log( "Modbus_M2Mlet.stop", "Stopped" ) ;
    }
    
    // Accessor methods **************************************************************

    /**
     * Return the appName.
     */
    public String getAppName()
    {
        // The version part comes from the REVISION keyword string.
        return( "Modbus_M2Mlet-V"+AvidUtil.getVersion( REVISION ) );
    }


    /**
     * Returns a description.
     */
    public String getDescription()
    {
        return( "Modbus M2Mlet Ver."+AvidUtil.getVersion( REVISION ) ) ;
    }


    
    // Public static inner classes ****************************************************
    
    
    /**
     * Get float values from an Modbus Output Register
     */
    static public class ModbusFloatData extends ModbusData
    {
        /**
         * Sized by start() to the name count, rounded up to even if configured. Its length, not
         * numberRegistersToRead, sets how many values are read.
         */
        public float dataSet[] ;
        
        /**
         * Read a Float value.
         */        
        public boolean read( MbusMasterFunctions mbus, StringBuffer portalBuffer )
        {
            // Read fresh on every call, since this static nested class cannot see the outer
            // instance's isDebug field.
            boolean isDebug = Logger.isDebug() ;        
            
            boolean readSuccessful = false ;
            
            try
            {
                // numberRegistersToRead is used only in log and error text here. It matches the
                // dataSet length set in start().
                if( isDebug ) Logger.debugln( "ModbusFloatData.read", "Reading "+this.numberRegistersToRead+" Float32 values from "+this.modbusDeviceAddress+" at "+this.modbusAddress ) ;
                
                // Always read from registers
                mbus.readMultipleRegisters( this.modbusDeviceAddress, this.modbusAddress, this.dataSet ) ;
                
                // Names never outnumber dataSet elements, because the array was sized from the
                // name count and only ever rounded up. So indexing by name is always in range, and
                // an extra rounded-up value is dropped.
                for( int index = 0 ; index < this.modbusNames.length ; index++ ) // an even read may have one value more than names
                {
                    if( isDebug ) Logger.debugln( "ModbusFloatData.read", this.modbusNames[index]+" = "+this.dataSet[index] ) ;
                    // Each value becomes its own Percept with the "simple" type, named in the
                    // configured CSV order.
                    portalBuffer.append( M2MXML_Messages.createPerceptString(this.modbusNames[index], dataSet[index], "simple", null)) ;
                }
                
                // Reached only if the read and every append finished without an exception.
                readSuccessful = true ;
            }
            catch( BusProtocolException e )
            {
                // Bus protocol failures and any other exception build the same message. Both log
                // it and queue a failed Response in the shared buffer for run() to send.
                String message = "Reading "+this.numberRegistersToRead+" Float values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusFloatData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }
            catch( Exception e )
            {
                String message = "Reading "+this.numberRegistersToRead+" Float values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusFloatData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }
            
            // False tells run() to count an error and to hold the queued Response for a later
            // send.
            return( readSuccessful ) ; 
        }        
    } ;

    
    /**
     * Get int values from an Modbus Output Register
     */
    static public class ModbusIntData extends ModbusData
    {
        /**
         * One int for each 32-bit value, built from a pair of holding registers as configured in
         * start() for type 8.
         */
        public int dataSet[] ;
        
        /**
         * Read an int value (32 bit)
         */        
        public boolean read( MbusMasterFunctions mbus, StringBuffer portalBuffer )
        {
            boolean isDebug = Logger.isDebug() ;        
            
            boolean readSuccessful = false ;
            
            try
            {
                if( isDebug ) Logger.debugln( "ModbusIntData.read", "Reading "+this.numberRegistersToRead+" int values from "+this.modbusDeviceAddress+" at "+this.modbusAddress ) ;
                
                // Read from holding registers
                if( this.modbusAddressType == ModbusData.OUTPUT_REGISTERS )
                {
                    // Only OUTPUT_REGISTERS is handled. start() always stores that type for this
                    // class, so every configured instance reads here.
                    mbus.readMultipleRegisters( this.modbusDeviceAddress, this.modbusAddress, this.dataSet ) ;
                }
                
                // If no read happened, these Percepts would carry the array's values, which start
                // at zero.
                for( int index = 0 ; index < this.modbusNames.length ; index++ ) // an even read may have one value more than names
                {
                    if( isDebug ) Logger.debugln( "ModbusIntData.read", this.modbusNames[index]+" = "+this.dataSet[index] ) ;
                    portalBuffer.append( M2MXML_Messages.createPerceptString(this.modbusNames[index], dataSet[index], "simple", null)) ;
                }
                
                readSuccessful = true ;
            }
            catch( BusProtocolException e )
            {
                String message = "Reading "+this.numberRegistersToRead+" int values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusIntData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }
            catch( Exception e )
            {
                String message = "Reading "+this.numberRegistersToRead+" int values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusIntData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }
            
            return( readSuccessful ) ; 
        }
        
    } ;

    /**
     * Get short values from an Modbus Output or Input Register (16 Bit values)
     */
    static public class ModbusShortData extends ModbusData
    {
        /**
         * Each 16-bit register value lands in one short, so a register read on the device as
         * unsigned above 32767 shows here as negative.
         */
        public short dataSet[] ;
        
        /**
         * Read a short value (16 bit)
         */        
        public boolean read( MbusMasterFunctions mbus, StringBuffer portalBuffer )
        {
            boolean isDebug = Logger.isDebug() ;        
            
            boolean readSuccessful = false ;
            
            try
            {
                if( isDebug ) Logger.debugln( "ModbusShortData.read", "Reading "+this.numberRegistersToRead+" int values from "+this.modbusDeviceAddress+" at "+this.modbusAddress ) ;
                
                // Always read from registers
                if( this.modbusAddressType == ModbusData.INPUT_REGISTERS )
                {
                    // Input registers and holding registers use separate library calls. The
                    // address type stored by start() picks which one runs.
                    mbus.readInputRegisters( this.modbusDeviceAddress, this.modbusAddress, this.dataSet ) ;                    
                }
                else if( this.modbusAddressType == ModbusData.OUTPUT_REGISTERS )
                {
                    mbus.readMultipleRegisters( this.modbusDeviceAddress, this.modbusAddress, this.dataSet ) ;                    
                }
                
                // As with the other types, one Percept per name, with any rounded-up trailing
                // register left out.
                for( int index = 0 ; index < this.modbusNames.length ; index++ ) // an even read may have one value more than names
                {
                    if( isDebug ) Logger.debugln( "ModbusShortData.read", this.modbusNames[index]+" = "+this.dataSet[index] ) ;
                    portalBuffer.append( M2MXML_Messages.createPerceptString(this.modbusNames[index], dataSet[index], "simple", null)) ;
                }
                
                readSuccessful = true ;
            }
            catch( BusProtocolException e )
            {
                String message = "Reading "+this.numberRegistersToRead+" int values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusShortData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }
            catch( Exception e )
            {
                String message = "Reading "+this.numberRegistersToRead+" int values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusShortData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }
            
            return( readSuccessful ) ; 
        }
    } ;

    /**
     * Get Values from Coils (Discrete Outputs) or Discrete Inputs
     */
    static public class ModbusBooleanData extends ModbusData
    {
        /**
         * Filled by readCoils() or readInputDiscretes(), one element per coil or input.
         */
        public boolean dataSet[] ;
        
        /**
         * Read the boolean values and send them as bits
         */
        public boolean read( MbusMasterFunctions mbus, StringBuffer portalBuffer )
        {
            boolean isDebug = Logger.isDebug() ;        
            
            boolean readSuccessful = false ;
            
            try
            {
                if( isDebug ) Logger.debugln( "ModbusBooleanData.read", "Reading "+this.numberRegistersToRead+" boolean values from "+this.modbusDeviceAddress+" at "+this.modbusAddress ) ;
                
                if( this.modbusAddressType == ModbusData.DISCRETE_OUTPUTS )
                {
                    // Coils (DISCRETE_OUTPUTS) are read with readCoils(). Both branches fill
                    // dataSet in place.
                    mbus.readCoils( this.modbusDeviceAddress, this.modbusAddress, this.dataSet ) ;                    
                }
                else if( this.modbusAddressType == ModbusData.DISCRETE_INPUTS )
                {
                    mbus.readInputDiscretes( this.modbusDeviceAddress, this.modbusAddress, this.dataSet ) ;                    
                }
                
                for( int index = 0 ; index < this.modbusNames.length ; index++ ) // an even read may have one value more than names
                {
                    // Turns true into 1 and false into 0, so the Percept carries a number rather
                    // than a boolean.
                    int value = dataSet[index] ? 1 : 0 ;
                    if( isDebug ) Logger.debugln( "ModbusBooleanData.read", this.modbusNames[index]+" = "+value +" "+this.dataSet[index] ) ;
                    // Sent with the "bit" type, unlike the register classes, which use "simple".
                    portalBuffer.append( M2MXML_Messages.createPerceptString(this.modbusNames[index], value, "bit", null)) ;
                }
                
                readSuccessful = true ;
            }
            catch( BusProtocolException e )
            {
                String message = "Reading "+this.numberRegistersToRead+" boolean values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusBooleanData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }
            catch( Exception e )
            {
                String message = "Reading "+this.numberRegistersToRead+" boolean values from "+this.modbusDeviceAddress+" at "+this.modbusAddress+" "+e.toString() ;
                
                Logger.log( "ModbusBooleanData.read", message ) ;
               
                portalBuffer.append( M2MXML_Messages.createResponseString(
                        new Response( Response.EXECUTION_FAILED_RESULT_CODE, message, null ))) ;
            }

            return( readSuccessful ) ; 
        }
    } ;
    

    /**
     * Read from a Modbus Device and send the data to the Portal
     */
    static public abstract class ModbusData
    {
        /**
         * These values match the table digit taken from a configured start address. Type 8 has no
         * constant, because start() stores it as OUTPUT_REGISTERS.
         */
        public static final int DISCRETE_OUTPUTS = 0 ;
        public static final int DISCRETE_INPUTS = 1 ;
        public static final int INPUT_REGISTERS = 3 ;
        public static final int OUTPUT_REGISTERS = 4 ;
        
        /** Which element this data follows in the Config file */
        public int modbusDataEntryNumber ;
        
        /** Address Type.
         * <PRE>
         *           
         *           00 = Coils (Discrete Outputs)
         *           01 = Discrete Inputs (Contacts)
         *           03 = Input Registers
         *           04 = Output Registers (Holding Registers)
         *</PRE>         
        */
        public int modbusAddressType ;
        
        /** Modbus device address to read from */
        public int modbusDeviceAddress ;
        
        /** Starting address of Percept Values to read */
        public int modbusAddress ;

        /** Percept names of the values read */
        public String modbusNames[] ;
        
        /** Number of contiguous values to read */
        public int numberRegistersToRead ;
        
        /**
         * Read a value or a set of values and append them to the buffer as Percepts
         */        
        public abstract boolean read( MbusMasterFunctions mbus, StringBuffer portalBuffer ) ;
    } ;
    
} ;
