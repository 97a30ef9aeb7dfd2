package com.brivonia.avidirector.iodevice;

/**
 * Holds the results of an RFID tag read.
 */
public final class RFID_Data {
  /** The revision of the the current instance of the AVIDirector application file */
  static final String REVISION = "$Revision: 4 $";

  /** Array containing RFID tags */
  public Tag[] tags;
  /** The number of tags read */
  public int numberTags;
  /** The time stamp of the tag read */
  public long timestamp;
  /** The current error code. 0=no errors. See RFID_IODevice for error codes */
  public int errorCode;


// CONSTRUCTORS

  /** Construct an empty instance of the Rfid_Data Class */
  public RFID_Data () {
    numberTags = 0;
    errorCode = 0;
  }
  /**
   * Construct an instance of the Rfid_Data Class with the specified capacity
   * @param numberTags The initial number of tags that can be stored in this class
   */
  public RFID_Data (int numberTags) {
    this.tags = new Tag[numberTags];
    this.numberTags = numberTags;
    this.errorCode = 0;
  }

// PUBLIC METHODS

  public Tag[] getTags() {
    return tags;
  }
  public void setTagArraySize(int numberTags) {
    this.tags = new Tag[numberTags];
  }
  public String toString() {
    String out = "Total Tags = "+numberTags;
    out +=": ";
    for (int ii = 0; ii< numberTags; ii++) {
      out+=tags[ii].id+", ";
    }
    return out;
  }

// INNER CLASSES

  /** Class used to store Information about an RFID Tag */
  public final static class Tag {
    /** The string representation of the Tag Id retrieved from a read of the tag */
    public String id;
    /** The data contained on the RFID Tag */
    public byte[] data;
    /** The current SR_IODEVICE SHARED.ERROR_ status of the tag */
    public int status;
    public Tag() {
    }
    public Tag(String id) {
      this.id = id;
    }
  }
}
