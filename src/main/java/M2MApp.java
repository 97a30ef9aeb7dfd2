import com.brivonia.avidirector.AVIDirectorApp;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.GetOpt;
import com.brivonia.avidirector.Hardware_API;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.M2M_IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import se.imsys.system.FileSystem;
import se.imsys.system.Ish;
import se.imsys.system.SNAP;

/**
 * M2MApp class.<br>
 * Contains <I>main(args)</I> routine starting up M2MApp<br>
 */
public class M2MApp
{

	/** Revision of build using CVS (RCS) version system */
	static final String REVISION = "$Revision: 4 $";
	public static final boolean ENABLE_DEBUG_MODE = true;

	/** The application. Variable is set to non NULL when it is run.
	 * He refers to the AVIDirectorApp main application class */
	public static AVIDirectorApp app;

	/** The unique id of this machine */
	private static String UUID = null;

	/** The Default M2M Configuration filename */
	static final String CONFIG_FILENAME = "M2MApp.ini";

	public static InputStream in = null;
	public static PrintStream out = null;
	public static PrintStream err = null;

	static final String COMMAND_LINE_USAGE = "Options are: [-c CONFIG_FILE]"+
	"[-d enable debug]"+
	"[-x enable extra level debug]" +
	"[-i interactive]"+
	"[-l enable logging]";

	static final String COMMAND_HELP = "\n"+
	"\n"+
	"Valid Commands are:\n"+
	"C - List configuration file user\n"+
	"D - Toggle Debug mode\n"+
	"E - Edit configuration file\n"+
	"G - Garbage collect\n"+
	"I - Toggle Interactive mode\n"+
	"L - List last 10 log messages\n"+
	"K - Send M2MXML to Server\n"+
	"M - Print memory info (Heap, RAM, Flash)\n"+
	"Q - Quit the application\n"+
	"R - Radio Status display\n"+
	"S - M2MApp Status display\n"+
	"T - Thread list\n"+
	"U - Uptime\n"+
	"V - Version information\n"+
	"X - Toggle Extra debug mode\n"+
	"Z - Restart M2MApp";

	static final String REPEAT_COMMAND = "\u001B[A";

	// prevent running of main() twice
	private static boolean mainRunning = false;

	// keeps the keyboard command loop running
	private static volatile boolean runningAvidDirector = false;

	// keeps the keyboard command loop running while a control -z restarts the application
	private static volatile boolean restartingAvidDirector = false;

