package com.focus_sw.fieldtalk;

import java.io.IOException;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import javax.comm.CommPortIdentifier;

/**
 * Stand-in for com.focus_sw.fieldtalk.MbusRtuMasterProtocol of the FieldTalk Modbus library:
 * a Modbus RTU master on a serial port, handed on to j2mod's ModbusSerialMaster.
 * The port name is mapped to a device path like the javax.comm stand-in does: by the system
 * property <code>javax.comm.&lt;name&gt;</code>, an unmapped name being a device path itself.
 */
public class MbusRtuMasterProtocol extends MbusMasterFunctions
{
	/// FieldTalk's default reply timeout in ms
	static final int TIMEOUT_MS = 1000;

	public MbusRtuMasterProtocol()
	{
	}

	/**
	 * Open the serial port and start the RTU master
	 *
	 * @param portName is the port name, e.g. serial1
	 * @param baudRate is the baud rate
	 * @param dataBits is 7 or 8
	 * @param stopBits is 1 or 2
	 * @param parity is 0 none, 1 odd, 2 even
	 */
	public void openProtocol(String portName, int baudRate, int dataBits, int stopBits, int parity) throws IOException
	{
		if (master != null)
			closeProtocol();

		SerialParameters params = new SerialParameters();
		String path = CommPortIdentifier.getDevicePath(portName);
		params.setPortName(path);
		params.setBaudRate(baudRate);
		params.setDatabits(dataBits);
		// jSerialComm's numbers (used by j2mod): 1 = one stop bit, 3 = two stop bits
		params.setStopbits(stopBits == 2 ? 3 : 1);
		// A pseudo-terminal (socat) keeps no parity: once opened with parity it refuses the next
		// open with parity (EINVAL, "cannot be opened after [3] attempts"), so none is asked there
		params.setParity(CommPortIdentifier.isPseudoTerminal(path) ? 0 : parity);
		params.setEncoding(Modbus.SERIAL_ENCODING_RTU);
		params.setEcho(false);

		ModbusSerialMaster serialMaster = new ModbusSerialMaster(params, TIMEOUT_MS);
		try
		{
			serialMaster.connect();
		}
		catch (Exception e)
		{
			throw new IOException("Cannot open " + portName + ": " + e.getMessage());
		}
		serialMaster.setRetries(retryCnt);
		master = serialMaster;
	}
}
