package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.Queue;
import com.brivonia.avidirector.ThreadStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * RADIO DRIVER FOR MULTITECH CELLULAR MODEM, WAVECOM CHIPSET
 */
public  class MultiTechWavecom extends AT_Radio_Modem
    implements ADRadio, ADConstants 
{
 
    /**
     * Modem phone number
     */
    String phoneNumber;
    
    /**
     * Server IP address configured for cellular modem
     */
    String serverIPAddress;
    
    /** 
     * Server PORT configured for cellular modem 
     */
    int serverPortAddress;
    
    /**
     * APN - Carrier APN 
     */
    String carrierAPN;     // AT+CGDCONT=1,"IP","apn_name",,0,0

    /**
     * CSCA - Carrier SMS service center
     */
    String carrierSMSC;    // AT+CSCA="+1xxxxxxxxxx"

    /**
     * Server SMS number
     */
    String serverSMSNumber;

    /**
     * HTTP page used for sending messages to server
     */
    String serverHttpSendPage;

    /**
     * Configuration flag for HTTP1.1 usage
     */
    boolean serverHttpUseHttp11;

    /**
     * Configuration flag indicating HTTP USER-AGENT should be sent in HTTP header
     */
    boolean serverHttpSendUserAgent;


    /**
     * HTTP page used to poll server for messages (M2MXML format)
     */
    String serverHttpM2mxmlPollPage;

    /**
     * Milliseconds between server polls
     */
    long serverM2mxmlPollTime;

    /**
     * Server M2MXML Polling thread
     */
    ServerM2MXMLPollingThread serverM2MmxmlPollingThread;

    /**
     * Server M2MXML Polling enabled
     */
    volatile boolean serverM2mxmlPollingEnabled;

    /**
     * Shoulder tap UDP port
     */
    int udpShoulderTapPort;

    /**
     * Configuration flag to use SMS messages
     */
    boolean useSMS;

    /**
     * Configuration flag to use HTTP messages
     */
    boolean useHTTP;

    /**
     * SIM Card PIN1
     */
    String simPin1;

    /**
     * SIM Card PIN2
     */
    String simPin2;
    
    /**
     * WIND status of the radio
     */
    public volatile int windStatus;

    /**
     * Last CME error code
     */
    public volatile int errorCME;

    /**
     * Collected cell site DATA
     */
    public CellSiteData cellSiteData;

    /**
     * Modem status messages
     */
    public String[] modemStatusMessage; 

    /**
     * Queue containing pending received messages
     */
    Queue receivedMsgQueue = new Queue(64);

    /**
     * Event counter of non-error events
     */
    private volatile int infoEventCounter;

    /**
     * Event counter of error events
     */
    private volatile int errorEventCounter;

    /**
     * Last message received
     */
    Message lastSMSMessage;

    /**
     * Gets a verbose expanded text string error message from a cell error
     * code
     * @param errorCode Error code number
     * @return String describing the error
     */
    private String getCommonErrorString(
        int errorCode)
    {
        switch (errorCode) {
            case 1: return "Unassigned (unallocated) number";
            case 8: return "Operator determined barringr";
            case 10: return "Call barred";
            case 21: return "Short message transfer rejected";
            case 27: return "Destination out of service";
            case 28: return "Unidentified subscriber";
            case 29: return "Facility rejected";
            case 30: return "Unknown subscriber";
            case 38: return "Network out of order";
            case 41: return "Temporary failure";
            case 42: return "Congestion";
            case 47: return "Resources unavailable, unspecified";
            case 69: return "Requested facility not implemented";
            case 81: return "Invalid short message transfer reference value";
            case 95: return "Invalid message, unspecified";
            case 96: return "Invalid manditory information";
            case 97: return "Message type not existant or not implemented";
            case 98: return "Message not compatible with short message transfer state";
            case 99: return "Information element not existant or not implemented";
            case 111: return "Protocol error, unspecified";
            case 127: return "Internetworking unspecified";

            case 500: return "Unknown Error";
            case 512: return "MM establishment failure (for SMS)";
            case 513: return "Lower layer failure (for SMS)";
            case 514: return "CP error (for SMS)";

            case 515: return "Please wait, Init or Command processing in progress. Retry later";
            case 517: return "SIM Toolkit not supported";
            case 518: return "SIM Toolkit indication not received";
            case 519: return "Reset the product to activate";
            case 520: return "Automatic abort for an incoming call";

            case 526: return "PIN deactivation forbidden with this SIM card";
            case 527: return "Please wait, RR or MM is busy. Retry later";
            case 528: return "Location update failure. Emergency calls only";
            case 529: return "PLMN selection failure. Emergency calls only";

            case 531: return "SMS not sent. Number not in phonebook and FDN lock is enabled";
            case 532: return "The embedded application is activated so the objects Flash are not erased";
            case 533: return "Missing or Unknown APN";
        }

        return "Unknown Error #" +errorCode;
    }


    /**
     * Sends a radio command to the modem, retrying while the radio reports
     * that it is not ready (CME error 515).
     * @param commandCharBuf Command as a char buffer (string)
     * @param commandByteBuf Command line as byte array
     * @param responseCharBuf Response to compare
     * @param expectedResponse Expected response to command
     * @param msTimeout Timeout in milliseconds
     * @param retryWaitingTime Time to wait between attempts in milliseconds
     * @param maxRetries Maximum number of attempts
     * @return Flag set true if correct response received
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
                String commandCharBuf,
                byte[] commandByteBuf,
                byte[] responseCharBuf,
                byte[] expectedResponse,
                int msTimeout,
                int retryWaitingTime,
                int maxRetries)
		throws IOException
	{
        isDebug = Logger.isDebug();

        Logger.isDebugLevel2();

        int currentTry = 0;
        long nextWatchdogTimeReset = System.currentTimeMillis() + 60000;
        boolean isRadioBusy = false;
        boolean isCmmand_OK = false;

        do {
            errorCME = 0;

            // send command to modem
            isCmmand_OK = sendRadioCommand(
                    commandCharBuf,
                    commandByteBuf,
                    responseCharBuf,
                    null,
                    expectedResponse,
                    true,
                    msTimeout,0);

            // Only retry when the radio reports it is not ready
            if (!isCmmand_OK){

                if (errorCME != 515) return isCmmand_OK;

                // RADIO NOT READY .. so waiting a few seconds and then try again
                if (isDebug) Logger.debugln("MultiTechWavecom.sendRadioCommandWaitingUntilRadioReady",
                                     "RADIO NOT READY. Waiting " +retryWaitingTime +" ms. Attempt #" +currentTry);
                isRadioBusy = true;

                AvidUtil.waitHereMs(retryWaitingTime);

                errorEventCounter--;

                if (System.currentTimeMillis() > nextWatchdogTimeReset ){
                    if (watchDogTimer != null) watchDogTimer.resetWatchDogTimer(this);
                    nextWatchdogTimeReset = System.currentTimeMillis() + 60000;
                }
            }

            // keep trying response until 515 error disappears
        } while ( !isCmmand_OK && (++currentTry < maxRetries) );
               
        if (isRadioBusy) {
            infoEventCounter++;
        }
               
        return isCmmand_OK;
	}

    /**
     * Command overload for special cases
     * @param commandCharBuf Command as a char buffer (string)
     * @param commandByteBuf Command as a byte array sent to modem
     * @param retryWaitingTime Time to wait
     * @param maxRetries Number of retries
     * @return true if radio responds with OK
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
        String commandCharBuf,
        byte[] commandByteBuf,
        int retryWaitingTime,
        int maxRetries) throws IOException
    {
       return sendRadioCommandWaitingUntilRadioReady(commandCharBuf, commandByteBuf, null, COMMAND_OK, defaultCommandResponseTimeout, retryWaitingTime, maxRetries);
    }

    /**
     * Command overload for special cases
     * @param commandCharBuf Command as a char buffer (string)
     * @param commandByteBuf Command as a byte array sent to modem
     * @return true if radio responds with OK
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
        String commandCharBuf,
        byte[] commandByteBuf
        ) throws IOException
    {
       return sendRadioCommandWaitingUntilRadioReady(
               commandCharBuf,
               commandByteBuf,
               null,
               COMMAND_OK,
               defaultCommandResponseTimeout,
               15000,
               maxRadioNotReadyErrors);
    }


    /**
     * Command overload for special cases
     * @param commandCharBuf Command as a char buffer (string)
     * @param commandByteBuf Command as a byte array sent to modem
     * @param timeout Timeout in ms
     * @return true if radio responds with OK
     * @throws IOException
     */
    public boolean sendRadioCommandWaitingUntilRadioReady(
        String commandCharBuf,
        byte[] commandByteBuf,
        int timeout
        ) throws IOException
    {
       return sendRadioCommandWaitingUntilRadioReady(commandCharBuf,
               commandByteBuf,
               null,
               COMMAND_OK,
               timeout,
               15000,
               maxRadioNotReadyErrors);
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phn)
    {
        phoneNumber = phn;
    }

    /**
     * Returns the GPRS Carrier APN
     */
    public String getGPRSCarrierAPN()
    {
        return carrierAPN;
    }

    /**
     * Sets the GPRS Carrier APN
     * @param apn Carrier APN
     */
    public void setGPRSCarrierAPN(String apn)
    {
        carrierAPN = apn;

        if(isStarted()){
            try {
                String tmp = "AT+CGDCONT=1,\"IP\",\""+carrierAPN+"\",,0,0";
                sendRadioCommandToActiveRadio("MultiTechWavecom.setGPRSCarrierAPN"
                    ,tmp.getBytes(), false, 30000, 2);
            } catch (Exception e) {
                Logger.debugln("MultiTechWavecom.setGPRSCarrierAPN", e);
            }
        }
    }

    /**
     * Returns the carrier SMSC number
     */
    public String getCarrierSMSC()
    {
        return carrierSMSC;
    }

    /**
     * Sets the carrier SMSC number for default sending SMS
     * @param carrierSMSC Carrier SMSC number
     */
    public void setCarrierSMSC(String carrierSMSC)
    {
        this.carrierSMSC = carrierSMSC;
        if (AvidUtil.isSet(this.carrierSMSC) && !this.carrierSMSC.startsWith("+")){
            this.carrierSMSC = "+" +this.carrierSMSC;
        }

        if(isStarted()){
            try {
                sendRadioCommandToActiveRadio("MultiTechWavecom.setGPRSCarrierAPN"
                    ,("AT+CSCA=\""+this.carrierSMSC+"\"").getBytes(), false, 30000, 2);
            } catch (Exception e) {
                Logger.debugln("MultiTechWavecom.setGPRSCarrierAPN", e);
            }
        }
    }


    /**
     * Retrieves the Server IP Address
     * @return Server IP Address string
     */
    public String getServerIPAddress()
    {
        return serverIPAddress;
    }

    /**
     * Sets the Server IP Address
     */
    public void setServerIPAddress(String address)
    {
        serverIPAddress = address;
    }

    public int getServerPortAddress()
    {
        return serverPortAddress;
    }

    public void setServerPortAddress(int address)
    {
        serverPortAddress = address;
    }

    /**
     * Gets the Server HTTP sending page
     */
    public String getServerHttpPage()
    {
        return serverHttpSendPage;
    }

    /**
     * Sets the Server HTTP sending page
     */
    public void setServerHttpPage(String page)
    {
        serverHttpSendPage = page;
    }

    /**
     * Sets the flag to use HTTP/1.1
     */
    public void setServerHttpUseHttp11(boolean b)
    {
            serverHttpUseHttp11 = b;
    }

    /**
     * Sets the Server HTTP flag to send USER-AGENT
     */
    public void setServerHttpSendUserAgent(boolean b)
    {
            serverHttpSendUserAgent = b;
    }

    public String getServerSMSNumber()
    {
        return serverSMSNumber;
    }

    public void setServerSMSNumber(String smsNumber)
    {
        serverSMSNumber = smsNumber;
    }

   /**
     * Gets the Server HTTP M2MXML polling page
     */
    public String getServerHttpM2mxmlPollPage()
    {
        return serverHttpM2mxmlPollPage;
    }

    /**
     * Sets the Server HTTP M2MXML polling sending page
     */
    public void setServerHttpM2mxmlPollPage(String page)
    {
        serverHttpM2mxmlPollPage = page;
    }

    /**
     * Gets the Server M2MXML Polling time in milliseconds
     */
   public long getServerM2mxmlPollTime()
   {
        return serverM2mxmlPollTime;
   }

   /**
    * Sets the Server M2MXML Polling time in milliseconds
    */
   public void setServerM2mxmlPollTime(long ms)
   {
        serverM2mxmlPollTime = ms;
   }

    /**
     * Gets the UDP PORT to listen to for shoulder tap
     */
    public int getUdpShoulderTapPort()
    {
        return udpShoulderTapPort;
    }

    /**
     * Sets the UDP PORT to listen to for shoulder tap
     */
    public void setUdpShoulderTapPort(int port)
    {
        udpShoulderTapPort = port;
    }


    /**
     * Sets the flag to enable/disable sending messages via SMS
     */
    public void setUseSMS(boolean use)
    {
        useSMS = use;
    }


    /**
     * Sets the flag to enable/disable sending messages via HTTP
     */
    public void setUseHTTP(boolean use)
    {
        useHTTP = use;
    }

    /**
     * Returns the SIM card PIN value if PIN locked
     */
    public String getSimPIN1()
    {
        return simPin1;
    }

    /**
     * Set the SIM card PIN if PIN locked
     * @param pin String containing PIN numbers to unlock SIM Card
     */
    public void setSimPIN1(String pin)
    {
        simPin1 = pin;
    }


    /**
     * Returns the SIM card PIN value if PIN locked
     */
    public String getSimPIN2()
    {
        return simPin2;
    }

    /**
     * Set the SIM card PIN if PIN locked
     * @param pin String containing PIN numbers to unlock SIM Card
     */
    public void setSimPIN2(String pin)
    {
        simPin2 = pin;
    }

    /**
     * Returns the WIND status of the radio
     */
    public int getWindStatus()
    {
        return windStatus;
    }

    /**
     * Collected data on cell site location of radio modem
     */
    public CellSiteData getCellSiteData()
    {
        return cellSiteData;
    }

    /**
     * Returns the modem status messages
     */
    public String[] getModemStatusMessage()
    {
        return modemStatusMessage;
    }

    /**
     * Sets the modem status messages
     */
    public void setModemStatusMessage(String[] modemStatusMessage)
    {
        this.modemStatusMessage = modemStatusMessage;
    }

    /**
     * Class for handling messages received from shoulder tap messages via UDP
     */
    static class UdpShoulderTapThread extends ThreadStatus
    {
    	DatagramSocket datagramSocket;
    	DatagramPacket datagramPacket;

    	private  int udp_timeout;
        private volatile boolean runThread;
        private final  MultiTechWavecom owner;
        private volatile long lastTimeRan;
        byte buffer[];


        public UdpShoulderTapThread(MultiTechWavecom ownerObj)
        {
        	this.owner = ownerObj;
    		datagramSocket = null; 
    		datagramPacket = null;
    		udp_timeout = 300000;

    	    buffer = new byte[512];

            lastTimeRan = 0;
        }

        public UdpShoulderTapThread(MultiTechWavecom ownerObj, int udp_timeout)
        {
            this.owner = ownerObj;

    		datagramSocket = null; 
    		datagramPacket = null;
    		this.udp_timeout = udp_timeout;
    		
    	    buffer = new byte[512];

            lastTimeRan = 0;
        }

        /**
         * Runs the thread
         */
        public void run()
        {
            boolean isDebugLevel2;
            owner.isDebug = Logger.isDebug();
            isDebugLevel2 = Logger.isDebugLevel2();

            // useHTTP flag controls pulling/pushing data from HTTP server, udpShoulderTapPort = 0 means no listener
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run",
                                           "UDPShoulderTap");

        	if (owner.useHTTP){
        
        		if(owner.udpShoulderTapPort > 0){
        		    runThread=true;
        			setName("MultiTech.UdpShoulderTapThread");
    
        			while(runThread){
        			    
                        owner.isDebug = Logger.isDebug();
            			isDebugLevel2 = Logger.isDebugLevel2();
    
                        lastTimeRan = System.currentTimeMillis();
        			    
        			    try {
    
                            if (owner.startPPP(3,10)){
        					    owner.setLed(1);
        
        					    owner.setKeepPPPUp(true);
        
        						if (owner.checkUpdateDynDNS()){
        
                                    owner.updateDynDNSServer();
        						} 
                                    
        						else {
        						    AvidUtil.waitHereMs(300);
                                }
        
                                if(isDebugLevel2)
                                    Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run", "Listening for UDP messages on port " +owner.udpShoulderTapPort
                                             +" timeout=" +udp_timeout);

                                  // Creating listener socket
                                  datagramSocket = new DatagramSocket(owner.udpShoulderTapPort); 

                                  if(udp_timeout > 0)
                                  	datagramSocket.setSoTimeout(udp_timeout); // ms.

                                owner.setLed(2);       
 
                                // preparing packet buffer
                                datagramPacket = new DatagramPacket(buffer, buffer.length);
                                // waitng for packets
                                datagramSocket.receive(datagramPacket);
                                    
                                if(datagramPacket.getLength() > 0){
                                    
                                    // packet was received
											owner.setLed(1);
                                    
                                    String dataTmp = new String(buffer, 0, datagramPacket.getLength());

                                    String sender = datagramPacket.getAddress().toString();
                                    
                                    Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", "Received from "+
                                    		   sender+":"+
                                    		   datagramPacket.getPort()+
                                    		   ": "+dataTmp);
 
                                    // Adding M2MXML message to queue
                                    if(dataTmp.indexOf("<msg") >= 0){

											Message cloneMsg = new Message();
                                        
                                        cloneMsg.setSender(sender);
                                        cloneMsg.setDataBuffer(dataTmp.getBytes());

                                        // adding message to queue 
                                        owner.receivedMsgQueue.add(cloneMsg);
                                        
                                        // notify any waiting thread for an unsolicited response
                                        owner.lastSMSMessage = cloneMsg;

                                        synchronized(owner.lastSMSMessage){
                                            owner.lastSMSMessage.notifyAll();
                                        }

                                    } else {
                                            // poll the server for messages
											owner.pollM2mxmlServer();
                                    }
                                    owner.setLed(2);
                                }
                                
                                else {
                                    // No data packet received
                                    
                                	if(owner.isDebug) 
                                        Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run", "Empty packet received");
                                }
                                
            				} else {
                                if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run"
                                                        ,"Error starting PPP connection, retrying in 60 seconds");
                                        AvidUtil.waitHere(60);
            				}
        				  } catch (IOException ex){
        					  
        					  // do nothing, timeout
        					  if(isDebugLevel2)
                                  Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run","Timeout");
        					  
        					  
        				  } catch (Exception ex){
        				        Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", ex);
        				  } finally {

            				    if(datagramSocket != null){
            					    // release socket
            						datagramSocket.close();
                                    datagramSocket = null;
            					} 

                                datagramPacket = null;
                          }
                    }

                    synchronized (this) {
                        this.notifyAll();
                    }

        		} else { 
                        Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", "SERVER_M2MXML_UDP_PORT must be a valid port number to start UDPListener");
                        }
            } else {
                    Logger.log("MultiTechWavecom.UdpShoulderTapThread.run", "Server M2MXML Polling is valid only for TCPIP connections");
            }

            owner.serverM2MmxmlPollingThread = null;

            // Bring PPP connection back down if up 
            if( owner.isPPPUp() ){
                owner.stopPPP();
            }

            if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.run", "Ended");
        }

        /**
         * Stops thread and waits for it to end up to 30 seconds
         */
        public void stopThread()
        {
            owner.isDebug = Logger.isDebug();
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.UdpShoulderTapThread.stopThread", "Stopping UDP Listener");
                runThread=false;

           if(datagramSocket != null){
            	try{
					datagramSocket.setSoTimeout(1000);
            		datagramSocket.close();
    	        } catch (SocketException e){}
            } 

    	      synchronized (this) {
                try { 
                    this.wait(30000);
                } 
                    catch (IllegalMonitorStateException e){
                        Logger.log("MultiTechWavecom.UdpShoulderTapThread.stopThread", "IllegalMonitorStateException in synchronized wait");
                    }
            
                    catch ( InterruptedException ex ){
                        Logger.log("MultiTechWavecom.UdpShoulderTapThread.stopThread", "InterruptedException stopping Thread");
                    }
            }
        }

        /**
         * Returns get status text for the UDP listener thread
         * @return String with thread status text
         */
        public String getThreadStatus()
        {
            StringBuffer statusBuf = new StringBuffer(80);
            statusBuf.append("runThread=").append(runThread);
            statusBuf.append(" Listening on UDP IP ").append(owner.networkIPAddressStr)
            		 .append(" port ").append(owner.udpShoulderTapPort)
            		 .append(" timeout=").append(udp_timeout);

            if (lastTimeRan > 0){
                statusBuf.append(" Last ran ")
                        .append((System.currentTimeMillis()-lastTimeRan)/1000)
                        .append(" sec ");
            }

            return statusBuf.toString();
        }

        /**
         * Returns the time the thread last ran, in milliseconds
         * @return Time of the last run
         */
        public long getLastTimeThreadRan()
        {
            return lastTimeRan;
        }



    }

    /**
     * Class for polling a server for messages to download
     */
    static class ServerM2MXMLPollingThread extends ThreadStatus
    {
        private volatile boolean runThread;
        private volatile long lastTimeRan;
        private final  MultiTechWavecom owner;

        ServerM2MXMLPollingThread(MultiTechWavecom ownerObj)
        {
            owner = ownerObj;
        }

        /**
         * Runs the thread
         */
        public void run()
        {
            owner.isDebug = Logger.isDebug();
            Logger.isDebugLevel2();

            // useHTTP flag controls pulling/pushing data from HTTP server, serverM2mxmlPollTime = 0 means no polling
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.ServerM2MXMLPollingThread.run",
                                           "Polling server");

                if (owner.useHTTP){
                        if (owner.serverM2mxmlPollTime > 0){
                            runThread=true;
                            setName("MultiTech.ServerM2MXMLPollingThread");
        
                            while(runThread && owner.serverM2mxmlPollingEnabled){
        
                                lastTimeRan = System.currentTimeMillis();
        
                                try {
                                    // Poll server
        
                                    owner.pollM2mxmlServer();
        
                                    // Delay until next poll
                                    if (runThread){
                                        long endTime = System.currentTimeMillis() + owner.serverM2mxmlPollTime;
        
                                        do {
                                            AvidUtil.waitHere(10);
        
                                        } while (runThread && endTime > System.currentTimeMillis());
                                    }
                                } catch (Exception ex){
                                    Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.run", ex);
                                } 
                            }

                            synchronized (this) {
                                this.notifyAll();
                            }

                        } else { 
                                Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.run", "SERVER_M2MXML_POLL_TIME must to non zero to start polling");
                        }
                } else {
                        Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.run", "Server M2MXML Polling is valid only for TCPIP connections");
                }

                runThread = false;
                owner.serverM2MmxmlPollingThread = null;
            if (owner.isDebug) Logger.debugln("MultiTechWavecom.ServerM2MXMLPollingThread.run", "Ended");
        }

        /**
         * Stops thread and waits for it to end up to 30 seconds
         */
        public void stopThread()
        {
            owner.isDebug = Logger.isDebug();
                if (owner.isDebug) Logger.debugln("MultiTechWavecom.ServerM2MXMLPollingThread.stopThread", "Stopping Server polling");

                runThread=false;

                synchronized (this) {
                    try { 
                        this.wait(30000);
                    } 
                        catch (IllegalMonitorStateException e){
                            Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.stopThread", "IllegalMonitorStateException in synchronized wait");
                        }
                
                        catch ( InterruptedException ex ){
                            Logger.log("MultiTechWavecom.ServerM2MXMLPollingThread.stopThread", "InterruptedException stopping Thread");
                        }
                }
        }

        /**
         * Returns get status text for the server poller thread
         * @return String with thread status text
         */
        public String getThreadStatus()
        {
            StringBuffer statusBuf = new StringBuffer(80);
            statusBuf.append("runThread=").append(runThread);
            statusBuf.append(" Polling every ").append(owner.serverM2mxmlPollTime/1000)
                        .append(" sec ");
            if (lastTimeRan > 0){
                statusBuf.append(" Last ran ")
                        .append((System.currentTimeMillis()-lastTimeRan)/1000)
                        .append(" sec ");
            }

            return statusBuf.toString();
        }

        /**
         * Returns the time the thread last ran, in milliseconds
         * @return Time of the last run
         */
        public long getLastTimeThreadRan()
        {
            return lastTimeRan;
        }
    }
}
