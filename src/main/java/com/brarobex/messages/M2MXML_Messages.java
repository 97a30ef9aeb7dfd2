package com.brarobex.messages;

import com.brivonia.avidirector.AVIDirectorMain;
import com.brivonia.avidirector.AvidUtil;
import com.brivonia.avidirector.Logger;
import com.brivonia.avidirector.iodevice.GPSData;

/**
 * <p>
 * Description: Builders for the M2MXML message strings.
 * </p>
 */
public class M2MXML_Messages {

    static final String REVISION = "$Revision: 5 $";

    // Percept Result Codes
    public static final int SUCCESS_RESULT_CODE = 0;

    public static final int MESSAGE_RECEIVED_RESULT_CODE = 1;

    public static final int MESSAGE_SUBMITTED_RESULT_CODE = 2;

    public static final int DELIVERY_FAILED_RESULT_CODE = 3;

    public static final int EXECUTION_FAILED_RESULT_CODE = 4;

    public static final int UNRECOGNIZED_COMMAND_RESULT_CODE = 5;

    public static final int BAD_ARGUEMENT_RESULT_CODE = 6;

    public static final int EXECUTION_WARNING_RESULT_CODE = 7;

    static int m2mxmlVersion = 0; // 1=m2mxml_1.0, 2=m2mxml_1.1

    /**
     * This function is used to put the message body into an Envelope with the
     * device id in it as such: 1.0/1.1 &lt;M2MXML ver="..." td="..."&gt;
     * ... &lt;/M2MXML&gt;, otherwise &lt;msg td="..."&gt; ... &lt;/msg&gt;.
     * The message is truncated if it exceeds the maximum message size.
     * 
     * @param avi -
     *            the main instance supplying device id and size limit.
     * @param messageBody -
     *            the message body being enveloped.
     * @return - the message including the envelope.
     */
    public static final String createEnvelopeString(AVIDirectorMain avi,
            String messageBody) {

        StringBuffer m2mmessage = new StringBuffer(256);

        String envelopeEndTag = "</M2MXML>";

        switch (m2mxmlVersion) {
        case 1:
            m2mmessage.append("<M2MXML ver=\"1.0\"");
            break;
        case 2:
            m2mmessage.append("<M2MXML ver=\"1.1\"");
            break;
        default:
            m2mmessage.append("<msg");
            envelopeEndTag = "</msg>";
            break;
        }

        String target = avi.getUniqueDeviceID();

        if (AvidUtil.isSet(target)) {
            m2mmessage.append(" td=\"").append(target).append('"');
        }

        m2mmessage.append('>');

        m2mmessage.append(messageBody);

        final int maxMessageSize = avi.getMaximumMessageSize();

        if (maxMessageSize > 0) {

            final int m2mmsgLength = m2mmessage.length();

            final int ovflow = (m2mmsgLength + envelopeEndTag.length())
                    - maxMessageSize;
            if (ovflow > 0) {
                Logger.log("createEnvelopeString", "maxMessageSize="
                        + maxMessageSize + " m2mmsgLength=" + m2mmsgLength
                        + " overFlow=" + ovflow);
                m2mmessage.delete(m2mmsgLength - ovflow, m2mmsgLength);
            }
        }

        m2mmessage.append(envelopeEndTag);

        return m2mmessage.toString();
    }

    /**
     * Creates a M2MXML &lt;Response&gt; string in the following format:
     * &lt;Response seq="0" resultCode="0" message="..."/&gt;
     * 
     * @param response
     * @return the response string
     */
    public static final String createResponseString(Response response) {
    	
        StringBuffer bodyXml = new StringBuffer(128);
        
        bodyXml.append("<Response").append(" seq=\"")
        		.append(response.getSequenceNumber()).append('"');
        
        bodyXml.append(" resultCode=\"").append(response.getResultCode()).append('"');

        String message = response.getMessage();
        if (message != null && message.length() > 0) {
        	bodyXml.append(" message=\"").append(message).append('"');
        }
        
        bodyXml.append("/>");
        
        return bodyXml.toString();
    }
    
