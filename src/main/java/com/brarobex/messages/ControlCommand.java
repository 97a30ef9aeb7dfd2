package com.brarobex.messages;

/**
 * <p>
 * Description: Local class containing a control command (ON/OFF) for an
 * addressed output.
 * </p>
 */
public class ControlCommand extends TelemetryMessage {

    public static final int ON = 1;

    public static final int OFF = 0;

    String address = null;

    int type;

    /**
     * Constructor for a control command with an addressable name.
     * 
     * @param address -
     *            the target address
     * @param type -
     *            ON or OFF
     */
    public ControlCommand(String address, int type) {
        this.address = address;
        this.type = type;
    }

    public final String getAddress() {
        return address;
    }

    public final int getType() {
        return type;
    }

}
