package com.focus_sw.fieldtalk;

import java.io.IOException;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

/**
 * Stand-in for com.focus_sw.fieldtalk.MbusMasterFunctions of the FieldTalk Modbus library:
 * the Modbus master's data functions, handed on to a j2mod master (set by the protocol's openProtocol).
 * <P>As in FieldTalk, startRef is the register (or coil) number counted from 1, the values land in
 * the array, and a 32-bit int or float spans two registers, low word first.
 */
public abstract class MbusMasterFunctions
{
	/// The j2mod master while the protocol is open
	AbstractModbusMaster master;

	int retryCnt = 2;
	int pollDelay;

	public void setRetryCnt(int retryCnt)
	{
		this.retryCnt = retryCnt;
	}

	/**
	 * @param pollDelay is the time in ms to wait before each transaction
	 */
	public void setPollDelay(int pollDelay)
	{
		this.pollDelay = pollDelay;
	}

	public boolean isOpen()
	{
		return master != null;
	}

	public void closeProtocol() throws IOException
	{
		if (master != null)
			master.disconnect();
		master = null;
	}

	public void readCoils(int slaveAddr, int startRef, boolean[] bitArr) throws BusProtocolException
	{
		try
		{
			pollWait();
			BitVector bits = master.readCoils(slaveAddr, startRef - 1, bitArr.length);
			for (int i = 0; i < bitArr.length; i++)
				bitArr[i] = bits.getBit(i);
		}
		catch (ModbusException e)
		{
			throw new BusProtocolException(e.getMessage());
		}
	}

	public void readInputDiscretes(int slaveAddr, int startRef, boolean[] bitArr) throws BusProtocolException
	{
		try
		{
			pollWait();
			BitVector bits = master.readInputDiscretes(slaveAddr, startRef - 1, bitArr.length);
			for (int i = 0; i < bitArr.length; i++)
				bitArr[i] = bits.getBit(i);
		}
		catch (ModbusException e)
		{
			throw new BusProtocolException(e.getMessage());
		}
	}

	public void readInputRegisters(int slaveAddr, int startRef, short[] regArr) throws BusProtocolException
	{
		try
		{
			pollWait();
			InputRegister[] regs = master.readInputRegisters(slaveAddr, startRef - 1, regArr.length);
			for (int i = 0; i < regArr.length; i++)
				regArr[i] = regs[i].toShort();
		}
		catch (ModbusException e)
		{
			throw new BusProtocolException(e.getMessage());
		}
	}

	public void readMultipleRegisters(int slaveAddr, int startRef, short[] regArr) throws BusProtocolException
	{
		InputRegister[] regs = readRegisters(slaveAddr, startRef, regArr.length);
		for (int i = 0; i < regArr.length; i++)
			regArr[i] = regs[i].toShort();
	}

	public void readMultipleRegisters(int slaveAddr, int startRef, int[] int32Arr) throws BusProtocolException
	{
		InputRegister[] regs = readRegisters(slaveAddr, startRef, 2 * int32Arr.length);
		for (int i = 0; i < int32Arr.length; i++)
			int32Arr[i] = (regs[2 * i + 1].toUnsignedShort() << 16) | regs[2 * i].toUnsignedShort();
	}

	public void readMultipleRegisters(int slaveAddr, int startRef, float[] float32Arr) throws BusProtocolException
	{
		InputRegister[] regs = readRegisters(slaveAddr, startRef, 2 * float32Arr.length);
		for (int i = 0; i < float32Arr.length; i++)
			float32Arr[i] = Float.intBitsToFloat((regs[2 * i + 1].toUnsignedShort() << 16) | regs[2 * i].toUnsignedShort());
	}

	/**
	 * Read holding registers (function 3)
	 */
	InputRegister[] readRegisters(int slaveAddr, int startRef, int count) throws BusProtocolException
	{
		try
		{
			pollWait();
			return master.readMultipleRegisters(slaveAddr, startRef - 1, count);
		}
		catch (ModbusException e)
		{
			throw new BusProtocolException(e.getMessage());
		}
	}

	/**
	 * Wait the poll delay before a transaction
	 */
	void pollWait() throws BusProtocolException
	{
		if (master == null)
			throw new BusProtocolException("Protocol not open");
		try
		{
			Thread.sleep(pollDelay);
		}
		catch (InterruptedException e)
		{
		}
	}
}
