package com.brivonia.avidirector;

import com.brivonia.radio.ADRadio;
import com.brivonia.radio.RadioStatus;

import java.util.Vector;

/**
 * <P>This is the class to abstract data messages for each network or messaging interface.
 * This class is responsible to communicate with some external entity, be it M2M Portal,
 * Avid Client, or other system.
 *
 * This class is responsible for receiving and transmitting data/text strings reliably,
 * ensuring that errors in transmission are recovered gracefully. Errors in attempting to
 * receive data from the external entity should not shut down the application. It is
 * preferable to set an error status that the application can query and respond to.
 *
 */
public class Communicator implements Runnable, WatchDogMonitoredClass
{
	public static final String REVISION = "$Revision: 1 $";

	static final int DEFAULT_MAX_FATAL_ERRORS = 5;
	static final int WATCH_DOG_TIMEOUT = 120000;
	///
	public final static String CONFIG_FILE_MAX_RETRY_COUNT_SUFFIX = "MAX_RETRY_COUNT";
	static final int DEFAULT_MAX_RETRY_COUNT = 5;
	///
	public final static String CONFIG_FILE_MAX_QUEUE_SIZE = "MAX_QUEUE_SIZE";
	static final int DEFAULT_MAX_QUEUE_SIZE = 25;

	Vector rcvQueue;
	Vector sendQueue;
	int maxQueueSize;

	/// Reference to master app
	AVIDirectorApp app;

	// These are the physical interfaces that are attached
	ADRadio radio;
	RadioStatus radioStatus;

	WatchDogTimer watchDogTimer;
	int maximumRetryCount;
	int fatalErrorCounter;
	int maxFatalErrors;

	/// This indicates that the Communicator does not have a thread. The data is made available by polling
	/// within in the App scheduler.
	boolean noCommunicator;

	/// This indicates there is a running thread, but the thread should notify the app of events. All
	/// communications should be done on this running thread, no polling at the App level.
	boolean activeCommunicator;

	/// This is the thread that runs the Communicator. There will be one thread per communicator.
	Thread communicatorThread;

	private volatile boolean runCommunicator;
	volatile boolean threadRunning;

	/// This is used to reveal the status of the thread to external object has it ran in time
	volatile long lastTimeRan;

	public Communicator()
	{
		rcvQueue = new Vector(DEFAULT_MAX_QUEUE_SIZE);
		sendQueue = new Vector(DEFAULT_MAX_QUEUE_SIZE);
	}

