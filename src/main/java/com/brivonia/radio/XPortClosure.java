/*
 * Timer task that waits until port.app reports started, then starts the port's server polling and
 * UDP listener threads if they are non-null; until then it schedules a new copy of itself on
 * port.timer one minute later.
 */
package com.brivonia.radio;

import com.brivonia.avidirector.Logger;

import java.util.TimerTask;

class XPortClosure extends TimerTask
{
    private final XPort port;
    
    XPortClosure(XPort port)
    {
        this.port = port;
    }

    public void run()
    {
        if (port.app.isStarted())
        {
            if (port.serverM2MmxmlPollingThread != null)
            {
                Logger.log("XPort.start", "Starting Server Polling Task");
                port.serverM2MmxmlPollingThread.start();
            }
            if (port.udpShoulderTapThread != null)
            {
                Logger.log("XPort.start", "Starting UDP Listener Task");
                port.udpShoulderTapThread.start();
            }
        }
        else
        {
            // A new instance is needed because a java.util.TimerTask cannot be scheduled twice.
            port.timer.schedule(new XPortClosure(port), 60000L); // Try again in one minute.
        }
    }
}
