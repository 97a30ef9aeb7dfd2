/*
 * Defines a base class that implements every MascListener callback with an empty body. A subclass
 * overrides only the events it cares about and gets silent no-ops for the rest.
 */
package se.elnolia.erv.mobitex.modem.masc;

/**
 * Declared abstract without abstract methods, so it must be subclassed before use.
 */
public abstract class MascAdapter implements MascListener{

 	public void mascFrameReceived(String frame){ }
	public void mascFrameSent(String frame){ }
	public void handleFrame(String frame){ }
	public void erroneousCommand(){ }
	public void inNetworkContact(){ }
	public void outOfNetworkContact(){ }
	public void mpakSent(){ }
	public void error(int errorType){ }
	public void trafficAreaChanged(int newTrafficArea, int trafficState){ }
	public void modemTurnedOff(){ }
	public void setTerminalMan(int terminalMan){ }
	public void mascDeviceId(String id){ }
	public void mpakReceived(MascMpak mpak){ }
	public void grouplistReceived(int[] gl){ }
	public void flexlistReceived(int[] fl){ }
	public void mpakNotSent(MascMpak mpak, int errorType){ }
	public void incorrectMpak(MascMpak mpak, int errorType){ }

}
