/*
 * Extends the MascMpak packet with a two-byte header carried at the front of the packet's data
 * array: a sequence byte, then one byte packing type, status and an encryption flag, followed by
 * the payload. getMPAKByteArray builds data from the header fields and dataBuffer, encrypting the
 * payload in place when the flag is set. parseMPAKByteArray does the reverse, splitting data back
 * into fields and decrypting. The private dataEncrypted flag is shared by the encrypt, decrypt and
 * payload setter methods and records whether dataBuffer currently holds scrambled bytes.
 */
package com.brivonia.radio;

import com.brivonia.avidirector.AvidUtil;

import se.elnolia.erv.mobitex.modem.masc.MascMpak;

public class AvidMPAK extends MascMpak {

    @SuppressWarnings("unused")
    static final String VERSION = "$Revision: 1 $";

    public final static int MAX_MPAK_SIZE  = 560;
    public final static int MAX_AVIDMPAK_SIZE    = 510;
    /*********************************************************************
     * MPAK constants
     *********************************************************************/
    public final static int SDU_TYPE_HSDR         = 8;
    public final static int SDU_TYPE_SHDR         = 16;
    
    public final static int SDU_TYPE_HASR         = 15; 
    
    public final static int SDU_TYPE_HSDI         = 136;
    public final static int SDU_TYPE_AHSI         = 143; // 10001111

    // Specific sizes per SDU
    public final static int MIN_HSDR_SIZE        = 14;
    public final static int MIN_SHDR_SIZE        = 14;
    public final static int MIN_HASR_SIZE        = 9;
    public final static int MIN_HSDI_SIZE        = 9;
    public final static int MIN_AHSI_SIZE        = 8;

    public final static int SDU_INTERNAL_HPID   = 888;  // Internal HPID value

    /*********************************************************************
     * M2M_IO constants
     *********************************************************************/
    public final static int MOTIENT_SDU_HDR_SIZE = 14;
    public final static int AVID_SDU_HDR_SIZE    = 3;  // Size of added hdr fields
    public final static int MOTIENT_AVID_SDU_HDR_SIZE = MOTIENT_SDU_HDR_SIZE + AVID_SDU_HDR_SIZE;
    public final static int MIN_SDU_SIZE         = 9;
    public final static int MAX_SDU_SIZE         = 512;
    /**
     * Equals MAX_SDU_SIZE less the combined header size: 512 − 17 = 495.
     */
    public final static int MAX_SDU_DATA_SIZE   = 495; 
    
    public final static int AVIDMPAK_TYPE_TEXT   = 0;
    public final static int AVIDMPAK_TYPE_CONNECT    = 1;
    public final static int AVIDMPAK_TYPE_DISCONNECT = 2;
    public final static int AVIDMPAK_TYPE_DATA   = 3;
    public final static int AVIDMPAK_TYPE_DISCONNECT_MESSAGE = 4;
    public final static int AVIDMPAK_TYPE_COMMAND    = 5;
    public final static int AVIDMPAK_TYPE_ALERT  = 6;
    public final static int AVIDMPAK_TYPE_DATABASE   = 7;
    public final static int AVIDMPAK_TYPE_XML        = 8;
    public final static int AVIDMPAK_TYPE_STATUS = 9;
    public final static int AVIDMPAK_TYPE_ACKNOWLEDGE = 10;
	/**
	 * Values 11 to 13 are also used by the telnet type names below, so a packet type alone cannot
	 * tell these pairs apart.
	 */
	public final static int AVIDMPAK_MESSAGE  = 11;
	public final static int AVIDMPAK_MESSAGE_CONTINUED  = 12;
	public final static int AVIDMPAK_TYPE_LOCATION  = 13;
	
    public final static int AVIDMPAK_TYPE_TELNET_DISPLAY                = 11;
    public final static int AVIDMPAK_TYPE_TELNET_DISPLAY_CONTINUED      = 12;
    public final static int AVIDMPAK_TYPE_TELNET_INPUT                  = 13;
    public final static int AVIDMPAK_TYPE_TELNET_INPUT_NOEOL            = 14;
    public final static int AVIDMPAK_TYPE_BREAK                         = 15;
    
