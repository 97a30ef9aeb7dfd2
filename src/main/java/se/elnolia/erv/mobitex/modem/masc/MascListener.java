/*
 * Declares the callbacks that report frame traffic, network contact changes, errors, packets and
 * group or flex lists to an observer; implementers needing only a few can extend MascAdapter
 * instead.
 */
package se.elnolia.erv.mobitex.modem.masc;

public interface MascListener{
 	void mascFrameReceived(String frame);
	void mascFrameSent(String frame);
	void handleFrame(String frame);
	void erroneousCommand();
	void inNetworkContact();
	void outOfNetworkContact();
	void mpakSent();
	void error(int errorType);
	void trafficAreaChanged(int newTrafficArea, int trafficState);
	void modemTurnedOff();
	void setTerminalMan(int terminalMan);
	void mascDeviceId(String id);
	void mpakReceived(MascMpak mpak);
	void grouplistReceived(int[] gl);
	void flexlistReceived(int[] fl);
	void mpakNotSent(MascMpak mpak, int errorType);	
	void incorrectMpak(MascMpak mpak, int errorType);	
}
