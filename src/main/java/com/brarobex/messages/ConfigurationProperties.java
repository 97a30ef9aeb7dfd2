package com.brarobex.messages;

/**
 * <p>
 * This is the interface containing a list of strings which could be used as
 * properties in the configuration message.
 * </p>
 */
public interface ConfigurationProperties {

    public static final String IOType = "IOTYPE"; // Must an IOType starting

    // point

    /* Generic ones applied to all IOTypes */
    public static final String PollTime = "POLLTIME"; // The poll time period
    // (secs)

    public static final String Polling = "POLLING"; // Polling of this IOtype
    // (true/false)

    public static final String IODeviceReadingProcessorClassname = "READING_PROCESSOR_CLASSNAME"; // The
    // IODeviceReadingProcessor
    // classname
    // to be
    // created
    // for
    // this
    // IOtype

    public static final String AbsoluteReportIntervalTime = "ABSOLUTE_REPORT_TIME"; // The
    // absolute
    // report
    // interval
    // (secs)

    public static final String PeriodicReportIntervalTime = "PERIODIC_REPORT_TIME"; // The
    // periodic
    // report
    // interval
    // (secs)

    public static final String ReportMinimumIntervalTime = "REPORT_MIN_TIME"; // Minimum
    // reporting
    // interval
    // (secs)
    public static final String DigitalInputHigh = "DIGITAL_TRIGGER_HIGH"; // State
    // of
    // the
    // InputDigital
    // when
    // open
    // circuit
    // considered
    // alarmState
    // (0=Normal/1=Alarm)
    public static final String DigitalInputLow = "DIGITAL_TRIGGER_LOW"; // State
    // of
    // the
    // InputDigital
    // when
    // shorted
    // circuit
    // considered
    // alarmState
    // (0=Normal/1=Alarm)
    public static final String Invert = "INVERT"; // invert the meaning of high
    // or low PV states

    /* Optional digital input properties */
    public static final String PulseHigh_Time = "PULSEHIGH_TIME";

    public static final String PulseLow_Time = "PULSELOW_TIME";

    public static final String TimerHighInterval_Time = "TIMERHIGHINTERVAL_TIME";

    public static final String TimerLowInterval_Time = "TIMERLOWINTERVAL_TIME";

    public static final String TimerHighAbsolute_Time = "TIMERHIGHABSOLUTE_TIME";

    public static final String TimerLowAbsolute_Time = "TIMERLOWABSOLUTE_TIME";

    public static final String DigitalTransistionAlarmLevel = "ALARMLEVEL"; // Alarm
    // level
    // for
    // digital
    // transitions

	/* Optional analog input properties */
    public static final String AnalogAbsoluteHigh = "ANALOG_ABSOLUTE_HIGH"; // High
    // boundary
    // for
    // the
    // analog
    // absolute
    // alarmState
    public static final String AnalogAbsoluteLow = "ANALOG_ABSOLUTE_LOW"; // Low
    // boundary
    // for
    // the
    // analog
    // absolute
    // alarmState
    public static final String AnalogDeadbandHigh = "ANALOG_DEADBAND_HIGH"; // High
    // deadband
    // for
    // the
    // analog
    // alarmState
    public static final String AnalogDeadbandLow = "ANALOG_DEADBAND_LOW"; // Low
    // deadband
    // for
    // the
    // analog
    // alarmState

    public static final String TimeZone = "TIMEZONE"; // timezone
    public static final String SetPoint = "SETPOINT"; // setpoint when
                                                      // configuring
                                                      // analog outputs

}