    public final static int AVIDMPAK_TYPE_ECG_DATA      = 17;

    public final static int AVIDMPAK_ADDRESSBOOK_UPDATE = 21;

    public final static int AVIDMPAK_TYPE_PACKET_ACKNOWLEDGE = 29;
    public final static int AVIDMPAK_TYPE_PING = 30;
    public final static int AVIDMPAK_TYPE_ESCAPE = 31; 

    public final static int AVIDMPAK_MODE_NORMAL             = 0;
    public final static int AVIDMPAK_MODE_RETRANSMISSION     = 1;
    public final static int AVIDMPAK_MODE_ACKNOWLEDGE        = 2;

    /**
     * Written as the first data byte; only its low eight bits survive the cast in
     * getMPAKByteArray, and parsing reads it back as 0 to 255.
     */
    public volatile int packetSequence;
    /**
     * The type occupies the low five bits (0 to 31) of the second header byte and the status the
     * next two bits (0 to 3); larger values spill into neighbouring bits when packed.
     */
    public int packetType;
    public int packetStatus;
    public boolean packetEncrypted = false;
    /**
     * Payload without the two header bytes; getMPAKByteArray encrypts this array in place when
     * packetEncrypted is set.
     */
    public byte[] dataBuffer = null;
    protected int packetId;
    protected int responseCode;
    protected int retries = 0;

    // Simply avoid possibly encrypting several times over
    private boolean dataEncrypted;


    /**
     * Constructor for MPAK with defaults
     *
     */
    public AvidMPAK()
    {
        super( (byte) 4);
    }


    /**
     * Builds an outgoing packet; mode is a bit mask where bit 0 fills mailbox and bit 1 fills
     * posack, so AVIDMPAK_MODE_ACKNOWLEDGE gives posack the value 2 rather than 1.
     */
    public AvidMPAK(int sender, int addressee, int pktType, int mode, int msgId)  // no seq number
    {
        super( (byte) 4);

        this.sender = sender;
        this.addressee = addressee;
        this.mailbox  = (byte) (mode & AVIDMPAK_MODE_RETRANSMISSION);
        this.posack   = (byte) (mode & AVIDMPAK_MODE_ACKNOWLEDGE);
        this.packetType = (byte) pktType;
        // The double cast keeps only the low eight bits, sign-extended, so msgId 200 becomes hpid
        // −56.
        this.hpid = (short) (byte) msgId ; // We receive message ID - not MPAK protocol HPID
    }

    /**
     * Wraps a received MascMpak by copying its fields, sharing the same data array reference, and
     * then decoding the header and payload from that data.
     */
    public AvidMPAK( MascMpak mpak ){
        this.sender = mpak.sender;
        this.addressee = mpak.addressee;
        this.mailbox = mpak.mailbox;
        this.posack = mpak.posack;
        this.trafficState = mpak.trafficState;
        this.packetType = mpak.packetType;
        this.time = mpak.time;
        this.text = mpak.text;
        this.data = mpak.data;
        this.status = mpak.status;
        this.hpid = mpak.hpid;
        
       parseMPAKByteArray();
    }
    
    /*********************************************************************
     * Byte array operations
     *********************************************************************/
    public byte[] getMPAKByteArray()
    {
        // Two header bytes precede the payload, so a 5-byte payload yields a 7-byte data array;
        // with no payload, data holds only the header.
        int tmpIndex = 2;
        
        if (this.dataBuffer != null)
        {
            tmpIndex = tmpIndex + this.dataBuffer.length;
        }

        this.data = new byte[tmpIndex];

        this.data[0] = (byte) getPacketSequenceNumber();
        // Example: type 3, status 1 and encryption on give 3 | 0x20 | 0x80 = 0xA3.
        this.data[1] = (byte) (this.packetType |
                               (this.packetStatus << 5) |
                               ((this.packetEncrypted) ? 0x80 : 0)); // condense type, status and encryption bits

        if (this.dataBuffer != null)
        {
          // Encryption changes dataBuffer itself and is skipped while dataEncrypted stays true, so
          // calling this method twice produces the same bytes both times.
          if (this.packetEncrypted)
          {
            this.encryptBuffer(this.dataBuffer);
          }

          System.arraycopy(this.dataBuffer, 0, this.data, tmpIndex - this.dataBuffer.length, this.dataBuffer.length);
        }

        return this.data;
    }

