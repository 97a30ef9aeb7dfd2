/*
 * Plain holder for a Bluetooth device's address, name and class-of-device code, with a one-line
 * text form.
 */
package com.brivonia.radio;

import com.brivonia.avidirector.AvidUtil;

public class BluetoothDevice
{
    @SuppressWarnings("unused")
    static final String REVISION = "$Revision: 1 $";

    public long   address;
    public String name;
    public int    classOfDevice;
    
    public BluetoothDevice()
    {
    }

    public BluetoothDevice(long addr, String name, int cls)
    {
        this.address = addr;
        this.name = name;
        this.classOfDevice = cls;
    }
    
    public String toString()
    {
        StringBuffer s = new StringBuffer(64);
        
        s.append("Bluetooth Device ").append(this.name);
        // The address is padded to 12 hex digits, the width of a 48-bit Bluetooth address, and the
        // class of device to 8.
        s.append(" Addr=").append(AvidUtil.getUnsignedLongAsHexString(this.address, 12, true));
        s.append(" COD=").append(AvidUtil.getUnsignedIntAsHexString(this.classOfDevice, 8, true));
        
        return s.toString();
    }
}