	/**
	 * This is the method to start up this messaging interface. This will perform all start up
	 * and initialization related to this interface.
	 *
	 * @return true if the program will continue, false if it should stop
	 */
	public boolean start(AVIDirectorApp contoller, ADRadio radio)
	{
		this.app = contoller;
		this.radio = radio;
		this.radioStatus = radio.getRadioStatus();
		fatalErrorCounter = 0;
		lastTimeRan = 0;

		boolean bStarted = false;
		boolean debug = Logger.isDebug();
		try
		{
			if (this.radio != null)
			{
				// Read desired INI configuration settings (Current, Default)
				maximumRetryCount = this.app.getConfigurationItem(this.radio.getPropertyKeyName() + '.' + CONFIG_FILE_MAX_RETRY_COUNT_SUFFIX, DEFAULT_MAX_RETRY_COUNT);
				maxQueueSize = this.app.getConfigurationItem(this.radio.getPropertyKeyName() + '.' + CONFIG_FILE_MAX_QUEUE_SIZE, DEFAULT_MAX_QUEUE_SIZE);
				maxFatalErrors = this.app.getConfigurationItem(this.radio.getPropertyKeyName() + '.' + "MAX_FATAL_ERRORS", DEFAULT_MAX_FATAL_ERRORS);
				activeCommunicator = this.app.getConfigurationItem(this.radio.getPropertyKeyName() + '.' + "ACTIVE_COMMUNICATOR", false);
				noCommunicator = this.app.getConfigurationItem(this.radio.getPropertyKeyName() + '.' + "NO_COMMUNICATOR", false);

				if (this.radio.start(contoller, this)) Logger.log("Communicator.start", "Radio " + this.radio.getRadioName() + " started correctly");
				else Logger.log("Communicator.start", "Radio " + this.radio.getRadioName() + " didn't start correctly");

				if (!noCommunicator)
				{
					/// Start the thread of this communicator
					if (activeCommunicator) this.app.setActiveCommunicator(this);
					runCommunicator = true;
					communicatorThread = new ThreadStatus(this)
					{
						public String getThreadStatus()
						{
							StringBuffer sb = new StringBuffer(80);
							sb.append("threadRunning=").append(Communicator.this.threadRunning);
							if (Communicator.this.rcvQueue != null) sb.append(" rcvQueue=").append(Communicator.this.rcvQueue.size());
							if (Communicator.this.sendQueue != null) sb.append(" sendQueue=").append(Communicator.this.sendQueue.size()).append(" items.");
							if (Communicator.this.lastTimeRan > 0) sb.append(" Last ran ").append((System.currentTimeMillis() - Communicator.this.lastTimeRan) / 1000).append("sec ");
							return sb.toString();
						}

						public long getLastTimeThreadRan()
						{
							return Communicator.this.lastTimeRan;
						}
					};
					communicatorThread.start();
					if (debug) Logger.debugln("Communicator.start", "Waiting for thread to start");
					synchronized (this)
					{
						try
						{
							if (!threadRunning) this.wait(30000);
						}
						catch (InterruptedException e)
						{
							Logger.log("Communicator.start", "InterruptedException starting Thread");
						}
					}

					/// See if the thread is running
					if (threadRunning)
					{
						if (debug) Logger.debugln("Communicator.start", "Communicator thread is running");
						bStarted = true;
					}
					else
					{
						Logger.log("Communicator.start", "Communicator thread didn't start correctly");
						contoller.fatalError(1, "Communicator.start" + "-Communicator thread didn't start correctly");
					}
				}
				else
				{
					Logger.log("Communicator.start", "Radio " + this.radio.getRadioName() + " started but has no Communicator thread");
					bStarted = true;
				}

			}
			else
			{
				Logger.log("Communicator.start", "Null radio passed in, cannot start Communicator");
			}
		}
		catch (Exception e)
		{
			Logger.log("Communicator.start", e);
		}
		return bStarted;
	}

	/**
	 * This is the method to continually run in the communications thread, processing and of the new information
	 * received and any outgoing information. This method will be started in a thread by the calling class.
	 */
	public void run()
	{
		final String thisMethodName = "Communicator." + radio.getRadioName() + ".run";

		if (radio == null) Logger.log(thisMethodName, "Cannot start thread, no radio defined");
		else
		{
			/// Ready to start running the thread
			Thread.currentThread().setName("Communicator." + radio.getRadioName());
			threadRunning = true;
			Logger.log(thisMethodName, "Listener thread started");

			/// Inform the thread we started successfully
			synchronized (this)
			{
				this.notifyAll();
			}

			/// Register this thread with watch dog timer
			watchDogTimer = app.getWatchDogTimer();
			watchDogTimer.registerWatchDogMonitoredItem(this, "Communicator." + radio.getRadioName(), WATCH_DOG_TIMEOUT);

			while (runCommunicator)
			{
				/// Is the thread still active? If not, force a reboot of the Java App
				watchDogTimer.resetWatchDogTimer(this);
				lastTimeRan = System.currentTimeMillis();

				String rcvData = radio.receiveDataString(15000);
				if (runCommunicator)
				{
					if (rcvData != null)
					{
						if (Logger.isDebug()) Logger.debugln(thisMethodName, "Message received from Portal: " + rcvData);
						/// Queue the data up now
						if (rcvQueue != null)
						{
							if (rcvQueue.size() >= maxQueueSize)
							{
								rcvQueue.removeElementAt(0);
								fatalErrorCounter++;
								if (fatalErrorCounter >= maxFatalErrors)
								{
									///	Issue fatal error
									app.fatalError(2, thisMethodName + "-Received queue exceeded " + maxQueueSize + " entries. Not being read by app.");
								}
							}
							else fatalErrorCounter = 0;
							rcvQueue.addElement(rcvData);
						}
					}
					else
					{
						if (Logger.isDebugLevel2()) Logger.debugln(thisMethodName, "No messages received from Portal");
					}
				}
			}
			threadRunning = false;
		}
	}

