package com.brivonia.radio;

import com.brivonia.avidirector.Logger;

import java.util.TimerTask;

/**
 * Task class to create timed delay till AVIDirector has started before
 * starting the radio's network threads.
 */
class IO270Closure extends TimerTask{
		
	private final IO270 radio;

	IO270Closure(IO270 radio) {
		this.radio = radio;
	}

	/**
	 * Start the threads if AVIDirector is now running.
	 * <p>
	 * Otherwise execute task again in the next poll timer interval.
	 */
	@Override
	public void run() {
		
		// Wait for AVIDirector to start before trying to start the threads using resources 
		if (radio.app.isStarted()) {
			
			// Start server polling thread
			if (radio.serverM2MmxmlPollingThread != null) {
				Logger.log("IO270.start", "Starting Server Polling Task");
				radio.serverM2MmxmlPollingThread.start();
			}			
					
			// Start shoulder tap thread
			if (radio.udpShoulderTapThread != null) {
				Logger.log("IO270.start", "Starting UDP Listener Task");
				radio.udpShoulderTapThread.start();
			}
		} else {
			
			// Poll again in 60 seconds; a TimerTask cannot be scheduled twice
			radio.timer.schedule(new IO270Closure(radio), 60000L);
		}	
	}	
}
