package com.brivonia.avidirector;

/**
 * This is the thread used to flash the onboard LEDs when the app is using them for status
 * indication. This runs in the background and allows other code in the AVIDirectorApp to
 * execute even if the LEDs are flashing
 * 
 */
class AVIDirectorAppClosure2 extends Thread
{
	private final AVIDirectorApp app;
	private final int led;
	private final int count;
	private final int ledColor;
	private final int rateMs;
	private final int repeat;

	AVIDirectorAppClosure2(AVIDirectorApp app, int led, int count, int ledColor, int rateMs, int repeat)
	{
		this.app = app;
		this.led = led;
		this.count = count;
		this.ledColor = ledColor;
		this.rateMs = rateMs;
		this.repeat = repeat;
	}

	public void run()
	{
		Thread.currentThread().setName("M2MApp.FlashLEDBackground");
		app.m2m_io.flashLED(led, count, ledColor, rateMs, repeat);
		app.flashingLEDBackground = false;
	}
}
