/*
 * Interactive console test harness for the radio modems. main sets fixed hardware port pins and
 * hands one TestRadio instance to TestMain, which calls back onOption for each command-line flag,
 * onInitialization once, then getCommandPrompt and onCommand for each menu entry, and onExit at
 * the end. onOption only records settings in static fields. onInitialization turns them into a
 * single ADRadio subclass, configured from the .ini file or from built-in defaults, and onCommand
 * routes each numbered command to one of four handlers chosen by the radio-type flags. The radio
 * and the PPP state are static, so a PPP link that onExit leaves running survives into the next
 * main call in the same process, where constructor and initialization reuse it instead of building
 * a new radio.
 */
package avid;

import com.brivonia.avidirector.ADConstants;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Configuration;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.InvalidHardwareOperationException;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.TestMain;
import com.brivonia.avidirector.TestMainListener;
import com.brivonia.radio.ADRadio;
import com.brivonia.radio.ATModem;
import com.brivonia.radio.AT_Radio_Modem;
import com.brivonia.radio.AeroComm;
import com.brivonia.radio.BluetoothDevice;
import com.brivonia.radio.BluetoothRadio;
import com.brivonia.radio.CDMAMultiTechWavecom;
import com.brivonia.radio.CellSiteData;
import com.brivonia.radio.GPRSMultiTechWavecom;
import com.brivonia.radio.IO270;
import com.brivonia.radio.MultiTechWavecom;
import com.brivonia.radio.RadioException;
import com.brivonia.radio.SerialPortRadio;
import com.brivonia.radio.XPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import se.imsys.net.Ping;
import se.imsys.ppp.PPP;
import se.imsys.system.Network;

/**
 *
 *  Test the Radio
 *
 *
 */

public class TestRadio implements TestMainListener, ADConstants
{
    static final String REVISION = "$Revision: 19 $";

    /**
     * Console streams that the constructor binds to System.in and System.out. Most menu output
     * goes through out, and the AeroComm receive loops poll in.available() so that a waiting
     * keypress ends them.
     */
    static InputStream in;
    static PrintStream out;

    /**
     * Size of the receive buffers that the AeroComm and serial-port receive commands allocate. It
     * is also the length limit passed to receiveDataByteArray, so one call never returns more than
     * this many bytes.
     */
    public static final int MAX_AEROCOMM_PACKET_SIZE = 135;

    /**
     * The one radio under test, created in onInitialization from the type flags. Because it is
     * static, it outlives onExit when a PPP link is kept up, which lets the next run in the same
     * process reuse the open connection and its settings instead of creating and configuring a new
     * radio.
     */
    public static ADRadio radio;

    /**
     * Single handler instance. main builds it only when null, and onExit clears it only once the
     * radio is released. A run that leaves PPP up is therefore followed by a run that reuses this
     * instance, with its instance fields as they were.
     */
    public static TestRadio testRadio;

    /**
     * Radio-type flags set by the -r option. onInitialization, getCommandPrompt and onCommand test
     * them in fixed orders, so if -r is given more than once, the type tested earliest wins.
     * pppRadio marks the types that are driven through AT_Radio_Modem casts and selects
     * pppRadioOnCommand.
     */
    static boolean gprsRadio;
    static boolean cdmaRadio;
    static boolean xport;
    static boolean aerocommRadio;
    static boolean bluetoothRadio;
    static boolean io270Radio;
    static boolean atModem;
    static boolean pppRadio;
    static boolean serialPortRadio;

    /**
     * Settings gathered from command-line options. onInitialization fills any gaps with defaults
     * when no configuration file was read, and command 20 writes new values back here as well as
     * into the radio.
     */
    static String propertyName;
    static String serialPort;
    static int serialPortBaudRate;
    /**
     * Hardware connector name for the serial port. onInitialization trims and upper-cases it
     * before passing it to Hardware_API.mapSerialPortHardware; a blank value means no mapping is
     * attempted.
     */
    static String hardwarePort;
    static String gprsAPN;
    static String pppUsername;
    static String pppPassword;
    static String pppAuthentication;
    static String dnsServer;

    /**
     * SIM PINs given with -1 and -2. They are pushed to the radio only for GPRS, and only when
     * set. Command 20 can replace them; its local variables of the same names shadow these fields,
     * which is why that code writes them through the TestRadio prefix.
     */
    static String simPin1;
    static String simPin2;

    static String smsc;
    static String serviceName;
    /**
     * The constructor sets configFileName to M2MApp.ini. -c replaces it, and -C sets it to null,
     * which makes onInitialization skip the read and use built-in defaults. configReadStatus
     * records whether the last read succeeded and decides whether the default block runs.
     */
    static String configFileName;
    static boolean configReadStatus;
    static Configuration config;

    /**
     * Poll interval in milliseconds. -t takes seconds and multiplies by 1000, so -t 30 stores
     * 30000.
     */
    static int serverPollTime;

    /**
     * startPPPAndQuit is set by -B. Initialization turns it into a queued open or close command,
     * and that command ends the session once it succeeds. pppConnectionRunning records that a PPP
     * link is believed to be up across runs; while it is set, the constructor keeps the radio-type
     * flags.
     */
    private static boolean startPPPAndQuit;
    private static boolean pppConnectionRunning;

    /**
     * Keeper thread started by onExit while PPP stays up. It loops until backgroundThreadRunning
     * is cleared, which onExit does when the radio is later stopped. The flag is volatile so that
     * a write from another thread is seen by the looping thread.
     */
    private static Thread backgroundThread;
    private static volatile boolean backgroundThreadRunning;

    /**
     * Milliseconds to wait for a modem answer in command 9 of the PPP handler, in command 90, and
     * in the AeroComm hex radio command. The constructor sets it to 5000 and command 91 changes
     * it.
     */
    int defaultWaitTime;

    /**
     * Cached menu text built by getCommandPrompt. Setting it to null forces a rebuild; commands
     * that change advancedMenus and the default case for unknown numbers do this.
     */
    private static String cmdPrompt;
    /**
     * When true, the next getCommandPrompt returns the full menu and clears the flag; otherwise it
     * returns only the short prompt. It is volatile so that writes from command handlers are seen
     * by the prompt call.
     */
    private volatile boolean displayFullMenu;
    /**
     * Adds the advanced entries to the menus. -A turns it on at startup and command 8 toggles it;
     * the constructor resets it to false for each new instance.
     */
    private static boolean advancedMenus;

    /**
     * Last power state requested through command 40, or through command 39's fall-through. It
     * starts false, so the first toggle requests power on.
     */
    boolean radioPowerState;

    /**
     * Raised around direct serial-port work in the Bluetooth handler. Being volatile, each write
     * is visible to other threads at once.
     */
    volatile boolean serialPortBusy;

    /**
     * GPS streaming state for IO270 command 41. It is flipped before the call and flipped back if
     * toggleGPS reports failure.
     */
    boolean gpsStreamState = false;

    /**
     * Copied from Logger at the start of each onCommand, so a handler tests one stable value for
     * the whole command even if the level changes meanwhile.
     */
    boolean isDebug;
    boolean isDebugLevel2;


    // main(String[])
    /**
     * @param args
     */
    public static void main(String[] args)
    {
        // Any exception from setup or from the test session lands in the catch below. In that case
        // the pin settings after the session are skipped.
        try
        {
            System.out.println("Starting TestRadio ...");

            // These options are reset before each run because static fields would otherwise keep
            // the values from a previous run in the same process. The radio-type flags are not
            // reset here; the constructor decides about those.
            hardwarePort = null;
            advancedMenus = false;
            propertyName = null;
            serialPort = null;
            simPin1 = null;
            simPin2 = null;

            Thread.currentThread().setName("TestRadio");

            // Set the hardware port pins
            Hardware_API.writePortPin(20, 1, 0);
            // Of these four pin settings, only pin (20,1) differs from its value after the tests:
            // it is 0 during the session and 1 afterwards. The other three are 1 both times.
            Hardware_API.writePortPin(20, 0, 1);

            Hardware_API.writePortPin(4, 5, 1);
            Hardware_API.writePortPin(5, 5, 1);

            // Reuses the instance kept by a run that left PPP open. A fresh instance would run the
            // constructor again, which resets the settings that the kept connection still depends
            // on.
            if (testRadio == null)
                testRadio = new TestRadio();

            // Control stays in TestMain until the session ends. In the option string, the letters
            // followed by a colon are the ones whose onOption handlers read optionValue; A, B, C,
            // h and ? take no value.
            TestMain.main(testRadio, args, "Aa:b:Bc:Cd:hi:m:p:r:s:S:t:u:?1:2:");

            // Set the hardware port pins after the tests
            Hardware_API.writePortPin(20, 1, 1);
            Hardware_API.writePortPin(20, 0, 1);

            Hardware_API.writePortPin(4, 5, 1);
            Hardware_API.writePortPin(5, 5, 1);

        }
        catch (Exception e)
        {
            System.out.println("TestRadio.main Exception. " + e.toString());
            e.printStackTrace();
        }
    }


    // Constructor
    public TestRadio()
    {
        in = System.in;
        out = System.out;

        // Debug logging is switched on for every new instance, so each run starts with debug
        // output regardless of the previous run.
        Logger.setDebug(true);
        configFileName = "M2MApp.ini";
        propertyName = null;
        serialPort = null;
        configReadStatus = false;
        advancedMenus = false;
        // Keep the radio type while a PPP link survives from an earlier run, because
        // onInitialization and onCommand still route by these flags to the static radio that owns
        // that link.
        if (!pppConnectionRunning)
        {
            io270Radio = false;
            serialPortRadio = false;
            pppRadio = false;
            bluetoothRadio =
            atModem =
            aerocommRadio =
            xport =
            cdmaRadio =
            gprsRadio = false;
        }

        startPPPAndQuit = false;

        // Five seconds is the AT response wait until command 91 changes it.
        defaultWaitTime = 5000;

        radioPowerState = false;
        serialPortBusy = false;

        // The first prompt of a run shows the whole menu.
        displayFullMenu = true;
    }


    /**
     * Called by TestMain once per command-line flag, in the order given; option is the flag
     * character. It only stores and prints values, so order matters. -s and -b given before -r
     * survive, because each -r branch fills serialPort and serialPortBaudRate only while they are
     * still unset.
     */
    public void onOption(int option, String optionValue)
    {
        switch(option)
        {
        case '1':   // Default Radio SIM Pin1
            simPin1 = optionValue;
            out.println("-option SIM Pin1=" + simPin1);
            break;

        case '2':   // Default SIM Pin2
            simPin2 = optionValue;
            out.println("-option SIM Pin2=" + simPin2);
            break;

        case 'A':
            advancedMenus = true;
            out.println("-option Advanced Menus");
            break;

        // Only remembered here. onInitialization turns it into a queued open-PPP or close-PPP
        // command, depending on whether a link is already running.
        case 'B':   // Start/Stop PPP
            startPPPAndQuit = true;
            out.print("-option Start/Stop PPP. PPP Connection running=" + pppConnectionRunning);
            // radio is non-null here only when an earlier run left it in place, so this line
            // reports the state of the surviving link.
            if (radio != null && radio instanceof AT_Radio_Modem)
                out.println(" pppUp=" + ((AT_Radio_Modem) radio).isPPPUp());
            else
                out.println();
            break;

        case 'c':   // Configuration file
            configFileName = optionValue;
            out.println("-option Configuration file = "  + configFileName);
            break;
            
        // A null file name makes onInitialization skip the .ini read entirely and apply the
        // built-in defaults.
        case 'C':   // Ignore Configuration file for quick tests
            configFileName = null;
            out.println("-option Ignore configuration file");
            break;

        case 'd':   // DNS Server
            dnsServer = optionValue;
            out.println("-option DNS Server=" + dnsServer);
            break;

        case 'S':   // SMS Center number
            smsc = optionValue;
            out.println("-option SMS Center#=" + smsc);
            break;

        case 'a':   // GPRS APN
            gprsAPN = optionValue;
            out.println("-option GPRS APN=" + gprsAPN);
            break;

        case 'b':   // Serial Port BaudRate
            // Throughout this class, Integer.MAX_VALUE from AvidUtil.parseInt is treated as a
            // parse failure. Here that leaves the previous baud rate untouched and prints a
            // message instead.
            int speed = AvidUtil.parseInt(optionValue);
            if (speed != Integer.MAX_VALUE)
            {
                serialPortBaudRate = speed;
                out.println("-option Serial port baudrate=" + serialPortBaudRate);
            }
            else
                out.println("Invalid baudrate: " + optionValue);
            break;
            
        case 'i':   // Radio's Property name
            propertyName = optionValue;
            out.println("-option .INI Radio's Property name=" + propertyName);
            break;        

        case 'u':   // PPP Username
            pppUsername = optionValue;
            out.println("-option PPP Username=" + pppUsername);
            break;

        case 'p':   // PPP Password
            pppPassword = optionValue;
            out.println("-option PPP Password=" + pppPassword);
            break;

        case 'm':   // Map Serial Port name to hardware name
            hardwarePort = optionValue;
            System.out.println("-option Map to hardware port " + hardwarePort);
            break;

        case 'r':   // Radio Type
            // Each recognised type sets its own flag, sets or clears pppRadio, and fills the
            // serial port and baud rate only if they are not yet set. For example, -s serial1 -r
            // gprs keeps serial1, while -r gprs alone picks serial3 at 57600. A null value or an
            // unknown name changes no flags.
            if (optionValue != null)
            {
                if (optionValue.equalsIgnoreCase("GPRS"))
                {
                    gprsRadio = true;
                    pppRadio = true;
                    serialPortRadio = false;
                    if (serialPort == null)
                        serialPort = "serial3"; // Use the DB9 by default
                    if (serialPortBaudRate == 0)
                        serialPortBaudRate = 57600;
                    out.println("-option GPRS Radio");
                }
                else if (optionValue.equalsIgnoreCase("CDMA"))
                {
                    cdmaRadio = true;
                    pppRadio = true;
                    serialPortRadio = false;
                    if (serialPort == null)
                        serialPort = "serial3"; // Use the DB9 by default
                    if (serialPortBaudRate == 0)
                        serialPortBaudRate = 57600;
                    out.println("-option CDMA Radio");
                }
                else if (optionValue.equalsIgnoreCase("XPORT"))
                {
                    xport = true;
                    pppRadio = true;
                    serialPortRadio = false;
                    out.println("-option XPORT Ethernet Adapter");
                    if (serialPort == null)
                        serialPort = "serial2";
                    if (serialPortBaudRate == 0)
                        serialPortBaudRate = 57600;
                    // Only the XPORT branch sets an authentication default here. onInitialization
                    // later replaces it with an empty string when it creates the XPort radio.
                    if (pppAuthentication == null)
                        pppAuthentication = "NONE";
                }
                else if (optionValue.equalsIgnoreCase("AEROCOMM"))
                {
                    aerocommRadio = true;
                    // Not a PPP type, so onCommand sends its commands to aerocommRadioOnCommand
                    // and the menu shows the byte and packet entries.
                    pppRadio = false;
                    serialPortRadio = false;
                    if (serialPort == null)
                        serialPort = "serial3";
                    if (serialPortBaudRate == 0)
                        serialPortBaudRate = 57600;
                    out.println("-option Aerocomm Radio");
                }
                else if (optionValue.equalsIgnoreCase("BT") || optionValue.equalsIgnoreCase("BLUETOOTH"))
                {
                    bluetoothRadio = true;
                    // Not a PPP type either; commands go to bluetoothRadioOnCommand. Both
                    // spellings of the type name select it.
                    pppRadio = false;
                    serialPortRadio = false;
                    if (serialPort == null)
                        serialPort = "serial3";
                    if (serialPortBaudRate == 0)
                        serialPortBaudRate = 57600;
                    out.println("-option Bluetooth Radio");
                }
                else if (optionValue.equalsIgnoreCase("ATMODEM"))
                {
                    atModem = true;
                    pppRadio = true;
                    serialPortRadio = false;
                    if (serialPort == null)
                        serialPort = "serial2";
                    if (serialPortBaudRate == 0)
                        serialPortBaudRate = 57600;
                    out.println("-option AT Modem");
                }
                else if(optionValue.equalsIgnoreCase("IDEN"))
                {
                    io270Radio = true;
                    pppRadio = true;
                    serialPortRadio = false;
                    if(serialPort == null)
                        serialPort = "serial3";
                    if(serialPortBaudRate == 0)
                        serialPortBaudRate = 57600;
                    out.println("-option iDen Modem");
                }
                else
                    out.println("Invalid radio: " + optionValue);
            }
            break;

        case 's':   // Serial Port name
            serialPort = optionValue;
            out.println("-option Serial Port=" + serialPort);
            break;

        case 't':   // Poll time in seconds to test server
            // The value is taken in seconds and printed as given, then kept in milliseconds.
            serverPollTime = AvidUtil.parseInt(optionValue);
            out.println("-option Server Poll time=" + serverPollTime + " seconds");
            serverPollTime *= 1000;
            break;


        // Both help letters print the usage text and then ask TestMain to end the test
        // application.
        case '?':   // Help
        case 'h':   // Help
            out.println("Options are [-c configFile][-b baudRate][-s serialPortNAme][-r atmodem|gprs|cdma|bluetooth|aerocomm|xport]\n" +
                        "            [-m RS232|RJ12|RADIO|RADIO2|RADIO3|EXTA|EXTB|Other hardware mapping]\n" +
                        "            [-d DNS][-u PPPUsername][-p PPPPassword]\n" +
                        "            [-t pollTime][-B Start/Stop PPP background thread]\n" +
                        " (for GPRS) [-a APN][-S SMSC][-1 SIMPUK1][-2 SIMPUK2]");
            TestMain.exit(); // Exit the test application

            break;

        default:
            break;
        }
    }


