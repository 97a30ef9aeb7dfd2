package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;

public class ThermistorReadingProcessor extends IODeviceReadingProcessor
{
	final static String REVISION = "$Revision: 3 $";
	
 	public final static int lookupValues10K[][] = { {-39, 323839}, {-31, 242427}, {-21, 170775}, {-15, 139316}, {-11, 121939}, {-5, 100218}, {1, 82670}, {5, 72911}, {11, 60592}, {15, 53649}, {21, 44874}, {31, 33599}, {41, 25395}, {51, 19376}, {61, 14925}, {71, 11590}, {75, 10501}, {81, 9078}, {85, 8251}, {91, 7163}, {101, 5697}, {111, 4561}, {121, 3679}, {131, 2985}, {141, 2438}, {151, 2003}, {161, 1655}, {171, 1375}, {181, 1149}, {187, 1034} };

	int lookupValues[][] = lookupValues10K;
	
	// R == RFix * (Ain/(1-Ain))
	double rFix = 10000;
	double maxA2D = 4096;
	
	boolean isDebug;
	boolean isDebugLevel2;
	
	public void initialize(M2M_IODevice device)
	{
		super.initialize(device);
		
		this.rFix = (double) app.getConfigurationItem(this.propertyKeyName + ".RFIX", 10000);
	
		this.maxA2D = (double) app.getConfigurationItem(this.propertyKeyName + ".MAXA2D", 4096);
		
	}
	