	/**
	 * This stops the messaging interface and performs any clean up
	 */
	public void stop()
	{
		final String thisMethodName = "Communicator." + radio.getRadioName() + ".stop";

		if (app != null) Logger.log(thisMethodName, "Stopping");
		try
		{
			/// Signal the communicator to stop running
			runCommunicator = false;

			// Remove old messages
			rcvQueue.removeAllElements();
			sendQueue.removeAllElements();

			// Stop using watch dog timer
			if (watchDogTimer != null)
			{
				watchDogTimer.removeMonitoredItem(this);
				watchDogTimer = null;
			}

			// Stop the radio device too
			if (radio != null)
			{
				radio.stop();
				radioStatus = null;
			}
		}
		catch (Exception e)
		{
			Logger.log(thisMethodName, e);
		}
		// All done with operation
		if (app != null) Logger.log(thisMethodName, "Stopped");
	}

	/**
	 * Returns if there is a message available from the receive queue
	 *
	 * @return true if a message is available from the receiveQueue
	 */
	public boolean isRcvMessageAvailable()
	{
		return (rcvQueue.size() > 0);
	}

	/**
	 * Returns the next message from the receive queue
	 *
	 * @return the next message from the receive queue, otherwise null is returned if no message available
	 */
	public String getNextRcvMessage()
	{
		String message = null;
		if ((rcvQueue != null) && (rcvQueue.size() > 0))
		{
			message = (String) rcvQueue.elementAt(0);
			rcvQueue.removeElementAt(0);
		}
		return message;
	}

	/**
	 * This adds the String to send to the Portal. It will send the message in the order received. If the FIFO
	 * queue is full, the oldest message will be discarded
	 *
	 * @param message the data to send
	 */
	public void addMessageToSendQueue(String message)
	{
		if (sendQueue != null)
		{
			if (sendQueue.size() >= maxQueueSize)
			{
				sendQueue.removeElementAt(0);
				fatalErrorCounter++;
				if (fatalErrorCounter >= maxFatalErrors)
				{
					///	Issue fatal error
					app.fatalError(2, "Communicator." + radio.getRadioName() + ".addMessageToSendQueue-Send queue exceeded " + maxQueueSize + " entries. Not being read by portal.");
				}
			}
			else
				fatalErrorCounter = 0;
			sendQueue.addElement(new CommunicatorMessage(message));
		}
	}

	/**
	 * This adds the byte array to send to the Portal. It will send the message in the order received. If the FIFO
	 * queue is full, the oldest message will be discarded
	 *
	 * @param message the data to send
	 */
	public void addMessageToSendQueue(byte[] message)
	{
		if (sendQueue != null)
		{
			if (sendQueue.size() >= maxQueueSize)
			{
				sendQueue.removeElementAt(0);
				fatalErrorCounter++;
				if (fatalErrorCounter >= maxFatalErrors)
				{
					///	Issue fatal error
					app.fatalError(2, "Communicator." + radio.getRadioName() + ".addMessageToSendQueue-Send queue exceeded " + maxQueueSize + " entries. Not being read by portal.");
				}
			}
			else
				fatalErrorCounter = 0;
			sendQueue.addElement(new CommunicatorMessage(message));
		}
	}

	/**
	 * This returns if a message is ready to be sent to the Portal in the queue.
	 *
	 * @return true if a message is ready to be sent
	 */
	public boolean isSendMessageAvailable()
	{
		return ((sendQueue != null) && (sendQueue.size() > 0));
	}

