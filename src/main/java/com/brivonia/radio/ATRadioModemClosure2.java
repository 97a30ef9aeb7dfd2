/*
 * Timer task that decides, when it fires, whether to stop the modem's PPP connection, using flags
 * shared with the modem. Whatever it decides, it then clears the modem's reference to itself.
 */
package com.brivonia.radio;

import com.brivonia.avidirector.Logger;

import java.util.TimerTask;

class ATRadioModemClosure2 extends TimerTask
{
    private final AT_Radio_Modem modem;

    ATRadioModemClosure2(AT_Radio_Modem modem)
    {
        this.modem = modem;
    }

    public void run()
    {
        Thread.currentThread().setName("StopPPPTimerTask");
        boolean enableDebugging = Logger.isDebug();
        
        // All three must hold: PPP is running, nothing is using it, and it is not marked to stay
        // up.
        if ((modem.keepPPPUp == false) && 
    	    (modem.pppInUse == false) && 
    	    (modem.pppActive))
        {
          if (enableDebugging)
          	Logger.debugln("AT_Radio_Modem.stopPPPTimerTask(TimerTask)",
            		"Stopping the PPP" + modem.pppInterface + " connection");
            // Stop the PPP connection.
          modem.stopPPPNow();
      
        }
        else
        if (enableDebugging)
          	Logger.debugln("AT_Radio_Modem.stopPPPTimerTask(TimerTask)",
            		"PPP" + modem.pppInterface + " connection in use, not stopping");
       
        // Runs on both branches, so the modem's pending-task field is cleared after every run.
        modem.stopPPPTimerTask = null;
    }
}