	/**
	 * Process a control command for a device. 
	 * The control command can come from the portal or from a device 
	 * attached to this portal
	 * 
	 * @param command
	 * 
	 */
	public int processControlCommand(int command)
	{
		isDebug = Logger.isDebug();
		if (isDebug)
		{
			Logger.debugln("ThermistorReadingProcessor.processControlCommand", "Value="+command);
		}
		return command;
	}
	
	
	/**
	 * Process a percept request for a device.
	 * The command can come from the portal or from a device 
	 * attached to this portal
	 * 
	 * @param reading
	 * 
	 */
	public int processDigitalPerceptRequest(int reading)
	{
		if (Logger.isDebug())
			Logger.debugln("ThermistorReadingProcessor.processDigitalPerceptRequest", "Digital Value="+reading);
		
		return reading;
	}
	
	
	/**
	 * Process an analog percept request for a device. We need to calculate the
	 * temperature and return that value 
	 * 
	 * The command can come from the portal or from a device attached to this portal
	 * 
	 * @param reading
	 * 
	 */
	public double processAnalogPerceptRequest(double reading)
	{
		return calculateTemperature(reading);
	}
	
	
	/**
	 * Set a digital output on a device.
	 * The command can come from the portal or from a device 
	 * attached to this portal
	 * 
	 * @param value
	 * 
	 */
	public int processSetDigitalOutput(int value)
	{
		if (Logger.isDebug())
			Logger.debugln("ThermistorReadingProcessor.processSetDigitalOutput", "Digital Value="+value);

		return value;

	}
	
	
	/**
	 * Set an analog output on a device.
	 * The command can come from the portal or from a device 
	 * attached to this portal
	 * 
	 * @param value
	 * 
	 */
	public double processSetAnalogOutput(double value)
	{
		if (Logger.isDebug())
			Logger.debugln("ThermistorReadingProcessor.processSetAnalogOutput", "Analog Value="+value);

		return value;
	}
	
	
	/**
	 * Calculate the temperature from an analog reading
	 * 
	 * @param analogOutput
	 * @return the interpolated temperature, or -60 if the reading is out of range
	 */
	public double calculateTemperature(double analogOutput)
	{		
		isDebug = Logger.isDebug();
		isDebugLevel2 = Logger.isDebugLevel2();
		double temperature = -60;  // The temperature calculated from the analog output
		double ret = temperature;
		
		double R1 = analogOutput/maxA2D;
		if (isDebugLevel2)
		{
			Logger.debugln("ThermistorReadingProcessor.calculateTemperature", "Ain=" + analogOutput + " R1=" + R1 + " AMax=" + maxA2D);
		}
		
		if (R1 < 1)
		{
			double R2 = R1/(1-R1);
			
			if (isDebugLevel2)
			{
				Logger.debugln("ThermistorReadingProcessor.calculateTemperature", "R2=" + R2);
			}
			
			int R = (int) (rFix * R2);
			
			if (isDebugLevel2)
			{
				Logger.debugln("ThermistorReadingProcessor.calculateTemperature", "R=" + R);
			}
			
			// Go down the table and show where R falls
			int length = lookupValues.length;
			int [] lv = null;
			int [] hv = null;
			int i = 0;
			for (i=0;i<length;i++)
			{
				if (lookupValues[i][1] > R)
				{

				}
				else
				{
					if (i > 0)
					{
						hv = lookupValues[i];
						lv = lookupValues[i-1];
					}
					else
					{
						hv = lookupValues[i+1];
						lv = lookupValues[i];
					}
					break;
				}
			}

			if (i != length)
			{
				if (isDebugLevel2)
				{
					Logger.debugln("ThermistorReadingProcessor.calculateTemperature", 
							"Ain="+analogOutput + " AMax="+maxA2D+" R=" + R + " R1="+R1 + " R2="+R2 + " i=" + i + 
							" tl=" + lv[0] + " rl=" + lv[1] + 
							" th=" + hv[0] + " rh=" + hv[1]);
				}
				
				int tl = lv[0];   // The temperature value when rl is reached
				int rl = lv[1];   // Resistence value that corresponds to the temperature tl
				int th = hv[0];   // The temperature value when rh is reached
				double rh = hv[1];   // Resistence value that corresponds to the temperature th
				
				double rDiff = rl - rh;
				double tDiff = tl - th;
				double rPerDegree = rDiff/tDiff;
				double rOffset = R - rl;
				double rTemp = (rOffset / rPerDegree);
				temperature = tl + rTemp;
				
				if (isDebugLevel2)
				{
					Logger.debugln("ThermistorReadingProcessor.calculateTemperature", "T=" + temperature + " rDiff="+rDiff+ " tDiff="+tDiff+" rPerDeg="+rPerDegree+" rOffset="+rOffset );
				}
				else if (isDebug)
				{
					Logger.debugln("ThermistorReadingProcessor.calculateTemperature", 
							"T="+temperature + " Ain="+analogOutput + " AMax="+maxA2D+" R=" + R +  
							" I=" + i + " tl=" + lv[0] + " rl=" + lv[1] + 
							" th=" + hv[0] + " rh=" + hv[1]);
				}
			}
			else
			{
				// The reading did not fall in one of the buckets
				// Just return the value calculated earlier on this routine
				if (isDebug)
				{
					Logger.debugln("ThermistorReadingProcessor.calculateTemperature", 
							"Reading is out of range. R=" + R + " Ain="+analogOutput+" R2="+R2);
				}
			}
			
			ret = temperature;
		}
		else
		{
			if (isDebug)
			{
				Logger.debugln("ThermistorReadingProcessor.calculateTemperature", "Reading is out of range. Ain > AMax. Ain="+analogOutput + " AMax="+maxA2D);
			}
		}
		return ret;
	}
	
	// Replace the resistance to temperature lookup table
	public void setLookupTable(int [][] lookupTable)
	{
		lookupValues = lookupTable;
	}
	
	
	public static void main(String[] argv)
	{
		Logger.setDebugLevel(1);

		ThermistorReadingProcessor t = new ThermistorReadingProcessor();
		t.isDebug = true;
    
		while (true)
		{
			try
			{
				System.out.print("Enter an analog reading > " );
				String theInput = AvidUtil.readLine(System.in);
				System.out.println();
				
				if (!AvidUtil.isSet(theInput))
				{
					break;
				}
				int ain = Integer.parseInt(theInput);
			
				double temperature = t.calculateTemperature(ain);
				System.out.println("Ain="+ain + " Temp=" + temperature);
			}
			catch (Exception e)
			{
				Logger.log("Main", e);
			}
		}
		System.exit(1);
	}

}
