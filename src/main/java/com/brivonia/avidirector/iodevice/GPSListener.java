package com.brivonia.avidirector.iodevice;

public interface GPSListener {
	
	public static final int GPS_DATA_CHANGED = 1;
	public static final int GPS_DATA_STALE   = 2;
	public static final int GPS_DATA_ERROR   = 3;
	public static final int GPS_DATA_INVALID = 4;
	
	/**
	 * This method is called when the GPS data changes
	 * 
	 * @param gpsData the current GPS data
	 */
	void gpsDataChanged(GPSData gpsData);

}
