package com.brivonia.radio;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.M2M_IO;

import java.util.TimerTask;

class ATRadioModemClosure extends TimerTask
{
    private int runCounter;
    private final AT_Radio_Modem modem;
    private final AT_Radio_Modem radioModem;

    ATRadioModemClosure(AT_Radio_Modem modem, AT_Radio_Modem radioModem)
    {
        this.modem = modem;
        this.radioModem = radioModem;  
        runCounter = 0;
    }

    public void run()
    {
        if (modem.pppActive)
        {
          runCounter++;
           
          // every 12th run see if we have a PPP connection
          // It could have failed but remained active
          if (((runCounter % 12) == 0) && modem.isPPPUp())
            modem.watchDogTimer.resetWatchDogTimer(radioModem);
            
          if (modem.m2m_io != null)
          {
            // 2 is the green LED color
            if (modem.ledColor == 2)
            {
              // blink the LED red for a time
              M2M_IO.setRadioGreenLedOn(false);
              M2M_IO.setRadioRedLedOn(true);
              
              AvidUtil.waitHereMs( 100 );
              
              // if it is still blinking, turn on solid green
              if( modem.ledColor == 2 )
              {
                // Set the LED back to green
                M2M_IO.setRadioGreenLedOn(true);
                M2M_IO.setRadioRedLedOn(false);
              }
            }
          }
        }
        else
        {
          if (modem.pppActiveLedTask != null)
            modem.pppActiveLedTask.cancel();
        }
    }
}
