package com.brarobex.messages;

/**
 * <p>Description: This is the Local class containing the Reboot command message.</p>
 */
public class RebootCommand extends TelemetryMessage
{
    
    /**
     * Standard Constructor for the reboot command.
     */
    public RebootCommand() 
    {
    }
}
