/*
 * Runs an interactive console test of a radio modem driver. main picks the platform from its first
 * argument; the constructor powers the radio through M2M_IO on the M2M platform, opens a
 * MascDriver on the chosen serial port, registers this object as its listener and asks for the
 * terminal MAN. startApp then sends a fixed packet over and over, each time blocking on this
 * object's monitor until a driver callback sets sentOK and calls notify, or 30 seconds pass, and
 * asks at the console whether to send again. stopApp stops the driver and powers the radio down,
 * and the remaining callbacks log and count modem events.
 */
package avid;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;
import com.brivonia.radio.AvidMPAK;

import java.io.IOException;

import se.elnolia.erv.mobitex.modem.masc.MascAdapter;
import se.elnolia.erv.mobitex.modem.masc.MascDriver;
import se.elnolia.erv.mobitex.modem.masc.MascMpak;
import se.imsys.system.SNAP;

public class TestMascModem extends MascAdapter
{
  /**
   * These flags are static and are set by main before the constructor reads them. Passing "Win"
   * clears AVIDIRECTOR_M2M, so the constructor takes either the M2M branch or the Windows branch,
   * never both.
   */
  static boolean AVIDIRECTOR_M2M = true;
  static boolean WINDOWS = false;
  static int RADIO_SERIAL_PORT_ADDRESS;
  static String RADIO_SERIAL_PORT;
  /**
   * Assigned only on the M2M path and otherwise keeps its default of 0. The constructor's finally
   * block uses it as the port number.
   */
  static int RADIO_SERIAL_PORT_NUM;

  private M2M_IO m2m_io;  
  /**
   * Set once radio power has been switched on. shutdown checks it so power-off follows a power-on,
   * and clears it so a second call does nothing.
   */
  private boolean hwInitialized = false;
  
  public static void main (String args[])
  {
    // Any first argument other than "Win", or no argument at all, keeps the M2M defaults; the two
    // M2M messages differ only in text.
    if (args.length > 0)
    {
      if (args[0].equals("Win"))
      {
        WINDOWS = true;
        AVIDIRECTOR_M2M = false;
        System.out.println("TestMascModem for Windows COM2:");
      }
      else
        System.out.println("TestMascModem for AVIDirector-M2M+");
    }
    else
      System.out.println("TestMascModem for AVIDirector-M2M");
    TestMascModem t = new TestMascModem();
    // md stays null when the constructor threw before creating the driver, so neither the send
    // loop nor stopApp runs.
    if (t.md != null)
    {
      t.startApp();
      t.stopApp();
    }
    System.out.println("Exiting");
    return;
  }
  
  MascDriver md;
  /**
   * Becomes true only after every constructor step has succeeded; stopApp and the finally block
   * both test it.
   */
  boolean initialized = false; 
  /**
   * Written by the send-outcome callbacks and read by startApp, always under this object's
   * monitor.
   */
  boolean sentOK = false;
  
  /**
   * The counters only number the log lines. They are updated from driver callbacks that can run
   * while startApp is waiting.
   */
  volatile int eventCounter = 0;
  volatile int receivedMpakCounter = 0;
  volatile int sentMpakCounter = 0;
  volatile int inputCounter = 0;
  
