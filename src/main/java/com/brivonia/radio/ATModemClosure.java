package com.brivonia.radio;

import com.brivonia.avidirector.Logger;

import java.util.TimerTask;

class ATModemClosure extends TimerTask
  {
    private final ATModem modem;

    ATModemClosure(ATModem modem)
    {
        this.modem = modem;
    }

    public void run()
    {
      AT_Radio_Modem atm = ((AT_Radio_Modem)modem);
      
      if (atm.app.isStarted())
      {
          
          if (modem.serverM2MmxmlPollingThread != null)
          {
            Logger.log("ATModem.start", "Starting Server Polling Task");
            ((Thread)modem.serverM2MmxmlPollingThread).start();
          }

          if (modem.udpShoulderTapThread != null)
          {
            Logger.log("ATModem.start", "Starting UDP Listener Task");
            ((Thread)modem.udpShoulderTapThread).start();
          }
      }
      else
        // a task that has already run cannot be scheduled again
        atm.timer.schedule(new ATModemClosure(modem), 60*1000);
    }
  }