    /**
     * Returns false only when data is null; shorter arrays decode just the fields they contain,
     * fields not present keep their previous values, and packetEncrypted is only ever set here,
     * never cleared.
     */
    public boolean parseMPAKByteArray()
    {
        boolean success = false;

        if (this.data != null)
        {
            if (this.data.length >= 1)
            {
                this.packetSequence = AvidUtil.getUnsignedByte(this.data[0]);
            }

            if (this.data.length >= 2)
            {
                // The low five bits give the type, so 0xA3 decodes to type 3, status 1 and
                // encrypted.
                this.packetType = AvidUtil.getUnsignedByte(this.data[1] & 0x1f);

                this.packetStatus = AvidUtil.getUnsignedByte((this.data[1] & 0x60) >>> 5);

                // The byte is sign-extended to int, but masking with 0x80 leaves only that bit, so
                // the test also works for negative bytes.
                if ((this.data[1] & 0x80) > 0)
                {
                    this.packetEncrypted = true;
                }
            }

            if (this.data.length > 2)
            {
                this.dataBuffer = new byte[data.length - 2];
                System.arraycopy(this.data, 2, this.dataBuffer, 0, this.data.length - 2);
            }

            // A null dataBuffer, as when data holds no payload and none was set before, is
            // accepted by decryptBuffer.
            if (this.packetEncrypted)
            {
                decryptBuffer(this.dataBuffer);
            }
            
            // Marks the payload as plain so getDataString returns it and a later getMPAKByteArray
            // encrypts it again.
            this.dataEncrypted = false;
            
            success = true;
        }

        return success;
    }


    /*********************************************************************
     * Setter/getter
     *********************************************************************/
 
    public int getPacketId()
    {
        return this.packetId;
    }
    
    public int getPacketSequenceNumber()
    {
        return this.packetSequence;
    }

    /**
     * Keeps non-negative input within 0 to 255, e.g. 300 becomes 44.
     */
    public void setPacketSequenceNumber(int seq)
    {
        this.packetSequence = seq % 256;
    }

    public int getPacketType()
    {
        return this.packetType;
    }

    public void setPacketType(int type)
    {
        this.packetType = type;
    }

    public void setResponseCode(int type)
    {
        this.responseCode = type;
    }

    public int getResponseCode()
    {
        return this.responseCode;
    }

    public void incRetries()
    {
        retries++;
    }

    public int getRetries()
    {
        return retries;
    }

    public int getPacketStatus()
    {
        return this.packetStatus;
    }

    public void setPacketStatus(int status)
    {
        this.packetStatus = status;
    }

    public boolean getPacketEncryption()
    {
        return this.packetEncrypted;
    }

    public void setPacketEncryption(boolean encrypt)
    {
        this.packetEncrypted = encrypt;
    }

    public byte[] getDataBuffer()
    {
        return this.dataBuffer;
    }

    /**
     * Returns a placeholder instead of scrambled bytes while dataEncrypted is set; plain bytes are
     * decoded with the platform default charset.
     */
    public String getDataString()
    {
        if (this.dataBuffer != null)
        {
            if(!this.dataEncrypted)
            {
                return new String(this.dataBuffer);
            }
            else
            {
                return "(* encrypted *)";
            }
        }
        return null;
    }

    public void setDataBuffer(byte[] buf)
    {
        setDataBuffer(buf, 0, buf.length);
    }