    /**
     * Creates a M2MXML &lt;Percept&gt; string in the following format:
     * <p>
     * &lt;Percept address="0001" value="0" perceptType="digital"
     * timestamp="..."/&gt;
     * </p>
     * 
     * @param address -
     *            the address
     * @param value -
     *            the value
     * @param perceptType -
     *            percepttype (bit, simple [analog], location, string, etc
     * @param extra -
     *            extra data to be added before the timestamp
     * @param seqNumber -
     *            sequenceNumber to put on a received message
     * @return the percept string, or null if address or value is null
     */
    public static final String createPerceptString(String address,
            String value, String perceptType, String extra, String seqNumber) {
        if (address == null || value == null) {
            return null;
        }

        StringBuffer bodyXml = new StringBuffer(128);
        bodyXml.append("<Percept").append(
                " address=\"").append(address);

        bodyXml.append("\" value=\"").append(value).append('"');

        if (perceptType != null) {
            bodyXml.append(" perceptType=\"");
            switch (m2mxmlVersion) {
            case 1:
            case 2:
                // M2MXML names the simple/bit types analog/digital
                if (perceptType.equals("simple")) {
                    bodyXml.append("analog");
                } else if (perceptType.equals("bit")) {
                    bodyXml.append("digital");
                } else {
                    bodyXml.append(perceptType);
                }
                break;
            default:
                bodyXml.append(perceptType);
                break;
            }
            bodyXml.append('"');
        }
        if (extra != null) {
            bodyXml.append(' ').append(extra);
        }

        bodyXml.append(" timestamp=\"").append(
                AvidUtil.getUTCTimeStampYYYYMMDDhhmmss()).append('"');

        if (seqNumber != null) {
            bodyXml.append(" seq=\"").append(seqNumber).append('"');
        }

        bodyXml.append("/>");

        return bodyXml.toString();
    }

    public static final String createPerceptString(String address, String value,
            String perceptType, String seqNum) {
        return createPerceptString(address, value, perceptType, null, seqNum);
    }

    public static final String createPerceptString(String address, int value,
            String perceptType, String seqNum) {
        return createPerceptString(address, String.valueOf(value), perceptType,
                null, seqNum);
    }

    public static final String createPerceptString(String address, int value,
            String perceptType, String extra, String seqNum) {
        return createPerceptString(address, String.valueOf(value), perceptType,
                extra, seqNum);
    }

    public static final String createPerceptString(String address, float value,
            String perceptType, String seqNum) {
        return createPerceptString(address, String.valueOf(value), perceptType,
                null, seqNum);
    }

    public static final String createPerceptString(String address, float value,
            String perceptType, String extra, String seqNum) {
        return createPerceptString(address, String.valueOf(value), perceptType,
                extra, seqNum);
    }

    public static final String createPerceptString(String address, double value,
            String perceptType, String seqNum) {
        return createPerceptString(address, String.valueOf(value), perceptType,
                null, seqNum);
    }

    public static final String createPerceptString(String address, double value,
            String perceptType, String extra, String seqNum) {
        return createPerceptString(address, String.valueOf(value), perceptType,
                extra, seqNum);
    }

    /**
     * Creates a M2MXML &lt;Percept&gt; string in the following format:
     * &lt;Percept address="0001" value="33.44556,-100.33455"
     * perceptType="location" timestamp="..."/&gt;
     * 
     * @param address
     * @param gpsData
     * @param seqNum
     * @return the percept string, or null if address or gpsData is null
     */
    public static final String createLocationPerceptString(String address,
            GPSData gpsData, String seqNum) {
        try {
            if (address == null || gpsData == null) {
                return null;
            }

            StringBuffer bodyXml = new StringBuffer(128);
            bodyXml.append("<Percept").append(
                    " address=\"").append(address).append('"');

            bodyXml.append(" value=\"");

            // dataType 0 means no navigation data available
            if (gpsData.dataType != 0) {

                bodyXml.append(gpsData.getLatitudeDecimalDegrees()).append(',')
                        .append(gpsData.getLongitudeDecimalDegrees()).append(
                                '"');

            } else {

                bodyXml.append("00.0000,00.0000\"");

            }

            bodyXml.append(" perceptType=\"").append(
                    "location").append('"');

            bodyXml.append(" timestamp=\"").append(
                    AvidUtil.getUTCTimeStampYYYYMMDDhhmmss()).append('"');

            if (seqNum != null) {
                bodyXml.append(" seq=\"").append(seqNum).append('"');
            }

            bodyXml.append("/>");

            return bodyXml.toString();

        }

        catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * Sets the M2MXML version to use when constructing messages
     * 
     * @param version
     */
    public static final void setM2MXMLVersion(final int version) {
        m2mxmlVersion = version;
    }
}
