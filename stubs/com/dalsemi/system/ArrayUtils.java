package com.dalsemi.system;

/**
 * Stand-in for com.dalsemi.system.ArrayUtils of the TINI API (as on the SNAP board):
 * the array copies, done with System.arraycopy.
 */
public class ArrayUtils
{
	public static void arraycopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
	{
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	public static void arraycopy(char[] src, int srcOffset, char[] dst, int dstOffset, int length)
	{
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	/**
	 * Copy between two different arrays
	 */
	public static void arrayCopyUnequal(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
	{
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}
}
