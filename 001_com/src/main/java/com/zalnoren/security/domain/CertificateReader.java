package com.zalnoren.security.domain;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of a domain.crp certificate from a stream.
 * If the certificate data is illegal or of an old version
 * an 'IllegalArgumentException' is thrown.
 */

public class CertificateReader {

  /**
   * number of days of the certificate
   */
  public int daysOfUse = -1;
  
  /**
   * number of the day before, when the certificate may be expire
   */
  public int exDay = -1;
  
  /**
   *  number of the month before, when the certificate may be expire
   */        
  public int exMonth = -1;
  
  /**
   * number of the year before, when the certificate may be expire
   */          
  public int exYear =-1;
  
  /**
   * tells since when there is such certificate - the timestamp in ms.
   */
  protected  long startTime = -1L;
  
  /**
   * when the certificate was accessed the last time
   */
  protected long lastAccessTime =-1L;

  /** 
   * max. numbers of users to use the evaluation
   */
  private int users = -1;

  /**
   * the name of the product preliminary defined in the certificate
   */
  private String productName = null;

  /**
   * product version
   */
  private String productVersion = null;

  
  /**
   * the certificate serial number
   */
  private String serialNum = null;
  
  public CertificateReader (InputStream is ) throws IOException, IllegalArgumentException {
    readData(is);
  }  
  
  /**
   * Gets the Serial number of the product included in 
   * the certificate.
   */
  public String getSerialNumber(){
    return serialNum;
  }

  /**
   * Gets the product name included in 
   * the certificate.
   */
  public String getProductName(){
    return productName;
  }

  /**
   * Gets the product version included in 
   * the certificate.
   */
  public String getProductVersion(){
    return productVersion;
  }
  
  /**
   * How many users can use the product, will be found out here.
   */
  public int getMaxUsers(){
    return users;
  }

  /**
   * Creates a new instance of the CertificateInfo class
   * and sets the fields to correspond to the 
   * states of the certificate fields.
   * @return a new instance of the CertificateInfo 
   */
  public CertificateInfo getCertificateInfo(){
    return new CertificateInfo(daysOfUse, exMonth, exDay, exYear, users, productName, productVersion, serialNum, null);
  }
  
  byte[] bytes = new byte[4];
  
  /**
   * pos is the 4-byte word index of this value in the stream and takes part in the XOR, so it must
   * match the read position. The shared bytes buffer makes an instance unfit for concurrent use.
   */
  private int readInt(InputStream is, int pos) throws IOException {
    int read = is.read(bytes,0,4);
    if(read != 4) {
      throw new IOException("Unexpected EOF");
    }
    // Addition binds tighter than ^, so the XOR applies to the whole assembled big-endian word
    // before code().
    return code(((bytes[0]&0xFF)<<24) + ((bytes[1]&0xFF)<<16) + ((bytes[2]&0xFF)<<8) + ((bytes[3]&0xFF)<<0) ^ (pos*3) ^ 0x7FFFFFFF);
  }
  
  /**
   * Works in place, one word per 4 bytes, with pos rising by one per word; bytes.length must be a
   * multiple of 4.
   */
  private byte[] code(byte[] bytes, int pos) {
    int i = 0;
    while(i < bytes.length) {
      int tmp = code(((bytes[i]&0xFF)<<24) + ((bytes[i+1]&0xFF)<<16) + ((bytes[i+2]&0xFF)<<8) + ((bytes[i+3]&0xFF)<<0) ^ (pos*3) ^ 0x7FFFFFFF);
      bytes[i] = (byte) ((tmp >>> 24)&0xFF);
      bytes[i+1] = (byte) ((tmp >>> 16)&0xFF);
      bytes[i+2] = (byte) ((tmp >>> 8)&0xFF);
      bytes[i+3] = (byte) ((tmp >>> 0)&0xFF);
      i+=4;
      pos++;
    }
    return bytes;
  }
  
