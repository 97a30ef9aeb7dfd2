/*
 * Wraps a Properties object as a telemetry message and returns the same reference given to the
 * constructor.
 */
package com.brarobex.messages;

import java.util.Properties;

public class PPPConfig extends TelemetryMessage{

    /**
     * Null only when the constructor receives null.
     */
    Properties properties = null;

    /**
     * Constructor for a PPP configuration message.
     */
    public PPPConfig(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

}