	/**
	 * Called to start the AVIDirector routines
	 * This can be executed from the ISH one or more times with different commands to control M2MApp
	 * @param args command line options
	 */
	public static void main(String[] args)
	{
		// might have been to ISH and are re-executed

		if (!mainRunning)
		{
			char inputChar = 0;

			try
			{
				mainRunning = true;

				in = System.in;
				out = System.out;

				out.println("M2MApp loading ...");

				err = System.err;

				// set the watchdog timeout for the application run;
				// it is disabled again when the application exits
				SNAP.setWatchdogTimeout(130000);

				// set port pins
				Hardware_API.writePortPin(20, 7, 1);
				Hardware_API.writePortPin(20, 6, 1);

				// radio neither powered on nor forced on: drive the radio power pad to its off level
				if (!M2M_IO.radioPowerOnState && !M2M_IO.forceRadioPowerOn)
				{
					if (M2M_IO.invertRadioPowerOnSignal) Hardware_API.writePortPin(20, 5, 1);
					else Hardware_API.writePortPin(20, 5, 0);

					M2M_IO.radioPowerOnState = false;
				}

				Hardware_API.writePortPin(20, 4, 1);
				Hardware_API.writePortPin(20, 1, 1);
				Hardware_API.writePortPin(20, 0, 1);
				Hardware_API.writePortPin(4, 5, 1);
				Hardware_API.writePortPin(5, 5, 1);

				// init logging
				Logger.initialize();
				Logger.setPrintStream(out);
				Logger.setDebug(false);
				Logger.setLogging(false);
				Logger.setInteractiveMode(false);

				SNAP.ethernetEnable(false);

				// Config file to load
				String configurationFileName = CONFIG_FILENAME;

				// process the command line
				int opt = 0;
				GetOpt gopt = new GetOpt(args, "c:dDihHlqxXuv?");
				while ((opt=gopt.getopt()) != -1)
				{
					switch(opt)
					{
					case '?':
					case 'h':
					case 'H':
					{
						out.println(COMMAND_LINE_USAGE);
						return;
					}
					case 'd':
					case 'D':
					{
						Logger.setDebug(true);
						Logger.setDebugLevel(1);
						out.println("-option: Debug level 1 ON");
						break;
					}
					case 'x':
					case 'X':
					{
						Logger.setDebug(true);
						Logger.setDebugLevel(2);
						out.println("-option: Debug level 2 ON");
						break;
					}
					case 'i':
					{
						Logger.setInteractiveMode(true);
						out.println("-option: Interactive Mode ON");
						break;
					}

					case 'c':
					{
						configurationFileName = gopt.optArgGet();
						out.println("-option: Configuration File "+configurationFileName);
						break;
					}

					case 'l':
					{
						Logger.setLogging(true);
						out.println("-option: Logging is ENABLED");
						break;
					}

					case 'q':
					{
						Logger.setLogging(true);
						Logger.setDebug(false);
						Logger.setDebugLevel(0);
						out.println("-option: Quiet mode - No messages");
						Logger.setEchoLogToConsole(false);
						break;
					}
					case 'v':
					{
						out.println(AVIDirectorApp.GetApplicationVersion());
						return; // quit after this command
					}
					default:
					{
						if (opt > 0)
						{ err.println("Invalid arguement "+((char)(opt&0x007F))+" on command line"); }
						return;
					}
					}
				}

				// JUST GET CONFIGURATION AND START THREADS
				inputChar = 0;

				// rename an old configuration file to the default name
				String origConfigFileName = "AvidDirector.ini";
				File origFile = new File(origConfigFileName);
				if (origFile.exists() && origFile.isFile() &&
						origFile.canRead() && origFile.canWrite())
				{
					out.println("Renaming "+origConfigFileName+" to "+CONFIG_FILENAME);
					origFile.renameTo(new File(CONFIG_FILENAME));
					out.println("Complete.");
				}

				// Instantiate the base application
				app = new AVIDirectorApp(configurationFileName);

				if (Logger.debugMode)
				{ Logger.debugln("M2MApp.main", "Starting AVIDirectorApp thread"); }

				app.start();

				//
				if (app.appThreadRunning == true)
				{ // instantiated and running
					if (Logger.debugMode)
					{ Logger.debugln("M2MApp.main", "AVIDirectorApp thread is running"); }

					// setup a lots of stuff for the run
					String lastSentMessage = "";
					Runtime currentRuntime = Runtime.getRuntime();

					runningAvidDirector = true; // !!
					while(runningAvidDirector && (app.appThreadRunning || restartingAvidDirector))
					{
						// Take the keyboard stream for new commands
						if( in.available()>0)
						{
							inputChar = (char)in.read();
							if(inputChar> 0)
							{
								// Scrap the ready data.  This essentially disables
								// the carriage return method
								out.println('\n');
								AvidUtil.clearInputStream(in);

								// parse the input command
								switch(inputChar)
								{
								case '?':
								case 'h':
								case 'H':
								{
									out.println(COMMAND_HELP);
									break;
								}


								case 'C':  // Display the configuration properties
								case 'c':
								{
									out.println("Using configuration file: "+
											app.getConfigurationFileName());
									out.println();

									out.println(AvidUtil.propertiesToString(app.getConfigurationProperties()));
									break;
								}

								case 'd': // Encoded for debug speed on/off
								case 'D':
								{
									if (Logger.debugMode == true && Logger.debugLevel == 1)
									{
										out.println("Debug OFF");

										// important to switch them both to non-debug or
										// exception will be thrown
										Logger.debugMode = false;
										Logger.debugLevel = 0;
									}
									else
									{
										out.println("Debug ON");
										Logger.debugMode = true;
										Logger.debugLevel = 1;
									}
									break;
								}

								// Edit the current main configuration file
								case 'E':
								case 'e':
								{
									out.println("Editing configuration file: "+
											app.getConfigurationFileName());

									// NOTE: May have problems if file is open and ted throws an exception
									String[] tedParameters = new String[1];
									tedParameters[0] = app.getConfigurationFileName();
									new ted(System.in,System.out,System.err,tedParameters);
									break;
								}

								case 'G' :
								case 'g':
								{
									out.println("Performing Gargage collection:");

									out.print("Heap memory free(before): "+
											currentRuntime.freeMemory()+"/"+
											currentRuntime.totalMemory()+" ...");
									System.gc();
									out.println(" (after): "+
											currentRuntime.freeMemory()+"/"+
											currentRuntime.totalMemory());

									app.lastGCTime = System.currentTimeMillis();

									break;
								}

								// Send M2M raw data to remote side
								case 'k':
								case 'K':
								{
									out.print("Enter M2MXML String to send to the Server: ");

									String message = AvidUtil.readLine(in);

									// empty input resends the last message
									if (message.length()==0)
									{
										message = lastSentMessage;
										out.println("Sending:"+message);
									}

									// Send to the server the message
									app.getActiveCommunicator().addMessageToSendQueue(message);
									lastSentMessage = message;
									break;
								}

								// Display the last log messages
								case 'L':
								case 'l':
								{
									out.println("\n\nLast Logged Entries:");
									out.println(Logger.getLastLogMessages());
									break;
								}

								// Display memory info (Heap RAM and FLASH)
								case 'M':
								case 'm':
								{
									out.println("Memory Status Display:");
									out.print("Heap free: "+
											currentRuntime.freeMemory()+"/"+
											currentRuntime.totalMemory());
									out.print("  SNAP RAM free: "+
											Ish.getFreeRAM()+"/"+
											Ish.getRAMSize());
									out.println("  Flash free: "+
											Ish.getFreeFlash()+"/"+
											Ish.getFlashSize());

									if (app.lastGCTime > 0)
									{
										Calendar gcCal = Calendar.getInstance();
										gcCal.setTime(new Date(app.lastGCTime));
										out.println("GC last done at "+gcCal.toString());
										gcCal = null;
									}
									else
									{ out.println("GC never done"); }
									break;
								}

								// Quit the application
								case 'Q':
								case 'q':
								{
									out.print("\n\nDo you really want to Quit (Y/N) ?");
									if(AvidUtil.parseBoolean(AvidUtil.readLine(in)) == true)
									{
										Logger.log("M2MApp.main", "Keyboard stop detected-Stopping M2MApp");
										out.println("\n\nStopping M2MApp");

										// stop the loop
										runningAvidDirector = false;
										return;
									}
									break;
								}

								// Display the radio status
								case 'R':
								case 'r':
								{
									out.println("Radio Status Display:");
									if (app.activeCommunicator == null || app.getActiveRadio()==null)
									{ out.println("Radio not installed"); }
									else
									{
										app.getActiveRadio().getRSSI();
										out.print(app.getActiveRadio()+" Status:");
										out.println(app.activeCommunicator.getRadioStatus().getStatusMessage());
									}
									break;
								}

								// Display the status
								case 'S' :
								case 's':
								{
									out.println("Status Display:");
									out.println(app.getStatusMessage());
									break;
								}

								// Display thread status list
								case 'T' :
								case 't':
								{
									out.println("Thread List:");
									out.println(AvidUtil.getThreadList());
									break;
								}

								// Uptime
								case 'U':
								case 'u':
								{
									out.println("Uptime:");
									out.println("Running for "+app.getUptimeString());
									break;
								}

								// Version information display
								case 'V':
								case 'v':
								{
									out.println("Version Information:");
									out.println(AVIDirectorApp.GetApplicationVersion());
									break;
								}

								// Turn on and off highest debug levels
								case 'X':
								case 'x':
								{
									if (Logger.debugMode == true && Logger.debugLevel == 2)
									{
										out.println("Enhanced Debug OFF (Normal Debug ON)");
										Logger.debugLevel = 1;
									}
									else
									{
										out.println("Enhanced Debug ON");
										Logger.debugMode = true;
										Logger.debugLevel = 2;
									}
									break;
								}

								// Restart the application (stop and start from scratch)
								// and remain in THIS application
								case 'Z' :
								case 'z' :
								{
									out.print("\n\nDo you really want to Restart (Y/N) ?");
									if(AvidUtil.parseBoolean(AvidUtil.readLine(in)) == true)
									{
										out.println("\nRestarting AVIDirector-M2M\n");

										// Stop and waits until main thread has exited
										app.stop();

										out.println("\nRestarting AVIDirector-M2M\n");

										app.start();

										out.println("\nAVIDirector-M2M restarted\n");
									}
									break;
								}

								default:
									break;
								}
							}
						}
						else
						{
							// no input: sleep a small bit
							AvidUtil.waitHere(2);
						}
					}
					// Outside the while loop - means that the thread has exited

				}
				else
				{
					out.println("Application Thread Did Not START");
				}
			} // end of try
			catch (Exception e)
			{
				out.println("Application Exception "+e.toString());
				e.printStackTrace();
				if (app != null)
				{ Logger.log("Application Exception "+e.toString(), e); }
			}
			catch (Error e)
			{
				out.println("Application Error "+e.toString());
				e.printStackTrace();
				if (app != null)
				{ Logger.log("Application Error "+e.toString()); }
			}
			finally
			{
				if (app != null)
				{
					Logger.log("M2MApp.main", "Terminating Application");
					app.stop();
					Logger.closeLogFile(true); // Close before returning back to ISH
					runningAvidDirector = false;
					AvidUtil.waitHere(5);
					app = null;
					out.println("Exited M2MApp");
				}
				
				try { FileSystem.syncCache(); } catch (IOException e) { }
				
				// disable watchdog, so won't need to care about its
				// timing when working in ISH
				SNAP.setWatchdogTimeout(0);

				System.gc();

				mainRunning = false;

				out.flush();
				err.flush();
			}
		}
		else
		{
			out.println("M2MApp App running, performing control functions. Enter m2mapp -h for help.");
			GetOpt getOpt = new GetOpt(args, "cdiglmqrstuvxz");
			int opt = 0;
			while ((opt = getOpt.getopt()) != -1)
			{
				out.println();
				switch(opt)
				{
				case 'd':
				case 'D':
				{
					if (Logger.debugMode == true && Logger.debugLevel == 1)
					{
						Logger.println("Setting Debug OFF");
						// important to switch them both to non-debug or
						// exception will be thrown
						Logger.debugMode = false;
						Logger.debugLevel = 0;
					}
					else
					{
						Logger.println("Setting Debug ON");
						Logger.debugMode = true;
						Logger.debugLevel = 1;
					}
					break;
				}
				case 'q':
				case 'Q':
				{
					out.print("\n\nDo you really want to Quit (Y/N) ?");
					if(AvidUtil.parseBoolean(AvidUtil.readLine(in)) == true)
					{
						out.println("\n\nShutting down application:");
						Logger.displayAndLog("M2MApp.main", "Request to stop application from M2MApp");
						runningAvidDirector = false;
						AVIDirectorApp.appThreadRunning = false;
					}
					else
					{
						out.println();
					}

					break;
				}

				case 'x':
				case 'X':
				{
					if (Logger.debugMode == true && Logger.debugLevel == 2)
					{
						Logger.println("Enhanced Debug OFF (Normal Debug ON)");
						Logger.debugLevel = 1;
					}
					else
					{
						Logger.println("Enhanced Debug ON");
						Logger.debugMode = true;
						Logger.debugLevel = 2;
					}
					break;
				}
				case 'c':
				{
					out.println("Using configuration file: "+
							app.getConfigurationFileName());
					out.println();
					out.println(AvidUtil.propertiesToString(app.getConfigurationProperties()));
					break;
				}
				case 'g' :
				{
					out.println("Performing Garbage collection:");

					Runtime runtime = Runtime.getRuntime();

					out.print("Heap memory free(before): "+
							runtime.freeMemory()+"/"+
							runtime.totalMemory()+" ...");
					System.gc();
					out.println(" (after): "+
							runtime.freeMemory()+"/"+
							runtime.totalMemory());

					app.lastGCTime = System.currentTimeMillis();
					break;
				}
				case 'l':
				{
					out.println("Last Logged Entries:");
					out.println(Logger.getLastLogMessages());
					break;
				}

				// m for memory
				case 'm':
				{
					// memory info
					out.println("Memory Display:");

					Runtime runtime = Runtime.getRuntime();

					out.print("Heap free: "+
							runtime.freeMemory()+"/"+
							runtime.totalMemory());
					// RAM+FLASH map
					out.print("  SNAP RAM free: "+
							Ish.getFreeRAM()+"/"+
							Ish.getRAMSize());
					out.println("  Flash free: "+
							Ish.getFreeFlash()+"/"+
							Ish.getFlashSize());

					if (app.lastGCTime > 0)
					{
						Calendar gcCal = Calendar.getInstance();
						gcCal.setTime(new Date(app.lastGCTime));
						out.println("GC last done at "+gcCal.toString());
						gcCal = null;
					}
					else
					{ out.println("GC never done"); }
					break;
				}

				case 'i':
				{
					out.println("Setting Interactive Mode:");
					break;
				}
				case 'r':
				{
					out.println("Radio Status Display:");
					if (app.activeCommunicator == null || app.getActiveRadio()==null)
					{ out.println("Radio not installed"); }
					else
					{
						app.getActiveRadio().getRSSI();
						out.print(app.getActiveRadio()+" Status:");
						out.println(app.activeCommunicator.getRadioStatus().getStatusMessage());
					}
					break;
				}

				case 's':
				{
					out.println("Status Display:");
					out.println(app.getStatusMessage());
					break;
				}
				case 't' :
				{
					out.println("\nThread List:");
					out.println(AvidUtil.getThreadList());
					break;
				}
				case 'u':
				{
					out.println("Uptime:");
					out.println("Running for "+app.getUptimeString());
					break;
				}
				case 'v':
				{
					out.println("Version Information:");
					out.println(AVIDirectorApp.GetApplicationVersion());
					break;
				}
				case 'z' :
				{
					out.print("\n\nDo you really want to Restart (Y/N) ?");
					if(AvidUtil.parseBoolean(AvidUtil.readLine(in)) == true)
					{
						out.println("\n\nRestarting AVIDirector-M2M\n");

						// Stop and waits until main thread has exited
						restartingAvidDirector = true;
						app.stop();

						out.println("\nRestarting AVIDirector-M2M\n");

						app.start();
						restartingAvidDirector = false;

						out.println("\nAVIDirector-M2M restarted\n");
					}
					else
					{
						out.println();
					}
					break;
				}
				default:
				{
					if (opt > 0)
					{
						opt &= 0x007F;
						if (opt != 'h' && opt != '?')
						{
							err.println("Invalid arguement(s) "+
									((char)opt)+" on command line");
						}
						out.println("Valid options when M2MApp is running are:\n"+
								"-d enable debug\n"+
								"-g perform garbage collection\n"+
								"-l list last 10 log entries\n"+
								"-m show memory info\n"+
								"-q shutdown M2MApp\n"+
								"-r show radio status\n"+
								"-s display general status\n"+
								"-t Thread display\n"+
								"-u Uptime\n"+
								"-v Version information\n"+
								"-x enable extra debug\n"+
								"-z Restart M2MApp");
					}
					return;
				}
				}
			}
		}
	}
}
