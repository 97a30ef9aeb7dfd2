/*
 * Checked exception with a no-argument constructor and a message constructor.
 */
package com.brivonia.avidirector.iodevice;

public class IODeviceException extends java.lang.Exception {
    public IODeviceException() {
        super();
    }
    
    public IODeviceException(String message) {
        super(message);
    }
}