    /**
     * Appends rather than replaces when a buffer already exists, e.g. 4 existing bytes plus a
     * length of 3 give a 7-byte buffer, so a fresh payload needs dataBuffer set to null first.
     */
    public void setDataBuffer(byte[] buf, int start, int length)
    {
        if (this.dataBuffer == null)
        {
            this.dataBuffer = new byte[length];
            System.arraycopy(buf, start, this.dataBuffer, 0, length);
        }
        else
        {
            byte[] newbuf = new byte[this.dataBuffer.length + length];
            System.arraycopy(this.dataBuffer, 0, newbuf, 0, this.dataBuffer.length);
            System.arraycopy(buf, start, newbuf, this.dataBuffer.length, length);
            this.dataBuffer = newbuf;
        }

        this.dataEncrypted = false;
    }

    /**
     * Appends like setDataBuffer, encoding with the platform default charset; a null string adds
     * nothing but still clears dataEncrypted.
     */
    public void setDataString(String s)
    {
        if (s != null)
        {
            if (this.dataBuffer == null)
            {
                this.dataBuffer = s.getBytes();
            }
            else
            {
                byte sbytes[] = s.getBytes();
                byte newbuf[] = new byte[this.dataBuffer.length + sbytes.length];
                System.arraycopy(this.dataBuffer, 0, newbuf, 0, this.dataBuffer.length);
                System.arraycopy(sbytes, 0, newbuf, this.dataBuffer.length, sbytes.length);
                this.dataBuffer = newbuf;
            }
        }
        
        this.dataEncrypted = false;
    }

    public boolean isDataAvailable()
    {
        return this.dataBuffer != null && this.dataBuffer.length > 0;
    }

    public int getDataBufferSize()
    {
        int res = 0;
        if (this.dataBuffer != null)
        {
            res = this.dataBuffer.length;
        }
        
        return res;
    }

    /**
     * Returns 0 for a missing or empty buffer, which cannot be told apart from a real trailing
     * zero byte.
     */
    public byte getLastDataBufferByte()
    {
        if (this.dataBuffer != null && this.dataBuffer.length > 0)
        {
            return this.dataBuffer[this.dataBuffer.length-1];
        }
        
        return 0;
    }

    /**
     * Scrambles in place: the first byte is inverted, then each later byte is XORed with the
     * already scrambled byte before it and inverted again unless that earlier byte's remainder
     * modulo 16 lies between −8 and 8; nothing happens while dataEncrypted is already true.
     */
    public void encryptBuffer(byte[] buffer)
    {
        if (!this.dataEncrypted)
        {
            if (buffer != null && buffer.length > 0)
            {
                buffer[0] ^= (byte) 0xffffffff;
                
                if (buffer.length > 1)
                {
                    for (int i=1; i < buffer.length; i++)
                    {
                        buffer[i] ^= buffer[i-1];
                        
                        // Java's % keeps the sign of the byte, so lastbyte ranges from −15 to 15;
                        // e.g. byte 0x15 (21) gives 5 and skips the inversion, while 0x1C (28)
                        // gives 12 and triggers it.
                        int lastbyte = buffer[i-1] % 0x10;
                        
                        if (lastbyte < (byte) 0xf8 || lastbyte > (byte) 0x08)
                        {
                            buffer[i] ^= (byte) 0xffffffff;
                        }
                    }
                }
            }
            
            this.dataEncrypted = true;
        }
    }

    /**
     * Undoes encryptBuffer by walking from the last byte down to the second, so each step still
     * sees the scrambled predecessor that encryption used, and restores the first byte last; it
     * runs whatever dataEncrypted holds and always clears that flag.
     */
    public void decryptBuffer(byte[] buffer)
    {
        if (buffer != null && buffer.length > 0)
        {
            if (buffer.length > 1)
            {
                for (int i=buffer.length-1; i >= 1; i--)
                {
                    int lastbyte = buffer[i-1] % 0x10;
                    
                    if (lastbyte < (byte) 0xf8 || lastbyte > (byte) 0x08)
                    {
                        buffer[i] ^= (byte) 0xffffffff;
                    }
                    
                    buffer[i] ^= buffer[i-1];
                }
            }

            buffer[0] ^= (byte) 0xffffffff;
        }
            
        this.dataEncrypted = false;
    }
}
