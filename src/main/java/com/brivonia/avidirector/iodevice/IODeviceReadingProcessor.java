package com.brivonia.avidirector.iodevice;

import com.brivonia.avidirector.AVIDirectorMain;

/**
 * Base class for processors that may adjust readings and outputs of an IODevice.
 */
public abstract class IODeviceReadingProcessor {
  /** The revision of the the current instance of the AVIDirector application file */
  static final String REVISION = "$Revision: 5 $";

  public AVIDirectorMain app;
  public M2M_IODevice m2M_IODevice;
  public String propertyKeyName;
  public String deviceAddress;

  /**
   * Copies the application, address and key name from the device; call this before any hook that
   * reads these fields, or they stay null.
   */
  public void initialize(M2M_IODevice _m2M_IODevice)
  {
      m2M_IODevice = _m2M_IODevice;
      app = m2M_IODevice.app;
      deviceAddress = m2M_IODevice.deviceAddress;
      propertyKeyName = m2M_IODevice.propertyKeyName;
  }
  /**
   * Each hook returns its input unchanged by default, so a subclass overrides only the values it
   * needs to adjust.
   */
  public int processControlCommand (int controlCommand)
  {
      return controlCommand;
  }
  public int processDigitalPerceptRequest (int digitalReading)
  {
      return digitalReading;
  }
  public double processAnalogPerceptRequest (double analogReading)
  {
      return analogReading;
  }
  public int processSetDigitalOutput (int digitalValue)
  {
      return digitalValue;
  }
  public double processSetAnalogOutput (double analogValue)
  {
      return analogValue;
  }
}
