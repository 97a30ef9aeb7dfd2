package javax.comm;

import java.util.EventListener;

/**
 * Stand-in for javax.comm.SerialPortEventListener of the Java Communications API (SNAP board):
 * receives the events of a SerialPort (here only SerialPortEvent.DATA_AVAILABLE).
 */
public interface SerialPortEventListener extends EventListener
{
	public void serialEvent(SerialPortEvent event);
}
