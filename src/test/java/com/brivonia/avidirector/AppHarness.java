package com.brivonia.avidirector;

import java.io.File;
import java.io.FileWriter;

/**
 * Test helper: starts the application as M2MApp does (new AVIDirectorApp(file).start()) on a
 * configuration written by the test, with serial3 (the SerialPortRadio portal link) mapped to
 * a socat pair whose other end, {@link #portal}, plays the portal.
 */
public class AppHarness implements AutoCloseable
{
	public final PtyPair portal;
	public final AVIDirectorApp app;
	public final File configurationFile;

	/**
	 * @param iniLines are the configuration lines beside the SerialPortRadio ones
	 */
	public AppHarness(String name, String iniLines) throws Exception
	{
		portal = new PtyPair(name);
		// The application runs in this VM, so the mapping is a system property here; a later
		// harness replaces it.
		System.setProperty("javax.comm.serial3", portal.codeEnd);
		configurationFile = File.createTempFile(name, ".ini");
		configurationFile.deleteOnExit();
		FileWriter writer = new FileWriter(configurationFile);
		// iniLines are appended as given, so each of them must end with a newline.
		writer.write("SERIALRADIO=com.brivonia.radio.SerialPortRadio\n"
				+ "SERIALRADIO.SERIAL_PORT=serial3\n"
				+ "SERIALRADIO.ACTIVE_COMMUNICATOR=true\n"
				+ "DEVICE_ID=TEST1\n"
				+ iniLines);
		writer.close();
		app = new AVIDirectorApp(configurationFile.getPath());
		// Started in the constructor; close stops the application before closing the link.
		app.start();
	}

	/** Types one M2M-XML message at the portal end */
	public void send(String m2mxml) throws Exception
	{
		// One message per line; the newline ends it.
		portal.write(m2mxml + "\n");
	}

	/** The next message at the portal end that contains the text, or null after 15 s */
	public String await(String text) throws Exception
	{
		// Lines without the text are consumed and lost to later awaits.
		return portal.readLineContaining(text, 15000);
	}

	public void close()
	{
		app.stop();
		portal.close();
	}
}
