package se.imsys.system;

import java.io.IOException;

/**
 * Stand-in for se.imsys.system.FileSystem of the SNAP board.
 * The board caches its flash file system; this machine's file system needs no sync
 * from the program, so syncCache has nothing to do.
 */
public class FileSystem
{
	public static void syncCache() throws IOException
	{
	}
}