  public TestMascModem ()
  {
    initialized = false;
    try
    {
      System.out.println("Initializing Hardware");
      // init AVIModem hardware
      if (AVIDIRECTOR_M2M)
      {
        RADIO_SERIAL_PORT = "serial3";
        RADIO_SERIAL_PORT_NUM = 3;
//      turn on flow control on serial port 3
        SNAP.setRTSCTSFlowControlEnable (RADIO_SERIAL_PORT_NUM, true);
        // Powers the radio through M2M_IO: LEDs and radio off, a pause, red LED on, another pause,
        // then radio on. The red LED marks startup until the green one replaces it further down.
        m2m_io = new M2M_IO();
//      turn off modem before initializing modem
        m2m_io.setRadioGreenLedOn (false);
        m2m_io.setRadioRedLedOn (false);
        m2m_io.setRadioOn (false);
        AvidUtil.waitHere(1);
//      turn on red led
        m2m_io.setRadioRedLedOn (true);
//      turn on modem
        AvidUtil.waitHere(1);
        m2m_io.setRadioOn (true);
        hwInitialized = true;
      }
      else if (WINDOWS)
      {
        RADIO_SERIAL_PORT = "COM1";
      }
      // wait a bit then start the modem driver
      System.out.println("Waiting for Modem to Initialize");
      // This pause lets the powered modem come up before the driver opens the port. The pause
      // after construction lets the driver start before requestTerminalMan is sent.
      AvidUtil.waitHere(15);
      System.out.println("Starting MASC driver on " + RADIO_SERIAL_PORT);
      md = new MascDriver(RADIO_SERIAL_PORT);
      md.addMascListener(this);
      System.out.println("MascDriver starting");
      AvidUtil.waitHere(15);
      System.out.println("MascDriver started");
      
      // The answer arrives later through setTerminalMan; startApp reads it with getTerminalMan
      // after its own delay.
      md.requestTerminalMan();
      
      initialized = true;
      
      if (AVIDIRECTOR_M2M)
      {
        m2m_io.setRadioGreenLedOn (true);
        m2m_io.setRadioRedLedOn (false);
      }
    }
    catch (Exception e)
    {
      System.out.println("TestMascModem() exception: " + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
      // Runs on every exit from the constructor, but acts only on the failure path. It disables
      // the external serial port numbered RADIO_SERIAL_PORT_NUM.
      if (!initialized)
      {
        // handle the case where we have turned on the serial port then 
        // subsequently got the serial port allocation failure
        // In this case, "initialized" will be false
          SNAP.setExternalSerialPortEnable (RADIO_SERIAL_PORT_NUM, false);
      }
    }  
  }

  private void startApp ()
  {
    System.out.println("TestMascModem.startApp >>> startApp()");

    //  wait a bit so we don't query for Terminal Man before the modem has started up
    try { Thread.sleep (7000); } catch (InterruptedException ie) {}

    System.out.println(">>> Getting terminal Man");
    int terminalMan = md.getTerminalMan();
    
    // A value of zero or below is taken to mean the modem never answered, so nothing is sent and
    // the method returns.
    if (terminalMan > 0)
    {
      System.out.println(">>> TerminalMAN=" + terminalMan);
      String deviceId = "8C71EA041A5741F48A87B314FF02501A";
      String deviceaddress = "RFID";
      String sensor = "TAG";
      String exampleDeviceAddress = deviceaddress+sensor;
      String exampleSensorValue = "E007000001F2BEB6";
      // The payload is built once and sent unchanged each round: a msg element carrying three
      // Percept elements with string, bit and simple types.
      String mpakContent = 
        "<msg td=\""+deviceId+"\"> " +
        "<Percept perceptType=\"string\" " + "address=\"" + exampleDeviceAddress + "\" " + "value=\""+exampleSensorValue+"\"/>"+
        "<Percept perceptType=\"bit\" " + "address=\"" + "TTL1.DIN\" " + "value=\""+"1"+"\"/>"+
        "<Percept perceptType=\"simple\" " + "address=\"" + "TTL1.AIN\" " + "value=\""+"4.5"+"\"/>"+
        "</msg>";

      boolean again = true;
      byte[] input = new byte[1];
      while (again)
      {
        sentMpakCounter++;
        System.out.println(">>> Sending MPAK#"+sentMpakCounter);
        // A fresh packet is built each round with the same addressee, HPID, packet type and
        // content, and without encryption.
        AvidMPAK mpakOut = new AvidMPAK();
        mpakOut.setAddressee(103087);
        mpakOut.setHPID(137);
        mpakOut.setPacketType(3);
        mpakOut.setDataString(mpakContent);
        mpakOut.setPacketEncryption(false);
        // sentOK is cleared and sendMpak is called inside the lock. A callback's notify needs the
        // same lock, which wait releases, so the notify cannot be lost before waiting starts. If
        // 30000 ms pass with no callback, sentOK is still false and the error line is printed.
        synchronized (this)
        {
          sentOK = false;
          md.sendMpak(mpakOut);
          try { this.wait(30000); }
          catch (IllegalMonitorStateException e) 
          { 
            // protect against unsychronized access to notify()
            Logger.log("TestMascModem.startApp", "IllegalMonitorStateException in synchronized wait");
          } 
          catch (InterruptedException e) {}
        }

        // sentOK is true only if mpakSent ran last. outOfNetworkContact, modemTurnedOff,
        // mpakNotSent and incorrectMpak also wake the wait, but with false.
        if (sentOK)
        {
          System.out.println(">>> MPAK#" + sentMpakCounter + " sent OK");
        }
        else
        {
          System.out.println(">>> Error sending MPAK#" + sentMpakCounter);
        }
        System.out.println(">>> Do you want to send it again?");
        try
        {
          int readCount;
          // Reads one byte at a time and skips any byte below 'A', such as CR, LF, spaces and
          // digits, so the first letter typed decides. For "y" plus Enter, 'y' is read first and
          // the loop repeats. The result of available() is discarded.
          do {
            inputCounter++;
            System.in.available();
          } while ((readCount = System.in.read(input)) == 1 && input[0] < 'A');
          // End of input (-1) or n, N, q or Q stops the loop; any other letter sends again.
          if (readCount < 0 || input[0] == 'n' || input[0] == 'N' || input[0] == 'q' || input[0] == 'Q')
          {
            again = false;
          }
        }
        catch (IOException ioe)
        {
          // A read failure also ends the loop.
          again = false;
        }
        if (again)
        {
          // in any case (error or OK) especially if we are going to send again, sleep a bit 
          try { Thread.sleep (3000); } catch (InterruptedException ie) {}
        }
      }
    }
    else
    {
      System.out.println(">>> No communications with Modem");
    }
  }
  
  private void stopApp ()
  {
    System.out.println(">>> stopApp()");
    // stopApp does nothing unless the constructor finished. shutdown is reached only when
    // stopDriver returns normally.
    if (initialized)
    {
      try
      {
        System.out.println("Stopping driver");
        md.stopDriver();
        System.out.println("Driver stopped");
        shutdown();
      }
      catch (IOException e)
      {
        System.out.println("IOException stopping driver");
        e.printStackTrace();
      }
      catch (Exception e)
      {
        System.out.println("Exception stopping driver");
        e.printStackTrace();
      }
    }
  }
  
  private void shutdown ()
  {
    if (hwInitialized)
    {
      try
      {
        if (AVIDIRECTOR_M2M)
        {
          // Radio power goes off first, then both LEDs.
          m2m_io.setRadioOn (false);
          m2m_io.setRadioGreenLedOn (false);
          m2m_io.setRadioRedLedOn (false);
        }
        hwInitialized = false;
      }
      catch (Exception e)
      {
        System.out.println("Exception shutting down hardware");
        e.printStackTrace();
      }
    }
  }

  /**
   * Called by the driver for each raw frame in either direction; these handlers only print.
   */
  public void mascFrameReceived (String frame)
  {
    System.out.println("In: " + frame);
  }

  public void mascFrameSent (String frame)
  {
    System.out.println("Out: " + frame);
  }

  public void mpakReceived (MascMpak mpak)
  {
    // The count includes null packets, so numbering continues across both branches.
    receivedMpakCounter++;
    if (mpak != null)
    {
      // Copies the packet into AvidMPAK so its data can be read as a string and as a byte buffer.
      AvidMPAK mpakCopy = new AvidMPAK (mpak);
      System.out.println("MPAK#" + receivedMpakCounter + " received. " +
                         "Sender " + mpak.getSender() + " " +
                         "Status: " + AvidUtil.getUnsignedByteAsHexString(mpak.getStatus()) + " " +
                         "Traffic state: " + AvidUtil.getUnsignedByteAsHexString((mpak.getMpakTrafficState() & 0xE0) >> 5));
      System.out.println("MPAK data: " + mpakCopy.getDataString() + " " + AvidUtil.getByteArrayAsHexString(mpakCopy.getDataBuffer(), ','));
    }
    else
    {
      System.out.println("MPAK#" + receivedMpakCounter + " received: null");
    }
  }

  /**
   * Marks the pending send as successful and wakes startApp's timed wait.
   */
  public void mpakSent ()
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": MPAK was sent to the network");
    synchronized (this)
    {
      sentOK = true;
      this.notify();
    }
  }

  public void handleFrame (String frame)
  {
    System.out.println("Frame received:" + frame);
  }

  public void erroneousCommand ()
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": Last command was erroneous");
  }
  
  public void inNetworkContact ()
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": Modem in network contact");
  }

  /**
   * Ends startApp's wait early with a failure result.
   */
  public void outOfNetworkContact ()
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": Modem not in network contact");
    synchronized (this)
    {
      sentOK = false;
      this.notify();
    }
  }

  /**
   * Also wakes startApp with sentOK false, so a radio that powers off does not hold the loop for
   * the full 30 seconds.
   */
  public void modemTurnedOff ()
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": Modem has turned off");
    synchronized (this)
    {
      sentOK = false;
      this.notify();
    }
  }

  public void setTerminalMan (int terminalMan)
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": Terminal MAN is " + terminalMan);
  }

  public void mascDeviceId (String deviceId)
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": Modem device=" + deviceId);
  }

  /**
   * Logs the decoded error text, then wakes startApp with a failure result.
   */
  public void mpakNotSent (MascMpak mpak, int errorCode)
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": MPAK was not sent, error=" + errorCode);
    error (errorCode);
    synchronized (this)
    {
      sentOK = false;
      this.notify();
    }
  }

  /**
   * Handled the same way as mpakNotSent: the error text is printed and the waiting send is
   * reported as failed.
   */
  public void incorrectMpak (MascMpak mpak, int errorCode)
  {
    eventCounter++;
    System.out.println("Event#" + eventCounter + ": Incorrect MPAK returned, error=" + errorCode);
    error (errorCode);
    synchronized (this)
    {
      sentOK = false;
      this.notify();
    }
  }

  /**
   * The header prints the code in hex while the case labels are decimal. Code 16 therefore prints
   * "Error 10:" followed by its text, and code 10 prints "Error a:". Codes without a case print
   * "Unknown Code".
   */
  public void error (int code)
  {
    System.out.print("Error " + Integer.toHexString(code) + ": ");
    switch (code)
    {
      case 1 :
      {
        System.out.println("DIE-The radio modem has received an order from the network to stop all user traffic.");
        break;
      }
      case 2 :
      {
        System.out.println("LIVE-The radio modem has received an order from the network to resume user traffic");
        break;
      }
      case 4 :
      {
        System.out.println("Modem is in manual mode and not connected with the network");
        break;
      }
      case 10 :
      {
        System.out.println("Reception buffer is full, that is, the radio modem cannot receive more MPAKs from the network");
        break;
      }
      case 11 :
      {
        System.out.println("Buffer/memory free, that is, the radio modem starts to receive MPAKs from the network");
        break;
      }
      case 16 :
      {
        System.out.println("The radio modem returns an MPAK to the PC because it has received an order from the network to stop all user traffic");
        break;
      }
      case 19 :
      {
        System.out.println("The radio modem returns an MPAK to the PC because the transmission buffer is full");
        break;
      }
      case 22 :
      {
        System.out.println("Login request denied, MAN already exists in the flexlist");
        break;
      }
      case 23 :
      {
        System.out.println("Login request denied, the flexlist is full");
        break;
      }
      case 24 :
      {
        System.out.println("The MPAK\u00b4s sender MAN is neither the TMAN (Terminal subscription MAN), nor in the flexlist");
        break;
      }
      case 81 :
      {
        System.out.println("Invalid MPAK type, must not be transmitted.");
        break;
      }
      case 82 :
      {
        System.out.println("Invalid MPAK state");
        break;
      }
      case 83 :
      {
        System.out.println("Invalid MPAK flags");
        break;
      }
      case 84 :
      {
        System.out.println("Invalid send list");
        break;
      }
      case 85 :
      {
        System.out.println("Invalid MPAK length");
        break;
      }
      case 86 :
      {
        System.out.println("Invalid addressee in MPAK");
        break;
      }
      case 97 :
      {
        System.out.println("TEMP_DEFAULT_LIST received from PC is incorrect");
        break;
      }
      case 98 :
      {
        System.out.println("MPAK returned on command");
        break;
      }
      case 99 :
      {
        System.out.println("User tries to change into already active mode (express/battery save)");
        break;
      }
      case 101 :
      {
        System.out.println("Mode change already activated. The message will be sent if two equal mode change orders are given consecutively");
        break;
      }
      case 102 :
      {
        System.out.println("Invalid network ID");
        break;
      }
      case 103 :
      {
        System.out.println("Mode MPAK with invalid parameter");
        break;
      }
      case 160 :
      {
        System.out.println("Transmission buffer is full, i.e. memory in buffer is not large enough for an MPAK of maximum length");
        break;
      }
      case 224 :
      {
        System.out.println("Radio transmission has failed");
        break;
      }
      case 240 :
      {
        System.out.println("Transmit queue is full, i.e. number of MPAKs has reached the upper limit");
        break;
      }
      case 253 :
      {
        System.out.println(">Other error, the radio modem is not able to transmit any MPAKs");
        break;
      }
      default :
      {
        System.out.println("Unknown Code");
      }
    }
  }

}
