/*
 * Holds one parsed GPS reading in public fields, with dataType set to one of four distinct
 * power-of-two constants. The getters turn the decimal-degree strings into doubles and fall back
 * to 0 for null, one-character or unparseable text. The two static methods use those doubles to
 * find the great-circle distance in kilometres, with an earth radius of 6371. Because a missing
 * coordinate becomes 0, the distance to a reading with no position is measured from 0,0.
 */
package com.brivonia.avidirector.iodevice;

/** This class contains GPS data that is parsed from the NMEA sentence
 * into a structured object.
 */

public class GPSData {

    public int dataType;
    final public static int GLL_DATA = 1;
    final public static int GGA_DATA = 2;
    final public static int RMC_DATA = 4;
    final public static int VTG_DATA = 8;
    public boolean validReading;
    public String rawLatitude;        //raw data in NMEA format (unconverted):
    public String latitude;           //converted data in decimal degrees format
    public char latitudeDirection;
    public int    iLatitude;
    public String rawLongitude;
    public String longitude;
    public char longitudeDirection;
    public int    iLongitude;
    public String timestamp;
    public String datestamp;
    public String altitude;
    public int    iAltitude;
    public String speed;
    public int iSpeed;
    public String direction;
    public int iDirection;
    public int quality;               //Quality of signal
    public int numSatellitesInView;

    public GPSData() {

    }

    public GPSData(int type) {
        dataType = type;
    }
    
    public String getLatitudeDecimalDegrees() {
        return latitude;
    }
    
    /**
     * Example: "45.5" gives 45.5, while null, "", "N" or "abc" give 0. A result of 0 cannot be
     * told apart from a real equator reading.
     */
    public double getLatitudeDecimalDegreesDouble() {
        double lat = 0;
        if (latitude == null || latitude.length() <= 1)
            return lat;
        try {
            lat = Double.valueOf(latitude).doubleValue();
        } catch (Exception e) {
            return lat;
        }
        return lat;
    }

    public String getLongitudeDecimalDegrees() {
        return longitude;
    }

    public double getLongitudeDecimalDegreesDouble() {
        double lng = 0;
        if (longitude == null || longitude.length() <= 1)
            return lng;
        try {
            lng = Double.valueOf(longitude).doubleValue();
        } catch (Exception e) {
            return lng;
        }
        return lng;
    }
    
    /**
     * This method converts decimal degrees to radians
     */
    public static double degreesToRadians(double degrees){
        // Example: 180 degrees gives pi, and 90 gives pi/2.
        return degrees * Math.PI/180.0;
    }

    /**
     * Great-circle distance in km between two positions, using the haversine formula.
     */
    public static double DistHaversine(GPSData first,GPSData second){
        
        double R = 6371; // km, for miles R=3956

    	double lat1 = degreesToRadians(first.getLatitudeDecimalDegreesDouble());
    	double long1 = degreesToRadians(first.getLongitudeDecimalDegreesDouble());

    	double lat2 = degreesToRadians(second.getLatitudeDecimalDegreesDouble());
    	double long2 = degreesToRadians(second.getLongitudeDecimalDegreesDouble());

    	double dlat = lat2 - lat1;
    	double dlong = long2 - long1;

    	// Example: two equator points one degree apart give dlong 0.017453, a about 7.615e-5, c
    	// 0.017453 and d about 111.19 km.
    	double a = Math.sin((dlat)/2)*Math.sin(dlat/2)+Math.cos(lat1)*Math.cos(lat2)*Math.sin(dlong/2)*Math.sin(dlong/2);
    	double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    	double d = R*c;
    	
    	return d;
    }
    
    public static double DistLawCosine(GPSData first,GPSData second){
    	double R = 6371; // km, for miles R=3956

    	double lat1 = degreesToRadians(first.getLatitudeDecimalDegreesDouble());
    	double long1 = degreesToRadians(first.getLongitudeDecimalDegreesDouble());

    	double lat2 = degreesToRadians(second.getLatitudeDecimalDegreesDouble());
    	double long2 = degreesToRadians(second.getLongitudeDecimalDegreesDouble());

    	double dlong = long2 - long1;
    	// Gives the same 111.19 km for the one-degree equator example. For very close points the
    	// acos argument is near 1, so rounding affects this result more than the haversine
    	// version.
    	double c = Math.acos(Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*Math.cos(dlong));
    	double d = R*c;

    	return d;
    }
}
