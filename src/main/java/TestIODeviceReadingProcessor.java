/*
 * Passes I/O device values through without changing them while tracing them. Each of the five
 * overridden hooks logs its input only when debug logging is on and returns that same input, so
 * commands, digital and analog percept readings and output settings come back exactly as given.
 * The class holds no state of its own beyond a constant revision string.
 */
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.iodevice.IODeviceReadingProcessor;

/*---------------------------------------- TestIODeviceReadingProcessor ----------------------------------------*
 * This file contains the sub classes of the IODeviceReadingProcessor
 *---------------------------------------------------------------------------------------------*/

public
class TestIODeviceReadingProcessor extends IODeviceReadingProcessor{
    static final String REVISION = "$Revision: 4 $" ;         			// revision number

    //---- processControlCommand -----    
    public int processControlCommand (int command){
        // The isDebug check comes first so the message string is only built when debug output is
        // enabled.
        if (Logger.isDebug()) Logger.debugln("TestIODeviceReadingProcessor.processControlCommand","Value="+command) ;
        // The command is returned as received, so a command of 7 stays 7.
        return command;
    }

    //---- processDigitalPerceptRequest -----
        public int processDigitalPerceptRequest (int value){
        if (Logger.isDebug()) Logger.debugln("TestIODeviceReadingProcessor.processDigitalPerceptRequest","Digital Value="+value) ;
        // Digital percept values pass through as they are; any int, including negative ones, comes
        // back unchanged.
        return value ;
    }

    //---- processAnalogPerceptRequest -----

    public double processAnalogPerceptRequest (double value) {
        if (Logger.isDebug()) Logger.debugln("TestIODeviceReadingProcessor.processAnalogPerceptRequest","Analog Value="+value) ;
        // The analog reading is returned as it is, so a value of 3.5 stays 3.5.
        return value ;
    }
    
    //---- processSetDigitalOutput -----

    public int processSetDigitalOutput (int value) {
        if (Logger.isDebug()) Logger.debugln("TestIODeviceReadingProcessor.processSetDigitalOutput","Digital Value="+value) ;
        // The digital output value goes back to the caller exactly as it was given.
        return value ;
    }
    //---- processSetAnalogOutput -----

    public double processSetAnalogOutput (double value) {
        if (Logger.isDebug()) Logger.debugln("TestIODeviceReadingProcessor.processSetAnalogOutput","Analog Value="+value) ;
        // The analog output value goes back to the caller exactly as it was given.
        return value ;
    }
}