    /**
     * Called once after the options are parsed. It creates the radio unless an earlier run left
     * one, applies the configuration file or the built-in defaults, maps the serial port, and
     * finally queues a PPP command for -B. Returning false, when no radio type was chosen, ends
     * the session.
     */
    public boolean onInitialization()
    {
        // Forces getCommandPrompt to rebuild the menu for the radio type of this run.
        cmdPrompt = null;

        // Reached only if neither -s nor any -r branch set the port. For example, -r xport sets
        // serial2, so this branch is not taken.
        if (serialPort == null)
        {
            serialPort = "serial3"; // Default setting. Set using -s option
            out.println("serial port=" + serialPort);
        }

        // A link left open by a previous run: the radio and its settings are reused as they are,
        // so none of the creation or configuration below runs. The -B handling at the end still
        // applies.
        if (pppRadio && pppConnectionRunning)
            out.println("PPP Connection is already active. pppUp=" + ((AT_Radio_Modem) radio).isPPPUp());
        else
        {
            out.println("Radio Test - Initializing");

            // radio is non-null here only when an earlier run kept it, in which case its type and
            // property key stay as they were.
            if (radio == null)
            {
                // Create the radio
                out.print("Creating ");
                // Each type creates its ADRadio subclass and picks a default property key name,
                // used unless -i supplied one. The key is passed to setPropertyKeyName below,
                // before the configuration file is read.
                if (gprsRadio)
                {
                    out.println("GPRS Radio on serial port " + serialPort + " baudrate=" + serialPortBaudRate);
                    radio = new GPRSMultiTechWavecom();
                    if (propertyName == null)
                        propertyName = "MT_GPRS";
                }
                else if (cdmaRadio)
                {
                    out.println("CDMA Radio on serial port " + serialPort + " baudrate=" + serialPortBaudRate);
                    radio = new CDMAMultiTechWavecom();
                    if (propertyName == null)
                        propertyName = "MT_CDMA";
                }
                else if (bluetoothRadio)
                {
                    out.println("Bluetooth Radio on serial port " + serialPort + " baudrate=" + serialPortBaudRate);
                    radio = new BluetoothRadio();
                    if (propertyName == null)
                        propertyName = "MT_BLUETOOTH";
                }
                else if (aerocommRadio)
                {
                    out.println("Aerocomm ISM Radio on serial port " + serialPort + " baudrate=" + serialPortBaudRate);
                    radio = new AeroComm();
                    if (propertyName == null)
                        propertyName = "AEROCOMM";
                }
                else if (xport)
                {
                    out.println("XPORT Ethernet adapter on serial port " + serialPort + " baudrate=" + serialPortBaudRate);
                    radio = new XPort();
                    if (propertyName == null)
                        propertyName = "XPORT";
                    // XPORT gets an empty authentication string, which replaces the NONE set by
                    // -r. The PAP default below applies only when the value is null, so the empty
                    // string also survives that step.
                    pppAuthentication = "";
                }
                else if (atModem)
                {
                    out.println("AT Modem on serial port " + serialPort + " baudrate=" + serialPortBaudRate);
                    radio = new ATModem();
                    if (propertyName == null)
                        propertyName = "ATMODEM";
                }
                else if(io270Radio)
                {
                    out.println("iDen Modem on serial port " + serialPort + " baudrate=" + serialPortBaudRate);
                    radio = new IO270();
                    if (propertyName == null)
                        propertyName = "IDEN";
                }
                else
                {
                    // No radio type was given, so there is nothing to test: the session is ended
                    // and initialization reports failure.
                    out.println("You MUST specify a radio with either -r [gprs|cdma|aerocomm|xport|atmodem|bluetooth|iden].");
                    TestMain.exit();
                    return false;
                }

                // Every branch above that reaches this point assigns radio, so the key is always
                // set for a newly created radio.
                if (radio != null)
                    radio.setPropertyKeyName(propertyName);
            }

            out.println("Initializing ...");
            serverPollTime = 0;

            // When the file is read, it is the radio's only source of settings, because the
            // default block below runs only if the read failed or was skipped.
            if (configFileName != null)
            {
                // Read the configuration parameters and Initialize the radio
                config = new Configuration(configFileName);
                configReadStatus = config.read(false);

                if (configReadStatus)
                {
                    out.println("Reading from Configuration file " + configFileName);
                    radio.readConfiguration(config);
                    out.println("Configuration file read successfully");
                }
                else
                    out.println("Error reading configuration file " + configFileName);
            }

            // Maps the logical serial port onto a physical connector. This happens after the
            // configuration read and before any command opens the port; a failed mapping only
            // prints a message and the run continues.
            if (AvidUtil.isSet(hardwarePort))
            {
                hardwarePort = hardwarePort.trim().toUpperCase();
                try
                {
                    if (Hardware_API.mapSerialPortHardware(serialPort, hardwarePort, true))
                        out.println(serialPort + " mapped to hardware port " + hardwarePort);
                }
                catch (InvalidHardwareOperationException e)
                {
                    out.println("InvalidHardwareOperationException in MapSerialPort: " + e.getMessage());
                }
            }


            // Built-in defaults used when no configuration was read. Values already set by options
            // are kept: each default fills only a null field or a zero baud rate.
            if (!configReadStatus)
            {
                // No .ini file setup, set some defaults
                out.println("Setting default configuration values");
                // Set Default Values
                if (serialPortBaudRate == 0) 
                    serialPortBaudRate = 57600;

                if (pppRadio)
                {
                    if (pppUsername == null)
                        pppUsername = " ";
                    if (pppPassword == null)
                        pppPassword = " ";
                    if (pppAuthentication == null)
                        pppAuthentication = "PAP";
                    if (gprsRadio)
                    {
                        if (gprsAPN == null)
                            gprsAPN =   "internet2.voicestream.com";

                        if (smsc == null)
                            smsc =  "12063130004"; // Tmobile
                    }
                }

                // Initialize the  Radio
                radio.setSerialPort(serialPort);
                radio.setSerialPortBaudRate(serialPortBaudRate);
                radio.setSerialPortTimeout(3000); // 3 second timeout

                // PPP types are cast to AT_Radio_Modem here, so every type that sets pppRadio must
                // create an AT_Radio_Modem subclass. The timeouts are in milliseconds: 30 s for
                // DNS, 60 s for sockets, and 15 s of PPP hang time.
                if (pppRadio)
                {
                    ((AT_Radio_Modem) radio).setNetworkDNSTimeout(30000);
                    ((AT_Radio_Modem) radio).setNetworkSocketTimeout(60000);
                    ((AT_Radio_Modem) radio).setPPPUserName(pppUsername);
                    ((AT_Radio_Modem) radio).setPPPPassword(pppPassword);
                    ((AT_Radio_Modem) radio).setPPPAuthentication(pppAuthentication);
                    ((AT_Radio_Modem) radio).setPPPHangTime(15000L); // 15 seconds
                    // The DNS server is set only if -d gave one; otherwise the radio keeps
                    // whatever it already had.
                    if (AvidUtil.isSet(dnsServer))
                        ((AT_Radio_Modem) radio).setDNSPrimary(dnsServer);

                    // GPRS also needs the carrier APN and SMSC. The SIM PINs are pushed only when
                    // given, so the radio keeps its own values otherwise.
                    if (gprsRadio)
                    {
                        ((MultiTechWavecom) radio).setGPRSCarrierAPN(gprsAPN);
                        ((MultiTechWavecom) radio).setCarrierSMSC(smsc);

                        if (AvidUtil.isSet(simPin1))
                            ((MultiTechWavecom) radio).setSimPIN1(simPin1);
                        if (AvidUtil.isSet(simPin2))
                            ((MultiTechWavecom) radio).setSimPIN2(simPin2);
                    }
                    else if(io270Radio)
                    {
                        
                    }
                    // Set Dynamic DNS Defaults
                    ((AT_Radio_Modem) radio).setDynDNSUsername("dyndns_user");
                    ((AT_Radio_Modem) radio).setDynDNSPassword("DYNDNS_PASSWORD");
                    ((AT_Radio_Modem) radio).setDynDNSType(3);
                    ((AT_Radio_Modem) radio).setAutoUpdateDynDNS(false);
                }
            }

            out.println("Initialized");
        }

        // -B becomes the first command of the session: 2 (close PPP) when a link survives from an
        // earlier run, otherwise 1 (open PPP). Command 1 then ends the session when PPP comes up,
        // and command 2 ends it once PPP is down.
        if (startPPPAndQuit)
        {
            if (pppConnectionRunning)
                TestMain.setDoCommand(2); // Close PPP
            else
                TestMain.setDoCommand(1); // Open PPP
        }

        return true;        
    }


    /**
     * Builds the menu text once per radio type and advancedMenus setting, and caches it in
     * cmdPrompt. The full text is returned on the first call after a rebuild, or whenever
     * displayFullMenu is set; other calls get the short prompt. After a normal command the
     * operator therefore sees only the short prompt until an error or a toggle brings the menu
     * back.
     */
    public String getCommandPrompt()
    {
        if (cmdPrompt == null)
        {
            // 2048 is only the initial capacity; the StringBuffer grows if the menu text is
            // longer.
            final StringBuffer buffer = new StringBuffer(2048);


            // The menus test the type flags in the same order as onCommand, so the entries shown
            // match the handler that will run. Commands 91 and 99 are handled by every handler
            // without being listed.
            if (pppRadio)
            {
                buffer.append("\nEnter Command:\n" +
                              "1. Open PPP connection\n" +
                              "2. Close PPP Connection\n" +
                              "3. Open Socket to Server\n" +
                              "4. Close Socket");
                buffer.append("\n5. Get Web page\n" +
                              "6. Network Information\n" +
                              "7. Ping address");
                if (advancedMenus)
                    buffer.append("\n8. Exit Advanced Menu options");
                else
                    buffer.append("\n8. Advanced Menu options");


                buffer.append("\n9. Send AT Command to modem");
                buffer.append("\n10. Listen on Server Socket\n" +
                              "11. Receive UDP packet\n" +
                              "12. Send UDP packet\n" +
                              "13. Update DynamicDNS settings");

                // The non-short-circuit | on booleans gives the same result as ||. In this PPP
                // menu, SMS and RSSI are offered only for the three cellular types.
                if (gprsRadio|cdmaRadio|io270Radio)
                    buffer.append("\n14. Send SMS");

                if (gprsRadio|cdmaRadio|io270Radio)
                    buffer.append("\n15. Get RSSI (Signal Strength)");
                buffer.append("\n16. Open Serial Port\n" +
                              "18. Reset Radio");
                buffer.append("\n19. Force a radio disconnect");
                // The text of entry 20 names the fields that command 20 will ask for, which differ
                // per PPP type.
                if (gprsRadio)
                    buffer.append("\n20. Set PPP Username, Password, Authentication, Gateway, DNS Server, GPRS APN and SMSC and SIMPins");
                else if (atModem)
                    buffer.append("\n20. Set PPP Username, Password, Authentication, Gateway, DNS Server and PPP Server Phone Number");
                else if (io270Radio)
                    buffer.append("\n20. Set PPP Server Phone Number");
                else
                    buffer.append("\n20. Set PPP Username, Password, Authentication, Gateway and DNS Server");

                // Advanced entries appear only after command 8 or -A.
                if (advancedMenus)
                {
                    if (gprsRadio|cdmaRadio)
                        buffer.append("\n31. Set Registration mode" +
                              "\n32. Get Cell Site Data");

                    if (gprsRadio)
                        buffer.append("\n33. Program SIM phonenumber");
                    else if (cdmaRadio)
                        buffer.append("\n33. Program IOTA phonenumber and unlock code"); // Over The Air activation for CDMA modem

                    if (gprsRadio)
                        buffer.append("\n34. List Available Carriers");

                    if (gprsRadio|cdmaRadio)
                        buffer.append("\n37. VoiceCall Test Commands" +
                                      "\n38. Send DTMF digits to phone call" + 
                                      "\n39. Set radio to baudrate to 57600");

                    // Entry 40 toggles power for every PPP type. In the handler, command 39 also
                    // continues into it.
                    buffer.append("\n40. Toggle Radio Power");
                    
                    if(io270Radio)
                        buffer.append("\n41. Toggle GPS on port 2");
                }

                buffer.append("\n50. Start Radio\n" +
                              "51. Stop Radio");
            }
            else if (aerocommRadio)
            {
                // AeroComm menu. The serial-port menu below lists the same entries except 39 and
                // 41, matching the cases each handler implements.
                buffer.append("\nEnter Command:\n" +
                              "1. Receive byte array\n" +
                              "2. Receive packet");

                buffer.append("\n3. Send String data\n" +
                              "4. Send Hex data\n" +
                              "5. Send a packet of hex data");                            

                buffer.append("\n6. Send Radio command\n" +
                              "7. Set Destination Address");

                if (advancedMenus)
                    buffer.append("\n8. Exit Advanced Menu options");
                else
                    buffer.append("\n8. Advanced Menu options");
                
                buffer.append("\n9. Send AT Command to modem");
                buffer.append("\n15. Get RSSI (Signal Strength)");
                buffer.append("\n16. Open Serial Port\n" +
                              "18. Reset Radio");
                buffer.append("\n19. Force a radio disconnect");

                if (advancedMenus)
                {
                    buffer.append("\n21. Testing transmit thruput ");
                    buffer.append("\n39. Use RDD_AUX for Cmd/Data Mode");
                    buffer.append("\n40. Toggle Radio Power");
                    buffer.append("\n41. Get Radio Mac Address");
                }

                buffer.append("\n50. Start Radio\n" +
                              "51. Stop Radio");

            }
            else if (serialPortRadio)
            {
                // Serial-port menu; its handler reuses the AeroComm calls for sending and
                // receiving.
                buffer.append("\nEnter Command:\n" +
                              "1. Receive byte array\n" +
                              "2. Receive packet");

                buffer.append("\n3. Send String data\n" +
                              "4. Send Hex data\n" +
                              "5. Send a packet of hex data");                            

                buffer.append("\n6. Send Radio command\n" +
                              "7. Set Destination Address");

                if (advancedMenus)
                    buffer.append("\n8. Exit Advanced Menu options");
                else
                    buffer.append("\n8. Advanced Menu options");

                buffer.append("\n9. Send AT Command to modem");
                buffer.append("\n15. Get RSSI (Signal Strength)");
                buffer.append("\n16. Open Serial Port\n" +
                              "18. Reset Radio");
                buffer.append("\n19. Force a radio disconnect");

                if (advancedMenus)
                {
                    buffer.append("\n21. Testing transmit thruput ");
                    buffer.append("\n40. Toggle Radio Power");
                }

                buffer.append("\n50. Start Radio\n" +
                              "51. Stop Radio");

            }
            else if (bluetoothRadio)
            {
                // Bluetooth numbering differs from the other menus: 8 here disconnects instead of
                // toggling advanced menus, and there are no advanced entries at all.
                buffer.append("\nEnter Command:\n" +
                              "1. Discover Bluetooth Devices\n" +
                              "2. Send String to device");
                buffer.append("\n7. Set Destination Address\n" +
                              "8. Force a radio disconnect");

                buffer.append("\n9. Send AT Command to modem");
                buffer.append("\n15. Get RSSI (Signal Strength)");
                buffer.append("\n16. Open Serial Port\n"+
                              "18. Reset Radio");

                buffer.append("\n40. Toggle Radio Power");

                buffer.append("\n50. Start Radio\n" +
                              "51. Stop Radio");

            }

            // The cached text reflects the flags only as of this build. Handlers that change
            // advancedMenus clear cmdPrompt so that the next call rebuilds it.
            cmdPrompt = buffer.toString();
            displayFullMenu = true;
        }

        // Example: after command 8, cmdPrompt is null, so the next call rebuilds the text, sets
        // displayFullMenu and returns the whole menu; the call after that returns only the short
        // prompt.
        if (displayFullMenu)
        {
            displayFullMenu = false;
            return cmdPrompt;
        }

        return "Enter Command: "; // Command Prompt
    }

    
    /**
     * Entry point for each menu command from TestMain. args holds the typed words, with the
     * command number at args[0], which is why the handlers read their arguments from args[1] on.
     * The method refreshes the debug flags and routes to the handler for the radio family.
     */
    public void onCommand(int command, String[] args) throws Exception
    {
        isDebug = Logger.isDebug();
        isDebugLevel2 = Logger.isDebugLevel2();

        // Count the command arguments
        int argc = 0;
        // A null args array counts as zero words, so the handlers fall back to prompting.
        if (args != null)
            argc = args.length;


        // Uses the same flag order as getCommandPrompt. With no family flag set, no handler runs
        // and only the menu cache is cleared.
        if (pppRadio)
            pppRadioOnCommand(command, args, argc);
        else if (aerocommRadio)
            aerocommRadioOnCommand(command, args, argc);
        else if (serialPortRadio)
            serialPortRadioOnCommand(command, args, argc);
        else if (bluetoothRadio)
            bluetoothRadioOnCommand(command, args, argc);
        else
            cmdPrompt = null;
    }


    // Release the radio before exiting, or keep an open PPP session running in a background thread
    public void onExit()
    {
        // Nothing to release when initialization ended without creating a radio.
        if (radio != null)
        {   
            // The radio is stopped unless it is a PPP type with the link up. Because ||
            // short-circuits, the cast is reached only for PPP types.
            if (!pppRadio || !((AT_Radio_Modem) radio).isPPPUp())
            {
                backgroundThreadRunning = false;
                pppConnectionRunning = false;
                out.println("Stopping radio");
                radio.stop();
                radio = null;
                if (backgroundThread != null)
                    backgroundThread = null;
            }
            else
            {
                // Start a background thread but first, prompt the operator
                boolean startBackgroundThread = false;

                // The link is marked as surviving before the question is asked, so the next run's
                // constructor and initialization keep the radio. The mark is cleared again if the
                // operator chooses to close.
                pppConnectionRunning = true;

                // With -B there is no question: the link stays up, and the flag is reset so that
                // the next run decides afresh.
                if (startPPPAndQuit)
                {
                    startBackgroundThread = true;
                    startPPPAndQuit = false;
                }
                else
                {
                    out.print("Connections are open. Do you want to close them? (Y/N) ");
                    String input = TestMain.readLine();
                    // Only a reply starting with Y or y closes the connections; any other line
                    // keeps the link up in the background.
                    if (input.startsWith("Y") || input.startsWith("y"))
                    {
                        out.println("Stopping radio");
                        radio.stop();
                        pppConnectionRunning = false;
                        if (backgroundThread != null)
                        {
                            backgroundThread = null;
                            backgroundThreadRunning = false;
                        }
                        radio = null;
                    }
                    else
                        startBackgroundThread = true;
                }

                if (startBackgroundThread)
                {
                    // The thread does no work of its own. It waits in 10-second steps while
                    // backgroundThreadRunning is true, keeping a thread alive while the static
                    // radio holds the PPP link. A later onExit that stops the radio clears the
                    // flag and ends it.
                    backgroundThread = new Thread(
                            new Runnable()
                            {
                                public void run()
                                {
                                    if (Logger.isDebug())
                                        Logger.debugln("Started background PPP session");
                                    backgroundThreadRunning = true;
                                    while (backgroundThreadRunning)
                                        AvidUtil.waitHere(10);
                                }
                            }
                        );
                    backgroundThread.setName("TestRadioThread");
                    backgroundThread.start();
                }
            }
        }
        if (radio == null) // released here or before: TestRadio no longer runs
            testRadio = null;
    }