  private long readLong(InputStream is, int pos) throws IOException { 
    // The low word is masked so that its sign bit does not spread into the high word.
    return ((long)readInt(is, pos) << 32) + ((long) readInt(is, pos+1) &0xFFFFFFFFL);
  }
  
  private void readData(InputStream is) throws IOException {
    // Every skip and read moves on by whole words, and each pos increment must equal the words
    // consumed: skip(36) after a readInt is 1 + 9 = 10 words.
    int pos = 25;
    
    is.skip(100);
    int serNumLen = readInt(is, pos);
    // Pads to the next multiple of 4 and always adds at least one byte: serNumLen 10 gives 12 + 4
    // = 16.
    int serNumFull = serNumLen+2 + (4- (serNumLen+2)%4);
    if(serNumLen > 94) {
      throw new IllegalArgumentException("Illegal or Old Version Certificate!");
    }
    is.skip(36);
    pos+=10;
    daysOfUse = readInt(is, pos);    
    is.skip(40);
    pos+=11;
    int len = readInt(is, pos);
    int full = len + (4- len%4);
    if(len > 100) {
      throw new IllegalArgumentException("Illegal or Old Version Certificate!");
    }
    byte[] bytes = new byte[full];
    is.read(bytes);
    // The text starts at word pos+1. Its padded block plus the following skip fill exactly 100
    // bytes, or 25 words.
    productName = new String(code(bytes, ++pos), 0, len);
    is.skip(100-full);
    pos+=25;
    exMonth = readInt(is, pos);
    is.skip(140);
    pos+=36;
    exDay = readInt(is, pos);
    is.skip(28);
    pos+=8;

    int users1 = readInt(is, pos);
    pos++;
    int users2 = readInt(is, pos);
    // The value spans two words: the low three bytes of users1 followed by the top byte of users2.
    users = (((users1 >>> 16)&0xFF)<<24)+(((users1 >>> 8)&0xFF)<<16)+(((users1 >>> 0)&0xFF)<<8)+(((users2 >>> 24)&0xFF)<<0); 
    is.skip(12);
    
    bytes = new byte[serNumFull];
    is.read(bytes);
    pos+=4;
    // The first two decoded bytes come before the serial number text.
    serialNum = new String(code(bytes, pos), 2, serNumLen);
    is.skip(96-serNumFull);
    pos+=24;

    exYear = readInt(is, pos);
    is.skip(36);
    pos+=10;
    len = readInt(is, pos);
    full = len + (4- len%4);
    if(len > 100) {
      throw new IllegalArgumentException("Illegal or Old Version Certificate!");
    }
    bytes = new byte[full];
    is.read(bytes);
    productVersion = new String(code(bytes, ++pos), 0, len);
    is.skip(100-full);
    pos+=25;
    startTime = readLong(is, pos);
    is.skip(140);
    // pos+37 covers the two words of startTime plus the 35 words skipped.
    lastAccessTime = readLong(is, pos+37);
    is.close();
  }
    
  int[] nibbles = new int[8];
  /**
   * Reverses the order of the eight 4-bit groups, so 0x12345678 gives 0x87654321 and applying it
   * twice returns x.
   */
  protected int code(int x)
  {
    for (int i=0; i<8; i++) {
      nibbles[i] = x >>> (32-(i+1)*4);
      nibbles[i] = nibbles[i]<<28;
      nibbles[i] = nibbles[i]>>>i*4;
    }
    
    int j=3;
    x = nibbles[0]>>>28;
    for (int i=1; i<4; i++) {
      nibbles[i] = nibbles[i]>>>(32-j*4);
      x |= nibbles[i];
      j += 2;
    }
    
    j=3;
    for (int i=4; i<8; i++) {
      nibbles[i] = nibbles[i]<<(i-j)*4;
      x |= nibbles[i];
      j--;
    }
    return x;
  }
}
