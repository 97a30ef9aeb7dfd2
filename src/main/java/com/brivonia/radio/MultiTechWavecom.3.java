package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.Queue;
import com.dalsemi.system.ArrayUtils;

import java.io.IOException;

public class MultiTechWavecom extends AT_Radio_Modem implements ADRadio, ADConstants
{

    // Member Variables
    String  serverIPAddress;
    int     serverPortAddress;
    String  serverSMSNumber;
    int     registrationMode;
    String  preferredCarrier;

    String  serverHttpSendPage;
    boolean serverHttpUseHttp11;
    boolean serverHttpSendUserAgent;

    boolean useSMS;
    boolean useHTTP;
    boolean gprsModem;
    boolean cdmaModem;
    Queue   receivedMsgQueue = new Queue(64);

    private Object serverSpinLock = new Object();

    Message lastSMSMessage;

    private volatile boolean newSIMInserted;

    /////
    //
    //  Setting Registration / Network
    //
    /////

    public boolean setRegistrationMode(int mode, String carrier, boolean wait)
    {
        boolean result = false;

        try
        {
            String preferred = "";

            if (!gprsModem)
            {
                if (cdmaModem && !isStarted())
                {
                    Logger.log("MultiTechWavecom.setRegistrationMode", "Cannot set Registration status until Radio has been started");
                }
            }
            else
            {
                // automatic registration uses no preferred carrier
                boolean automatic = false;

                switch (mode)
                {
                    case 1:
                        break;

                    case 2:
                    case 4:
                        mode = 4;
                        break;

                    default:
                        if (isStarted())
                        {
                            if (mode == 5)
                            {
                                result = sendRadioCommandToActiveRadio("MultiTechWavecom.setRegistrationMode", "AT+COPS=0".getBytes(), wait, (wait ? 30000 : 10000), 1);
                                Logger.log("MultiTechWavecom.setRegistrationMode", "Set automatic network registration");
                            }
                            else
                            {
                                Logger.log("MultiTechWavecom.setRegistrationMode", "Using automatic registration (default)");
                            }
                        }
                        else
                        {
                            Logger.log("MultiTechWavecom.setRegistrationMode", "Cannot set Registration status until Radio has been started");
                        }

                        mode = 0;
                        automatic = true;
                        break;
                }

                if (!automatic)
                {
                    preferred = carrier.trim();

                    if (isStarted())
                    {
                        int carrierNum = AvidUtil.parseInt(preferred);

                        if (carrierNum == Integer.MAX_VALUE)
                        {
                            result = sendRadioCommandToActiveRadio("MultiTechWavecom.setRegistrationMode", ("AT+COPS=" + mode + ",0,\"" + preferred + '\"').getBytes(), wait, (wait ? 30000 : 10000), 1);
                        }
                        else
                        {
                            result = sendRadioCommandToActiveRadio("MultiTechWavecom.setRegistrationMode", ("AT+COPS=" + mode + ",2," + carrierNum).getBytes(), wait, (wait ? 30000 : 10000), 1);
                        }

                        if (mode == 1)
                        {
                            Logger.log("MultiTechWavecom.setRegistrationMode", "Set manual registration on carrier " + preferred);
                        }
                        else
                        {
                            Logger.log("MultiTechWavecom.setRegistrationMode", "Set manual/automatic registration on carrier " + preferred);
                        }
                    }
                    else
                    {
                        Logger.log("MultiTechWavecom.setRegistrationMode", "Cannot set Registration status until Radio has been started");
                    }
                }
            }

            this.registrationMode = mode;
            this.preferredCarrier = preferred;
        }
        catch (Exception ex)
        {
            Logger.debugln("MultiTechWavecom.setRegistrationMode", "Exception setting mode to " + mode + " for carrier " + carrier, ex);
        }

        return result;
    }

    /////
    //
    // Network Connection Methods
    //
    /////
    public boolean isRadioReady()
    {
        return !newSIMInserted && super.isRadioReady();
    }