    /**
     * Command handler for the PPP radio types. Network commands first call startNetworkConnection
     * or startRadioConnection, so each can run without an explicit open. Words typed after the
     * command number take the place of the prompts.
     */
    void pppRadioOnCommand(int command, String[] args, int argc) throws Exception
    {
        switch (command)
        {
        // AT modems must dial a server number. An argument overrides the stored number, and the
        // operator is prompted only when neither is present; whatever results is stored before
        // dialling.
        case 1:
            if (pppRadio)
            {
                if (atModem)
                {
                    String ppPhoneNumber = ((AT_Radio_Modem) radio).getPPPhoneNumber();

                    // Prompt for the PPP Server phone number if not provided
                    if (argc >= 2)
                        ppPhoneNumber = args[1].trim();
                    else if (!AvidUtil.isSet(ppPhoneNumber))
                    {
                        out.print("Enter PPP number to dial > ");
                        String input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                            ppPhoneNumber = input.trim();
                    }
                    ((AT_Radio_Modem) radio).setPPPhoneNumber(ppPhoneNumber);
                }


                out.println("Opening PPP Connection ...");
                // The radio connection is started first, then PPP. IO270 is started through its
                // own startPPP via the IO270 cast.
                if (((AT_Radio_Modem) radio).startRadioConnection())
                {
                    out.println("Opening PPP Connection");
                    boolean pppStart = false;
                    if(io270Radio)
                        pppStart = ((IO270) radio).startPPP();
                    else
                        pppStart = ((AT_Radio_Modem) radio).startPPP();
                    if (pppStart)
                    {
                        Logger.log("PPP Connection is UP");

                        // With -B, the link is marked to stay up and the session ends, so onExit
                        // starts the keeper thread without asking.
                        pppConnectionRunning = true;
                        if (startPPPAndQuit)
                        {
                            ((AT_Radio_Modem) radio).setKeepPPPUp(true);
                            TestMain.exit();
                        }
                    }
                    else
                        Logger.log("PPP Connection did not start");
                }
                else
                    Logger.log("Unable to start the radio connection");
            }
            break;

        // stopPPPNow is called even when PPP already looks down. pppConnectionRunning is cleared
        // only if the link is down afterwards, and with -B the session then ends.
        case 2:
            if (pppRadio)
            {
                Logger.log("Closing PPP Connection ...");
                if (!((AT_Radio_Modem) radio).isPPPUp())
                    out.println("PPP Connection isn't up but will close anyways");
                ((AT_Radio_Modem) radio).stopPPPNow();
                Logger.log("Closed PPP Connection");

                if (!((AT_Radio_Modem) radio).isPPPUp())
                {
                    pppConnectionRunning = false;
                    if (startPPPAndQuit)
                        TestMain.exit();
                }
            }
            break;

        // Two paths: talk on a socket the radio already has open, or ask for a server and port and
        // open one. Both set a 30 s read timeout before socketCommunicator, then ask whether to
        // close; declining leaves the socket for a later command 3 or 4.
        case 3: // Open Socket
            if (pppRadio)
            {
                if (((AT_Radio_Modem) radio).isSocketOpen())
                {
                    // Re-Talk to the open server socket
                    try
                    {
                        Socket socket = ((AT_Radio_Modem) radio).getSocket();
                        socket.setSoTimeout(30000);
                        Logger.log("Socket already opened to " + socket.getInetAddress().toString());
                        socketCommunicator(socket);

                        out.print("Close socket? (Y/N)");
                        boolean closeSocket = AvidUtil.parseBoolean(TestMain.readLine());
                        if (closeSocket)
                        {
                            out.println("Closing socket");
                            ((AT_Radio_Modem) radio).closeSocket();
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.log("Open Socket exception:" + e.toString());
                    }
                }
                else
                {
                    String input;

                    String server = null;
                    // The port defaults to 80. Typed input is split at commas, so myhost,8080
                    // gives server myhost and port 8080; a typed port that does not parse keeps
                    // 80.
                    int port = 80;

                    // Prompt for the address and port if not provided
                    if (argc >= 2)
                    {
                        server = args[1].trim();
                        // The port argument is read only when exactly three words were typed,
                        // including the command number.
                        if (argc == 3)
                            port = AvidUtil.parseInt(args[2]);
                    }
                    else
                    {
                        out.print("Enter server address [,port] > ");
                        input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                        {
                            String[] values = AvidUtil.parseString(input, ',');
                            server = values[0].trim();
                            if (values.length >= 2)
                            {
                                int pt = AvidUtil.parseInt(values[1].trim());
                                if (pt != Integer.MAX_VALUE)
                                    port = pt;
                            }
                        }
                    }

                    // Connect to the server
                    if (AvidUtil.isSet(server))
                    {
                        Logger.log("Opening Network Connection to " + server + ':' + port);
                        // The network connection must come up before the socket is opened; if it
                        // cannot start, nothing else is tried.
                        if (((AT_Radio_Modem) radio).startNetworkConnection())
                        {
                            String serverAddress = server + ':' + port;
                            Logger.log("Opening socket to " + serverAddress);
                            try
                            {
                                if (((AT_Radio_Modem) radio).openSocket(server, port))
                                {
                                    Socket socket = ((AT_Radio_Modem) radio).getSocket();
                                    socket.setSoTimeout(30000);
                                    Logger.log("Socket opened to " + socket.getInetAddress().toString());
                                    socketCommunicator(socket);

                                    out.print("Close socket? (Y/N)");
                                    boolean closeSocket = AvidUtil.parseBoolean(TestMain.readLine());
                                    if (closeSocket)
                                    {
                                        out.println("Closing socket");
                                        ((AT_Radio_Modem) radio).closeSocket();
                                    }
                                }
                            }
                            catch (RadioException e)
                            {
                                Logger.log("Open Socket Radio Exception:" + e.toString());
                            }
                            catch (Exception e)
                            {
                                Logger.log("Open Socket exception:" + e.toString());
                            }
                        }
                        else
                            Logger.log("Unable to start the radio connection");
                    }
                }
            }
            break;


        // Closing is guarded by isSocketOpen, so a second close only prints a message.
        case 4: // Close Socket
            if (pppRadio)
            {
                try
                {
                    out.println("Closing Socket ...");
                    if (((AT_Radio_Modem) radio).isSocketOpen())
                    {
                        ((AT_Radio_Modem) radio).closeSocket();
                        Logger.log("Socket closed");
                    }
                    else
                        out.println("Socket isn't open, nothing to close");
                }
                catch (Exception e)
                {
                    Logger.log("Exception closing socket:" + e.toString());
                }
            }
            break;


        // Fetches a page with performHTTPGet and reports its size and rate. The defaults are port
        // 80 and page /, and typed input is split into server, port and page.
        case 5: // HTTPGet test
            if (pppRadio)
            {
                {
                    String server = null;
                    int port = 80;
                    String page = "/";

                    // Prompt for the address, port and page if not provided
                    if (argc >= 2)
                    {
                        server = args[1].trim();
                        if (argc >= 3)
                            port = AvidUtil.parseInt(args[2]);

                        if (argc >= 4)
                            page = args[3].trim();
                    }
                    else
                    {
                        out.print("Enter address [,port] [,page] > ");
                        String input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                        {
                            String[] values = AvidUtil.parseString(input, ',');
                            server = values[0].trim();
                            if (values.length >= 2)
                            {
                                int pt = AvidUtil.parseInt(values[1].trim());
                                if (pt != Integer.MAX_VALUE)
                                    port = pt;
                            }
                            if (values.length >= 3)
                                page = values[2].trim();
                        }
                    }

                    // Connect to the HTTP server
                    if (AvidUtil.isSet(server))
                    {
                        Logger.log("Opening connection to " + server + ':' + port + " " + page);
                        if (radio.startNetworkConnection())
                        {
                            try
                            {
                                String pageResponse = ((AT_Radio_Modem) radio).performHTTPGet(server, port, page, null, null, true, true);
                                if (pageResponse != null)
                                {
                                    if (!isDebugLevel2)
                                        out.println(pageResponse);
                                    // The transfer time becomes whole seconds, raised to at least
                                    // 1 so the division cannot be by zero. 10000 characters in
                                    // 2500 ms gives 2 s and 5000 bytes/sec; in 800 ms it gives 0,
                                    // raised to 1, and 10000 bytes/sec.
                                    int transferTime = (int) (((AT_Radio_Modem) radio).getLastHTTPGetTransferTime() / 1000);
                                    if (transferTime == 0)
                                        transferTime = 1;
                                    Logger.log("Received " + pageResponse.length() + " bytes (" + (pageResponse.length() / transferTime) + " bytes/sec)");
                                }
                                else
                                    out.println("Nothing returned");
                                pageResponse = null;
                                out.println("Done Socket test");
                            }
                            catch(RadioException e)
                            {
                                Logger.log("RadioException getting page:" + e.toString());
                            }
                            catch(Exception e)
                            {
                                Logger.log("Exception getting page:" + e.toString());
                            }
                        }
                        else
                            Logger.log("Unable to start the radio connection");
                    }
                }
            }
            break;

        // Prints what the radio reports: network state; IP and DNS for PPP types; the PPP object's
        // MRU and local IP; socket state and count; and, for GPRS, the APN and SMSC. It works for
        // any PPP type without starting a connection.
        case 6:
            out.print("Network Status for ");
            if (gprsRadio)
                out.println("GPRS Radio:");
            else if (cdmaRadio)
                out.println("CDMA Radio:");
            else if (io270Radio)
                out.println("iDen iO270 Radio: ");
            if (radio.isNetworkActive())
            {
                out.println("Network connection is active");
                if (pppRadio)
                {
                    out.println("IP=" + ((AT_Radio_Modem) radio).getLocalIPAddress());
                    out.println("DNS=" + Network.byteToStringIP(Network.getPrimaryDNS()) + "," + Network.byteToStringIP(Network.getSecondaryDNS()));
                }
            }
            else
                out.println("Network connection is not open");

            if (pppRadio)
            {
                // Get the PPP Connection information
                PPP ppp = ((AT_Radio_Modem) radio).getPPPConnection();
                if (ppp != null)
                    out.println("PPP Connection active. MRU=" + ppp.getMRU() + " LocalIP=" + Network.byteToStringIP(ppp.getLocalIp()));

                if (((AT_Radio_Modem) radio).isSocketOpen())
                {
                    InetAddress inetAddr = ((AT_Radio_Modem) radio).getSocket().getInetAddress();
                    out.println("Socket open to " + inetAddr.toString());
                }
                else
                    out.println("Socket is not open");

                // Called with a zero wait as an immediate check; true means no sockets are active.
                if (((AT_Radio_Modem) radio).waitNoActiveSockets(0))
                    out.println("No active sockets");
                else
                    out.println("There are " + ((AT_Radio_Modem) radio).getActiveSocketCount() + " active sockets");

                // This tests the class rather than gprsRadio, but the GPRS branch of
                // onInitialization creates exactly this class.
                if (radio instanceof GPRSMultiTechWavecom)
                {
                    out.println("GPRS APN=" + ((MultiTechWavecom) radio).getGPRSCarrierAPN());
                    out.println("SMSC=" + ((MultiTechWavecom) radio).getCarrierSMSC());
                }
            }
            break;


        // Ping defaults are 4 tries at TTL 255. Typed input myhost,2,64 gives 2 tries at TTL 64;
        // values that do not parse keep their defaults.
        case 7:
            if (pppRadio)
            {
                String server = null;
                int count = 4;
                int ttl = 255;

                // Prompt for the address, count and TTL if not provided
                if (argc >= 2)
                {
                    server = args[1].trim();
                    if (argc >= 3)
                        count = AvidUtil.parseInt(args[2]);

                    if (argc >= 4)
                        ttl = AvidUtil.parseInt(args[3]);
                }
                else
                {
                    out.print("Enter address [,count] > ");
                    String input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                    {
                        String[] values = AvidUtil.parseString(input, ',');
                        server = values[0].trim();
                        if (values.length >= 2)
                        {
                            int c = AvidUtil.parseInt(values[1].trim());
                            if (c != Integer.MAX_VALUE)
                                count = c;
                        }
                        if (values.length >= 3)
                        {
                            int d = AvidUtil.parseInt(values[2].trim());
                            if (d != Integer.MAX_VALUE)
                                ttl = d;
                        }
                    }
                }

                // Ping an IP address
                if (AvidUtil.isSet(server))
                {
                    out.println("Pinging " + server + " " + count + " times, TTL=" + ttl);
                    try
                    {
                        if (radio.startNetworkConnection())
                        {
                            // Name resolution runs after startNetworkConnection has succeeded, so
                            // the radio's network is up when the lookup happens.
                            InetAddress inetAddr = InetAddress.getByName(server);

                            if (inetAddr != null)
                            {
                                out.println("Pinging " + inetAddr.toString());

                                // Reply buffer passed to pingNode on each try; its contents are
                                // not read here.
                                byte[] ip = new byte[256];
                                long rtt;
                                // count is also the loop counter, so the lines are numbered
                                // downward: with 4 tries they read Ping 4, 3, 2, 1.
                                while (count > 0)
                                {
                                    rtt = Ping.pingNode(inetAddr, ttl, ip);
                                    out.println("Ping " + count + " took " + rtt + "ms TTL=" + ttl);
                                    count--;
                                }
                            }
                            else
                                out.println("Could not resolve address " + server);
                            inetAddr = null;
                        }
                        else
                            out.println("Unable to start the radio connection");
                    }
                    catch(UnknownHostException e)
                    {
                        out.println("Unknown Host : " + server);
                    }
                    catch(Exception e)
                    {
                        out.println("Exception :" + e.toString());
                    }
                }
            }
            break;

        // Toggles the advanced entries and clears the cache, so the next prompt rebuilds and shows
        // the full menu.
        case 8:
            advancedMenus = !advancedMenus;
            cmdPrompt = null;
            break;

        // AT Command test
        case 9:
            // Arguments after the command number are rejoined with single spaces, so a command
            // typed as two words is sent as one line.
            if (radio instanceof AT_Radio_Modem)
            {
                String data = null;

                // Prompt for the ATCommand if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter command to send to the modem > ");
                    data = TestMain.readLine();
                }

                // Send the command to the Modem
                if (AvidUtil.isSet(data))
                {
                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    // The debug level is raised to 2 for the exchange and restored afterwards. The
                    // restore also runs when sending throws, because the exception is caught
                    // before it.
                    try
                    {
                        // Send the command to the Radio Modem
                        if (!radio.isSerialPortOpen())
                            radio.openSerialPort();

                        if (radio.isSerialPortOpen())
                        {
                            // sendRadioCommand waits up to defaultWaitTime ms, which command 91
                            // changes. Only a false result is reported.
                            if (!((AT_Radio_Modem) radio).sendRadioCommand(null, data, defaultWaitTime))
                                out.println("Command status = FALSE");
                        }
                        else
                            out.println("Error opening SerialPort");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
                else
                {
                    out.println("Please enter a valid command");
                    // An empty command brings the full menu back.
                    displayFullMenu = true;
                }
            }
            else
                out.println("Only valid for AT type modems");
            break;


        // Listens on a local server socket for one connection and hands it to socketCommunicator.
        // The same timeout in milliseconds applies to accept and to reads. The port must be above
        // 0; typed input 8080,45 gives port 8080 and 45000 ms.
        case 10:
            // Open a listening Server Socket
            {   // Block
                int port = 0;
                int timeoutMS = 30000;  // For now, 30 seconds
                // Prompt for the port and timeout if not provided
                if (argc >= 2)
                {
                    port = AvidUtil.parseInt(args[1].trim());
                    if (argc >= 3)
                        timeoutMS = AvidUtil.parseInt(args[2].trim()) * 1000;
                }
                else
                {
                    out.print("Enter port [,timeout seconds] > ");
                    String input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                    {
                        String[] values = AvidUtil.parseString(input, ',');
                        if (values.length >= 1)
                        {
                            port = AvidUtil.parseInt(values[0].trim());
                            if (values.length >= 2)
                                timeoutMS = AvidUtil.parseInt(values[1].trim()) * 1000; 
                        }
                        else
                            out.println("Must enter the port [optional timeout in seconds]");
                    }
                }

                // If a port number, then attempt to start this server socket
                if (port > 0)
                {
                    out.println("Opening Network Connection ...");
                    if (radio.startNetworkConnection())
                    {
                        ServerSocket serverSocket = null;
                        Socket socket = null;
                        try
                        {
                            out.println("Opening Socket ...");
                            serverSocket = new ServerSocket(port);
                            serverSocket.setSoTimeout(timeoutMS);
                            out.println("Server socket waiting on port " + port + " timeout=" + timeoutMS);
                            // Wait for incoming data
                            socket = serverSocket.accept();
                            // A timeout in accept throws SocketTimeoutException, a subclass of
                            // InterruptedIOException, which is caught below.
                            if (socket != null)
                            {
                                socket.setSoTimeout(timeoutMS);
                                socketCommunicator(socket);
                            }
                            else
                                out.println("Nothing received at socket");
                        }
                        catch(InterruptedIOException e)
                        {
                            out.println("Timed out - InterruptedIOException");
                        }
                        catch(Exception e)
                        {
                            out.println(e.toString());
                        }
                        finally
                        {
                            // finally closes both sockets on every path, including timeouts and
                            // errors.
                            out.println("Closing Server Socket");
                            if (socket != null)
                                socket.close();
                            if (serverSocket != null)
                                serverSocket.close();
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // Block
            break;

        // Typed input needs exactly two comma-separated values. For example, 5000,20 waits 20000
        // ms for a datagram on UDP port 5000. A null result from getUdpPacketString means nothing
        // arrived.
        case 11:
            // Wait for a UDP packet on a server Port
            if (pppRadio)
            {
                int port = 0;
                int timeoutMS = 30000;  // For now, 30 seconds
                // Prompt for the port and timeout if not provided
                if (argc >= 2)
                {
                    port = AvidUtil.parseInt(args[1].trim());
                    if (argc >= 3)
                        timeoutMS = AvidUtil.parseInt(args[2].trim()) * 1000;
                }
                else
                {
                    out.print("Enter port, timeout seconds > ");
                    String input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                    {
                        String[] values = AvidUtil.parseString(input, ',');
                        if (values.length == 2)
                        {
                            port = AvidUtil.parseInt(values[0].trim());
                            timeoutMS = AvidUtil.parseInt(values[1].trim()) * 1000; 
                        }
                        else
                            out.println("Must enter the UDP port to listen and timeout in seconds");
                    }
                }

                // If a port number, then wait for a packet on it
                if (port > 0)
                {
                    out.println("Opening Network Connection ...");
                    if (radio.startNetworkConnection())
                    {
                        String serverResponse = ((AT_Radio_Modem) radio).getUdpPacketString(port, timeoutMS);
                        if (serverResponse != null)
                            out.println("Received: " + serverResponse);
                        else
                            out.println("Nothing received");
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }
            break;

        // Sends one UDP datagram. Typed input must have exactly three values (host, port, text);
        // otherwise server stays null and nothing is sent.
        case 12:
            // Send a UDP packet to a server port
            {   // Block
                String server = null;
                int port = 80;
                String dataToSend = "";
                // Prompt for the address and port and message if not provided
                if (argc >= 2)
                {
                    server = args[1].trim();
                    if (argc >= 3)
                        port = AvidUtil.parseInt(args[2]);
                    if (argc >= 4)
                        dataToSend = args[3].trim();
                }
                else
                {
                    out.print("Enter address ,port ,dataString > ");
                    String input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                    {
                        String[] values = AvidUtil.parseString(input, ',');
                        if (values.length == 3)
                        {
                            server = values[0].trim();
                            port = AvidUtil.parseInt(values[1]);
                            dataToSend = values[2].trim();
                        }
                        else
                            out.println("Must enter the hostName(IP), port, dataStringToSend");
                    }
                }

                // Send the packet to the server
                if (AvidUtil.isSet(server))
                {
                    if (radio.startNetworkConnection())
                    {
                        out.println("Opening UDP connection to " + server + ':' + port);

                        try
                        {
                            // getBytes uses the platform default charset to turn the text into the
                            // datagram payload.
                            boolean status = ((AT_Radio_Modem) radio).sendUdpPacket(server, port, dataToSend.getBytes());
                            if (status)
                                out.println("Sent OK");
                            else
                                out.println("Error sending");
                        }
                        catch(RadioException e)
                        {
                            out.println("RadioException " + e.toString());
                        }
                        catch(Exception e)
                        {
                            out.println("Exception sending:" + e.toString());
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // End Block
            break;

        // Updates a dynamic DNS entry. Only the hostname is required; the other fields fall back
        // to fixed defaults, with update type 1 unless a type name is given and parsed by
        // parseDynDNSType. Typed input takes a type only when exactly four values are given.
        case 13:    // Update Dynamic DNS
            if (pppRadio)
            {
                String dnshost = null;
                String dnsUsername = "dyndns_user";
                String dnsPassword = "DYNDNS_PASSWORD";
                int dnsType = 1;

                // Prompt for the hostname, username, password and update type if not provided
                if (argc >= 2)
                {
                    dnshost = args[1].trim();
                    if (argc >= 3)
                        dnsUsername = args[2].trim();

                    if (argc >= 4)
                        dnsPassword = args[3].trim();

                    if (argc >= 5)
                        dnsType = ((AT_Radio_Modem) radio).parseDynDNSType(args[4].trim());

                }
                else
                {
                    out.print("Enter dyndns_hostname [,username ,password[,dynUpdateType{dynamic,static,custom}]] > ");
                    String input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                    {
                        String[] values = AvidUtil.parseString(input, ',');
                        dnshost = values[0].trim();
                        if (values.length >= 2)
                            dnsUsername = values[1].trim();
                        if (values.length >= 3)
                            dnsPassword = values[2].trim();
                        if (values.length == 4)
                            dnsType = ((AT_Radio_Modem) radio).parseDynDNSType(values[3].trim());
                    }
                }

                // Update the Dynamic DNS server
                if (AvidUtil.isSet(dnshost))
                {
                    out.println("Opening Network Connection ...");
                    if (radio.startNetworkConnection())
                    {
                        out.println("Updating DNS entry for " + dnshost);
                        boolean status = ((AT_Radio_Modem) radio).updateDynDNSServer(dnshost, dnsUsername, dnsPassword, dnsType, true);
                        out.println("Successful update=" + status);
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }
            break;


        // SMS for the cellular types. The message gets a fixed trailer after a CR LF, and the send
        // goes through the IO270 or MultiTechWavecom cast depending on the type.
        case 14:    // Send SMS
            if (gprsRadio | cdmaRadio | io270Radio)
            {
                String number = null;
                String message = "";
                // Prompt for the phone number and message if not provided
                if (argc >= 2)
                {
                    number = args[1].trim();
                    if (argc >= 3)
                        message = args[2].trim();
                }
                else
                {
                    out.print("Enter phone number and message for the SMS as ph,message > ");
                    String input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                    {
                        // Typed input is split at commas, so only the text up to the next comma is
                        // sent. For example, 5551234,hi,there sends hi.
                        String[] values = AvidUtil.parseString(input, ',');
                        if (values.length >= 2)
                        {
                            number = values[0];
                            message = values[1];
                        }
                        else
                            out.println("Must enter phone number and message");
                    }
                }

                if (AvidUtil.isSet(number))
                {
                    out.println("Sending SMS to " + number);
                    if (radio.startRadioConnection())
                    {
                        boolean status = false;
                        if(io270Radio)
                            status = ((IO270) radio).sendSMSMessage(number, message + "\r\n" + "Sent from AVIDirector-M2M");
                        else
                            status = ((MultiTechWavecom) radio).sendSMSMessage(number, message + "\r\n" + "Sent from AVIDirector-M2M");
                        Logger.log("SMS message to " + number + " status=" + status);
                    }
                    else
                        out.println("Error starting the radio");
                }
            }
            else
                out.println("Invalid command for this Radio");
            break;


        // RSSI is read only after the radio connection starts; a failed start prints nothing
        // further.
        case 15:    // Get RSSI
            if (gprsRadio|cdmaRadio|io270Radio)
            {
                out.println("Reading Receiver signal strenght ...");
                if (radio.startRadioConnection())
                {
                    int rssi = radio.getRSSI();
                    Logger.log("RSSI = " + rssi);
                }
            }
            else
                out.println("Invalid command for this Radio");
            break;

        // Opens the port directly, without starting the radio connection.
        case 16:
            out.println("Opening serial port " + radio.getSerialPort() + " at " + radio.getSerialPortBaudRate() + " baud");
            if (radio.openSerialPort())
                out.println("Serial Port opened correctly");
            else
                out.println("Error opening serial port");
            break;

            // Reset the Radio
        case 18:
            // resetRadio runs only if the radio connection starts first.
            out.println("Resetting the radio");
            if (radio.startRadioConnection())
                out.println("Success = " + radio.resetRadio());
            else
                out.println("Radio Start Failed");
            break;


        case 19: // Disconnect the radio - force a disconnect
            // Only AT_Radio_Modem types have disconnectRadio; for other types the command does
            // nothing.
            if (radio instanceof AT_Radio_Modem)
            {
                out.println("Disconnecting the Radio");
                ((AT_Radio_Modem) radio).disconnectRadio();
            }
            break;
            
        // Collects PPP fields from arguments in fixed positions (1 username, 2 password, 3
        // authentication, 4 gateway, 5 primary DNS, 6 APN or phone number, 7 SMSC, 8 and 9 SIM
        // PINs), or from prompts that show the current value. An empty reply leaves a field null,
        // and null fields are not sent, so the radio keeps its current value.
        case 20:    // Set the PPP connection parameters
            // IO270 is checked before pppRadio, so it leaves before any prompt.
            if(io270Radio)
            {
                out.println("Coming soon!");
                break;
            }
            if (pppRadio)
            {
                String input;
                String username = null;
                String password = null;
                String authentication = null;
                String gateway = null;
                String dnsPrimary = null;
                String dnsSecondary = null;
                String ppPhoneNumber = null;
                String apn = null;
                String newSmsc = null;
                // These locals shadow the static SIM PIN fields; the statics are written through
                // the TestRadio prefix below.
                String simPin1 = null, simPin2 = null;
                String passive = null;

                if (argc >= 2)
                    username = args[1].trim();
                else
                {
                    out.print("Enter PPP Username (" + ((AT_Radio_Modem) radio).getPPPUserName() + "): ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                        username = input.trim();
                }

                if (argc >= 3)
                    password = args[2].trim();
                else
                {
                    out.print("Enter PPP Password (" + ((AT_Radio_Modem) radio).getPPPPassword() + "): ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                        password = input.trim();
                }

                // Passive mode has no argument slot. It is asked only together with the
                // authentication prompt, that is, when fewer than four words were typed.
                if (argc >= 4)
                    authentication = args[3].trim();
                else
                {
                    out.print("Enter PPP Authentication (" + ((AT_Radio_Modem) radio).getPPPAuthentication() + "): ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                        authentication = input.trim();

                    out.print("Enter PPP Passive (" + ((AT_Radio_Modem) radio).getPPPPassive() + "): ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                        passive = input.trim();
                }

                if (argc >= 5)
                    gateway = args[4].trim();
                else
                {
                    out.print("Enter Gateway Address (" + ((AT_Radio_Modem) radio).getPPPGateway() + "): ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                        gateway = input.trim();
                }

                // The secondary DNS likewise has no slot and is asked only when fewer than six
                // words were typed.
                if (argc >= 6)
                    dnsPrimary = args[5].trim();
                else
                {
                    out.print("Enter Primary DNS server (" + ((AT_Radio_Modem) radio).getDNSPrimary() + "): ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                        dnsPrimary = input.trim();

                    out.print("Enter Secondary DNS server (" + ((AT_Radio_Modem) radio).getDNSSecondary() + "): ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                        dnsSecondary = input.trim();
                }


                if (gprsRadio)
                {
                    if (argc >= 7)
                        apn = args[6].trim();
                    else
                    {
                        out.print("Enter APN name (" + ((MultiTechWavecom) radio).getGPRSCarrierAPN() + "): ");
                        input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                            apn = input.trim();
                    }

                    if (argc >= 8)
                        newSmsc = args[7].trim();
                    else
                    {
                        out.print("Enter SCSC (" + ((MultiTechWavecom) radio).getCarrierSMSC() + "): ");
                        input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                            newSmsc = input.trim();
                    }

                    if (argc >= 9)
                        simPin1 = args[8].trim();
                    else
                    {
                        out.print("Enter SIM Pin1 (" + ((MultiTechWavecom) radio).getSimPIN1() + "): ");
                        input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                            simPin1 = input.trim();
                    }

                    if (argc >= 10)
                        simPin2 = args[9].trim();
                    else
                    {
                        out.print("Enter SIM Pin2 (" + ((MultiTechWavecom) radio).getSimPIN2() + "): ");
                        input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                            simPin2 = input.trim();
                    }

                }
                else if (atModem)
                {
                    if (argc >= 7)
                        ppPhoneNumber = args[6].trim();
                    else
                    {
                        out.print("Enter PPP Server Phone Number to dial (" + ((AT_Radio_Modem) radio).getPPPhoneNumber() + "): ");
                        input = TestMain.readLine();
                        if (input != null && input.length() > 0)
                            ppPhoneNumber = input.trim();

                    }
                }
                else if (io270Radio)
                {
                    out.println("Coming soon!");
                }

                // Save the PPP connection parameters and send them to the modem
                out.println();
                // Username, password, gateway and DNS are applied whenever they are non-null.
                // Authentication, APN, SMSC, the PINs and the phone number are applied only when
                // AvidUtil.isSet accepts them.
                if (username != null)
                {
                    pppUsername = username;
                    ((AT_Radio_Modem) radio).setPPPUserName(pppUsername);
                }

                if (password != null)
                {
                    pppPassword = password;
                    ((AT_Radio_Modem) radio).setPPPPassword(pppPassword);
                }

                if (AvidUtil.isSet(authentication))
                {
                    pppAuthentication = authentication;
                    ((AT_Radio_Modem) radio).setPPPAuthentication(pppAuthentication);
                }

                if (passive!=null)
                    ((AT_Radio_Modem) radio).setPPPPassive(AvidUtil.parseBoolean(passive));

                if (gateway != null)
                    ((AT_Radio_Modem) radio).setPPPGateway(gateway);

                if (dnsPrimary != null)
                {
                    dnsServer = dnsPrimary;
                    ((AT_Radio_Modem) radio).setDNSPrimary(dnsServer);
                }

                if (dnsSecondary != null)
                    ((AT_Radio_Modem) radio).setDNSSecondary(dnsSecondary);

                if (gprsRadio)
                {
                    if (AvidUtil.isSet(apn))
                    {
                        gprsAPN = apn;
                        ((MultiTechWavecom) radio).setGPRSCarrierAPN(gprsAPN);
                    }

                    if (AvidUtil.isSet(newSmsc))
                    {
                        smsc = newSmsc;
                        ((MultiTechWavecom) radio).setCarrierSMSC(newSmsc);
                    }

                    if (AvidUtil.isSet(simPin1))
                    {
                        TestRadio.simPin1 = simPin1;
                        ((MultiTechWavecom) radio).setSimPIN1(simPin1);
                    }

                    if (AvidUtil.isSet(simPin2))
                    {
                        TestRadio.simPin2 = simPin2;
                        ((MultiTechWavecom) radio).setSimPIN2(simPin2);
                    }
                }
                else if (atModem)
                {
                    if (AvidUtil.isSet(ppPhoneNumber))
                    {
                        ((AT_Radio_Modem) radio).setPPPhoneNumber(ppPhoneNumber);
                    }
                }
                else if (io270Radio)
                {
                }

                // Echoes the values as the radio now reports them, which shows whether each setter
                // took effect.
                out.println("PPP Username set to: " + ((AT_Radio_Modem) radio).getPPPUserName());
                out.println("PPP Password set to: " + ((AT_Radio_Modem) radio).getPPPPassword());
                out.println("PPP Authentication set to: " + ((AT_Radio_Modem) radio).getPPPAuthentication());
                out.println("PPP Passive mode set to: " + ((AT_Radio_Modem) radio).getPPPPassive());
                if (AvidUtil.isSet(((AT_Radio_Modem) radio).getPPPGateway()))
                    out.println("Gateway Address set to: " + ((AT_Radio_Modem) radio).getPPPGateway());
                if (AvidUtil.isSet(((AT_Radio_Modem) radio).getDNSPrimary()))
                    out.println("Primary DNS Server set to: " + ((AT_Radio_Modem) radio).getDNSPrimary());
                if (AvidUtil.isSet(((AT_Radio_Modem) radio).getDNSSecondary()))
                    out.println("Secondary DNS Server set to: " + ((AT_Radio_Modem) radio).getDNSSecondary());

                if (gprsRadio)
                {
                    out.println("GPRS APN set to: " + ((MultiTechWavecom) radio).getGPRSCarrierAPN());
                    out.println("Carrier SMSC set to: " + ((MultiTechWavecom) radio).getCarrierSMSC());
                    if (AvidUtil.isSet(((MultiTechWavecom) radio).getSimPIN1()))
                        out.println("SIM Pin1 set to: " + ((MultiTechWavecom) radio).getSimPIN1());
                    if (AvidUtil.isSet(((MultiTechWavecom) radio).getSimPIN2()))
                        out.println("SIM Pin2 set to: " + ((MultiTechWavecom) radio).getSimPIN2());
                }
                else if (atModem)
                {
                    out.println("PPP Server phone number to dial set to: " + ((AT_Radio_Modem) radio).getPPPhoneNumber());
                }
            }
            break;


        // Registration mode: GPRS takes a mode and a carrier, CDMA only a mode. The mode defaults
        // to 0 and the carrier to empty. Carrier words given as arguments are rejoined with
        // spaces, so a carrier name containing spaces can be typed without quotes.
        case 31:    // Set the Registration mode
            if (gprsRadio|cdmaRadio)
            {
                String mode = "0";
                String carrier = "";

                if (argc >= 2)
                {
                    mode = args[1].trim();

                    if (argc >= 3)
                    {
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 2; i < argc; i++)
                        {
                            if (i != 2)
                                buffer.append(" ");

                            buffer.append(args[i]);
                        }

                        carrier = buffer.toString();
                        buffer = null;
                    }
                }
                else
                {
                    String input;
                    if (gprsRadio)
                        out.print("Enter mode(0=auto,1=manual,2=manual/auto) , carrier to register > ");
                    else if (cdmaRadio)
                        out.print("Enter mode(0=auto,1=CDMA,2=CDMA/AMPS,3=AMPS) > ");
                    input = TestMain.readLine();
                    if (input != null && input.length() > 0)
                    {
                        String[] values = AvidUtil.parseString(input, ',');

                        if (values.length >= 1)
                        {
                            mode = values[0].trim();
                            if (values.length >= 2)
                                carrier = values[1].trim();
                        }
                        else if (gprsRadio)
                            out.println("Must enter mode and carrier");
                        else if (cdmaRadio)
                            out.println("Must enter mode");
                    }
                }

                // Perform the network registration
                if (AvidUtil.isSet(mode))
                {
                    int modeValue = AvidUtil.parseInt(mode);
                    // A mode that does not parse, such as x, yields Integer.MAX_VALUE and stops
                    // here with a message.
                    if (modeValue != Integer.MAX_VALUE)
                    {
                        // A one-character carrier counts as none for this message only; the full
                        // string still goes to setRegistrationMode.
                        if (carrier.length() > 1)
                            out.println("Registering mode=" + modeValue + " on " + carrier);
                        else
                            out.println("Registering mode=" + modeValue);

                        if (radio.startRadioConnection())
                        {
                            boolean status = ((MultiTechWavecom) radio).setRegistrationMode(modeValue, carrier, true);
                            out.println("Status=" + status);
                        }
                        else
                            out.println("Error starting the radio");
                    }
                    else
                        out.println("Invalid parameters mode=" + mode + " carrier=" + carrier);
                }
            }
            else if (io270Radio)
                out.println("Coming soon!");
            else
                out.println("Invalid command for current radio");
            break;


        // Sends the cell-site query with sendRadioCommandToActiveRadio and reads the radio's
        // CellSiteData only if the send succeeds. The wait is 3000 ms for GPRS and 6000 ms for
        // CDMA, which sends two queries in one line.
        case 32:    // Get Cell Site Data
            if (gprsRadio|cdmaRadio)
            {
                out.println("Getting Cell Site data ...");
                if (radio.startRadioConnection())
                {
                    boolean success = false;

                    if (gprsRadio)
                    {
                        String commands = "AT+CCED=0,3";    // Read ALL the sector information
                        success = ((MultiTechWavecom) radio).sendRadioCommandToActiveRadio("TestRadio.GetCellSiteData", commands.getBytes(), true, 3000, 1);
                    }
                    else if (cdmaRadio)
                    {
                        // Query the Serving Cell (at+cced=0,1) and Neighbors Cells (at+cced=0,2)
                        String commands = "AT+CCED=0,1;AT+CCED=0,2";
                        success = ((MultiTechWavecom) radio).sendRadioCommandToActiveRadio("TestRadio.GetCellSiteData", commands.getBytes(), true, 6000, 1);
                    }

                    if (success)
                    {
                        CellSiteData cellSiteData = ((MultiTechWavecom) radio).getCellSiteData();
                        if (cellSiteData != null)
                        {
                            out.println("CellSite Information:");
                            out.println(cellSiteData.getInformation());
                            cellSiteData = null;
                        }
                        else
                            out.println("No Cell site information collected");

                    }
                    else
                        out.println("Error getting Cell Site Information");
                }
            }
            else if(io270Radio)
            {
                out.println("Coming soon!");
            }
            else
            {
                out.println("Please enter a valid command");
                displayFullMenu = true;
            }
            break;


        // GPRS writes the number into the SIM through three AT commands and prints the number the
        // radio then reports. CDMA runs over-the-air activation after collecting and
        // length-checking the codes.
        case 33:    // Set the phone number in the SIM
            if (gprsRadio)
            {
                out.println("Phone number in SIM is currently set to: " + ((MultiTechWavecom) radio).getPhoneNumber());
                String number = null;
                if (argc >= 2)
                    number = args[1].trim();
                else
                {
                    out.print("Enter new phonenumber to program into the SIM > ");
                    number = TestMain.readLine();
                }

                if (AvidUtil.isSet(number))
                {
                    // Each step runs only if the previous one succeeded, so the chain stops at the
                    // first failure. The final message reads getPhoneNumber back in either case.
                    boolean success = radio.startRadioConnection();
                    if (success) // only test if started
                        success = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.SetPhoneNumber", "AT+CPBS=\"ON\"");
                    if (success) // only test if started
                        success = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.SetPhoneNumber", "AT+CPBW=1,\"" + number + "\",129,\"\"");
                    if (success) // only test if started
                        success = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.SetPhoneNumber", "AT+CNUM"); // Queries the phone number and places it in the buffer

                    if (success)
                        out.println("Successfully set SIM phone number to " + ((MultiTechWavecom) radio).getPhoneNumber());
                    else
                        out.println("ERROR setting SIM phone number. SIM number is set to " + ((MultiTechWavecom) radio).getPhoneNumber());
                }
            }
            else if (cdmaRadio)
            {
                out.println("Be sure you have the MDN, MSID and MSL/OTKSL/SPC code before starting Over The Air activation");

                // Two yes/no answers choose the carrier-specific path. When the first is yes, the
                // MSID, unlock code and MCC are not asked for at all.
                out.println("Is this a Verizon Modem (Y/N) ? ");
                String input = TestMain.readLine();
                boolean isVerizon = AvidUtil.parseBoolean(input);

                out.println("Is this a Sprint Modem (Y/N) ? ");
                input = TestMain.readLine();
                boolean isSprint = AvidUtil.parseBoolean(input);

                String mdn = null;
                String msid = null;
                String unlockCode = null;
                String mcc = null;

                if (argc >= 2)
                    mdn = args[1].trim();
                else
                {
                    out.print("Enter MDN (10 digits, no spaces or hypens) > ");
                    input = TestMain.readLine();
                    mdn = input;
                }

                // A length check that fails returns from the handler at once, so nothing is sent
                // to the modem. The MDN and MSID need 10 characters, the unlock code 6, and the
                // MCC 3.
                if (mdn.length() != 10)
                {
                    out.println("MDN must be 10 digits long, with no spaces or hypens");
                    return;
                }
                
                // Not needed for Verizon
                if (!isVerizon)
                {
                    if (argc >= 3)
                        msid = args[2].trim();
                    else
                    {
                        out.print("Enter MSID (10 digits, no spaces or hypens) > ");
                        input = TestMain.readLine();
                        msid = input;
                    }
    
                    if (msid.length() != 10)
                    {
                        out.println("MSID must be 10 digits long, with no spaces or hypens");
                        return;
                    }
    
                    if (argc >= 4)
                        unlockCode = args[3].trim();
                    else
                    {
                        out.print("Enter MSL/OTKSL/SPC unlock code (6 digits) > ");
                        input = TestMain.readLine();
                        unlockCode = input;
                    }
    
                    if (unlockCode.length() != 6)
                    {
                        out.println("MSL/OTKSL/SPC must be 6 digits long");
                        return;
                    }

                    // MCC is only required for Non-Sprint
                    if (!isSprint)
                    {
                        // An empty reply takes the 310 shown in the prompt. When the second answer
                        // was yes, the same value is used without asking.
                        out.print("Enter MCC Code (defaults to 310 for US) > 310");
                        input = TestMain.readLine();
                        if (input.length() == 0)
                            // default US Roaming Network
                            mcc = "310";
                        else
                            mcc = input;
    
                        if (mcc.length() != 3)
                        {
                            out.println("MCC code must be 3 digits long");
                            return;
                        }
                    }
                    else
                        mcc = "310";
                }


                // Perform the Over The Air programming

                // Initialize the serial port
                if (AvidUtil.isSet(mdn) && (isVerizon || AvidUtil.isSet(msid) && AvidUtil.isSet(unlockCode) && AvidUtil.isSet(mcc)))
                {
                    // Activation talks to the serial port directly: echo is turned off, and
                    // doATCommandMode must succeed before any step. The input stream monitor is
                    // enabled first because the wait loops below read status lines through
                    // getModemStatusMessage.
                    if (!radio.isSerialPortOpen())
                        radio.openSerialPort();

                    if (radio.isSerialPortOpen())
                    {
                        ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "ATE0", 3000); // Turn off echo
                        if(((MultiTechWavecom) radio).doATCommandMode())
                        {
                            ((MultiTechWavecom) radio).enableInputStreamMonitor(); // Monitor responses

                            out.println("1. Unlocking the radio for IOTA. AT+WSPC=1," + unlockCode);
                            // The steps run in sequence, and each failure prints the step that
                            // stopped. Step 1 unlocks; step 2 stores the MDN and commits it with
                            // AT+WCMT=1, followed by a 15-second wait.
                            if(((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "AT+WSPC=1," + unlockCode, 5000)) // Unlock
                            {
                                out.println("2. Programming the Mobile Device Number. AT+WMDN=" + mdn);
                                if (((MultiTechWavecom) radio).sendRadioCommand("TestRadio.SetPhoneNumber", "AT+WMDN=" + mdn, 5000))
                                {
                                    if (((MultiTechWavecom) radio).sendRadioCommand("TestRadio.SetPhoneNumber", "AT+WCMT=1", 5000))
                                    {
                                        out.println("Waiting 15 seconds...");
                                        AvidUtil.waitHere(15);

                                        if (isVerizon)
                                        {
                                            // Now perform the Over The Air Programming for Verizon
                                            out.println("3. Initiating Over The Air Programming. ATD*22899;");
                                            ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "ATE0"); // Echo Off
                                            if(((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "ATD*22899;", 30000)) // Initiate OTA Programming
                                            {
                                                out.println("Now wait at least 3 minutes for this to complete.");
                                                out.println("It is done when you see the message: +WOT2:\"Programming successful\"");

                                                // Polls for a status message every 5 seconds for at
                                                // most 180000 ms. The stored message is cleared
                                                // first and after each message that does not match,
                                                // so only a new message starting with WOT ends the
                                                // loop early. With no messages at all, it prints
                                                // about 36 dots and then times out.
                                                long startTime = System.currentTimeMillis();
                                                ((MultiTechWavecom) radio).setModemStatusMessage(null);
                                                boolean complete = false;
                                                while (!complete)
                                                {
                                                    String[] modemStatus = ((MultiTechWavecom) radio).getModemStatusMessage();
                                                    if (modemStatus != null && modemStatus[0] != null)
                                                    {
                                                        if (modemStatus[0].startsWith("WOT"))
                                                        {
                                                            complete = true;
                                                            out.println("\nProgramming SUCCESSFUL. " + modemStatus[0] + modemStatus[1]);
                                                        }
                                                        else
                                                        {
                                                            // purge this message
                                                            ((MultiTechWavecom) radio).setModemStatusMessage(null);
                                                            modemStatus = null;
                                                        }
                                                    }
                                                    else if (System.currentTimeMillis() - startTime > 180000) // 3 minutes timeout
                                                    {
                                                        complete = true;
                                                        out.println("\nTimed out without a response");
                                                    }
                                                    else
                                                    {
                                                        out.print('.');
                                                        AvidUtil.waitHere(5); // delay
                                                    }
                                                }
                                            }
                                            else
                                                out.println("ERROR in Step 3 initiating Verizon IOTA programming");
                                        }
                                        else
                                        {   // Non-Verizon modems
                                            // When the first answer was no: unlock again, then
                                            // store the MCC, 00 and the MSID. With MCC 123 and
                                            // MSID 4567890123 the command is
                                            // AT+WIMI=123004567890123.
                                            out.println("3. Programming the Mobile Station ID AT+WIMI=" + mcc + "00" + msid);
                                            ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "ATE0"); // Echo Off
                                            if(((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "AT+WSPC=1," + unlockCode, 5000)) // Unlock
                                            {
                                                // Prefix the MSID with the MCC followed by 00
                                                if (((MultiTechWavecom) radio).sendRadioCommand("TestRadio.SetPhoneNumber", "AT+WIMI=" + mcc + "00" + msid, 5000))
                                                {
                                                    if (((MultiTechWavecom) radio).sendRadioCommand("TestRadio.SetPhoneNumber", "AT+WCMT=1", 5000))
                                                    {
                                                        out.println("Waiting 15 seconds...");
                                                        AvidUtil.waitHere(15);

                                                        if (isSprint)
                                                        {
                                                            // Now perform the Over The Air Programming
                                                            out.println("4. Initiating Over The Air Programming. AT+WIOTA=1");
                                                            ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "ATE0", 3000); // Echo Off

                                                            ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "AT+WIOTA=4", 5000);

                                                            // When the second answer was yes, activation starts
                                                            // with AT+WIOTA=1 and waits as in the loop above.
                                                            // Here the ending message starts with WOA, and any
                                                            // other message is printed before being cleared.
                                                            if(((MultiTechWavecom) radio).sendRadioCommand("TestRadio.IOTA", "AT+WIOTA=1", 15000)) // Initiate OTA Programming
                                                            {
                                                                out.println("Now wait at least 3 minutes for this to complete.");
                                                                out.println("It is done when you see the message: +WOAR:\"Please Retry\"");

                                                                long startTime = System.currentTimeMillis();
                                                                ((MultiTechWavecom) radio).setModemStatusMessage(null);
                                                                boolean complete = false;
                                                                while (!complete)
                                                                {
                                                                    String[] modemStatus = ((MultiTechWavecom) radio).getModemStatusMessage();
                                                                    if (modemStatus != null && modemStatus[0] != null)
                                                                    {
                                                                        if (modemStatus[0].startsWith("WOA"))
                                                                        {
                                                                            complete = true;
                                                                            out.println("\nProgramming SUCCESSFUL. " + modemStatus[0] + modemStatus[1]);
                                                                        }
                                                                        else
                                                                        {
                                                                            out.println("\nmodemStatus[0]=" + modemStatus[0] + " [1]=" + modemStatus[1]);
                                                                            // purge this message
                                                                            ((MultiTechWavecom) radio).setModemStatusMessage(null);
                                                                            modemStatus = null;
                                                                        }
                                                                    }
                                                                    else if (System.currentTimeMillis() - startTime > 180000) // 3 minutes timeout
                                                                    {
                                                                        complete = true;
                                                                        out.println("\nTimed out without a response");
                                                                    }
                                                                    else
                                                                    {
                                                                        out.print('.');
                                                                        AvidUtil.waitHere(5); // delay
                                                                    }
                                                                }
                                                            }
                                                            else
                                                                out.println("ERROR in Step 4 initiating IOTA programming");
                                                        }
                                                        else
                                                            out.println("Programming now Complete");
                                                    }
                                                    else
                                                        out.println("ERROR in Step 3 storing the MSID");
                                                }
                                                else
                                                    out.println("ERROR in Step 3 setting the MSID");
                                            }
                                            else
                                                out.println("ERROR in Step 3 unlocking the radio's SPC");
                                        }
                                    }
                                    else
                                        out.println("ERROR in Step 2 storing the Mobile device number MDN");
                                }
                                else
                                    out.println("ERROR in Step 2 setting the MDN");
                            }
                            else
                                out.println("ERROR in Step 1 unlocking the radio's SPC");
                        }
                        else
                            out.println("Radio is not responding. Is the baud rate set correctly?");
                    }
                    else
                        out.println("Radio Serial Port not opened");
                }
            }
            else if(io270Radio)
            {
                out.println("Not applicable to this radio");
            }
            else
                out.println("Cannot set the phone number of this Radio");
            break;


        // Sends the operator scan with a 60000 ms wait; this code does not print the reply.
        case 34:
            // List available carriers
            if (gprsRadio|cdmaRadio)
            {
                out.println("Listing Operators (this may take up to a minute) ...");
                if (radio.startRadioConnection())
                {
                    // Get the carrier list
                    ((MultiTechWavecom) radio).sendRadioCommandToActiveRadio("TestRadio.ListOperators", "AT+COPS=?".getBytes(), true, 60000, 1);
                }
            }
            else if(io270Radio)
            {
                out.println("Not applicable to this radio");
            }
            else
                out.println("Invalid command for this Radio");
            break;

        // Voice call. With no call in progress, it dials, or answers when the radio reports an
        // incoming call type. With a call in progress, an argument is sent as DTMF, and no
        // argument offers to hang up. cmdPrompt is cleared so that the next prompt rebuilds the
        // menu.
        case 37:    // Voice Call tests
            if (gprsRadio|cdmaRadio)
            {
                boolean status = false;

                boolean callInProgress = radio.getRadioStatus().callInProgress;

                cmdPrompt = null; // Set back to full menu

                if (!callInProgress)
                {
                    // Is this an "Answer call"
                    if (radio.getRadioStatus().incomingCallType == null)
                    {
                        String number;

                        if (argc >= 2)
                            number = args[1].trim();
                        else
                        {
                            out.print("Enter Number to Dial (include country code!) > ");
                            number = TestMain.readLine();
                        }

                        // The number is dialled with a leading plus, so it must include the
                        // country code: ATD+number for GPRS, AT+CDV=+number for CDMA.
                        out.println("Calling +" + number);

                        if (radio.startRadioConnection())
                        {
                            if (gprsRadio)
                                status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", "ATD+" + number + ";", 30000);
                            else if (cdmaRadio)
                                status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", "AT+CDV=+" + number, 30000);
                            if (status )
                                Logger.log("Started Voice call to " + number);
                            else
                                Logger.log("Error placing voice call to " + number);
                        }
                    }
                    else
                    {   // Answer
                        out.println("Incoming call, Answering");
                        if (gprsRadio)
                            status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", "ATA", 10000);
                        else if (cdmaRadio)
                            status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", "ATA", 10000);
                        if (status )
                            Logger.log("Call ANSWERED");
                        else
                            Logger.log("Error answering incoming voice call");
                    }
                }
                else
                {
                    // Send DTMF
                    String input2;

                    if (argc >= 2)
                    {
                        input2 = args[1].trim();
                        if (input2 != null)
                        {
                            // Each character becomes its own +VTS= entry in one command line; the
                            // digits 12 give AT+VTS=1;+VTS=2;.
                            byte[] nums = input2.getBytes(); // Use each byte as a number
                            StringBuffer buffer = new StringBuffer("AT");
                            int count = nums.length;
                            for (int i = 0; i < count; i++)
                                buffer.append("+VTS=").append((char) nums[i]).append(';');

                            // Allow a few seconds per digit to send to phone
                            status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", buffer.toString(), 5000);
                            if (status )
                                out.println("Send DTMF Tones " + input2);
                            else
                                out.println("Error sending DTMF " + input2);
                        }
                    }
                    else if (callInProgress)
                    {   // Hang up the call
                        out.print("Terminate call ? ");
                        boolean terminate = AvidUtil.parseBoolean(TestMain.readLine());
                        if (terminate)
                        {
                            if (gprsRadio)
                                status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", "ATH0");
                            else if (cdmaRadio)
                                status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", "AT+CHV0");
                            if (status )
                                Logger.log("Call Terminated");
                            else
                                Logger.log("Error terminating call");
                        }
                    }
                }
            }
            else if(io270Radio)
            {
                out.println("Not applicable to this radio");
            }
            else
            {
                out.println("Please enter a valid command");
                displayFullMenu = true;
            }

            break;


        case 38:    // Send DTMF to the phone
            // Sends DTMF only while getRadioStatus reports a call in progress. The tone string is
            // built as in command 37 and sent through the MultiTechWavecom cast with a 5000 ms
            // wait.
            if (gprsRadio|cdmaRadio|atModem)
            {
                if (radio.getRadioStatus().callInProgress)
                {
                    String input = null;

                    // Prompt for the digits if not provided
                    if (argc >= 2)
                        input = args[1].trim();
                    else
                    {
                        out.print("Enter DTMF digits to send > ");
                        input = TestMain.readLine();
                    }

                    // Send the command to the Modem
                    if (AvidUtil.isSet(input))
                    {
                        byte[] nums = input.getBytes(); // Use each byte as a number
                        StringBuffer buffer = new StringBuffer("AT");
                        int count = nums.length;
                        for (int i = 0; i < count; i++)
                            buffer.append("+VTS=").append((char) nums[i]).append(';');

                        // Allow a few seconds per digit to send to phone
                        boolean status = ((MultiTechWavecom) radio).sendRadioCommand("TestRadio.VoiceCall", buffer.toString(), 5000);
                        if (status )
                            out.println("Send DTMF Tones " + input);
                        else
                            out.println("Error sending DTMF " + input);
                    }
                }
                else
                    out.println("First establish a call");
            }
            else if(io270Radio)
            {
                out.println("Not applicable to this radio");
                if (radio.getRadioStatus().callInProgress)
                {
                }
                else
                    out.println("First establish a call");
            }
            else
                out.println("Can only send DTMF when there is a valid call in progress");
            break;


        case 39:    // Test Setting the serial port baud rate of the radio
            // Opens the port if needed, then asks the modem to switch to the configured baud rate
            // through resetRadioBaudRate.
            if (!radio.isSerialPortOpen())
                radio.openSerialPort();

            if (radio.isSerialPortOpen())
            {
                if (gprsRadio|cdmaRadio|io270Radio)
                {
                    out.println("Setting Modem's baudrate to " + radio.getSerialPortBaudRate());
                    ((AT_Radio_Modem) radio).resetRadioBaudRate();
                }
                else
                    out.println("Not implemented for this radio");
            }
            else
                out.println("Radio Serial Port not opened, cannot program radio");
            // Falls through and toggles the radio power

            // Toggle power on and off
        case 40:
            // Flips the stored power state and applies it. The first use after start turns power
            // on.
            radioPowerState = !radioPowerState;
            setRadioPowerOn(radioPowerState);
            break;

        case 41:
            // The new GPS state is set first and reverted if toggleGPS reports failure.
            if(io270Radio)
            {
                gpsStreamState = !gpsStreamState; 
                out.println("Setting GPS streaming to " + gpsStreamState);
                if(radio.startRadioConnection())
                {
                    if (!((IO270) radio).toggleGPS(gpsStreamState))
                        gpsStreamState = !gpsStreamState;
                }
            }
            else 
                out.println("41 is not a valid option for this radio");
            break;

            // Start the Radio
        case 50:
            out.println("Starting the Radio ...");
            // In this handler, command 50 calls start with two null arguments; the other handlers
            // use startRadioConnection.
            if (radio.start(null, null))
                out.println("Radio started");
            else
                out.println("Unable to start the Radio");
            break;


            // Stop the Radio
        case 51:
            out.println("Stopping the Radio ...");
            if (radio.stop())
                out.println("Radio stopped");
            else
                out.println("Unable to stop the Radio");
            break;


            // Send AT Command To Modem
        case 90:    // Wait the default wait time for the response
        case 99:    // Wait 5 seconds for the response
            {   // Block
                // Raw exchange: the line gets a CR, is written with sendBytes, and the reply is
                // read straight from the radio's serial input.
                String data = null;
                // Prompt for the ATCommand if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter command to send to the modem > ");
                    data = TestMain.readLine();
                }

                // Send the command to the Modem
                if (AvidUtil.isSet(data))
                {
                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();
                    // 90 uses defaultWaitTime, so after command 91 sets 10000, command 90 waits
                    // ten seconds while 99 still waits five.
                    int maxWaitMS = 5000;
                    if (command == 90)
                        maxWaitMS = defaultWaitTime;

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    try
                    {
                        // Send the command to the Radio Modem
                        data += '\r';    // Terminate with Carriage return
                        if (!radio.isSerialPortOpen())
                            radio.openSerialPort();

                        if (radio.isSerialPortOpen())
                        {
                            int count = 0;
                            if (radio instanceof AT_Radio_Modem)
                            {
                                ((AT_Radio_Modem) radio).sendBytes("", data.getBytes());
                                byte[] buffer = new byte[1024];
                                // readBytes returns how many bytes landed in the 1024-byte buffer
                                // within maxWaitMS. With 0, only the count line is printed.
                                count = AvidUtil.readBytes(((AT_Radio_Modem) radio).getRadioSerialIn(), buffer, maxWaitMS);
                                if (count > 0)
                                {
                                    final StringBuffer message = new StringBuffer(count * 2);
                                    message.append("<-- ");

                                    int ch;
                                    char prefixChar = '[';
                                    char postfixChar = ']';
                                    // Printable bytes are shown as characters and control bytes as
                                    // two-digit hex in brackets, so a reply of OK CR LF prints <--
                                    // OK[0d][0a].
                                    for (int i=0; i < count; i++)
                                    {
                                        ch = buffer[i];
                                        if (ch < 32) // Control character shown as hex
                                        {
                                            message.append(prefixChar);

                                            if (ch < 16)
                                                message.append('0');
                                            message.append(Integer.toHexString(ch)).append(postfixChar);
                                        }
                                        else
                                        {
                                            message.append((char) ch);
                                        }
                                    }

                                    out.println(message.toString());
                                }
                            }

                            out.println("Return#char=" + count);
                        }
                        else
                            out.println("Serial port not opened to radio");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
            }   // Block
            break;


            // Set the default wait time
        case 91:
            if (radio instanceof AT_Radio_Modem)
            {
                // The value is read as milliseconds and stored only if it parses. For example,
                // 10000 makes commands 9 and 90 wait up to ten seconds.
                int timeMS = 5000;
                String data = null;

                // Prompt for the wait time if not provided
                if (argc >= 2)
                    data = args[1].trim();
                else
                {
                    out.print("Enter wait time for AT commands in milliseconds > ");
                    data = TestMain.readLine();
                }

                if (AvidUtil.isSet(data))
                {
                    timeMS = AvidUtil.parseInt(data);
                    if (timeMS != Integer.MAX_VALUE)
                    {
                        defaultWaitTime = timeMS;
                        out.println("Wait time set to " + defaultWaitTime + " milliseconds");
                    }
                }
            }
            else
                out.println("Only valid for AT type modems");
            break;


            // Unrecognized command
        default:
            out.println("Please enter a valid command");
            // For an unknown number, the menu is rebuilt and shown in full.
            cmdPrompt = null;
            displayFullMenu = true;
            break;
        }
    }


    // AeroComm Commands
    void aerocommRadioOnCommand(int command, String[] args, int argc) throws Exception
    {
        // Command handler for the AeroComm radio: receive and send as raw bytes, packets or
        // strings, plus radio commands in hex. Every AeroComm-specific call goes through a cast on
        // the static radio.
        switch (command)
        {
        case 1:
            {   // Receive byte array
                // The receive loop runs until a key is waiting on the console. Each pass pauses
                // one second, then waits up to maxWaitTime ms for data. The wait argument is reset
                // to 10000 when it is negative, above 600000, or unparseable, since the failure
                // value Integer.MAX_VALUE exceeds the limit.
                int maxWaitTime = 10000;
                if (argc >= 2)
                {
                    maxWaitTime = AvidUtil.parseInt(args[1]);
                    if (maxWaitTime < 0 || maxWaitTime > 600000) // no more than 10 minutes
                        maxWaitTime = 10000;
                }

                boolean status = radio.startNetworkConnection();
                if (status)
                {
                    int bytesReceived;
                    byte[] data = new byte[MAX_AEROCOMM_PACKET_SIZE];

                    out.println("Listening for data; press any key to end. Timeout=" + (maxWaitTime / 1000) + " seconds");
                    while (in.available() == 0)
                    {
                        AvidUtil.waitHere(1);
                        // Results of 0 or below are status codes, which the switch below tells
                        // apart.
                        bytesReceived = ((AeroComm) radio).receiveDataByteArray(data, 0, MAX_AEROCOMM_PACKET_SIZE, maxWaitTime);
                        if (bytesReceived > 0)
                        {
                            if (isDebug)
                                Logger.debugln("Received Data : " + AvidUtil.getByteArrayAsHexString(data, 0, bytesReceived, ' ')); 
                        }
                        else
                        {
                            switch (bytesReceived)
                            {
                            case AeroComm.PACKET_TIMEOUT:    // Timed out
                                if (isDebugLevel2)
                                    Logger.debugln("Timed Out: No Data Received");
                                break;

                            case AeroComm.PACKET_ERROR:    // Error
                                Logger.debugln("Data Receive Error");
                                break;

                            case 0:
                                if (isDebugLevel2)
                                    Logger.debugln("No Data Received");
                                break;

                            default:
                                Logger.debugln("Data Receive error = " + status);
                                break;
                            }
                        }
                    }
                }
                else
                    out.println("Unable to start the radio connection");
            }   // Block
            break;

        // Same loop structure, using receivePacket and without the one-second pause between
        // passes.
        case 2:
            {   // Receive packet
                int maxWaitTime = 10000;
                if (argc >= 2)
                {
                    maxWaitTime = AvidUtil.parseInt(args[1]);
                    if (maxWaitTime < 0 || maxWaitTime > 600000) // no more than 10 minutes
                        maxWaitTime = 10000;
                }

                boolean status = radio.startNetworkConnection();
                if (status)
                {
                    int received;
                    byte[] data = new byte[MAX_AEROCOMM_PACKET_SIZE];

                    out.println("Listening for data; press any key to end. Timeout=" + (maxWaitTime / 1000) + " seconds");
                    while (in.available() == 0)
                    {
                        received = ((AeroComm) radio).receivePacket(data, 0, maxWaitTime, true);
                        if (received > 0)
                        {
                            if (isDebug)
                                Logger.debugln("Received Packet : " + AvidUtil.getByteArrayAsHexString(data, 0, received, ' ')); 
                        }
                        else
                        {
                            switch (received)
                            {
                            case AeroComm.PACKET_TIMEOUT:    // Timed out
                                if (isDebugLevel2)
                                    Logger.debugln("Timed Out: No Packet Received");
                                break;

                            case AeroComm.PACKET_ERROR:    // Error
                                Logger.debugln("Packet Receive Error");
                                break;

                            case 0:
                                if (isDebugLevel2)
                                    Logger.debugln("No Packet Received");
                                break;

                            default:
                                Logger.debugln("Packet Receive error = " + status);
                                break;
                            }
                        }
                    }
                }
                else
                    out.println("Unable to start the radio connection");
            }   // Block
            break;


        // The text comes from the rejoined arguments or a prompt, and is sent with sendDataString
        // once the network connection starts.
        case 3: // Send String Data
            {   // Block
                String data = null;

                // Prompt for the text if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter text to send to the modem > ");
                    data = TestMain.readLine();
                }

                // Send the data to the Modem
                if (AvidUtil.isSet(data))
                {
                    if (radio.startNetworkConnection())
                    {
                        try
                        {   
                            if (((AeroComm) radio).sendDataString(data))
                                out.println("Sent OK");
                            else
                                out.println("Error sending");
                        }
                        catch(Exception e)
                        {
                            out.println("Exception sending:" + e.toString());
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // Block
            break;

        case 4:
            {   // Send Hex data
                String data = null;

                // Prompt for the hex data if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter hex data to send to the modem > ");
                    data = TestMain.readLine();
                }

                // Send the data to the Modem
                if (AvidUtil.isSet(data))
                {
                    if (radio.startNetworkConnection())
                    {
                        try
                        {   
                            // Hex bytes are separated by spaces, so 01 A0 FF becomes three bytes.
                            // Decoding errors are caught and printed.
                            byte[] bytes = AvidUtil.decodeHexStringArrayAsByteArray(AvidUtil.parseString(data, ' '));
                            if (((AeroComm) radio).sendDataByteArray(bytes))
                                out.println("Sent OK");
                            else
                                out.println("Error sending");
                        }
                        catch(Exception e)
                        {
                            out.println("Exception sending:" + e.toString());
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // Block
            break;


        // The destination address is parsed as hex, so 1A is 26; a missing or non-hex address
        // throws NumberFormatException out of this handler. Data words start at the third word.
        // sendPacket gets 8 and 16, the same session refresh and retry values that command 21 uses
        // by default.
        case 5:
            {   // Send a packet of hex data
                String input = null;
                String destinationAddress = null;
                // Prompt for the destination address if not provided
                if (argc >= 2)
                    destinationAddress = args[1].trim();
                else
                {
                    out.print("Enter Destination Radio address > ");
                    destinationAddress = TestMain.readLine();
                }

                // Destination address in hex
                int radAddr = Integer.parseInt(destinationAddress, 16);

                if (argc >= 3)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 2; i < argc; i++)
                    {
                        if (i != 2)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    input = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter hex data to send to the modem > ");
                    input = TestMain.readLine();
                }

                if (AvidUtil.isSet(input))
                {
                    if (radio.startNetworkConnection())
                    {
                        try
                        {   
                            byte[] bytes = AvidUtil.decodeHexStringArrayAsByteArray(AvidUtil.parseString(input, ' '));
                            if (((AeroComm) radio).sendPacket(radAddr, bytes, 8, 16))
                                out.println("Sent OK");
                            else
                                out.println("Error sending");
                        }
                        catch(Exception e)
                        {
                            out.println("Exception sending:" + e.toString());
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // Block
            break;


            // Send a Radio Command
        case 6:
            {   // Block
                String data = null;

                // Prompt for the command if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter command to send to the modem in hex characters (e.g. CC 00 12) > ");
                    data = TestMain.readLine();
                }

                // Send the command to the Modem
                if (AvidUtil.isSet(data))
                {
                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    try
                    {
                        // Send the command to the Radio Modem
                        if (!radio.isSerialPortOpen())
                            radio.openSerialPort();

                        // status stays -1 if the port is not open or no hex words were given.
                        int status = -1;    // Not Sent out the serial port
                        if (radio.isSerialPortOpen())
                        {
                            String[] values = AvidUtil.parseString(data, ' ');

                            if (values.length > 0)
                            {
                                byte[] commandBytes = AvidUtil.decodeHexStringArrayAsByteArray(values);
                                values = null;
                                // The expected reply length is derived from the command bytes, and
                                // the reply buffer is sized to it before sending.
                                int length = ((AeroComm) radio).getCommandResponseLength(commandBytes);
                                byte[] commandReceived = new byte[length]; // Pre-built the return buffer so it won't have to do it ever time
                                if (isDebug)
                                    Logger.debugln("Sending command " + AvidUtil.getByteArrayAsHexString(commandBytes, ' ') + " and looking for a response to of " + length + " bytes");

                                // Waits up to defaultWaitTime ms. A negative status means the
                                // command was not sent or was not formatted properly.
                                status = ((AeroComm) radio).sendRadioCommand(null, commandBytes, null, commandReceived, 0, length, defaultWaitTime, true);
                                commandBytes = null;
                                commandReceived = null;
                            }

                            if (status < 0)
                                out.println("Command status = FALSE");    // Command isn't formatted properly
                        }
                        else
                            out.println("Error, serial port to radio modem not open");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
                else
                {
                    out.println("Please enter a valid command");
                    displayFullMenu = true;
                }
            }   // Block
            break;


            // Set Destination Address 
        case 7:
            {   // Block
                String destinationAddress = null;
                // Prompt for the destination address if not provided
                if (argc >= 2)
                    destinationAddress = args[1].trim();
                else
                {
                    out.print("Enter Destination Radio address > ");
                    destinationAddress = TestMain.readLine();
                }

                if (AvidUtil.isSet(destinationAddress))
                {

                    // The port is opened if needed, and the address is applied through the
                    // SerialPortRadio cast.
                    if (!radio.isSerialPortOpen())
                        radio.openSerialPort();

                    if (radio.isSerialPortOpen())
                        ((SerialPortRadio) radio).setDestinationAddress(destinationAddress);
                    else
                        out.println("Error, serial port to radio modem not open");
                }
            }   // Block
            break;


        case 8:
            advancedMenus = !advancedMenus;
            cmdPrompt = null;
            break;


            // AT Command test
        case 9:
        case 99:
            {   // Block
                String data = null;

                // Prompt for the data if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter data to send to the radio > ");
                    data = TestMain.readLine();
                }

                // Send the data to the Modem
                if (AvidUtil.isSet(data))
                {
                    // Commands 9 and 99 both reach this case, so the wait here is 5000 ms.
                    int maxWaitMS = 5000;
                    if (command == 90)
                        maxWaitMS = defaultWaitTime;

                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    try
                    {
                        // Send the data to the Radio Modem
                        data += '\r';    // Terminate with Carriage return
                        if (!radio.isSerialPortOpen())
                            radio.openSerialPort();

                        if (radio.isSerialPortOpen())
                        {
                            int count = 0;
                            if (radio instanceof SerialPortRadio)
                            {
                                ((SerialPortRadio) radio).getRadioSerialOut().write(data.getBytes());
                                byte[] buffer = new byte[1024];
                                count = AvidUtil.readBytes(((SerialPortRadio) radio).getRadioSerialIn(), buffer, maxWaitMS);

                                if (count > 0)
                                {
                                    final StringBuffer message = new StringBuffer(count * 2);
                                    message.append("<-- ");

                                    int ch;
                                    char prefixChar = '[';
                                    char postfixChar = ']';
                                    for (int i=0; i < count; i++)
                                    {
                                        ch = buffer[i];
                                        if (ch < 32) // Control character shown as hex
                                        {
                                            message.append(prefixChar);

                                            if (ch < 16)
                                                message.append('0');
                                            message.append(Integer.toHexString(ch)).append(postfixChar);
                                        }
                                        else
                                        {
                                            message.append((char) ch);
                                        }
                                    }

                                    out.println(message.toString());
                                }
                            }

                            out.println("Return#char=" + count);
                        }
                        else
                            out.println("Error, serial port to radio modem not open");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
            }   // Block
            break;


        // RSSI is read only after the radio connection starts and is printed to the console, not
        // logged.
        case 15:
            // Get the received signal strength
            {   // Block
                out.println("Reading Receiver signal strenght ...");
                if (radio.startRadioConnection())
                {
                    int rssi = radio.getRSSI();
                    out.println("RSSI = " + rssi);
                }
            }   // Block
            break;

        case 16:
            {   // Block
                out.println("Opening serial port " + radio.getSerialPort() + " at " + radio.getSerialPortBaudRate() + " baud");
                if (radio.openSerialPort())
                    out.println("Serial Port opened correctly");
                else
                    out.println("Error opening serial port");
            }   // Block
            break;

            // Reset the Radio
        case 18:
            {   // Block
                out.println("Resetting the radio");
                if (radio.startRadioConnection())
                    out.println("Success = " + radio.resetRadio());
                else
                    out.println("Radio Start Failed");
            }   // Block
            break;

        case 19: // Disconnect the radio - force a disconnect
            {   // Block
                if (radio instanceof AT_Radio_Modem)
                {
                    out.println("Disconnecting the Radio");
                    ((AT_Radio_Modem) radio).disconnectRadio();
                }
            }   // Block
            break;


            // Use a set amount of packet data to test AeroComm transmission speed
        case 21:
            {   // Block
                // Throughput test: sends maxCount bytes in chunks of at most 128 and reports the
                // rate. Packet mode uses sendPacket with the session refresh and retry counts;
                // stream mode sets the destination once and uses sendDataByteArray. Sizes are
                // parsed with Integer.parseInt, so a non-numeric entry throws out of the handler.
                int maxCount = 0;

                String destinationAddress = null;
                // Prompt for the destination address if not provided
                if (argc >= 2)
                    destinationAddress = args[1].trim();
                else
                {
                    out.print("Enter Destination Radio address > ");
                    destinationAddress = TestMain.readLine();
                }

                // Destination address in hex
                int radAddr = Integer.parseInt(destinationAddress, 16);

                if (argc >= 3)
                    maxCount = Integer.parseInt(args[2].trim());
                else
                {
                    out.print("Enter Packet Test size > ");
                    String t = TestMain.readLine();
                    maxCount = Integer.parseInt(t);
                }

                boolean isPacket = true;
                if (argc >= 4)
                    isPacket = AvidUtil.parseBoolean(args[3].trim());
                else
                {
                    out.print("Use Packet API " + "(Y) > ");
                    String t = TestMain.readLine();
                    if (AvidUtil.isSet(t))
                       isPacket = AvidUtil.parseBoolean(t);
                }

                int sessionCountRefresh = 8;
                int transmitRetries = 16;

                if (isPacket)
                {
                    if (argc >= 5)
                        sessionCountRefresh = Integer.parseInt(args[4].trim());
                    if (argc >= 6)
                        transmitRetries = Integer.parseInt(args[5].trim());

                    out.println("Using Packet API, sessionCountRefresh=" + sessionCountRefresh + " transmitRetries=" + transmitRetries);
                }


                if (AvidUtil.isSet(destinationAddress))
                {
                    if (radio.startRadioConnection())
                    {
                        boolean status = false;
                        if (!isPacket)
                            ((SerialPortRadio) radio).setDestinationAddress(radAddr);

                        // The chunk size is the smaller of 128 and maxCount. A maxCount of 0 gives
                        // an empty chunk, no sends and no summary line, because status stays
                        // false.
                        int testSize = 128;
                        if (maxCount < testSize)
                            testSize = maxCount;

                        byte[] testData = new byte[testSize];
                        // Chunk content cycles through 75 characters starting at '0' (code 48); in
                        // a 128-byte chunk, the last byte is code 48 + 127 % 75 = 100, which is
                        // 'd'.
                        for (int i=0; i<testSize; i++)
                            testData[i] = (byte) (48 + i % 75);

                        // Perform the testing
                        int count = 0;
                        long start = System.currentTimeMillis();

                        // The number of sends is maxCount divided by the chunk size, rounded up.
                        // 300 gives chunks at 0, 128 and 256, three sends, each a full chunk. The
                        // first failure stops the loop.
                        for (int i = 0; i < maxCount; i += testSize)
                        {
                            count++;
                            if (isPacket)
                                status = ((AeroComm) radio).sendPacket(radAddr, testData, sessionCountRefresh, transmitRetries);
                            else
                                status = ((AeroComm) radio).sendDataByteArray(testData);

                            if (!status)
                            {
                                out.println("ERROR sending transmission #" + count + " at " + i);
                                break;
                            }
                        }

                        long end = System.currentTimeMillis();
                        // Elapsed time in seconds, set to 1 if the clock showed no change. The
                        // rates use maxCount, so 300 bytes in 2 s prints 150 bytes/second and 1.5
                        // packets/second.
                        float seconds = ((float) (end - start)) / 1000.0f;
                        if (seconds <= 0)
                            seconds = 1;

                        if (status)
                            out.println("Sent " + count + " transmissions of " + testSize + " bytes for " + ((float) maxCount / seconds) + " bytes/second and " + ((float) count / seconds) + " packets/second");
                    }
                    else
                        out.println("Error, Radio did not start");
                }
            }   // End Block
            break;

            // Use the RDD_AUX line to determine the CMD/Data Mode
        case 39:
            // From here on, the radio is told to use the RDD_AUX line to tell command mode from
            // data mode.
            out.println("Using RDD_AUX line for CMD mode");
            ((AeroComm) radio).setUseRddAuxCmdMode(true);
            break;

            // Toggle power on and off
        case 40:
            radioPowerState = !radioPowerState;
            setRadioPowerOn(radioPowerState);
            break;

            // Get the Radio's mac address
        case 41:
            if (!radio.isSerialPortOpen())
                radio.openSerialPort();

            if (radio.isSerialPortOpen())
            {
                // The MAC address is printed as a decimal int.
                int macAddress = ((AeroComm) radio).getMACAddress();
                out.println("This Aerocomm Radio has MAC Address " + macAddress);
            }
            else
                out.println("ERROR: Unable to open the serial port for this radio");
            break;


            // Start the Radio
        case 50:
            // In this handler, Start Radio means startRadioConnection.
            out.println("Starting the Radio ...");
            if (radio.startRadioConnection())
                out.println("Radio started");
            else
                out.println("Unable to start the Radio");
            break;


            // Stop the Radio
        case 51:
            out.println("Stopping Radio ...");
            if (radio.stop())
                out.println("Radio stopped");
            else
                out.println("Error stopping the Radio");
            break;


            // Set the default wait time
        case 91:
            {   // Block
                int timeMS = 5000;
                String data = null;

                // Prompt for the wait time if not provided
                if (argc >= 2)
                    data = args[1].trim();
                else
                {
                    out.print("Enter wait time for AT commands in milliseconds > ");
                    data = TestMain.readLine();
                }

                if (AvidUtil.isSet(data))
                {
                    timeMS = AvidUtil.parseInt(data);
                    if (timeMS != Integer.MAX_VALUE)
                    {
                        defaultWaitTime = timeMS;
                        out.println("Wait time set to " + defaultWaitTime + " milliseconds");
                    }
                }
            }   //End block
            break;


            // Unrecognized command
        default:
            out.println("Please enter a valid command");
            cmdPrompt = null;
            displayFullMenu = true;
            break;
        }
    }


    // Serial port radio commands
    void serialPortRadioOnCommand(int command, String[] args, int argc) throws Exception
    {
        // Command handler for generic serial-port radios. Except for command 7 and the raw 9/99
        // exchange, the calls go through AeroComm casts, so the radio object must be an AeroComm
        // at run time. The receive commands make a fixed number of tries instead of waiting for a
        // key.
        switch (command)
        {
        case 1:
            {   // Block
                boolean status = radio.startNetworkConnection();
                if (status)
                {
                    int bytesReceived;
                    byte[] data = new byte[MAX_AEROCOMM_PACKET_SIZE];
                    int i = 5;
                    // Five tries, each after a one-second pause and with a 5000 ms receive wait.
                    // Every outcome is logged, not only in debug mode.
                    for (int dataCount = 0; dataCount < i; dataCount++)
                    {
                        AvidUtil.waitHere(1);
                        bytesReceived = ((AeroComm) radio).receiveDataByteArray(data, 0, MAX_AEROCOMM_PACKET_SIZE, 5000);
                        if (bytesReceived > 0)
                        {
                            if (isDebug)
                                Logger.debugln("Received Data : " + AvidUtil.getByteArrayAsHexString(data, 0, bytesReceived, ' ')); 
                        }
                        else
                        {
                            switch (bytesReceived)
                            {
                            case AeroComm.PACKET_TIMEOUT:    // Timed out
                                Logger.log("Timed Out: No Data Received");
                                break;

                            case AeroComm.PACKET_ERROR:    // Error
                                Logger.log("Data Receive Error");
                                break;

                            case 0:
                                Logger.log("No Data Received");
                                break;

                            default:
                                Logger.log("Data Receive error = " + status);
                                break;
                            }
                        }
                    }
                }
                else
                    out.println("Unable to start the radio connection");
            }   // Block
            break;

        case 2:
            {   // Receive packet
                boolean status = radio.startNetworkConnection();
                if (status)
                {
                    int received;
                    byte[] data = new byte[MAX_AEROCOMM_PACKET_SIZE];
                    int i = 5;
                    for (int dataCount = 0; dataCount < i; dataCount++)
                    {
                        AvidUtil.waitHere(1);
                        // Same five-try scheme for packets, each packet receive waiting up to 5000
                        // ms.
                        received = ((AeroComm) radio).receivePacket(data, 0, 5000, true);
                        if (received > 0)
                        {
                            if (isDebug)
                                Logger.debugln("Received Packet : " + AvidUtil.getByteArrayAsHexString(data, 0, received, ' ')); 
                        }
                        else
                        {
                            switch (received)
                            {
                            case AeroComm.PACKET_TIMEOUT:    // Timed out
                                Logger.log("Timed Out: No Packet Received");
                                break;

                            case AeroComm.PACKET_ERROR:    // Error
                                Logger.log("Packet Receive Error");
                                break;

                            case 0:
                                Logger.log("No Packet Received");
                                break;

                            default:
                                Logger.log("Packet Receive error = " + status);
                                break;
                            }
                        }
                    }
                }
                else
                    out.println("Unable to start the radio connection");
            }   // Block
            break;


        // Same string send as AeroComm command 3, through the AeroComm cast.
        case 3: // Send String Data
            {   // Block
                String data = null;

                // Prompt for the text if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter text to send to the modem > ");
                    data = TestMain.readLine();
                }

                // Send the data to the Modem
                if (AvidUtil.isSet(data))
                {
                    if (radio.startNetworkConnection())
                    {
                        try
                        {   
                            if (((AeroComm) radio).sendDataString(data))
                                out.println("Sent OK");
                            else
                                out.println("Error sending");
                        }
                        catch(Exception e)
                        {
                            out.println("Exception sending:" + e.toString());
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // Block
            break;

        case 4:
            {   // Send Hex data
                String data = null;

                // Prompt for the hex data if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter hex data to send to the modem > ");
                    data = TestMain.readLine();
                }

                // Send the data to the Modem
                if (AvidUtil.isSet(data))
                {
                    if (radio.startNetworkConnection())
                    {
                        try
                        {   
                            byte[] bytes = AvidUtil.decodeHexStringArrayAsByteArray(AvidUtil.parseString(data, ' '));
                            if (((AeroComm) radio).sendDataByteArray(bytes))
                                out.println("Sent OK");
                            else
                                out.println("Error sending");
                        }
                        catch(Exception e)
                        {
                            out.println("Exception sending:" + e.toString());
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // Block
            break;


        // Sends one packet through sendPacket with a session refresh of 8 and 16 retries. The hex
        // data is taken first and the destination address second, and the address is parsed as
        // hex.
        case 5:
            {   // Send a packet of hex data
                String input = null;
                String destinationAddress = null;
                // Prompt for the hex data if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    input = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter hex data to send to the modem > ");
                    input = TestMain.readLine();
                }

                if (AvidUtil.isSet(input))
                {
                    if (argc >= 2)
                        destinationAddress = args[1].trim();
                    else
                    {
                        out.print("Enter Destination Radio address > ");
                        destinationAddress = TestMain.readLine();
                    }

                    // Destination address in hex
                    int radAddr = Integer.parseInt(destinationAddress, 16);

                    if (radio.startNetworkConnection())
                    {
                        try
                        {   
                            byte[] bytes = AvidUtil.decodeHexStringArrayAsByteArray(AvidUtil.parseString(input, ' '));
                            if (((AeroComm) radio).sendPacket(radAddr, bytes, 8, 16))
                                out.println("Sent OK");
                            else
                                out.println("Error sending");
                        }
                        catch(Exception e)
                        {
                            out.println("Exception sending:" + e.toString());
                        }
                    }
                    else
                        out.println("Unable to start the radio connection");
                }
            }   // Block
            break;


            // Send a Radio Command
        case 6:
            {   // Block
                String data = null;

                // Prompt for the command if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter command to send to the modem in hex characters (e.g. CC 00 12) > ");
                    data = TestMain.readLine();
                }

                // Send the command to the Modem
                if (AvidUtil.isSet(data))
                {
                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    try
                    {
                        // Send the command to the Radio Modem
                        if (!radio.isSerialPortOpen())
                            radio.openSerialPort();

                        int status = -1;    // Not Sent out the serial port
                        if (radio.isSerialPortOpen())
                        {
                            String[] values = AvidUtil.parseString(data, ' ');

                            if (values.length > 0)
                            {
                                byte[] commandBytes = AvidUtil.decodeHexStringArrayAsByteArray(values);
                                values = null;
                                int length = ((AeroComm) radio).getCommandResponseLength(commandBytes);
                                byte[] commandReceived = new byte[length]; // Pre-built the return buffer so it won't have to do it ever time
                                if (isDebug)
                                    Logger.debugln("Sending command " + AvidUtil.getByteArrayAsHexString(commandBytes, ' ') + " and looking for a response to of " + length + " bytes");

                                status = ((AeroComm) radio).sendRadioCommand(null, commandBytes, null, commandReceived, 0, length, defaultWaitTime, true);
                                commandBytes = null;
                                commandReceived = null;
                            }

                            if (status < 0)
                                out.println("Command status = FALSE");    // Command isn't formatted properly
                        }
                        else
                            out.println("Error, serial port to radio modem not open");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
                else
                {
                    out.println("Please enter a valid command");
                    displayFullMenu = true;
                }
            }   // Block
            break;


            // Set Destination Address 
        case 7:
            {   // Block
                String destinationAddress = null;
                // Prompt for the destination address if not provided
                if (argc >= 2)
                    destinationAddress = args[1].trim();
                else
                {
                    out.print("Enter Destination Radio address > ");
                    destinationAddress = TestMain.readLine();
                }

                if (AvidUtil.isSet(destinationAddress))
                {
                    // The port is opened if needed before the address is applied through
                    // SerialPortRadio.
                    if (!radio.isSerialPortOpen())
                        radio.openSerialPort();

                    if (radio.isSerialPortOpen())
                        ((SerialPortRadio) radio).setDestinationAddress(destinationAddress);
                    else
                        out.println("Error, serial port to radio modem not open");
                }
            }   // Block
            break;

        case 8:
            advancedMenus = !advancedMenus;
            cmdPrompt = null;
            break;


            // AT Command test
        case 9:
        case 99:
            {   // Block
                String data = null;

                // Prompt for the data if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter data to send to the radio > ");
                    data = TestMain.readLine();
                }

                // Send the data to the Modem
                if (AvidUtil.isSet(data))
                {
                    int maxWaitMS = 5000;
                    if (command == 90)
                        maxWaitMS = defaultWaitTime;

                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    try
                    {
                        // Send the data to the Radio Modem
                        data += '\r';    // Terminate with Carriage return
                        if (!radio.isSerialPortOpen())
                            radio.openSerialPort();

                        if (radio.isSerialPortOpen())
                        {
                            int count = 0;
                            // Only SerialPortRadio instances are written to; for any other radio,
                            // count stays 0 and only the count line is printed.
                            if (radio instanceof SerialPortRadio)
                            {
                                ((SerialPortRadio) radio).getRadioSerialOut().write(data.getBytes());
                                byte[] buffer = new byte[1024];
                                count = AvidUtil.readBytes(((SerialPortRadio) radio).getRadioSerialIn(), buffer, maxWaitMS);

                                if (count > 0)
                                {
                                    final StringBuffer message = new StringBuffer(count * 2);
                                    message.append("<-- ");

                                    int ch;
                                    char prefixChar = '[';
                                    char postfixChar = ']';
                                    for (int i=0; i < count; i++)
                                    {
                                        ch = buffer[i];
                                        if (ch < 32) // Control character
                                        {
                                            message.append(prefixChar);

                                            if (ch < 16)
                                                message.append('0');
                                            message.append(Integer.toHexString(ch)).append(postfixChar);
                                        }
                                        else
                                        {
                                            message.append((char) ch);
                                        }
                                    }

                                    out.println(message.toString());
                                }
                            }

                            out.println("Return#char=" + count);
                        }
                        else
                            out.println("Error, serial port to radio modem not open");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
            }   // Block
            break;


        case 15:
            // Get the received signal strength
            {   // Block
                out.println("Reading Receiver signal strenght ...");
                if (radio.startRadioConnection())
                {
                    int rssi = radio.getRSSI();
                    out.println("RSSI = " + rssi);
                }
            }   // Block
            break;

        case 16:
            {   // Block
                out.println("Opening serial port " + radio.getSerialPort() + " at " + radio.getSerialPortBaudRate() + " baud");
                if (radio.openSerialPort())
                    out.println("Serial Port opened correctly");
                else
                    out.println("Error opening serial port");
            }   // Block
            break;

            // Reset the Radio
        case 18:
            {   // Block
                out.println("Resetting the radio");
                if (radio.startRadioConnection())
                    out.println("Success = " + radio.resetRadio());
                else
                    out.println("Radio Start Failed");
            }   // Block
            break;

        case 19: // Disconnect the radio - force a disconnect
            {   // Block
                if (radio instanceof AT_Radio_Modem)
                {
                    out.println("Disconnecting the Radio");
                    ((AT_Radio_Modem) radio).disconnectRadio();
                }
            }   // Block
            break;


            // Use a set amount of packet data to test AeroComm transmission speed
        case 21:
            {   // Block
                // Same throughput test as AeroComm command 21, with the same 128-byte chunks and
                // rate calculation.
                int maxCount = 0;

                String destinationAddress = null;
                // Prompt for the destination address if not provided
                if (argc >= 2)
                    destinationAddress = args[1].trim();
                else
                {
                    out.print("Enter Destination Radio address > ");
                    destinationAddress = TestMain.readLine();
                }

                // Destination address in hex
                int radAddr = Integer.parseInt(destinationAddress, 16);

                if (argc >= 3)
                    maxCount = Integer.parseInt(args[2].trim());
                else
                {
                    out.print("Enter Packet Test size > ");
                    String t = TestMain.readLine();
                    maxCount = Integer.parseInt(t);
                }

                boolean isPacket = true;
                if (argc >= 4)
                    isPacket = AvidUtil.parseBoolean(args[3].trim());
                else
                {
                    out.print("Use Packet API " + "(Y) > ");
                    String t = TestMain.readLine();
                    if (AvidUtil.isSet(t))
                       isPacket = AvidUtil.parseBoolean(t);
                }

                int sessionCountRefresh = 8;
                int transmitRetries = 16;

                if (isPacket)
                {
                    if (argc >= 5)
                        sessionCountRefresh = Integer.parseInt(args[4].trim());
                    if (argc >= 6)
                        transmitRetries = Integer.parseInt(args[5].trim());

                    out.println("Using Packet API, sessionCountRefresh=" + sessionCountRefresh + " transmitRetries=" + transmitRetries);
                }


                if (AvidUtil.isSet(destinationAddress))
                {
                    if (radio.startRadioConnection())
                    {
                        boolean status = false;
                        if (!isPacket)
                            ((SerialPortRadio) radio).setDestinationAddress(radAddr);

                        int testSize = 128;
                        if (maxCount < testSize)
                            testSize = maxCount;

                        byte[] testData = new byte[testSize];
                        for (int i=0; i<testSize; i++)
                            testData[i] = (byte) (48 + i % 75);

                        // Perform the testing
                        int count = 0;
                        long start = System.currentTimeMillis();

                        for (int i = 0; i < maxCount; i += testSize)
                        {
                            count++;
                            if (isPacket)
                                status = ((AeroComm) radio).sendPacket(radAddr, testData, sessionCountRefresh, transmitRetries);
                            else
                                status = ((AeroComm) radio).sendDataByteArray(testData);

                            if (!status)
                            {
                                out.println("ERROR sending transmission #" + count + " at " + i);
                                break;
                            }
                        }

                        long end = System.currentTimeMillis();
                        float seconds = ((float) (end - start)) / 1000.0f;
                        if (seconds <= 0)
                            seconds = 1;

                        if (status)
                            out.println("Sent " + count + " transmissions of " + testSize + " bytes for " + ((float) maxCount / seconds) + " bytes/second and " + ((float) count / seconds) + " packets/second");
                    }
                    else
                        out.println("Error, Radio did not start");
                }
            }   // End Block
            break;

        case 40:
            radioPowerState = !radioPowerState;
            setRadioPowerOn(radioPowerState);
            break;


            // Start the Radio
        case 50:
            out.println("Starting the Radio ...");
            if (radio.startRadioConnection())
                out.println("Radio started");
            else
                out.println("Unable to start the Radio");
            break;


            // Stop the Radio
        case 51:
            out.println("Stopping Radio ...");
            if (radio.stop())
                out.println("Radio stopped");
            else
                out.println("Error stopping the Radio");
            break;


            // Set the default wait time
        case 91:
            {   // Block
                int timeMS = 5000;
                String data = null;

                // Prompt for the wait time if not provided
                if (argc >= 2)
                    data = args[1].trim();
                else
                {
                    out.print("Enter wait time for AT commands in milliseconds > ");
                    data = TestMain.readLine();
                }

                if (AvidUtil.isSet(data))
                {
                    timeMS = AvidUtil.parseInt(data);
                    if (timeMS != Integer.MAX_VALUE)
                    {
                        defaultWaitTime = timeMS;
                        out.println("Wait time set to " + defaultWaitTime + " milliseconds");
                    }
                }
            }   //End block
            break;


            // Unrecognized command
        default:
            out.println("Please enter a valid command");
            cmdPrompt = null;
            displayFullMenu = true;
            break;
        }
    }


    // Bluetooth radio commands
    void bluetoothRadioOnCommand(int command, String[] args, int argc) throws Exception
    {
        // Command handler for Bluetooth. serialPortBusy is cleared at the start of every command
        // and raised only around the direct serial-port work in commands 16, 18 and 99.
        serialPortBusy = false;

        switch (command)
        {
            // Find the available bluetooth devices
        case 1:
            {   // Block
                out.println("Discovering Bluetooth services");
                if (radio.startRadioConnection())
                {
                    int maxDevices = 10;        // How many devices to return
                    int desiredClass = 0;       // Device class to look for
                    int timeoutMS = 30000;      // 30 seconds to discover whats available
                    // Discovery asks for at most 10 devices within 30000 ms, with a class value of
                    // 0. Each device is listed with its address as 12 hex digits.
                    BluetoothDevice[] devices = ((BluetoothRadio) radio).discoverDevices(maxDevices, desiredClass, timeoutMS);
                    if (devices != null && devices.length > 0)
                    {
                        out.println("Discovered " + devices.length + " Bluetooth devices");
                        for (int i = 0; i < devices.length; i++)
                            out.println((i + 1) + ". " + devices[i].name + "[" + AvidUtil.getUnsignedLongAsHexString(devices[i].address, 12) + "]");
                        out.println();
                    }
                    else
                        out.println("Didn't discover any Bluetooth devices");
                }
                else
                    out.println("Unable to start the radio connection");
            }   // Block
            break;

        // Without an argument, the stored destination is used; the operator is asked, and the
        // answer stored, only if none is set. The link opens with startNetworkConnection and the
        // fixed service string 1101, then one typed line is sent.
        case 2:     // Send String to device
            {   // Block
                String destinationAddress = null;
                // Prompt for the destination address if not provided
                if (argc >= 2)
                    destinationAddress = args[1].trim();
                else
                {
                    destinationAddress =((BluetoothRadio) radio).getDestinationAddress();
                    if (!AvidUtil.isSet(destinationAddress))
                    {
                        out.print("Enter Destination Radio address > ");
                        destinationAddress = TestMain.readLine();
                        ((BluetoothRadio) radio).setDestinationAddress(destinationAddress);
                    }
                }

                if (AvidUtil.isSet(destinationAddress))
                {
                    if (radio.startRadioConnection())
                    {
                        // Start a connection to the remote device
                        out.println("Send data to radio " + destinationAddress);

                        // The typed line is sent only if the network connection to the device
                        // starts.
                        boolean status = ((BluetoothRadio) radio).startNetworkConnection(destinationAddress, "1101");
                        if (status)
                        {
                            out.print("Enter String to send > ");
                            String sendData = TestMain.readLine();
                            ((BluetoothRadio) radio).sendDataString(sendData);
                        }
                        else
                            out.println("Unable to start the radio connection");
                    }
                    else
                        out.println("Error opening SerialPort");
                }
            }   // Block
            break;

        case 7:     // Set Destination Address
            {   // Block
                String destinationAddress = null;
                // Prompt for the destination address if not provided
                if (argc >= 2)
                    destinationAddress = args[1].trim();
                else
                {
                    out.print("Enter Destination Radio address > ");
                    destinationAddress = TestMain.readLine();
                }

                if (AvidUtil.isSet(destinationAddress))
                {
                    // The address is stored only after the radio connection starts.
                    if (radio.startRadioConnection())
                        ((BluetoothRadio) radio).setDestinationAddress(destinationAddress);
                    else
                        out.println("Error opening SerialPort");
                }
            }   // Block
            break;


            // Disconnect the radio - force a disconnect
        case 8:
            {   // Block
                // The call goes through an AT_Radio_Modem cast, so the Bluetooth radio object must
                // be one for this command.
                out.println("Disconnecting the Radio");
                ((AT_Radio_Modem) radio).disconnectRadio();
            }   // Block
            break;


            // Send AT Command To Modem
        case 9:
            {   // Block
                String data = null;

                // Prompt for the ATCommand if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter data to send to the radio > ");
                    data = TestMain.readLine();
                }

                // Send the command to the Modem
                if (AvidUtil.isSet(data))
                {
                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    try
                    {
                        // Send the command to the Radio Modem
                        ((BluetoothRadio) radio).sendRadioCommand(null, data, defaultWaitTime);
                        String response = ((BluetoothRadio) radio).getSendRadioCommandResponseRaw();
                        if (AvidUtil.isSet(response))
                            out.println(response);
                        else
                            out.println("No response to command");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    serialPortBusy = false;
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
            }   // Block
            break;


        case 15:
            // Get the received signal strength
            {   // Block
                out.println("Reading Receiver signal strenght ...");
                if (radio.startRadioConnection())
                {
                    int rssi = radio.getRSSI();
                    out.println("RSSI = " + rssi);
                }
            }   // Block
            break;


        case 16:
            out.println("Opening serial port " + radio.getSerialPort() + " at " + radio.getSerialPortBaudRate() + " baud");
            // The busy flag is raised only for the duration of the open.
            serialPortBusy = true;
            if (radio.openSerialPort())
                out.println("Serial Port opened correctly");
            else
                out.println("Error opening serial port");
            serialPortBusy = false;
            break;


            // Reset the Radio
        case 18:
            out.println("Resetting the radio");
            serialPortBusy = true;
            if (radio.startRadioConnection())
                out.println("Success = " + radio.resetRadio());
            else
                out.println("Radio Start Failed");
            serialPortBusy = false;
            break;


            // Turn on/off the power to the radio
        case 40:
            radioPowerState = !radioPowerState;
            setRadioPowerOn(radioPowerState);
            break;


            // Start the Radio
        case 50:
            out.println("Starting the Radio ...");
            if (radio.startRadioConnection())
                out.println("Radio started");
            else
                out.println("Unable to start the Radio");
            break;


            // Stop the Radio
        case 51:
            out.println("Stopping Radio ...");
            if (radio.stop())
                out.println("Radio stopped");
            else
                out.println("Error stopping the Radio");
            break;


            // Set the default wait time
        case 91:
            {   // Block
                int timeMS = 5000;
                String data = null;

                // Prompt for the wait time if not provided
                if (argc >= 2)
                    data = args[1].trim();
                else
                {
                    out.print("Enter wait time for AT commands in milliseconds > ");
                    data = TestMain.readLine();
                }

                if (AvidUtil.isSet(data))
                {
                    timeMS = AvidUtil.parseInt(data);
                    if (timeMS != Integer.MAX_VALUE)
                    {
                        defaultWaitTime = timeMS;
                        out.println("Wait time set to " + defaultWaitTime + " milliseconds");
                    }
                }
            }   // Block
            break;


            // Send raw data to the radio serial port
        case 99:
            {   // Block
                String data = null;

                // Prompt for the data if not provided
                if (argc >= 2)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 1; i < argc; i++)
                    {
                        if (i != 1)
                            buffer.append(" ");

                        buffer.append(args[i]);
                    }

                    data = buffer.toString();
                    buffer = null;
                }
                else
                {
                    out.print("Enter data to send to the radio > ");
                    data = TestMain.readLine();
                }

                // Send the data to the Modem
                if (AvidUtil.isSet(data))
                {
                    int maxWaitMS = 5000;
                    if (command == 90)
                        maxWaitMS = defaultWaitTime;

                    // Echoes the outgoing text before the CR is appended.
                    out.println("--> " + data);

                    // Increase the debug level
                    int oldDebugLevel = Logger.getDebugLevel();

                    // Set Max debug
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(2); 

                    try
                    {
                        serialPortBusy = true;

                        // Send the data to the Radio Modem
                        data += '\r';    // Terminate with Carriage return
                        if (!radio.isSerialPortOpen())
                            radio.openSerialPort();

                        if (radio.isSerialPortOpen())
                        {
                            int count = 0;
                            if (radio instanceof BluetoothRadio)
                            {
                                ((BluetoothRadio) radio).getRadioSerialOut().write(data.getBytes());
                                byte[] buffer = new byte[1024];
                                count = AvidUtil.readBytes(((BluetoothRadio) radio).getRadioSerialIn(), buffer, maxWaitMS);

                                if (count > 0)
                                {
                                    final StringBuffer message = new StringBuffer(count * 2);
                                    message.append("<-- ");

                                    int ch;
                                    char prefixChar = '[';
                                    char postfixChar = ']';
                                    for (int i=0; i < count; i++)
                                    {
                                        ch = buffer[i];
                                        if (ch < 32) // Control character
                                        {
                                            message.append(prefixChar);

                                            if (ch < 16)
                                                message.append('0');
                                            message.append(Integer.toHexString(ch)).append(postfixChar);
                                        }
                                        else
                                        {
                                            message.append((char) ch);
                                        }
                                    }

                                    out.println(message.toString());
                                }
                            }

                            out.println("Return#char=" + count);
                        }
                        else
                            out.println("Serial port not opened to radio");
                    }
                    catch (Exception e)
                    {
                        out.println(e.toString());
                    }

                    // Restore the debug level
                    serialPortBusy = false;
                    if (oldDebugLevel != 2)
                        Logger.setDebugLevel(oldDebugLevel); // Reset back to old debug level
                }
            }   // Block
            break;


            // Unrecognized command
        default:
            out.println("Please enter a valid command");
            cmdPrompt = null;
            displayFullMenu = true;
            break;
        }
    }


    /**
     * Implementation of socket operation
     */
    void socketCommunicator(Socket socket)
    {
        // Two-way terminal between the console and a socket, until the operator sends Control-Q.
        // Each pass moves pending socket bytes into a 1024-byte buffer, sends any typed line with
        // a CR, and prints the buffered bytes when no line is waiting; it sleeps 250 ms only when
        // there was nothing to do. Locals named in and out shadow the class streams, so console
        // output goes through TestRadio.out.
        InputStream in = null;
        OutputStream out = null;
        boolean keepRunning;

        // Typed lines come from TestMain's input stream, not from the class field in.
        InputStream commandInputStream = TestMain.getIn();
        try
        {
            in = socket.getInputStream();
            out = socket.getOutputStream();

            TestRadio.out.println("Socket open to " + socket.getInetAddress().toString() + " for 2-way communication.");
            TestRadio.out.println("Press Control-Q to quit.");

            int buffCount = 0;
            int totalReadCount = 0;
            int totalWriteCount = 0;

            byte[] buffer = new byte[1024];
            // maxBytes is the room left in the buffer after buffCount bytes.
            int maxBytes = buffer.length;

            keepRunning = true;
            while (keepRunning)
            {
                try
                {
                    int count = in.available();
                    if (count > 0)
                    {
                        TestRadio.out.println(count + " bytes available");
                        // Buffer as much as possible
                        count = in.read(buffer, buffCount, Math.min(count, maxBytes));
                        buffCount += count;
                        totalReadCount += count;
                        maxBytes -= count;

                        // The buffer is printed once 10 or fewer bytes of room remain.
                        if (maxBytes <= 10)
                        {
                            // Display the buffer
                            TestRadio.out.println("Read (" + buffCount + " bytes): " + AvidUtil.getByteArrayAsStringWithHexCodes(buffer, 0, buffCount));
                            buffCount = 0;
                            maxBytes = buffer.length;
                        }
                    }

                    if (commandInputStream.available() > 0)
                    {
                        String input = AvidUtil.readLine(commandInputStream);
                        if (AvidUtil.isSet(input))
                        {
                            // Send the line to the socket
                            byte[] data = (input + '\r').getBytes();
                            int nWrite = data.length;

                            // Check to see if it's a Control-q (quit) command to stop the Socket
                            if (nWrite == 2 && data[0] == 17)
                                keepRunning = false;

                            TestRadio.out.println("Sending (" + nWrite + " bytes): " + AvidUtil.getByteArrayAsStringWithHexCodes(data));
                            out.write(data);
                            totalWriteCount += nWrite;
                        }
                    }
                    else
                    {
                        // Display anything that is in the buffer
                        if (buffCount > 0)
                        {
                            // Display the buffer
                            TestRadio.out.println("Read (" + buffCount + " bytes): " + AvidUtil.getByteArrayAsStringWithHexCodes(buffer, 0, buffCount));
                            buffCount = 0;
                            maxBytes = buffer.length;
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(250);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }
                }
                catch(InterruptedIOException e)
                {
                    // A read timeout from the socket's SO_TIMEOUT only prints a note, and the loop
                    // goes on.
                    TestRadio.out.println("Timed out - InterruptedIOException");
                }
            }

            TestRadio.out.println("Closing session, " + totalReadCount + " bytes read, " + totalWriteCount + " bytes sent");
        }
        catch(IOException e)
        {
            // Other I/O errors end the session. The socket is not closed here; case 3 asks the
            // operator, and case 10 closes it in its finally block.
            TestRadio.out.println(e.toString());
        }
    }

    
    /**
     * Passes the requested state to setRadioOn and reports it. Callers keep radioPowerState in
     * step with what they request.
     */
    void setRadioPowerOn(boolean on)
    {
        if (on)
            radio.setRadioOn(true);
        else
            radio.setRadioOn(false);
        
        out.println("Set Radio power to " + on);
    }
    
}
