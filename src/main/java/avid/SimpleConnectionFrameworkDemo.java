/*
 * Brings up a GPRS radio link, sends an HTTP/1.0 GET over a raw socket and prints whatever reply
 * arrives. The constructor configures the radio's serial port and PPP settings. main takes an
 * optional host, port and path, opens the network connection, runs streamConnectionTest only if
 * that succeeds, and then stops the network connection and the radio either way.
 */
package avid;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.radio.GPRSMultiTechWavecom;
import com.brivonia.radio.MultiTechWavecom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SimpleConnectionFrameworkDemo {
	MultiTechWavecom radio;
        public SimpleConnectionFrameworkDemo() {
                Logger.initialize();
                Logger.setDebug(true);
		// Setup for GPRS
		radio = new GPRSMultiTechWavecom();
		// These settings are in place before main calls startNetworkConnection.
		radio.setSerialPort("serial3");
		radio.setSerialPortBaudRate(57600);

		radio.setGPRSCarrierAPN("internet3.voicestream.com");
		radio.setPPPUserName(" ");
		radio.setPPPPassword(" ");
		radio.setPPPAuthentication("PAP");
	}

	public void streamConnectionTest(String host,int port,String getStr) {
		StreamConnection connection = null;
		DataInputStream input = null;
		DataOutputStream output = null;

		int totalBytesRead = 0;
		int bytesRead = 0;
		int idleCount=0;

		byte[] buf = new byte[100000]; // A buffer to use for reading data
		int bufferSize = buf.length;

		System.out.println("HTTP GET on "+host+':'+port+" "+getStr);
		try {
			connection = (StreamConnection) Connector.open("socket://" + host +':'+port, Connector.READ_WRITE, true);
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();
			// The blank line after Connection: close ends the request headers.
			output.write(("GET " + getStr + " HTTP/1.0\r\n").getBytes());
			output.write(("host: " + host + "\r\n").getBytes());
			output.write(("Connection: close\r\n\r\n").getBytes());

			System.out.println("Reading...");

			/* use the stream's input.int available() method instead of returned value of read to determine when done */
			do {
				bytesRead = input.available();
				if(bytesRead>0) {
					// Reading at offset totalBytesRead appends to earlier data, and capping the
					// length at bufferSize keeps each read inside buf.
					bytesRead = input.read(buf,totalBytesRead,Math.min(bytesRead,bufferSize));
					totalBytesRead+=bytesRead;
					bufferSize-=bytesRead;
					idleCount=0;
				} else {
					// When there is no data at all, idleCount climbs to 4 over four 5-second
					// sleeps, so the loop gives up after about 20 s. Once some data has arrived,
					// the first empty check sleeps 5 s, and a second empty check in a row breaks
					// out.
					if(totalBytesRead!=0 && idleCount!=0) break;
					idleCount++;
					try {
						Thread.sleep(5*1000);
					} catch (InterruptedException ie) {
					}
				}
			} while (idleCount<=3 && bufferSize>0);
			if(totalBytesRead>0) {
				System.out.println("HTTP Response (" + totalBytesRead + " bytes): " + new String(buf, 0, totalBytesRead));
			} else {
				System.out.println("No data returned from HTTP GET");
			}
			input.close();
			output.close();
			connection.close();
		} catch( IOException ioe ) {
			System.out.print("Test failure:");
			System.out.println(ioe.getMessage());
		}
	}
	/**
	 * args[0] = host
	 * args[1] = port
	 * args[2] = getStr
	 */
	public static void main(String[] args) {
		String host="demo-server.example";
		int port=80;
		String getStr="/";
		// Display a greeting
		System.out.println("Simple J2ME Connection Framework Demo");

		/* Check to ensure that the expected parameters were supplied 
		   before assuming that they were actually given */
		if (args.length >= 1) {
			host = args[0].trim();
			if (args.length >= 2) {
				int inPort = AvidUtil.parseInt(args[1].trim());
				// A parsed value of Integer.MAX_VALUE is treated as unusable, so the default port
				// 80 is kept.
				if(inPort!=Integer.MAX_VALUE) {
					port=inPort;
				}
				if (args.length >= 3) {
					getStr = args[2].trim();
				}
			}
		}
		SimpleConnectionFrameworkDemo demo = new SimpleConnectionFrameworkDemo();
		if(demo.radio.startNetworkConnection()) {
			demo.streamConnectionTest(host,port,getStr);
		} else {
			System.out.println("Cannot open network connection");
		}
		// This runs even when startNetworkConnection returned false.
		demo.radio.stopNetworkConnection();
		demo.radio.stop();

		System.out.println("Exiting");
	} // end main method.
}