	/**
	 * This sends the first message of the sendQueue to the Portal
	 *
	 * @return <code>true</code> if the message was sent, otherwise <code>false</code> if error sending
	 */
	public boolean sendNextMessageFromQueue()
	{
		final String thisMethodName = "Communicator." + radio.getRadioName() + ".sendNextMessageFromQueue";

		if (radio == null) return false;

		boolean dataSent = false;
		if ((sendQueue != null) && (sendQueue.size() > 0) && (radioStatus.isInNetworkContact()))
		{
			Logger.isDebug();
			CommunicatorMessage communicationMessage = null;

			// Get the next message in the queue
			communicationMessage = (CommunicatorMessage) sendQueue.elementAt(0);
			// Get the message and increment the retry counter
			String message = communicationMessage.getMessageStringIncrementRetryCounter();
			// Put the message back into the queue
			sendQueue.setElementAt(communicationMessage, 0);
			try
			{
				if (communicationMessage.isRetryCounterAtMaximum(maximumRetryCount))
				{
					// This is at max retry count, just delete
					Logger.log(thisMethodName, "Message exceed retry count, deleting. " + message);
					sendQueue.removeElementAt(0);
				}
				else if (radioStatus.isRadioEnabled())
				{
					Logger.log(thisMethodName, "Sending Message to Portal: " + message);
					dataSent = radio.sendDataString(message);
					if (dataSent)
					{
						Logger.log(thisMethodName, "Message sent to Portal OK");
					}
					else
					{
						Logger.log(thisMethodName, "Error sending Message to Portal. Will retry. TX Queue size=" + sendQueue.size());
						// Wait 5 seconds before retries again. This will give some time between retries.
						AvidUtil.waitHere(5);
					}
				}
				else
				{
					Logger.log(thisMethodName, "Radio is not enabled, cannot send message. TX Queue size=" + sendQueue.size());
					// Wait 5 seconds before retries again. This will give some time between retries.
					AvidUtil.waitHere(5);
				}
			}
			catch (Exception e)
			{
				Logger.log(thisMethodName, "Exception sending Message " + message, e);
				dataSent = false;
			}
		}
		return dataSent;
	}

	/**
	 * This removes the first element from the sendQueue. It will delete the last sent
	 * element, which is the first element in the vector.
	 */
	public void removeLastSentMessageFromSendQueue()
	{
		if ((sendQueue != null) && (sendQueue.size() > 0)) sendQueue.removeElementAt(0);
	}

	/**
	 * This returns the size of the un-read receive queue
	 */
	public int getReceiveSize()
	{
		if (rcvQueue != null) return rcvQueue.size();
		else return 0;
	}

	/**
	 * This returns the size of the un-sent send queue.
	 */
	public int getSendQueueSize()
	{
		if (sendQueue != null) return sendQueue.size();
		else return 0;
	}

	/**
	 * @return the radio
	 */
	public ADRadio getRadio()
	{
		return radio;
	}

	public String getRadioName()
	{
		return radio.getRadioName();
	}

	/**
	 * This method returns the radio status of the installed radio.
	 *
	 * @return the radioStatus of the device
	 */
	public RadioStatus getRadioStatus()
	{
		return radio.getRadioStatus();
	}

	/**
	 * This returns the current counter of the fatal errors
	 *
	 * @return the fatalErrorCounter
	 */
	public int getFatalErrorCounter()
	{
		return fatalErrorCounter;
	}

	/**
	 * This increments the current counter of the fatal errors
	 *
	 * @return true if the fatalErrorCounter has reached the maximum
	 */
	public boolean incrementFatalErrorCounter()
	{
		fatalErrorCounter++;
		return fatalErrorCounter >= maxFatalErrors;
	}

	/**
	 * This returns if the current fatal error counter is at the maximum
	 *
	 * @return true the fatalErrorCounter is at the maximum
	 */
	public boolean isMaxFatalErrors()
	{
		return fatalErrorCounter >= maxFatalErrors;
	}

	/**
	 * Resets the counter of the fatal errors
	 */
	public void resetFatalErrorCounter()
	{
		fatalErrorCounter = 0;
	}
}
