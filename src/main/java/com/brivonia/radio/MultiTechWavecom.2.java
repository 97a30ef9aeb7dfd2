package com.brivonia.radio;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;

import java.io.IOException;

public class MultiTechWavecom extends AT_Radio_Modem implements ADRadio, ADConstants {

    String simPin1;
    String simPin2;
    String preferredCarrier;
    String carrierSMSC;
    String phoneNumber;
    String carrierAPN;
    String defaultSMSStore;
    int newSmsMessageMode;

    int registrationMode;
    public volatile int windStatus;

    boolean cdmaModem;
    boolean gprsModem;
    boolean initializeRadio;
    private volatile int eventCounter;
    private volatile int errorEventCounter;
    private volatile int infoEventCounter;
    String softwareRevision;
    String hardwareRevision;

    static final byte[] MODEM_EVENT_CODES = {
        (byte) '\r', (byte) '\n', (byte) '+'
    };

    public final boolean initializeRadio() {
        final String CLASS_METHOD = "MultiTechWavecom.initializeRadio";
        boolean success = false;
        int nCount = 0;
        int i = 0;
        isDebug = Logger.isDebug();
        boolean isDebug2 = Logger.isDebugLevel2();
        initializeRadio = true;
        try {
            eventCounter = infoEventCounter = errorEventCounter = 0;
            windStatus = 0;
            if (gprsModem) {
            } else if (cdmaModem) {
            }
            enableInputStreamMonitor();
            success = resetRadio();
            success = sendRadioCommand(CLASS_METHOD, "ATE0".getBytes());
            success = sendRadioCommand(CLASS_METHOD, "AT&D2".getBytes());
            success = sendRadioCommand(CLASS_METHOD, "AT+IFC=2,2".getBytes());
            success = sendRadioCommand(CLASS_METHOD, ("AT+IPR=" + serialPortBaudRate).getBytes());
            if (gprsModem) {
                success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,4".getBytes());
            } else {
                success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,3".getBytes());
            }
            if (resetRadio) {
                i = 0;
                if (isDebug) {
                    Logger.debugln(CLASS_METHOD, "Restarting the Radio's network software");
                }
                watchDogTimer.resetWatchDogTimer(this);
                radioStatus.radioEnabled = false;
                success = sendRadioCommand(CLASS_METHOD, "AT+CFUN=0".getBytes(), 30000);
                sendByteswithEOL(CLASS_METHOD, "AT+CFUN=1".getBytes());
                AvidUtil.waitHere(5);
                nCount = 0;
                do {
                    success = sendRadioCommand(CLASS_METHOD, "AT".getBytes(), 3000);
                } while (!success && ++nCount < 6);
                success = sendRadioCommand(CLASS_METHOD, "ATE0".getBytes());
                success = sendRadioCommand(CLASS_METHOD, "AT&D2".getBytes());
                success = sendRadioCommand(CLASS_METHOD, ("AT+IPR=" + serialPortBaudRate).getBytes());
                success = sendRadioCommand(CLASS_METHOD, "AT+IFC=2,2".getBytes());
                if (gprsModem) {
                    success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,4".getBytes());
                } else {
                    success = sendRadioCommand(CLASS_METHOD, "AT+ICF=3,3".getBytes());
                }
                success = sendRadioCommand(CLASS_METHOD, new byte[]{'A', 'T', '+', 'C', 'M', 'E', 'E', '=', '1'});
                watchDogTimer.resetWatchDogTimer(this);
                if (gprsModem) {
                    if (windStatus != 11) {
                        if (isDebug) {
                            Logger.debugln(CLASS_METHOD, "Waiting for SIM to initialize. (WIND=11)");
                        }
                        i = 0;
                        while (windStatus != 11 && i < 120) {
                            AvidUtil.waitHere(1);
                            i++;
                        }
                        AvidUtil.waitHere(5);
                    }
                } else if (cdmaModem && !radioStatus.radioEnabled) {
                    if (isDebug) {
                        Logger.debugln(CLASS_METHOD, "Waiting for Radio to be enabled.");
                    }
                    i = 0;
                    while (!radioStatus.radioEnabled && i < 60) {
                        AvidUtil.waitHere(1);
                        i++;
                    }
                    AvidUtil.waitHere(5);
                }
                infoEventCounter = errorEventCounter = 0;
            } else {
                success = sendRadioCommand(CLASS_METHOD, new byte[]{'A', 'T', '+', 'C', 'M', 'E', 'E', '=', '1'});
            }
            if (i >= 60) {
                errorEventCounter++;
            }
            watchDogTimer.resetWatchDogTimer(this);
            if (AvidUtil.isSet(simPin1)) {
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPIN=" + simPin1).getBytes());
            }
            if (AvidUtil.isSet(simPin2)) {
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPIN2=" + simPin2).getBytes());
            }
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'W', 'A', 'I', 'P', '=', '0'});
            if (isDebug2) {
                inputStreamMonitor.setBypass(true);
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'G', 'M', 'M'});
                if (success) {
                    String radioModelString = getLastRadioCommandResponse();
                    if (AvidUtil.isSet(radioModelString)) {
                        if (gprsModem) {
                            radioModelString = "GPRS: " + radioModelString;
                        } else if (cdmaModem) {
                            radioModelString = "CDMA: " + radioModelString;
                        }
                        Logger.log(CLASS_METHOD, radioModelString);
                        radioStatus.radioModelString = radioModelString;
                    }
                }
                inputStreamMonitor.setBypass(false);
            }
            if (gprsModem) {
                if (isDebug2) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'G', 'M', 'I'});
                    if (success) {
                        hardwareRevision = getLastRadioCommandResponse();
                    }
                    softwareRevision = null;
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'G', 'M', 'R'});
                    if (success) {
                        if (softwareRevision == null) {
                            softwareRevision = getLastRadioCommandResponse();
                        }
                        if (isDebug) {
                            Logger.debugln(CLASS_METHOD, "Software Revision=" + softwareRevision);
                        }
                    }
                }
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'W', 'I', 'N', 'D', '=', '4', '0', '9', '5'});
            } else if (cdmaModem) {
                if (isDebug2) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'W', 'G', 'M', 'I'});
                    if (success) {
                        hardwareRevision = getLastRadioCommandResponse();
                    }
                    softwareRevision = null;
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'G', 'M', 'R'});
                    if (success) {
                        if (softwareRevision == null) {
                            softwareRevision = getLastRadioCommandResponse();
                        }
                        if (isDebug) {
                            Logger.debugln(CLASS_METHOD, "Software Revision=" + softwareRevision);
                        }
                    }
                }
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'W', 'I', 'N', 'D', '=', '1', '0', '2', '3'});
            }
            watchDogTimer.resetWatchDogTimer(this);

            // Set GSM registration status reports
            radioStatus.radioEnabled = false;
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'R', 'E', 'G', '=', '1'}, 5000);
            success = setRegistrationMode(registrationMode, preferredCarrier, false);
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'R', 'E', 'G', '?'});
            i = 45;
            while (!radioStatus.radioEnabled && i > 0) {
                AvidUtil.waitHere(1);
                i--;
            }
            if (i == 0) {
                Logger.log(CLASS_METHOD, "Radio is not registered on the network");
            }
            watchDogTimer.resetWatchDogTimer(this);
            success = initializeSIM();
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'R', 'C', '=', '1'}); // Enable ringing extended messages
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'L', 'I', 'P', '=', '1'}); // Enable caller ID messages
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'V', 'T', 'D', '=', '3'}); // Sets the DTMF tone length to 300ms
            success = sendAdditionalATCommands();
            if (gprsModem) {
                radioStatus.dataNetworkAvailable = false;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'E', 'R', 'E', 'P', '=', '2'}); // Enable extended packet domain messages to +CGEV:
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'R', 'E', 'G', '=', '1'}); // Set GPRS registration messages to +CGREG:
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'C', 'L', 'A', 'S', 'S', '=', '\"', 'B', '\"'});  // Set GPRS to act as a Class B
                if (carrierAPN == null) {
                    carrierAPN = "";
                }
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CGDCONT=1,\"IP\",\""
                        + carrierAPN + "\",,0,0").getBytes(), 30000);
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[] { 'A', 'T', '+',
                			'C', 'G', 'S', 'M', 'S', '=', '2' });
                watchDogTimer.resetWatchDogTimer(this);
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'A', 'T', 'T', '=', '1'}, 45000); // Attach to network
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'R', 'E', 'G', '?'});
                i = 60;
                while (!radioStatus.dataNetworkAvailable && i > 0) {
                    AvidUtil.waitHere(1);
                    i--;
                }
                if (i == 0) {
                    Logger.log(CLASS_METHOD, "Radio is not registered for GPRS data on the network");
                }
                watchDogTimer.resetWatchDogTimer(this);
            } else if (cdmaModem) {
            }
            success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                        'C', 'S', 'Q'});
            radioStatus.inRange = true;
            radioStatus.radioEnabled = true;
            radioStatus.radioTurnedOn = true;
            windStatus = 0;
            Logger.log(CLASS_METHOD, "Finished but encountered " + errorEventCounter + " errors, " + infoEventCounter + " information messages");
            return (true);
        } catch (IOException ioException) {
            Logger.log(CLASS_METHOD, "IOException", ioException);
        } catch (Exception exception) {
            Logger.log(CLASS_METHOD, "Exception", exception);
        } finally {
            inputStreamMonitor.setBypass(false);
            initializeRadio = false;
        }
        return (success);
    }

    private boolean initializeSIM() {
        final String CLASS_METHOD = "MultiTechWavecom.initializeSIM";
        boolean success = false;
        try {
            performingCriticalATCommand = true;
            if (gprsModem) {
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'R', 'E', 'S'});
                if (!AvidUtil.isSet(phoneNumber)) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'N', 'U', 'M'});
                }
                if (!AvidUtil.isSet(phoneNumber)) {
                    Logger.log(CLASS_METHOD, "ERROR-No phone number set or in SIM");
                }
                radioStatus.imsi = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'I', 'M', 'I'});
                if (success) {
                    if (radioStatus.imsi == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.imsi = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "IMSI=" + radioStatus.imsi);
                }
                radioStatus.esn = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'S', 'N'});
                if (success) {
                    if (radioStatus.esn == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.esn = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "ESN=" + radioStatus.esn);
                }
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'C', 'I', 'D'});
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '=', '3', ',', '2'}); // Set operator report format to numeric
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '?'}); // Query current operator
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '=', '3', ',', '0'}); // Set operator report format to alpha numeric
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'O', 'P', 'S', '?'}); // Query current operator
                if (AvidUtil.isSet(carrierSMSC)) {
                    if (!carrierSMSC.startsWith("+")) {
                        carrierSMSC = "+" + carrierSMSC;
                    }
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CSCA=\"" + carrierSMSC
                            + "\"").getBytes());
                } else {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                                'C', 'S', 'C', 'A', '?'});
                }
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPMS=\"" + defaultSMSStore + '\"').getBytes());

                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'S', 'D', 'H', '=', '1'}); // Show SMS text mode header details
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'S', 'M', 'S', '=', '1'}); // Use phase 2 of SMS protocols when available
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'M', 'G', 'F', '=', '1'}); // Set SMS to text mode
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CNMI=2," + newSmsMessageMode + ",2,0,0").getBytes()); // enables SMS event codes.
                watchDogTimer.resetWatchDogTimer(this);
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'M', 'G', 'D', '=', '1', ',', '4'}, 15000); // Delete all stored SMS
            } else if (cdmaModem) {
                if (!AvidUtil.isSet(phoneNumber)) {
                    success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'N', 'U', 'M'});
                }
                if (!AvidUtil.isSet(phoneNumber)) {
                    Logger.log(CLASS_METHOD, "ERROR-No phone number set or in SIM");
                }
                radioStatus.imsi = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'I', 'M', 'I'});
                if (success) {
                    if (radioStatus.imsi == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.imsi = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "IMSI=" + radioStatus.imsi);
                }
                radioStatus.esn = null;
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, new byte[]{'A', 'T', '+',
                            'C', 'G', 'S', 'N'});
                if (success) {
                    if (radioStatus.esn == null) {
                        String id = getLastRadioCommandResponse();
                        if (AvidUtil.isSet(id)) {
                            radioStatus.esn = id;
                        }
                    }
                    Logger.log(CLASS_METHOD, "ESN=" + radioStatus.esn);
                }
				success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CPMS=\"" + defaultSMSStore + '\"').getBytes());
                success = sendRadioCommandWaitingUntilRadioReady(CLASS_METHOD, ("AT+CNMI=2," + newSmsMessageMode + ",2,0,0").getBytes()); // enables SMS event codes.
                watchDogTimer.resetWatchDogTimer(this);
            }
            updateRadioModemListenerRadioStatus(radioStatus, 2);
            return (true);
        } catch (IOException ioException) {
            Logger.log(CLASS_METHOD, ioException);
        } finally {
            performingCriticalATCommand = false;
        }
        return (success);
    }

	public void enableInputStreamMonitor() {
		enableInputStreamMonitor(MODEM_EVENT_CODES);
	}
}
