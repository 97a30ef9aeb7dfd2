package com.brarobex.messages;

import java.util.Properties;

/**
 * <p>
 * Description: Local class containing the configuration query message,
 * optionally addressed to a remote device.
 * </p>
 */
public class ConfigurationQuery extends TelemetryMessage {

    String address = null;

    Properties properties = null;

    /**
     * Constructor for Local getconfiguration where this device is addressed.
     * 
     * @param properties -
     *            the queried properties
     */
    public ConfigurationQuery(Properties properties) {
        this.properties = properties;
    }

    /**
     * Constructor for a remote getconfiguration with an addressable name.
     * 
     * @param address -
     *            the target address
     * @param properties -
     *            the queried properties
     */
    public ConfigurationQuery(String address, Properties properties) {
        this.address = address;
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public final String getAddress() {
        return address;
    }

}
