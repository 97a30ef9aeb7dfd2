package com.brivonia.radio;

/**
 * Represents a byte array message with its sender.
 */
public final class Message {
	static final String REVISION = "$Revision: 1 $";
	/** Message sender */
	public String sender;
	/** Message content */
	public byte[] dataBuffer;
	/** Message receipt time */
	public long timestamp;
	/** Indicates if this message was sent in encrypted format */
	public boolean packetEncrypted = false;
	
	private boolean dataEncrypted = false;

	/*************************************************************************************
	 * Sets the current timestamp
	 */
	public Message() {
		timestamp = System.currentTimeMillis();
	}
	
	
	/*************************************************************************************
	 * Gets the messages data
	 * 
	 * @return the data
	 */	
	public byte[] getDataBuffer(){
		return dataBuffer;
	}
	
	
	/*************************************************************************************
	 * Gets the messages data
	 * 
	 * @return the data as a string
	 */	
	public String getDataString(){
		if (dataBuffer != null){
			if(dataEncrypted == false){
				return new String(dataBuffer);
			}else{
				return "(* encrypted *)";
			}
		}else{
			return null;
		}
	}

	/*************************************************************************************
	 * Sets or appends the messages data
	 * 
	 * @par dataBuffer the data
	 */	
	public void setDataBuffer(byte[] dataBuffer){
		setDataBuffer(dataBuffer, 0, dataBuffer.length);
	}
	

	/*************************************************************************************
	 * Sets or appends the messages data
	 * 
	 * @par dataBuffer the data
	 * @par offset offset into the data
	 * @par length number of bytes to use
	 */	
	public void setDataBuffer(byte[] dataBuffer, int offset, int length){
		if (this.dataBuffer == null){
			this.dataBuffer = new byte[length];
			System.arraycopy(dataBuffer, offset, this.dataBuffer, 0, length);
		}else{
			byte[] newBuf = new byte[this.dataBuffer.length + length];
			System.arraycopy(this.dataBuffer, 0, newBuf, 0, this.dataBuffer.length);
			System.arraycopy(dataBuffer, offset, newBuf, this.dataBuffer.length, length);
			this.dataBuffer = newBuf; 
		}
		dataEncrypted = false;
	}

	/*************************************************************************************
	 * Sets or appends the messages data
	 * 
	 * @par data the data
	 */	
	public void setDataString(String data){
		if(data != null){
			if (this.dataBuffer == null){
				this.dataBuffer = data.getBytes();
			}else{
				byte[] dataBytes = data.getBytes();
				byte[] newBuf = new byte[this.dataBuffer.length + dataBytes.length];
				System.arraycopy(dataBuffer, 0, newBuf, 0, dataBuffer.length);
				System.arraycopy(dataBytes, 0, newBuf, dataBuffer.length, dataBytes.length);
				this.dataBuffer = newBuf; 
			}
		}
		dataEncrypted = false;
	}
	
	
	/*************************************************************************************
	 * Test for if there is data available
	 * 
	 * @return true if the byte array exists and has at least 1 byte
	 */	
	public boolean isDataAvailable(){
		return dataBuffer != null && dataBuffer.length > 0;
	}
	
	
	/*************************************************************************************
	 * Size of the data buffer
	 * 
	 * @return buffer size if the byte array exists, otherwise 0
	 */	
	public int getDataBufferSize(){
		return dataBuffer != null && dataBuffer.length > 0 ? dataBuffer.length : 0;
	}
	

	/************************************************************************************
	 * Return the last byte in the data buffer
	 * 
	 * @return the last byte in the data buffer
	 */
	public byte getLastDataBufferByte(){
		return dataBuffer != null && dataBuffer.length > 0 ? dataBuffer[dataBuffer.length-1] : 0;
	}
	
	/*************************************************************************************
	 * Gets the messages sender
	 * 
	 * @return the sender
	 */	
	public String getSender(){
		return sender;
	}
	
	
	/*************************************************************************************
	 * Set the sender of the message
	 * 
	 * @par sender the sender
	 */	
	public void setSender(String sender){
		this.sender = sender;
	}

	
	
	/***********************************************************************************
	 * Simple Encryption only
	 * 
	 * @par buffer - byte array to encrypt
	 */
	public void encryptBuffer(byte[] buffer){
		
		if(dataEncrypted == false){
			if(buffer != null && buffer.length > 0){
				buffer[0] = (byte) (buffer[0] ^ 255);
				if(buffer.length > 1){
					for(int i = 1; i < buffer.length; ++i){
						buffer[i] = (byte) (buffer[i] ^ buffer[i-1]);
						if(buffer[i-1] % 16 < -8 || buffer[i-1] % 16 > 8){
							buffer[i] = (byte) (buffer[i] ^ 255);
						}
					}
				}
			}
			dataEncrypted = true;
		}
	}
	
	
	/***********************************************************************************
	 * Simple Decryption only
	 * 
	 * @par buffer - byte array to decrypt
	 */
	public void decryptBuffer(byte[] buffer){
		if(buffer != null && buffer.length > 0){			
			if(buffer.length > 1){
				for(int i = buffer.length-1; i >= 1; --i){
					if(buffer[i-1] % 16 < -8 || buffer[i-1] % 16 > 8){
						buffer[i] = (byte) (buffer[i] ^ 255);
					}
					buffer[i] = (byte) (buffer[i] ^ buffer[i-1]);
				}
			}
			buffer[0] = (byte) (buffer[0] ^ 255);						
		}
		dataEncrypted = false;
	}
	
	
	public boolean getPacketEncryption() {
		return packetEncrypted;
	}
	
	
	public void setPacketEncryption(boolean packetEncrypted) {
		this.packetEncrypted = packetEncrypted;
	}
}
