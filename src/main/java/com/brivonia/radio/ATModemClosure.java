/*
 * Timer task that waits for the application to finish starting, then starts the modem's server
 * polling and UDP listener threads if they exist; until the application is started it schedules a
 * fresh copy of itself on the modem's timer every 60 seconds.
 */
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
      if (modem.app.isStarted())
      {
          
          if (modem.serverM2MmxmlPollingThread != null)
          {
            Logger.log("ATModem.start", "Starting Server Polling Task");
            modem.serverM2MmxmlPollingThread.start();
          }

          if (modem.udpShoulderTapThread != null)
          {
            Logger.log("ATModem.start", "Starting UDP Listener Task");
            modem.udpShoulderTapThread.start();
          }
      }
      else
        // a task that has already run cannot be scheduled again
        modem.timer.schedule(new ATModemClosure(modem), 60*1000);
    }
  }
