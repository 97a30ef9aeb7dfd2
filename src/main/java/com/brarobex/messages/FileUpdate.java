package com.brarobex.messages;

import java.util.Properties;

/**
 * <p>
 * Description: Class to construct a FileUpdate telemetry message to allow
 * remote update of files on the avi. Only sends in the properties file (in
 * upper case format) which can then be written locally to create the new local
 * file.
 * </p>
 */
public class FileUpdate extends TelemetryMessage {

    Properties properties = null;

    /**
     * @param properties -
     *            the properties to write
     */
    public FileUpdate(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return The properties object to write.
     */
    public Properties getProperties() {
        return properties;
    }

}
