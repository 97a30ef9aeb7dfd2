/*
 * Builds a one-line status report for the app thread from timestamps shared on the AVIDirectorApp
 * instance and its static running flag, and passes the runnable to ThreadStatus.
 */
package com.brivonia.avidirector;

/**
 * Reports on the status and performance of the app thread
 * 
 */
class AVIDirectorAppClosure extends ThreadStatus
{
	private final AVIDirectorApp app;

	AVIDirectorAppClosure(AVIDirectorApp app, Runnable runnable)
	{
		super(runnable);
		this.app = app;
	}

	public String getThreadStatus()
	{
		StringBuffer sb = new StringBuffer(80);
		sb.append("appThreadRunning=").append(AVIDirectorApp.appThreadRunning);
		// Ages are whole seconds by integer division (2500 ms ago prints 2), and a timestamp of
		// zero or less is left out of the report.
		if (app.lastRXMessageTime > 0) sb.append(" lastRXMessageTime=").append((System.currentTimeMillis() - app.lastRXMessageTime) / 1000).append(" sec ");
		if (app.lastTXMessageTime > 0) sb.append(" lastTXMessageTime=").append((System.currentTimeMillis() - app.lastTXMessageTime) / 1000).append(" sec ");
		if (app.lastTimeRan > 0) sb.append(" Last ran ").append((System.currentTimeMillis() - app.lastTimeRan) / 1000).append(" sec ");
		return sb.toString();
	}

	public long getLastTimeThreadRan()
	{
		return app.lastTimeRan;
	}
}