    public boolean startNetworkConnection()
    {
        boolean result = false;
        isDebug = Logger.isDebug();

        if (isPPPUp())
        {
            result = true;
        }
        else
        {
            if (!isStarted())
            {
                if (start(null, null))
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.startNetworkConnection", "Started Correctly");
                    }
                }
                else
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.startNetworkConnection", "Start Failed");
                    }
                }
            }

            if (isStarted())
            {
                result = startPPP();
            }
        }

        return result;
    }

    public boolean stopNetworkConnection()
    {
        isDebug = Logger.isDebug();

        if (socketOpen)
        {
            try
            {
                closeSocket();
            }
            catch (RadioException ex)
            {
                Logger.log("MultiTechWavecom.stopNetworkConnection", ex);
            }
        }

        if (isPPPUp())
        {
            stopPPP();
        }

        return true;
    }

    public boolean isNetworkActive()
    {
        return isPPPUp();
    }

    /////
    //
    // Network Connection SMS Methods
    //
    /////
    public Message getLastSMSMessage()
    {
        Message msg = lastSMSMessage;
        lastSMSMessage = null;
        return msg;
    }

    public boolean sendSMSMessage(String phoneNum, String msgStr) throws IOException
    {
        isDebug = Logger.isDebug();

        boolean sendStatus = false;

        if (isDebug)
        {
            Logger.debugln("MultiTechWavecom.sendSMSMessage", "SMS to " + phoneNum + " Msg=" + msgStr);
        }

        int length = msgStr.length();

        // Shorten SMS Message.
        if (length > 160)
        {
            msgStr = msgStr.substring(0, 160);
            Logger.log("MultiTechWavecom.sendSMSMessage", "WARNING, SMS shortened from " + length + " to 160 chars. Msg=" + msgStr);
        }

        StringBuffer AtCommand = new StringBuffer(240);

        AtCommand.append("AT+CMGS=\"");
        AtCommand.append(phoneNum).append('\"').append('\r');
        AtCommand.append(msgStr);
        AtCommand.append('\32');

        try
        {
            sendStatus = sendRadioCommandToActiveRadio("MultiTechWavecom.sendSMSMessage", AtCommand.toString().getBytes(), true, 15000, 3);

            if (isDebug)
            {
                if (sendStatus)
                {
                    Logger.debugln("MultiTechWavecom.sendSMSMessage", "SMS send successfully, SMS#=" + radioStatus.lastSMSMessageSentNum);
                }
                else
                {
                    Logger.debugln("MultiTechWavecom.sendSMSMessage", "ERROR, SMS not sent successfully");
                }
            }
        }
        catch (Exception ex)
        {
            Logger.log("MultiTechWavecom.sendSMSMessage", ex);
        }

        AtCommand = null;
        return sendStatus;
    }

    /////
    //
    // RSSI Method Signal Strength
    //
    /////
    public synchronized int getRSSI()
    {
        isDebug = Logger.isDebug();

        // Default to -1.
        radioStatus.rssi = -1;

        try
        {
            if (sendRadioCommandToActiveRadio("MultiTechWavecom.getRSSI", "AT+CSQ".getBytes(), true, 10000, 2))
            {
                if (radioStatus.rssi != -1)
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.getRSSI", radioName + " RSSI=" + radioStatus.rssi);
                    }

                    // call the Status observers with new RSSI value
                    updateRadioModemListenerRadioStatus(radioStatus, 3);
                }
                else
                {
                    if (isDebug)
                    {
                        Logger.debugln("MultiTechWavecom.getRSSI", "Error reading RSSI for " + radioName);
                    }
                }
            }
            else
            {
                Logger.log("MultiTechWavecom.getRSSI", "ERROR sending command to Radio to read RSSI");
            }
        }
        catch (Exception ex)
        {
            Logger.log("MultiTechWavecom.getRSSI", ex);
        }

        return radioStatus.rssi;
    }

    public String getStatusString()
    {
        StringBuffer strRadioStatus = new StringBuffer(80);
        return strRadioStatus.toString();
    }

    public boolean dialPPPConnectionToRadio()
    {
        boolean dialStatus = false;
        isDebug = Logger.isDebug();

        if (gprsModem || cdmaModem)
        {
            if (isRadioReady())
            {
                try
                {
                    // enter command mode before dialing
                    dialStatus = enterCommandMode(true);

                    if (dialStatus && !isPPPAbort())
                    {
                        int dialCount = 0;

                        do
                        {
                        	if(dialCount > 0){
                        		AvidUtil.waitHere(pppConnectTime);	
                        	}
                        	
                            if (gprsModem)
                            {
                                dialStatus = sendRadioCommand("MultiTechWavecom.dialPPPConnectionToRadio", ("ATD" + pppPhoneNumber).getBytes(), RADIO_CONNECT_RESPONSE, pppDialTime);
                            }
                            else // cdma
                            {
                                // dial and hope for a connect response
                            	dialStatus = sendRadioCommand("MultiTechWavecom.dialPPPConnectionToRadio", ("ATD" + pppPhoneNumber).getBytes(), RADIO_CONNECT_RESPONSE, pppDialTime);
                            }

                            dialCount++;
                            pppStartTimer = 0;                        	
                            
                            if (isDebug)
                            {
                                Logger.debugln("MultiTechWavecom.dialPPPConnectionToRadio", "Connect Status=" + dialStatus + " attempt #" + dialCount);
                            }

                            // keep on trying unless we get an abort signal,
                            // we made the connection, or we tried enough times.
                        }
                        while (!dialStatus && !isPPPAbort() && dialCount < 3);
                    }
                    else
                    {
                        Logger.log("MultiTechWavecom.dialPPPConnectionToRadio", "Modem not responding, cannot connect");
                    }
                }
                catch (IOException ex)
                {
                    Logger.log("MultiTechWavecom.dialPPPConnectionToRadio", ex);
                }

            }

            else
            {
                if (isDebug)
                {
                    Logger.debugln("MultiTechWavecom.dialPPPConnectionToRadio", "Not in range or radio not enabled - Cannot connect");
                }
            }
        }
        else
        {
            if (isDebug)
            {
                Logger.debugln("MultiTechWavecom.dialPPPConnectionToRadio", "Not GPRS or CDMA modem - don't know how to dial");
            }
        }

        return dialStatus;
    }

    /* 
     * (non-Javadoc)
     * @see com.brivonia.radio.ADRadio#receiveDataString()
     */
    public final String receiveDataString()
    {
        return receiveDataString(0);
    }

    public final String receiveDataString(int timeout)
    {
        String dataStr = null;

        Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
        if (message != null)
        {
            dataStr = message.getDataString();
        }

        return dataStr;
    }

    public final int receiveDataByteArray(byte[] bytes, int offset, int maxLength)
    {
        return receiveDataByteArray(bytes, offset, maxLength, 0);
    }

    public final int receiveDataByteArray(byte[] bytes, int offset, int maxLength, int timeout)
    {
        int len = 0;
        Message message = (Message) receivedMsgQueue.waitUntilGet(timeout);
        if (message != null)
        {
            byte[] sourceBytes = message.getDataBuffer();

            if (sourceBytes != null)
            {
                len = sourceBytes.length;

                if (len <= maxLength)
                {
                    ArrayUtils.arraycopy(sourceBytes, 0, bytes, offset, len);
                }
                else
                /* len > maxLength */
                {
                    ArrayUtils.arraycopy(sourceBytes, 0, bytes, offset, maxLength);
                }
            }
        }
        return len;
    }

    public final boolean sendDataString(String dataStr)
    {
        isDebug = Logger.isDebug();

        boolean sendStatus = false;

        setLed(1);

        if (useHTTP)
        {
            String responseStr = null;

            try
            {
                if (isDebug)
                {
                    Logger.debugln("MultiTechWavecom.sendDataString", "Using TCPIP Server=" + serverIPAddress + ':' + serverPortAddress + serverHttpSendPage + " dataStr=" + dataStr);

                }

                if (isRadioReady())
                {
                    // Start PPP Network.
                    sendStatus = startPPP(3, 10);

                    if (sendStatus)
                    {
                        sendStatus = false;

                        // START ACTIVE SOCKET ---
                        synchronized (serverSpinLock)
                        {

                            responseStr = performHTTPGet(serverIPAddress, serverPortAddress, serverHttpSendPage, AvidUtil.escapeURLchars(dataStr.trim()), null, serverHttpUseHttp11,
                                    serverHttpSendUserAgent);

                            if (responseStr != null)
                            {
                                if (isDebug)
                                {
                                    Logger.debugln("MultiTechWavecom.sendDataString", "Server returned=" + responseStr);
                                }

                                Message message = new Message();
                                message.setDataString(responseStr);
                                receivedMsgQueue.add(message);
                                sendStatus = true;
                            }
                            else
                            {
                                if (isDebug)
                                {
                                    Logger.debugln("MultiTechWavecom.sendDataString", "Nothing returned");
                                }
                                sendStatus = false;
                            }

                            // send complete
                            radioStatus.updateLastCommunicationsTimestamp();
                        }
                    }
                    else
                    {
                        if (isDebug)
                        {
                            Logger.debugln("MultiTechWavecom.sendDataString", "PPP didn't start");
                        }
                    }
                }
                else
                {
                    if (isDebug)
                    {
                        Logger.debug("MultiTechWavecom.sendDataString", "Cannot start PPP Network connection ");
                        if (newSIMInserted)
                            Logger.debug("New SIM inserted; ");

                        if (!radioStatus.radioEnabled)
                            Logger.debugln("Radio not enabled; ");
                        if (!radioStatus.inRange)
                            Logger.debugln("Out of range; ");
                        Logger.debugln();
                    }
                    AvidUtil.waitHere(15);
                }
            }
            catch (RadioException ex)
            {
                Logger.log("MultiTechWavecom.sendDataString", "RadioException sending", ex);
            }
            catch (Exception ex)
            {
                Logger.log("MultiTechWavecom.sendDataString", "Exception sending", ex);
            }
            finally
            {
                try
                {
                    if (communicator != null)
                    {
                        // only stop the PPP Connection if there's no messages left to send...

                        if (communicator.getSendQueueSize() <= 1)
                        {
                            if (isServerM2mxmlPollingEnabled())
                            {
                                AvidUtil.waitHere(5);
                                pollM2mxmlServer();
                            }

                            stopPPP(pppHangTime);
                        }
                    }
                    else
                    {
                        // Shutdown the PPP network after a delay.
                        stopPPP(pppHangTime);
                    }
                }
                catch (Exception ex)
                {
                    Logger.log("MultiTechWavecom.sendDataString", "Closing socket", ex);
                }
            }
        }
        else if (useSMS)
        {
            if (isDebug)
            {
                Logger.debugln("MultiTechWavecom.sendDataString", "Using SMS Server#=" + serverSMSNumber + " dataStr=" + dataStr);
            }

            try
            {
                sendStatus = sendSMSMessage(serverSMSNumber, dataStr);
                radioStatus.updateLastCommunicationsTimestamp();
            }
            catch (Exception ex)
            {
                Logger.log("MultiTechWavecom.sendDataString", "Sending SMS", ex);
            }
        }

        setLed(2);
        return sendStatus;

    }

    /* 
     * (non-Javadoc)
     * @see com.brivonia.radio.ADRadio#sendDataByteArray(byte[])
     */
    public final boolean sendDataByteArray(byte[] bytes)
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.brivonia.radio.ADRadio#getMaximumMessageSize()
     */
    public int getMaximumMessageSize()
    {
        if (useSMS)
        {
            if (gprsModem)
            {
                return 160;
            }
            else if (cdmaModem)
            {
                return 120;
            }
            else
            {
                return 140;
            }
        }

        return -1;
    }
}
