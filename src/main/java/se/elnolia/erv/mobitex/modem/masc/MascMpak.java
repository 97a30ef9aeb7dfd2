/*
 * Carries one packet as public fields that callers may read or write directly or through the
 * accessors. The packetType value selects which payload field applies: text, data, status, or data
 * with hpid. Each constructor sets only the type. Flags are held as bytes, and several getters
 * widen byte or short fields to int.
 */
package se.elnolia.erv.mobitex.modem.masc;

public class MascMpak {

  public static final byte PACKET_TYPE_TEXT    = 1;  
  public static final byte PACKET_TYPE_DATA    = 2;
  public static final byte PACKET_TYPE_STATUS  = 3;
  public static final byte PACKET_TYPE_HPDATA  = 4;
  
  /**
   * Codes for the trafficState field, which is read back through getMpakTrafficState.
   */
  public static final byte TRAFFIC_STATE_OK = 0;
  public static final byte TRAFFIC_STATE_FROM_MAIL = 1;
  public static final byte TRAFFIC_STATE_IN_MAIL = 2;
  public static final byte TRAFFIC_STATE_NO_TRANSFER = 3;
  public static final byte TRAFFIC_STATE_ILLEGAL = 4;
  public static final byte TRAFFIC_STATE_CONGEST = 5;
  public static final byte TRAFFIC_STATE_ERROR = 6;
  public static final byte TRAFFIC_STATE_BUSY = 7;   
  
  public int sender; 
  public int addressee;
  
  public byte mailbox; 
  public byte posack;
  public byte trafficState;
  public byte packetType;
  public int time;
  public String text;
  public byte[] data;
  public int status;
  public short hpid;  // Header protocol ID for PACKET_TYPE_HPDATA
  
  public MascMpak(){
	 packetType = PACKET_TYPE_TEXT;
  }
  
  public MascMpak(byte packetType){  
    this.packetType = packetType;
  }  
  
  public int getSender(){  
	return sender;
  }
  
  public void setAddressee(int addressee){
    this.addressee = addressee;
  }
  
  /**
   * Stores the flag as 0x01 for true and 0x00 for false; setPosack follows the same rule.
   */
  public void setMailbox(boolean mailBox){
    if(mailBox==false) this.mailbox = 0x00;
	 else this.mailbox = 0x01;
  }
  
  public void setPosack(boolean posAck){
	 if(posAck==false) this.posack = 0x00;
    else this.posack = 0x01;
  }
  
  public int getMpakTrafficState(){
    return trafficState;
  }

  public void setPacketType(byte packetType){
	  this.packetType = packetType;
  }
  
  public int getPacketType(){
	  return packetType;
  }
  
  public int getTime(){
	  return time;
  }
  
  public String getText(){
	return text;
  }
  
  public void setText(String text){
	  this.text = text; 
  }
  
  public byte[] getData(){
    return data;
  }  
  
  public void setData(byte[] data){
    this.data = data;
  }  
  
  public int getStatus(){
    return status;
  }
  
  public void setStatus(int status){
    this.status = status; 
  }
  
  public int getHPID(){
    return hpid;
  }
  
  /**
   * The int is cut to 16 bits, so values above 32767 wrap: setHPID(40000) stores -25536, and
   * getHPID returns it sign-extended as -25536.
   */
  public void setHPID(int hpid){
    this.hpid = (short)hpid; 
  }     
}
