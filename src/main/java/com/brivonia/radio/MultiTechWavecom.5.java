package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.Queue;

import java.io.IOException;
import java.io.InputStream;

public class MultiTechWavecom extends AT_Radio_Modem implements ADRadio, ADConstants {
    String phoneNumber;
    String carrierSMSC;
    String simSMSC;
    String defaultSMSStore;
    int newSmsMessageMode;
    public volatile int windStatus;      // Last WIND update
    boolean initializeRadio;
    public volatile int errorCMS;
    public volatile int errorCME;
    public volatile int errorCEER;
    public CellSiteData cellSiteData;
    public String[] modemStatusMessage;  // Last status message  <command, argument>
    boolean gprsModem;
    boolean cdmaModem;
    Queue receivedMsgQueue = new Queue(64);
    private volatile int eventCounter;
    private volatile int infoEventCounter;
    private volatile int errorEventCounter;
    Message lastSMSMessage;
    private volatile boolean newSIMInserted;
    String simCcid;
    String softwareRevision;

    public int modemStatus(String statusLine, final InputStream input) {
        // This routine is started from the AT_Radio_Modem read loop.
        // When an AT command produces multiple lines of output or
        // when the modem spawns a spurious message to the AT response port,
        // we can process those extra messages here.
        // This method must be quick and exit as soon as is possible.
        // The read loop here has a high-level of BLOCKING and cannot be
        // relied upon for critical operations.

        isDebug = Logger.isDebug();
        final boolean detailedStatus = Logger.isDebugLevel2();
        final String cmdName = "MultiTechWavecom.modemStatus";
        int returnBytes = 0;
        int colon = 0;
        int lastQuote = 0;
        String cmd = null;
        String arg = null;
        String[] svars = null;
        int messageNumber = 0;

        try {
            colon = statusLine.indexOf(':');
            if (colon > 0) {
                eventCounter++;
                cmd = statusLine.substring(0, colon).trim().toUpperCase();
                arg = (colon < statusLine.length()) ? statusLine.substring(colon + 1).trim() : "";

                if ((cmd.equals("CMT") || cmd.equals("CMGR") || cmd.equals("CBM") || cmd.equals("CMGL"))) {
                    try {
                        performingCriticalATCommand = true;
                        setLed(1);

                        svars = AvidUtil.parseCSVString(arg);
                        Message message = new Message();
                        // If it is a message from CMGL, the message number will be the first field in arg
                        if (cmd.equals("CMGR")) {
                            // CMGR has an empty field in front of the arguments
                            message.setSender(AvidUtil.unquoteString(svars[1]));
                        } else if (cmd.equals("CMGL") && svars.length >= 3) {
                            messageNumber = AvidUtil.parseInt(AvidUtil.unquoteString(svars[0]));
                            message.setSender(AvidUtil.unquoteString(svars[2])); //phone number
                        } else {
                            message.setSender(AvidUtil.unquoteString(svars[0]));  //first one is phone number
                        }


                        // Read the rest of the line to get the message.
                        byte[] buf = new byte[256];
                        int bytesRead = AvidUtil.readBytesUntilChar(input, buf, '\r', 3000);
                        returnBytes += bytesRead + 1;
                        if (bytesRead > 1) {
                            message.setDataBuffer(buf, 0, bytesRead - 1); // we're not checking for null terminator

                            if (isDebug) Logger.debugln();
                            if (isDebug) {
                                Logger.debugln(cmdName, "STATUS " + cmd + " =" + arg + " sender=" + message.getSender() + " message=" + message.getDataString());
                            } else {
                                Logger.log(cmdName, "SMS Received from " + message.getSender() + " message=" + message.getDataString());
                            }

                            if (cmd.equals("CMT") || cmd.equals("CMGR") || cmd.equals("CMGL")) {
                                // Place the message in an internal queue for later processing
                                receivedMsgQueue.add(message);
                                lastSMSMessage = message;
                                radioStatus.updateLastCommunicationsTimestamp();
                                synchronized (lastSMSMessage) {
                                    lastSMSMessage.notifyAll();
                                }

                                if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                                    for (int n = 0; n < radioModemListenerList.size(); ++n) {
                                        RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                                        l.smsMessage(message);
                                    }
                                }
                            }

                            if ((input.available() > 0)) { //remove the 0x0a (linefeed) byte from the input stream
                                input.read();
                            }

                            if (newSmsMessageMode == 2) {
                                if (cmd.equals("CMT")) {
                                    if (isDebug) Logger.debugln(cmdName, "Acknowledging SMS");
                                    sendByteswithEOL(cmdName, "AT+CNMA".getBytes());
                                }
                            }

                        } else {
                            // No Message.
                            if (isDebug) {
                                Logger.debugln();
                                Logger.debugln(cmdName, "STATUS CMT New SMS =" + arg + " but no message");
                            } else {
                                Logger.log(cmdName, "SMS Received from " + message.getSender() + " but no data received");
                            }
                        }

                        // Need to delete the SMS message.
                        if (messageNumber > 0) {
                            sendByteswithEOL(cmdName, ("AT+CMGD=" + messageNumber).getBytes());
                        } else {
                            sendByteswithEOL(cmdName, "AT+CMGD=1,1".getBytes());
                        }
                    } finally { // Unlock PPP
                        performingCriticalATCommand = false;
                        setLed(2);
                    }

                } else  if (cmd.equals("CMGS")) { // message has been sent to cellular carrier
                    if (isDebug) Logger.debugln(cmdName, "CMGS SMS Message #" + arg);
                    int num = AvidUtil.parseInt(arg);
                    if (num != Integer.MAX_VALUE) {
                        synchronized (radioStatus) {
                            radioStatus.lastSMSMessageSentNum = num;
                            radioStatus.notifyAll();
                        }
                    }

                } else  if (cmd.equals("CDS")) { // SMS has been received by destination
                    if (isDebug) Logger.debugln(cmdName, "CDS SMS Status = "+arg);

                } else  if (cmd.equals("CDSI")) { // SMS has a status report
                    if (isDebug) Logger.debugln(cmdName, "CDSI SMS Status Report = "+arg);

                } else  if (cmd.equals("CIMI")) { // Requested IMSI
                    radioStatus.imsi = arg;
                    if (isDebug) Logger.debugln(cmdName, "CIMI IMSI = " + radioStatus.imsi);
                    synchronized (radioStatus) {
                        radioStatus.notifyAll();
                    }

                } else  if (cmd.equals("CSMP")) {
                    if (isDebug) Logger.debugln(cmdName, "CSMP Status = " + arg);

                } else  if (cmd.equals("CMTI")) { // New SMS Message Received

                    try {
                        performingCriticalATCommand = true;
                        Logger.log(cmdName, "CMTI Status = " + arg);
                        // The string looks like:  +CMTI: "SM1",15,KB
                        //                     or   +CMTI: "SM",3
                        // Find the '"'
                        lastQuote = arg.indexOf("\",");

                        if (lastQuote >= 0) {
                            try {
                                // The message number is the last number
                                messageNumber = Integer.parseInt(arg.substring(lastQuote + 2));
                                int lastStart = arg.indexOf("\"");
                                if ((lastStart >= 0) && (lastStart < lastQuote)) {
                                    String regTest = arg.substring(lastStart + 1, lastQuote);

                                    // regTest is the message store that received the message
                                    if (AvidUtil.isSet(regTest) && (!defaultSMSStore.equals(regTest) || (messageNumber >= 3))) {
                                        if (isDebug) {
                                            Logger.debugln(cmdName, "Changing default SMS message store to " + regTest);
                                        }

                                        defaultSMSStore = regTest;
                                        sendByteswithEOL(cmdName, ("AT+CPMS=\"" + defaultSMSStore + '\"').getBytes());
                                    }
                                }

                                // List all the new messages
                                sendByteswithEOL(cmdName, "AT+CMGL=\"ALL\"".getBytes());
                            } catch (NumberFormatException nfe) {
                                Logger.log(cmdName, "Cannot read message number in " +
                                                        arg.substring(lastQuote + 4));
                            } catch (Exception e) {
                                Logger.log(cmdName, "Handling SMS message "+arg);
                            }
                        }

                    } finally { // Unlock PPP
                        performingCriticalATCommand = false;
                    }

                } else if (cmd.equals("CCID")) {
                    simCcid = arg;
                    Logger.log(cmdName, "SIM CCID = "+simCcid);

                } else  if (cmd.equals("CSMS")) { // Message Service State
                    if (isDebug) Logger.debugln(cmdName, "CSMS SMS Message Status = " + arg);

                } else  if (cmd.equals("CPMS")) { // Select SMS Message Storage
                    if (isDebug) Logger.debugln(cmdName, "CPMS SIM Message Store = " + arg);

                } else  if (cmd.equals("CSQ")) {

                    String rssi[] = AvidUtil.parseCSVString(arg);
                    if (rssi.length >= 1) {
                        int csqValue = AvidUtil.parseInt(rssi[0]);
                        if (csqValue != Integer.MAX_VALUE) {
                            if ((csqValue != -1) && (csqValue != 99)) {
                                if ((csqValue >= 0) && (csqValue <= 31)) {
                                    radioStatus.rssi = (csqValue * 3);

                                } else if ((csqValue >= 75) && (csqValue <= 105)) {
                                    radioStatus.rssi = 3 * (105 - csqValue);

                                } else {
                                    radioStatus.rssi = csqValue;
                                }

                                if (isDebug) {
                                    Logger.debugln(cmdName, "RSSI/CSQ=" + csqValue + " (" + arg + ")");
                                }

                            } else {
                                if (isDebug) {
                                    Logger.debugln(cmdName, "Error reading RSSI. CSQ=" + csqValue + "  " + arg);
                                }
                                radioStatus.rssi = -1; // means error
                            }

                            synchronized (radioStatus) {
                                radioStatus.notifyAll();
                            }
                        }
                    }

                } else  if (cmd.startsWith("CGM") || cmd.startsWith("WGM") || cmd.equals("GM")) {
                    Logger.log(cmdName, cmd + ": " + arg);
                    if (cmd.equals("CGMR")) {
                        softwareRevision = arg;
                    }

                } else  if (cmd.equals("CR")) {
                    if (isDebug) Logger.debugln(cmdName, "CR Status = " + arg);

                } else  if (cmd.equals("CNUM")) { // Subscriber Number
                    svars = AvidUtil.parseCSVString(arg);

                    if (svars.length >= 2) {
                        String num = null;

                        // With three or more fields the number is the second field,
                        // otherwise it is the first
                        if (svars.length >= 3) {
                            if (svars[0].trim().equalsIgnoreCase("\"Phone\"") || num == null) {
                                num = AvidUtil.unquoteString(svars[1]);
                            }
                        } else {
                            num = AvidUtil.unquoteString(svars[0]);
                        }

                        if (num != null) {
                            phoneNumber = num;
                            Logger.log(cmdName, "CNUM Phone number = " + phoneNumber);
                            synchronized (radioStatus) {
                                radioStatus.radioMSN = phoneNumber;
                                radioStatus.notifyAll();
                            }
                        }

                    } else {
                        Logger.log(cmdName, "Unknown CNUM = " + arg);
                    }

                } else  if (cmd.equals("CLIP")) { // Calling Line ID Presentation
                    svars = AvidUtil.parseCSVString(arg);

                    if (svars.length >= 1) {
                        String num = AvidUtil.unquoteString(svars[0]);

                        if (num == null) {
                            num = svars[0];
                        }

                        synchronized (radioStatus) {
                            radioStatus.callingPhoneNumber = num;
                            radioStatus.notifyAll();
                        }
                        Logger.log(cmdName, "CLIP Calling number = " + num);
                        updateRadioModemListenerRadioStatus(radioStatus, 4);

                    } else {
                        Logger.log(cmdName, "Unknown CLIP = " + arg);
                    }

                } else  if (cmd.equals("CRING") || cmd.equals("RING")) { // Modem has an incoming call
                    String callType = "Unknown Call";
                    if (arg != null) {
                        callType = arg;
                        Logger.log(cmdName, cmd + " Incoming " + callType + " call");
                    } else {
                        Logger.log(cmdName, cmd + " Incoming CALL");
                    }

                    synchronized (radioStatus) {
                        radioStatus.incomingCallType = callType;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, 1);

                } else  if (cmd.equals("WORG")) {
                    if (isDebug) Logger.debugln(cmdName, "WORG Calling Phone# " + arg);
                    radioStatus.callingPhoneNumber = arg;
                    infoEventCounter++;

                } else  if (cmd.equals("WCNT")) {
                    // WCNT Call Connected to <argument>

                    if (arg != null) {
                        int rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 2:
                            case 9:
                            case 55:
                                Logger.log(cmdName, "WCNT Loopback call in progress. " + rx);
                                break;

                            case 3:
                            case 17:
                            case 32768:
                                Logger.log(cmdName, "WCNT Voice call in progress. " + rx);
                                break;

                            default:
                                Logger.log(cmdName, "WCNT Call in progress. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WCNT Call Connected");
                    }

                    synchronized (radioStatus) {
                        radioStatus.callInProgress = true;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, 9);

                    infoEventCounter++;

                } else  if (cmd.equals("WANS")) {

                    if (arg != null) {
                        int rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 0: // Normal Incoming Answer
                                Logger.log(cmdName, "WANS Incoming call answered");
                                break;

                            case 1: // Normal Outgoing Answer
                                Logger.log(cmdName, "WANS Outgoing call answered");
                                break;

                            default:
                                Logger.log(cmdName, "WANS Call Answered. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WANS Call Answered");
                    }

                    synchronized (radioStatus) {
                        radioStatus.callInProgress = true;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, 9);

                    infoEventCounter++;

                } else  if (cmd.equals("WEND")) {

                    if (arg != null) {
                        int rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 0:
                                Logger.log(cmdName, "WEND:0 Phone is offline");
                                break;

                            case 20:
                                Logger.log(cmdName, "WEND:20 Phone is CDMA locked");
                                break;

                            case 21:
                                Logger.log(cmdName, "WEND:21 Phone has no service");
                                break;

                            case 22:
                                Logger.log(cmdName, "WEND:22 Call Faded/Dropped");
                                break;

                            case 23:
                                Logger.log(cmdName, "WEND:23 Received Intercept from Base Station");
                                break;

                            case 24:
                                Logger.log(cmdName, "WEND:24 Received Reorder from Base Station");
                                break;

                            case 25:
                                Logger.log(cmdName, "WEND:25 Received a Release from Base Station (This is a normal call termination)");
                                break;

                            case 26:
                                Logger.log(cmdName, "WEND:26 Service Option rejected by Base Station");
                                break;

                            case 27:
                                Logger.log(cmdName, "WEND:27 Received Incoming Call");
                                break;

                            case 28:
                                Logger.log(cmdName, "WEND:28 Received an alert stop from Base Station");
                                break;

                            case 29:
                                Logger.log(cmdName, "WEND:29 Software ended the call (Normal release)");
                                break;

                            case 30:
                                Logger.log(cmdName, "WEND:30 Received End Activation \u2013 OTASP calls only");
                                break;

                            case 31:
                                Logger.log(cmdName, "WEND:31 Internal Software aborted the origination/call");
                                break;

                            case 32:
                                Logger.log(cmdName, "WEND:32 Maximum Access probes exhausted (The modem failed to contact the Base Station)");
                                break;

                            case 34:
                                Logger.log(cmdName, "WEND:34 RUIM not present");
                                break;

                            case 35:
                                Logger.log(cmdName, "WEND:35 Origination already in progress");
                                break;

                            case 36:
                                Logger.log(cmdName, "WEND:36 General Access Failure");
                                break;

                            case 37:
                                Logger.log(cmdName, "WEND:37 Received retry order (IS-2000 only)");
                                break;

                            default:
                                Logger.log(cmdName, "WEND Call Ended. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WEND Call Ended");
                    }

                    synchronized (radioStatus) {
                        radioStatus.callInProgress = false;
                        radioStatus.incomingCallType = null;
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, 9);

                    infoEventCounter++;

                } else  if (cmd.equals("COPS")) {
                    if (gprsModem) {
                        svars = AvidUtil.parseCSVString(arg);
                        if (svars.length == 3) {
                            int index = 0;
                            String op = null;
                            int radio = AvidUtil.parseInt(svars[index++]);
                            int oper =  AvidUtil.parseInt(svars[index++]);
                            if (oper == 2) {
                                int opnum = AvidUtil.parseInt(svars[index++]);
                                op = String.valueOf(opnum);
                                radioStatus.carrierNumber = opnum;
                                if (radioStatus.carrierName == null) {
                                    radioStatus.carrierName = op;
                                }
                            } else {
                                op = AvidUtil.unquoteString(svars[index++]);
                                radioStatus.carrierName = op;
                            }
                            Logger.log(cmdName, "COPS Operator = " + op);

                            synchronized (radioStatus) {
                                radioStatus.notifyAll();
                            }

                        } else {
                            Logger.log(cmdName, "COPS GPRS Status = " + arg);
                        }

                    } else {
                        Logger.log(cmdName, "COPS CDMA Status = " + arg);
                    }

                } else  if (cmd.equals("CSCA")) {
                    svars = AvidUtil.parseCSVString(arg);
                    // Grab the carrier's short message service center (SMSC) address
                    if (svars.length >= 1) {
                        String sca = AvidUtil.unquoteString(svars[0].trim());
                        if (sca.length() > 4) { // Didn't want to store an empty string
                            simSMSC = sca;
                            if (!AvidUtil.isSet(carrierSMSC)) {
                                carrierSMSC = simSMSC;
                            }
                            Logger.log(cmdName, "SMS Center = "+simSMSC);
                        } else if (isDebug) {
                            Logger.debugln(cmdName, "Unknown CSCA = "+arg);
                        }
                    } else if (isDebug) {
                        Logger.debugln(cmdName, "Unknown CSCA = "+arg);
                    }

                } else  if (cmd.equals("CPOL")) {
                    svars = AvidUtil.parseCSVString(arg);
                    // Index, Format, Oper
                    if (svars.length == 3) {
                        int index = AvidUtil.parseInt(svars[0]);
                        int format = AvidUtil.parseInt(svars[1]);
                        if (format == 2) {
                            int opnum = AvidUtil.parseInt(svars[2]);
                            Logger.log(cmdName, "Preferred Operator List[" + index + "] = " + opnum);

                        } else {
                            String opstr = AvidUtil.unquoteString(svars[2].trim());
                            Logger.log(cmdName, "Preferred Operator List[" + index + "] = " + opstr);
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "CPOL = "+arg);
                    }

                } else  if (cmd.equals("CGSN")) {
                    svars = AvidUtil.parseCSVString(arg);
                    if (svars.length >= 1) {
                        String esn = AvidUtil.unquoteString(svars[0].trim());
                        if (esn.length() > 4) {
                            radioStatus.esn = esn;
                            Logger.log(cmdName, "Radio ESN = "+esn);
                        } else if (isDebug) {
                            Logger.debugln(cmdName, "CGSN = "+arg);
                        }

                    } else if (isDebug) {
                        Logger.debugln(cmdName, "Unknown CGSN = "+arg);
                    }

                } else  if (cmd.equals("WSOS")) {
                    // Application Emergency Mode

                    int rx = -1;
                    if (arg != null) {
                        rx = AvidUtil.parseInt(arg);
                        switch (rx) {
                            case 0: // Exit Emergency Mode
                                Logger.log(cmdName, "WSOS Emergency Mode EXITED");
                                radioStatus.radioEnabled = true;
                                break;

                            case 1: // Enter Emergency Mode
                                Logger.log(cmdName, "WSOS Emergency Mode ENTERED");
                                radioStatus.radioEnabled = false;
                                break;

                            default:
                                Logger.log(cmdName, "WSOS Emergency Mode. " + arg);
                                break;
                        }

                    } else {
                        if (isDebug) Logger.debugln(cmdName, "WSOS Emergency Mode");
                    }

                    synchronized (radioStatus) {
                        radioStatus.notifyAll();
                    }
                    updateRadioModemListenerRadioStatus(radioStatus, 5);
                    infoEventCounter++;

                } else  if (cmd.equals("CUSD")) { // Unstructured Supplemental Service Data
                    svars = AvidUtil.parseCSVString(arg);
                    // <m>[,<str>,<dcs>]
                    if (svars.length >= 2) {
                        StringBuffer sb = new StringBuffer(80);
                        for (int n=1; n<svars.length; ++n) {
                            sb.append(svars[n]);
                        }

                        String svc = AvidUtil.unquoteString(sb.toString());
                        Logger.log(cmdName, "ServiceMessage = "+svc);

                        // Create an SMS Message
                        Message message = new Message();
                        message.setDataString(svc);
                        message.setSender("Supplemental Service");
                        receivedMsgQueue.add(message);
                        lastSMSMessage = message;
                        synchronized (lastSMSMessage) {
                            lastSMSMessage.notifyAll();
                        }

                        if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                            for (int n = 0; n < radioModemListenerList.size(); ++n) {
                                RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                                l.smsMessage(message);
                            }
                        }

                    } else if (isDebug) {
                        Logger.debugln(cmdName, "Unknown CUSD = "+arg);
                    }


                } else  if (cmd.equals("WIND")) {
                    svars = AvidUtil.parseCSVString(arg);

                    int wrx = AvidUtil.parseInt(svars[0]);
                    if (wrx != Integer.MAX_VALUE) {
                        // Run-Time Indicator
                        StringBuffer messages = new StringBuffer(80); // debug only
                        StringBuffer info = new StringBuffer(80);     // logged and passed to the listeners

                        if (gprsModem) {
                            // for GSM modems
                            switch (wrx) {
                                case 0:
                                    updateRadioEnabledStatus(false);
                                    info.append("-SIM Removed");
                                    performingCriticalATCommand = true;
                                    infoEventCounter++;
                                    break;

                                case 1:
                                    updateRadioEnabledStatus(true);
                                    info.append("-SIM Inserted");
                                    infoEventCounter++;
                                    newSIMInserted = true;
                                    performingCriticalATCommand = true;
                                    phoneNumber = null;
                                    break;

                                case 2:
                                    info.append("-Call is Ringing");
                                    if (radioStatus.incomingCallType == null) {
                                        radioStatus.incomingCallType = "Incoming Call";
                                    }
                                    infoEventCounter++;
                                    break;

                                case 3:
                                    messages.append("-Ready for AT commands after +CFUN");
                                    newSIMInserted = true;
                                    infoEventCounter++;
                                    break;

                                case 4:
                                    messages.append("-Ready for AT commands after phonebook swap");
                                    newSIMInserted = true;
                                    performingCriticalATCommand = true;
                                    infoEventCounter++;
                                    break;

                                case 5:
                                    info.append("-Call ").append(svars[1]).append(" has been initiated");
                                    synchronized (radioStatus) {
                                        radioStatus.callInProgress = true;
                                        radioStatus.notifyAll();
                                    }
                                    updateRadioModemListenerRadioStatus(radioStatus, 9);
                                    infoEventCounter++;
                                    break;

                                case 6:
                                    info.append("-Call ").append(svars[1]).append(" has been released");
                                    synchronized (radioStatus) {
                                        radioStatus.callInProgress = false;
                                        radioStatus.incomingCallType = null;
                                        radioStatus.notifyAll();
                                    }
                                    updateRadioModemListenerRadioStatus(radioStatus, 9);
                                    infoEventCounter++;
                                    break;

                                case 7: // emergency calls only
                                    updateRadioEnabledStatus(false);
                                    info.append("-Network available for emergency calls only");
                                    errorEventCounter++;
                                    break;

                                case 8: // out of range
                                    updateInRangeStatus(false);
                                    info.append("-Out of Range");
                                    infoEventCounter++;
                                    break;

                                case 9:
                                    if ((windStatus == 2) || (windStatus == 9)) { // Call is ringing...
                                        info.append("-Call Answered");
                                    } else {
                                        info.append("-Call in Progress");
                                    }
                                    infoEventCounter++;
                                    break;

                                case 10: // Reload status of each phone book
                                    messages.append("-Reloading status of each phonebook");
                                    infoEventCounter++;
                                    break;

                                case 11: // Checksum of the phonebooks
                                    messages.append("-Checksum of phonebooks performed");
                                    infoEventCounter++;

                                    if (newSIMInserted && !initializeRadio) {
                                        // Re-read the SIM settings in the background
                                        Thread simSettingsThread = new Thread(new Runnable() {
                                            public void run() {
                                                // Wait 2 seconds
                                                AvidUtil.waitHere(2);
                                                // Wait while PPP is starting
                                                while (isPPPStarting()) {
                                                    if (Logger.isDebugLevel2())
                                                        Logger.debugln(cmdName, "Waiting for PPP to come up");
                                                    AvidUtil.waitHere(15);
                                                }

                                                simSMSC = null;
                                                phoneNumber = null;
                                                if (enterCommandMode(true)) {
                                                    initializeSIM();
                                                }
                                                performingCriticalATCommand = false;
                                            }
                                        });
                                        simSettingsThread.setName("UpdateSIM");
                                        simSettingsThread.start();
                                        newSIMInserted = false;
                                    } else {
                                        newSIMInserted = false;
                                    }

                                    break;

                                case 12:
                                    info.append("-An interruption has occurred");
                                    infoEventCounter++;
                                    break;

                                default:
                                    info.append("-Unknown code");
                                    infoEventCounter++;
                                    break;
                            }

                        } else if (cdmaModem) {
                            // for CDMA modems
                                switch (wrx) {
                                    case 0:
                                        info.append("-R-UIM not present");
                                        infoEventCounter++;
                                        break;

                                    case 1:
                                        info.append("-R-UIM present");
                                        infoEventCounter++;
                                        break;

                                    case 2:
                                    case 4:
                                    case 16:
                                    case 32:
                                    case 256:
                                    case 512:
                                        info.append("-Reserved");
                                        infoEventCounter++;
                                        break;

                                    case 8: // ready for AT commands
                                        info.append("-Ready to process all AT commands");
                                        infoEventCounter++;
                                        break;

                                    case 64: // emergency calls only
                                        info.append("-The network service is available for an emergency call");
                                        infoEventCounter++;
                                        break;

                                    case 128: // network lost
                                        info.append("-The network is lost");
                                        infoEventCounter++;
                                        break;

                                    case 1024: // RF calibration checksum mismatch
                                        info.append("-Corrupted RF calibration values (checksum mismatch)");
                                        infoEventCounter++;
                                        break;

                                    default:
                                        info.append("-Unknown code");
                                        infoEventCounter++;
                                        break;
                                }
                        }

                        if (info.length() > 0) {
                            info.insert(0, "WIND INFO ");
                            info.insert(10, wrx);
                            Logger.log(cmdName, info.toString());
                        }
                        if (messages.length() > 0) {
                            messages.insert(0, "WIND INFO ");
                            messages.insert(10, wrx);
                            if (isDebug) {
                                Logger.debugln(cmdName, messages.toString());
                            }
                            if (info.length() == 0) {
                                info.append(messages.toString());
                            }
                        }

                        windStatus = wrx;

                        if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                            for (int n = 0; n < radioModemListenerList.size(); ++n) {
                                RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                                l.radioIndicator(wrx, info.toString());
                            }
                        }

                    } else {
                        Logger.debugln(cmdName, "STATUS WIND = " + arg);
                    }

                } else  if (cmd.equals("CREG")) { // Network Registration
                    svars = AvidUtil.parseCSVString(arg);
                    // Depending on if this is a response to a "AT+CREG?" (Status inquiry) or
                    // an unsolicited response, the number of arguments will be either 1 or 2
                    if (svars != null && svars.length > 0) {
                        int creg = -1;
                        if (svars.length == 1) {
                            creg = AvidUtil.parseInt(svars[0]);
                        } else {
                            creg = AvidUtil.parseInt(svars[1]);
                        }
                        if (creg != Integer.MAX_VALUE) {
                            StringBuffer cregStatus = new StringBuffer(64);
                            cregStatus.append("CREG ").append(creg).append(' ');
                            switch (creg) {
                                case 0: // Not registered with network
                                    cregStatus.append("INFO-Not registered with network");
                                    updateRadioEnabledStatus(false);
                                    updateRadioModemListenerRadioStatus(radioStatus, 5);
                                    infoEventCounter++;
                                    break;

                                case 1: // Registered home network
                                    radioStatus.roaming = false;
                                    cregStatus.append("INFO-Registered home network");
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    break;

                                case 2:
                                    cregStatus.append("ERROR-Not registered but looking for operator");
                                    updateRadioEnabledStatus(false);
                                    errorEventCounter++;
                                    break;

                                case 3: // Registration denied
                                    updateRadioEnabledStatus(false);
                                    cregStatus.append("ERROR-Registration denined");
                                    errorEventCounter++;
                                    break;

                                case 5: // Roaming
                                    radioStatus.roaming = true;
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    cregStatus.append("INFO-Registered but roaming");
                                    infoEventCounter++;
                                    break;

                                default:
                                    cregStatus.append("STATUS-Unknown status");
                            }
                            Logger.log(cmdName, cregStatus.toString());

                            synchronized (radioStatus) {
                                radioStatus.registrationStatus = creg;
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, 6);
                        }
                        
                    } else {
                        Logger.log(cmdName, "STATUS CREG Network registration = " + arg);
                    }

                } else  if (cmd.equals("CIND")) {
                    if (gprsModem) {
                        svars = AvidUtil.parseCSVString(arg);
                        if (svars.length == 7) {
                            radioStatus.batteryCharge = AvidUtil.parseInt(svars[0]);
                            radioStatus.rssi = AvidUtil.parseInt(svars[1]) * 50;
                            radioStatus.inRange = AvidUtil.parseInt(svars[2]) == 1;
                            radioStatus.messageWaiting = AvidUtil.parseInt(svars[3]) == 1;
                            radioStatus.callInProgress = AvidUtil.parseInt(svars[4]) == 1;
                            radioStatus.roaming = AvidUtil.parseInt(svars[5]) == 1;
                            radioStatus.smsFull = AvidUtil.parseInt(svars[6]) == 1;

                            Logger.log(cmdName, "CIND Status: BatteryCharge="+radioStatus.batteryCharge+
                                    " RSSI="+radioStatus.rssi+" InRange="+radioStatus.inRange+" Roaming="+radioStatus.roaming+
                                    " CallInProgress="+radioStatus.callInProgress+
                                    " MessageWaiting="+radioStatus.messageWaiting+" SMSFull="+radioStatus.smsFull);
                            synchronized (radioStatus) {
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, 7);
                            infoEventCounter++;

                        } else {
                            Logger.log(cmdName, "CIND Status = " + arg);
                        }

                    } else {
                        Logger.log(cmdName, "CIND Status = " + arg);
                    }

                } else if (cmd.equals("CPAS")) { // Modem Status
                    if (arg != null) {
                        switch (AvidUtil.parseInt(arg)) {
                            case 0:
                                Logger.log(cmdName, "CPAS:0 Ready (allow commands from TA/TE)");
                                break;

                            case 1:
                                Logger.log(cmdName, "CPAS:1 unavailable (does not allow commands)");
                                break;

                            case 2:
                                Logger.log(cmdName, "CPAS:2 unknown");
                                break;

                            case 3:
                                Logger.log(cmdName, "CPAS:3 ringing (ringer is active)");
                                break;

                            case 4:
                                Logger.log(cmdName, "CPAS:4 call in progress");
                                synchronized (radioStatus) {
                                    radioStatus.callInProgress = true;
                                    radioStatus.notifyAll();
                                }
                                updateRadioModemListenerRadioStatus(radioStatus, 9);
                                infoEventCounter++;
                                break;

                            case 5:
                                Logger.log(cmdName, "CPAS:5 asleep (low functionality)");
                                break;

                            case 6: // This is when the RF Calibration fails.
                                Logger.log(cmdName, "CPAS:6 corrupted RF calibration values (checksum mismatch)");
                                break;

                            default:
                                Logger.log(cmdName, "CPAS Status: "+arg);
                        }


                    } else if (isDebug) {
                        Logger.debugln(cmdName, "CPAS Phone Status");
                    }

                } else  if (cmd.equals("CGREG")) { //  Packet (GPRS) Network Registration
                    // This is somewhat similar to 'CREG'
                    svars = AvidUtil.parseCSVString(arg);
                    // With two or four parameters the status is the second one,
                    // otherwise it is the first one
                    int cgreg = -1;
                    int tmpOffset = 0;
                    if (svars.length == 2 || svars.length == 4) {
                        tmpOffset = 1;
                    }

                    cgreg = AvidUtil.parseInt(svars[tmpOffset++]);

                    if (cgreg != Integer.MAX_VALUE) {
                        StringBuffer cgoregStatus = new StringBuffer(64);
                        cgoregStatus.append("CGREG ").append(cgreg).append(' ');

                        switch (cgreg) {
                            case 0: // Not registered with network
                                radioStatus.dataNetworkAvailable = false;
                                updateRadioEnabledStatus(false);
                                cgoregStatus.append("INFO-GPRS Not registered with network");
                                infoEventCounter++;
                                break;

                            case 1: // Registered home network
                                radioStatus.dataNetworkAvailable = true;
                                radioStatus.roaming = false;
                                updateRadioEnabledStatus(true);
                                cgoregStatus.append("INFO-GPRS Registered home network");
                                infoEventCounter++;
                                break;

                            case 2: // Searching for a provider.
                                radioStatus.dataNetworkAvailable = false;
                                updateRadioEnabledStatus(false);
                                cgoregStatus.append("INFO-GPRS Not registered but looking for operator");
                                infoEventCounter++;
                                break;

                            case 3: // Registration denied
                                radioStatus.dataNetworkAvailable = false;
                                updateRadioEnabledStatus(false);
                                cgoregStatus.append("ERROR-GPRS Registration denied");
                                errorEventCounter++;
                                break;

                            case 5: // Roaming
                                radioStatus.dataNetworkAvailable = true;
                                radioStatus.roaming = true;
                                updateRadioEnabledStatus(true);

                                cgoregStatus.append("INFO-GPRS Registered but roaming");
                                infoEventCounter++;
                                break;

                            default:
                                cgoregStatus.append("-Unknown GPRS Registration status");
                        }

                        if (svars.length >= 3) {
                            // Location fields follow the status
                            cgoregStatus.append(" LAC=").append(svars[tmpOffset++]);
                            cgoregStatus.append(" CI=").append(svars[tmpOffset++]);
                        }

                        Logger.log(cmdName, cgoregStatus.toString());

                        synchronized (radioStatus) {
                            radioStatus.packetRegistrationStatus = cgreg;
                            radioStatus.notifyAll();
                        }

                        updateRadioModemListenerRadioStatus(radioStatus, 6);

                    } else {
                        // Not sure what status this is, but at least log it to see what it looks like.
                        Logger.log(cmdName, "STATUS CGREG GPRS Network registration = " + arg);
                    }

                } else  if (cmd.equals("WROM")) { // Base Station Type
                    if ((arg != null) && (arg.length() > 0)) {
                        int irom = AvidUtil.parseInt(arg);
                        if (irom != Integer.MAX_VALUE) {
                            StringBuffer cregStatus = new StringBuffer(64);
                            cregStatus.append("WROM ").append(irom).append(' ');
                            switch (irom) {
                                case 0:
                                    radioStatus.roaming = false;
                                    cregStatus.append("ROAM-Home");
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    updateRadioEnabledStatus(true);
                                    break;

                                case 1:
                                    radioStatus.roaming = true;
                                    cregStatus.append("ROAM-Roaming affiliated network");
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    break;

                                case 2:
                                    radioStatus.roaming = true;
                                    cregStatus.append("ROAM-Roaming foreign network");
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    infoEventCounter++;
                                    break;

                                default: // Other Roaming modes
                                    radioStatus.roaming = true;
                                    updateRadioEnabledStatus(true);
                                    updateInRangeStatus(true);
                                    switch (irom) {
                                        case 3:
                                            cregStatus.append("INFO-Roaming Out of Neightborhood");
                                            break;

                                        case 4:
                                            cregStatus.append("INFO-Roaming Out of Building");
                                            break;

                                        case 5:
                                            cregStatus.append("INFO-Roaming - Preferred System");
                                            break;

                                        case 6:
                                            cregStatus.append("INFO-Roaming - Available System");
                                            break;

                                        case 7:
                                            cregStatus.append("INFO-Roaming - Alliance Partner");
                                            break;

                                        case 8:
                                            cregStatus.append("INFO-Roaming - Premium Partner");
                                            break;

                                        case 9:
                                            cregStatus.append("INFO-Roaming - Full Service Functionality");
                                            break;

                                        case 10:
                                            cregStatus.append("INFO-Roaming - Partial Service Functionality");
                                            break;

                                        default:
                                            cregStatus.append("INFO-Roaming (WROM:").append(irom).append(")");
                                    }
                                    infoEventCounter++;
                            }
                            Logger.log(cmdName, cregStatus.toString());

                            synchronized (radioStatus) {
                                radioStatus.registrationStatus = irom;
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, 6);
                        }

                    } else {
                        // Not sure what status this is, but at least log it to see what it looks like.
                        Logger.log(cmdName, "STATUS WROM Network registration = " + arg);
                    }


                } else if (cmd.equals("WERI")) {
                    // Enhanced Roaming Indication
                    svars = AvidUtil.parseCSVString(arg);
                    if (isDebug) Logger.debugln(cmdName, "WERI Enhanced Roaming indication: " + arg);
                    if (svars.length >= 7) {
                        // The roaming indication fields are not used
                    }

                } else if (cmd.equals("CCED")) {
                    // Cell environment description
                    svars = AvidUtil.parseCSVString(arg);
                    if (svars != null) {
                        int loopEnd = svars.length;
                        if (isDebug) Logger.debugln(cmdName, "CCED returned " + loopEnd + " parms " + arg);
                        int n = 0;
                        if (cellSiteData == null) cellSiteData = new CellSiteData();

                        if (gprsModem) {
                            cellSiteData.gprs = true;
                            if (loopEnd >= 13) {
                                // Get the data...
                                if (isDebug) {
                                    Logger.debugln(cmdName, "Parsing main cell information");
                                }

                                // MCC is the Mobile Country Code, MNC is the Mobile Network Code
                                // LAC is the Location Area Code, the CI is the Cell Identity
                                cellSiteData.cellMCC = svars[n++];
                                cellSiteData.cellMNC = svars[n++];
                                cellSiteData.cellLAC = svars[n++];
                                cellSiteData.cellCI = svars[n++];
                                cellSiteData.cellBSIC = svars[n++];
                                cellSiteData.cellBCCHFreq = svars[n++];
                                cellSiteData.cellRxLev = svars[n++];
                                cellSiteData.cellRxLevFull = svars[n++];
                                cellSiteData.cellRxLevSub = svars[n++];
                                cellSiteData.cellRxQual = svars[n++];
                                cellSiteData.cellRxQualFull = svars[n++];
                                cellSiteData.cellRxQualSub = svars[n++];
                                cellSiteData.cellIdleTs = svars[n++];

                            }

                            if ((loopEnd == 7) || (loopEnd > 13)) {
                                // We have neighbor cell information, 7 fields per neighbor
                                int nCellIDs = (loopEnd - n) / 7;

                                if (isDebug) {
                                    Logger.debugln(cmdName, "Parsing data for " + nCellIDs + " neighbors");
                                }

                                int cidNdx = 0;
                                try {
                                    cellSiteData.neighbors = new CellSiteData.Neighbor[nCellIDs];
                                    for (; cidNdx < nCellIDs; ++cidNdx) {
                                        if (svars[n] != null) {
                                            String assign_num = svars[n++];
                                            if (AvidUtil.parseInt(assign_num) != 0) {
                                                cellSiteData.neighbors[cidNdx] = new CellSiteData.Neighbor();
                                                cellSiteData.neighbors[cidNdx].cellMCC = assign_num;
                                                cellSiteData.neighbors[cidNdx].cellMNC = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellLAC = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellCI = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellBSIC = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellBCCHFreq = svars[n++];
                                                cellSiteData.neighbors[cidNdx].cellRxLev = svars[n++];
                                            }
                                        }
                                    }

                                } catch (NullPointerException npe) {
                                    if (detailedStatus) {
                                        Logger.debugln(cmdName, "NullPointerException on neighbor " + cidNdx);
                                    }

                                } catch (IndexOutOfBoundsException ie) {
                                    if (detailedStatus) {
                                        Logger.debugln(cmdName, "IndexOutOfBoundsException on neighbor " + cidNdx);
                                    }

                                } catch (Exception e) {
                                    if (detailedStatus) {
                                        Logger.debugln(cmdName, "Exception on neighbor " + cidNdx, e);
                                    }
                                }
                            }
                            if (loopEnd == 1 || loopEnd > n) {
                                // The remaining element is the timing advance
                                cellSiteData.cellTimingAdvance = svars[n++];
                            }

                        } else if (cdmaModem) {
                            cellSiteData.cdma = true;
                            if (loopEnd == 12) {
                                // Get the data...
                                if (isDebug) Logger.debugln(cmdName, "Parsing main cell information");
                                cellSiteData.bandClass = svars[n++]; // CDMA Band class
                                cellSiteData.channelNumber = svars[n++];
                                cellSiteData.sid = svars[n++]; // System ID
                                cellSiteData.nid = svars[n++]; // Network ID
                                cellSiteData.bspRev = svars[n++]; // Protocol Revision
                                cellSiteData.pilotPNOffset = svars[n++]; // Pilot PN sequence offset index
                                cellSiteData.baseID = svars[n++]; // Base station ID
                                cellSiteData.slotCycleIdx = svars[n++]; // Slot Cycle Index
                                cellSiteData.ecLo = svars[n++]; // Pilot Channel Ec/Io
                                cellSiteData.rxPwr = svars[n++]; // Receive Power level
                                cellSiteData.txPwr = svars[n++]; // Transmitter Power level
                                cellSiteData.txAdj = svars[n++];

                            } else if (loopEnd > 1 && loopEnd != 12) {
                                // The first element is the number of neighbors
                                int nCellIDs = Integer.parseInt(svars[n++]);

                                if (isDebug) {
                                    Logger.debugln(cmdName, "Parsing data for " + nCellIDs + " neighbors");
                                }
                                int cidNdx = 0;
                                try {

                                    cellSiteData.neighbors = new CellSiteData.Neighbor[nCellIDs];

                                    for (; cidNdx < nCellIDs; ++cidNdx) {
                                        cellSiteData.neighbors[cidNdx] = new CellSiteData.Neighbor();
                                        cellSiteData.neighbors[cidNdx].bandClass = svars[n++];
                                        cellSiteData.neighbors[cidNdx].pilotPN = svars[n++];
                                        cellSiteData.neighbors[cidNdx].baseChannel = svars[n++];
                                    }

                                } catch (NullPointerException npe) {
                                    if (detailedStatus) Logger.debugln(cmdName, "NullPointerException on neighbor " + cidNdx);

                                } catch (IndexOutOfBoundsException ie) {
                                    if (detailedStatus) Logger.debugln(cmdName, "IndexOutOfBoundsException on neighbor " + cidNdx);

                                } catch (Exception e) {
                                    if (detailedStatus) Logger.debugln(cmdName, "Exception on neighbor " + cidNdx, e);
                                }
                            } else if (loopEnd == 1) {
                                // The only element is the timing advance
                                cellSiteData.cellTimingAdvance = svars[n++];

                            }
                        }

                    }

                } else if (cmd.equals("CGEV")) { //GPRS event reporting
                    if (arg.indexOf("ME DETACH") > -1) {
                        Logger.log(cmdName, "SIM Removed");
                    }
                    else if (arg.indexOf("DEACT") > 0) {
                        pppDetached = true;
                        if (isDebug) Logger.debugln(cmdName, "CGEV PPP Detached "+arg);
                    }

                    else if (isDebug) {
                        Logger.debugln(cmdName, "CGEV Status = "+arg);
                    }

                } else if (cmd.equals("CMS ERROR")) { // Message Service Error
                    int mserror = AvidUtil.parseInt(arg);
                    if (mserror != Integer.MAX_VALUE) {
                        StringBuffer cgoregStatus = new StringBuffer(64);
                        cgoregStatus.append("CMS ERROR ").append(mserror).append('-');
                        switch (mserror) {
                            case 301:
                                cgoregStatus.append("SMS Service of ME Reserved");
                                break;

                            case 302:
                                cgoregStatus.append("Operation not Allowed");
                                break;

                            case 303:
                                cgoregStatus.append("Operation not Supported");
                                break;

                            case 304:
                                cgoregStatus.append("Invalid PDU mode parameter");
                                break;

                            case 305:
                                cgoregStatus.append("Invalid Text mode parameter");
                                break;

                            case 310:
                                cgoregStatus.append("SIM not inserted");
                                break;

                            case 311:
                                cgoregStatus.append("SIM PIN required");
                                break;

                            case 312:
                                cgoregStatus.append("PH-SIM required");
                                break;

                            case 313:
                                cgoregStatus.append("SIM failure");
                                break;

                            case 316:
                                cgoregStatus.append("SIM PUK required");
                                break;

                            case 317:
                                cgoregStatus.append("SIM PIN2 required");
                                break;

                            case 318:
                                cgoregStatus.append("SIM PUK2 required");
                                break;

                            case 321:
                                cgoregStatus.append("Invalid message index");
                                break;

                            case 322:
                                cgoregStatus.append("SIM memory full");
                                break;

                            case 330:
                                cgoregStatus.append("Service Center address unknown");
                                break;
                            case 340:
                                cgoregStatus.append("+CNMA acknowledgement not expected");
                                break;
                            case 341:
                                cgoregStatus.append("SMS Non volatile memory failure");
                                break;
                            default:
                                cgoregStatus.append(getCommonErrorString(mserror));

                        }
                        Logger.log(cmdName, cgoregStatus.toString());
                        errorCMS = mserror;
                        modemError = mserror;
                        synchronized (radioStatus) {
                            radioStatus.lastStatus = cgoregStatus.toString();
                            modemErrorMessage = radioStatus.lastStatus;
                            radioStatus.notifyAll();
                        }
                        updateRadioModemListenerRadioStatus(radioStatus, 8);
                        errorEventCounter++;

                    } else {
                        Logger.log(cmdName, "CMS ERROR = " + arg);
                    }

                } else if (cmd.equals("CEER")) {
                    int ceerPos = arg.indexOf("Error");
                    if (ceerPos >= 0) {
                        arg = arg.substring(ceerPos + 5).trim();
                        int ceerError = AvidUtil.parseInt(arg);

                        if (ceerError != Integer.MAX_VALUE) {
                            StringBuffer cgoregStatus = new StringBuffer(64);
                            cgoregStatus.append(cmd).append(" ERROR ").append(ceerError).append('-');
                            switch (ceerError) {

                                // Call Management Cause Values
                                case 0:
                                    cgoregStatus.append("No error detected in call processing");
                                    errorEventCounter--;
                                    break;
                                case 1:
                                    cgoregStatus.append("No GPRS/CDMA service detected");
                                    break;
                                case 2:
                                    cgoregStatus.append("Modem is in a call, operation not allowed");
                                    break;
                                case 3:
                                    cgoregStatus.append("Modem is not in a call, operation not allowed");
                                    break;
                                case 4:
                                    cgoregStatus.append("Modem is in an unknown call state");
                                    break;
                                case 5:
                                    cgoregStatus.append("Call Barring is ON");
                                    break;
                                case 6:
                                    cgoregStatus.append("Invalid or not allowed Service Option");
                                    break;
                                case 7:
                                    cgoregStatus.append("Invalid parameter");
                                    break;
                                case 8:
                                    cgoregStatus.append("Operation only allowed during an incoming call");
                                    break;
                                case 9:
                                    cgoregStatus.append("Invalid Mode selection");
                                    break;
                                case 10:
                                    cgoregStatus.append("Invalid Roam selection");
                                    break;
                                case 11:
                                    cgoregStatus.append("Invalid Band selection");
                                    break;

                                // Management Mobility Cause Values (GPRS Modem)
                                case 224:
                                    cgoregStatus.append("MS requested Detach");
                                    break;
                                case 225:
                                    cgoregStatus.append("Network requested Detach");
                                    break;
                                case 226:
                                    cgoregStatus.append("Unsuccessful attach : NO SERVICE");
                                    break;
                                case 227:
                                    cgoregStatus.append("Unsuccessful attach : NO ACCESS");
                                    break;
                                case 228:
                                    cgoregStatus.append("Unsuccessful attach : GPRS SERVICE REFUSED");
                                    break;
                                case 229:
                                    cgoregStatus.append("PDP deactivation : Requested by Network");
                                    break;
                                case 230:
                                    cgoregStatus.append("PDP deactivation : LLC link activation failed");
                                    break;
                                case 231:
                                    cgoregStatus.append("PDP deactivation : NWK reactivation with same TI");
                                    break;
                                case 232:
                                    cgoregStatus.append("PDP deactivation : GMM abort");
                                    break;
                                case 233:
                                    cgoregStatus.append("PDP deactivation : LLC or SNDCP failure");
                                    break;
                                case 234:
                                    cgoregStatus.append("PDP unsuccessful activation : GMM error");
                                    break;
                                case 235:
                                    cgoregStatus.append("PDP unsuccessful activation : NWK reject");
                                    break;
                                case 236:
                                    cgoregStatus.append("PDP unsuccessful activation : NO NSAPI available");
                                    break;
                                case 237:
                                    cgoregStatus.append("PDP unsuccessful activation : SM refuse");
                                    break;
                                case 238:
                                    cgoregStatus.append("PDP unsuccessful activation : MNI ignore");
                                    break;
                                default:
                                    cgoregStatus.append(getCommonErrorString(ceerError));

                            }
                            Logger.log(cmdName, cgoregStatus.toString());
                            errorCEER = ceerError;
                            modemError = ceerError;
                            synchronized (radioStatus) {
                                radioStatus.lastStatus = cgoregStatus.toString();
                                modemErrorMessage = radioStatus.lastStatus;
                                radioStatus.notifyAll();
                            }
                            updateRadioModemListenerRadioStatus(radioStatus, 8);
                            errorEventCounter++;

                        } else {
                            Logger.log(cmdName, cmd + " ERROR = " + arg);
                        }

                    } else {
                        Logger.log(cmdName, cmd + " ERROR String = " + arg);
                    }

                } else if (cmd.equals("CME ERROR")) {
                    int mserror = AvidUtil.parseInt(arg);
                    if (mserror != Integer.MAX_VALUE) {
                        StringBuffer cgoregStatus = new StringBuffer(64);
                        cgoregStatus.append("CME ERROR ").append(mserror).append('-');
                        switch (mserror) {
                            case 3:
                                cgoregStatus.append("Operation not allowed");
                                break;

                            case 4:
                                cgoregStatus.append("Operation not supported");
                                break;

                            case 5:
                                cgoregStatus.append("PH-SIM PIN required (SIM locked)");
                                break;

                            case 10:
                                cgoregStatus.append("SIM not inserted");
                                break;

                            case 11:
                                cgoregStatus.append("SIM PIN required");
                                break;

                            case 12:
                                cgoregStatus.append("SIM PUK required");
                                break;

                            case 13:
                                cgoregStatus.append("SIM failure");
                                break;

                            case 16:
                                cgoregStatus.append("Incorrect password");
                                break;

                            case 17:
                                cgoregStatus.append("SIM PIN2 required");
                                break;

                            case 18:
                                cgoregStatus.append("SIM PUK2 required");
                                break;

                            case 20:
                                cgoregStatus.append("SIM Memory full");
                                break;

                            case 21:
                                cgoregStatus.append("Invalid SIM index");
                                break;

                            case 22:
                                cgoregStatus.append("Not found on SIM");
                                break;

                            case 24:
                                cgoregStatus.append("Text string too long");
                                break;

                            case 26:
                                cgoregStatus.append("Dial string too long");
                                break;

                            case 27:
                                cgoregStatus.append("Invalid character in dial string");
                                break;

                            case 30:
                                cgoregStatus.append("No network service");
                                break;

                            case 32:
                                cgoregStatus.append("Network not allowed-Emergency calls only");
                                break;

                            case 40:
                                cgoregStatus.append("Network personal PIN required (Network lock)");
                                break;

                            case 41:
                                cgoregStatus.append("Software resource not available");
                                break;

                            case 42:
                                cgoregStatus.append("Invalid parameter");
                                break;

                            case 43:
                                cgoregStatus.append("Non-Volatile memory failure");
                                break;

                            case 44:
                                cgoregStatus.append("Invalid WPIN code or WPIN requested");
                                break;

                            case 45:
                                cgoregStatus.append("Invalid WSPC provisioning code");
                                break;

                            case 46:
                                cgoregStatus.append("OTKSL provisioning code access restricted");
                                break;

                            case 103:
                                cgoregStatus.append("Illegal MS (#3)");
                                break;

                            case 106:
                                cgoregStatus.append("Illegal ME (#6)");
                                break;

                            case 107:
                                cgoregStatus.append("GPRS service not allowed (#7)");
                                break;

                            case 111:
                                cgoregStatus.append("PLMN not allowed (#11)");
                                break;

                            case 112:
                                cgoregStatus.append("Location area not allowed (#12)");
                                break;

                            case 113:
                                cgoregStatus.append("Roaming not allowed in this area (#13)");
                                break;

                            case 132:
                                cgoregStatus.append("Service option not supported (#32)");
                                break;

                            case 133:
                                cgoregStatus.append("Requested service option not subscribed (#33)");
                                break;

                            case 134:
                                cgoregStatus.append("Service option temporarily out of order (#34)");
                                break;

                            case 148: // GPRS error
                                cgoregStatus.append("Unspecified GPRS error");
                                stopSendRadioCommandLookingForResponse();
                                break;

                            case 149: // GPRS error
                                cgoregStatus.append("PDP authentication failure");
                                stopSendRadioCommandLookingForResponse();
                                break;

                            case 150:
                                cgoregStatus.append("Invalid mobile class");
                                break;

                            default:
                                cgoregStatus.append(getCommonErrorString(mserror));
                        }
                        Logger.log(cmdName, cgoregStatus.toString());
                        errorCME = mserror;
                        modemError = mserror;
                        synchronized (radioStatus) {
                            radioStatus.lastStatus = cgoregStatus.toString();
                            modemErrorMessage = radioStatus.lastStatus;
                            radioStatus.notifyAll();
                        }
                        updateRadioModemListenerRadioStatus(radioStatus, 8);
                        errorEventCounter++;

                    } else {
                        Logger.log(cmdName, "CME ERROR = " + arg);
                    }

                } else if (cmd.startsWith("WOT") || cmd.startsWith("WOA")) {

                    // This is a message from the programming portal
                    // for example, "+WOTCPNS: 3"
                    //              "+WOTL: *67#"
                    Logger.log(cmdName, "Programming message "+cmd+": "+arg);

                } else  if (cmd.equals("WSPS")) {
                    // Power Saving Mode

                    if (isDebug) {
                        if (arg != null) {
                            int rx = AvidUtil.parseInt(arg);
                            switch (rx) {
                                case 0: // Leaving Power Save Mode
                                    Logger.debugln(cmdName, "WSPS  Leaving power save mode.");
                                    break;

                                case 1: // Entering Power Save Mode
                                    Logger.debugln(cmdName, "WSPS  Entering power save mode.");
                                    break;

                                default:
                                    Logger.debugln(cmdName, "WSPS Power Saving state = " + arg);
                                    break;
                            }

                        } else {
                            Logger.debugln(cmdName, "WSPS Power Saving mode");
                        }
                    }


                } else  if (cmd.equals("WMGF")) {
                    // The SMS message store is full, delete all messages
                    boolean status = sendRadioCommandWaitingUntilRadioReady(cmdName, "AT+CMGD=1,4".getBytes(), 15000);
                    Logger.log(cmdName, "SMS Message Store is full, deleted ALL messages. Status="+status);

                } else  if (cmd.equals("WPDSS")) {
                    if (isDebug) {
                        Logger.debugln(cmdName, "WPDSS Status = " + arg);
                    }

                } else  if (cmd.equals("DPRL")) { // status of downloading the Preferred Roaming List
                    Logger.log(cmdName, "DPRL Download PRL Status = " + arg);

                } else  if (cmd.equals("WVMI")) {
                    Logger.log(cmdName, "WVMI VoiceMail Status = " + arg);

                } else  if (cmd.equals("WFNM")) {
                    Logger.log(cmdName, "WFNM Broadcast Message Received: " + arg);

                } else  if (cmd.equals("WNAM")) { // Change current NAM
                    if (isDebug) {
                        Logger.debugln(cmdName, "WNAM NAM Change Status = " + arg);
                    }

                } else  if (cmd.equals("WPRV")) { // CDMA Privacy
                    if (isDebug) {
                        Logger.debugln(cmdName, "WPRV Call Privacy Change Status = " + arg);
                    }

                } else  if (cmd.equals("WFSH")) {
                    // Call Flash
                    if (isDebug) {
                        Logger.debugln(cmdName, "WFSH Call Flash sent to base station");
                    }

                } else {
                    Logger.log(cmdName, "Unknown STATUS MESSAGE = " + statusLine);
                }


                if (radioModemListenerList != null && radioModemListenerList.size() > 0) {
                    for (int n = 0; n < radioModemListenerList.size(); ++n) {
                        RadioModemListener l = (RadioModemListener) radioModemListenerList.elementAt(n);
                        l.modemStatus(cmd, arg);
                    }
                }
            }

        } catch (IOException ioe) {
            if (isDebug) {
                Logger.debugln(cmdName, "IOException " + ioe.getMessage());
            }

        } catch (Exception e) {
            Logger.log(cmdName, e);
        }

        modemStatusMessage = new String[2];
        modemStatusMessage[0] = cmd;
        modemStatusMessage[1] = arg;

        svars = null;
        cmd = null;
        arg = null;
        return returnBytes;
    }

}
