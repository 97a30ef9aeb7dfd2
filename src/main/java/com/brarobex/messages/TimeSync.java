package com.brarobex.messages;

/**
 * <p>Description: This is the base TimeSync message. This class just saves the new unit Timezone name.
 * </p>
 */
public class TimeSync extends TelemetryMessage
{
    
    private String timeZone    =  null;        
    
    /**
     * Standard Constructor for TimeSync.
     * 
     * @param timeZone - the new timezone name
     */
    public TimeSync(String timeZone) 
    {
        this.timeZone = timeZone;
    }

    public String getTimeZone()
    {
        return timeZone;
    }
    
}
