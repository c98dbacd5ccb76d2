package com.zalnoren.mbs.impl.framework.module.certmanager;

import com.zalnoren.mbs.impl.framework.Debug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A class that handle the inner value of the AVA -s in the DN .
 * 
 */
class DerValue {
	
	public static final byte tag_PrintableString = 22,
							 tag_UTF8String = 12;
	
	//The value's tag 
	byte tag;
	
	/**
	 * The data of the Der value
	 */
	byte[] data;
	
	/**
	 * Length of the value
	 */
	int length;
	
	/**
	 * Current position in the array
	 */
	int pos = 0;
	
	/**
	 * Flags telling whether the ASCII and UTF encodings are available
	 */
	static boolean hasASCII = true,
				   
				   hasUTF = true;
	
	
	/**
	 * Constructor for compiling of an byte array
	 * @param buf the byte array must be a Der encoded to be correect
	 * @throws IllegalArgumentException if not a DERValue 
	 */
	DerValue(byte[] buf) 
							throws IllegalArgumentException
	{
		// Reads a tag byte, a length in short or long form, then the value bytes. Example: {12, 3,
		// 'a', 'b', 'c'} gives tag 12, length 3 and data "abc". {12, 0x81, 200, ...} reads one
		// extra length byte and expects 200 value bytes.
		byte lenByte;
		
		try{
			this.tag = (byte) (buf[0] & 0xFF);
			lenByte = (byte)(buf[1] & 0xFF);
			pos = 2;
			length = this.getLength(((lenByte) & (0xff)), buf);
			if (length == -1) { // indicates indefinite length encoding found.
			    if (this.tag != (this.tag & 0xff))
			      throw new IOException("Indefinite length encoding not"
			                            + " supported");
			    length = this.getLength(((lenByte) & (0xff)), buf);
			  }
			// An empty value leaves data null.
			if (length == 0){
				return;
			}
			// The buffer must end exactly after the value, so trailing or missing bytes are
			// rejected.
			if (buf.length - pos != length) {
				throw new IOException("Extra data given to DerValue constructor");
			}
			data = new byte[length];
			System.arraycopy(buf, pos, data, 0, length);
		}catch (IOException e){
		  if (Debug.certManager || Debug.errorlevel) {
			Debug.dumpln(e);
 		  }
			// The message decodes the raw bytes with the platform default charset.
			throw new IllegalArgumentException("Not correct AVA value: " + new String(buf));
		}
	} 

	/**
	 * String enc - "UTF8" for utf8 strings and "ASCII ..(?)." for printable strings
	 */
	public DerValue(byte stringTag, String enc, String value, boolean hasEnc){

		// Without hasEnc, or when enc is unsupported, the platform default charset is used. The
		// flags are static, so one failure is recorded for the whole class.
		tag = stringTag;
		try {
			data = hasEnc? value.getBytes(enc) : value.getBytes();
		} catch (UnsupportedEncodingException uee) {
		    if (Debug.certManager || Debug.errorlevel) {
		    	Debug.printDebug(uee.toString() + " : " + "Using the default encoding instead");
		    }
			if (enc == "ASCII") {
				this.hasASCII = false; 
			} else {
				this.hasUTF = false;
			}
			data = value.getBytes();
		}
		
		length = data.length;		
	}
	
	/**
	 * Private method that is handle the length to the code.
	 * 
	 * @param lenByte the length byte following the tag
	 * @param buff the encoded bytes, read from the current position for the long form
	 * @return length of value
	 */ 
 
	private int getLength(int lenByte, byte[] buff) 
						 throws IllegalArgumentException 
	{
	    // Short form: when the high bit is 0, the byte is the length itself (0..127). Long form:
	    // the low 7 bits count the length bytes that follow, 1 to 4, read big-endian while
	    // advancing pos. Example: 0x82 0x01 0x2C gives 300. A count of zero signals indefinite
	    // length and returns -1.
	    int value, tmp;

	    tmp = lenByte;
	    if ((tmp & 0x080) == 0x00) { // short form, 1 byte datum
	      value = tmp;
	    } else { // long form or indefinite
	      tmp &= 0x07f;
	      if (tmp == 0)
	        return -1;
	      if (tmp <= 0 || tmp > 4)
			throw new IllegalArgumentException("DerValue.getLength(): lengthTag=" 
			+ tmp + ", " + ((tmp < 0) ? "incorrect DER encoding." : "too big."));
	      
	      value = 0;
	      while (tmp > 0) {
	        value <<= 8;
	        value += 0x0ff & buff[pos++];	        
	        tmp--;
	      }
	    }
	    
	    return value;

      }//eof method 

	/**
	 * This method returns the byte[] data for this DerValue.
	 * 
	 * @return the data bytes of this value
	 */	
	public byte[] getDataBytes(){
		return data;
	}

	/**
	 * Returns the encoded form of this DerValue: tag, length and data.
	 * 
	 * @return the encoded bytes of this DerValue
	 */
	public byte[] toByteArray(){
		
		// The length is written in the short form below 128 and in the long form otherwise,
		// followed by the data bytes.
		int n = 0;
		if (length > 127) { for (int l = length; l > 0; l >>>= 8) n++; }
		byte[] bytes = new byte[2+n+length];
		
		bytes[0] = tag;
		bytes[1] = (byte)(n == 0 ? length : (0x80 | n));	
		for (int i = 0; i < n; i++) bytes[2+i] = (byte)(length >>> (8*(n-1-i)));
		
		if(length > 0){
		System.arraycopy(data, 0, bytes, 2+n, length);
		}
				
		return bytes;
	}
	
	/**
	 *Returns true if tag indicates the construction of a string.
	 *
	 * @return true if tag indicates the construction of a string
	 */
	public boolean isDerString(){
		switch (tag) {
			case DerValue.tag_UTF8String:
			case DerValue.tag_PrintableString:
				return true;
		
			default:
				return false;
		}
	}

	/**
	 * Checks whether a character is accepted in a PrintableString:
	 * a-z A-Z 0-9 space ' ( ) * + , - . / : = ?
	 */
	public static boolean isPrintableStringChar(char ch) {
		if ((ch >= 'a' && ch <= 'z') || 
			(ch >= 'A' && ch <= 'Z') ||
			(ch >= '0' && ch <= '9'))
		{
		    return true;
		} else {
		    switch (ch) {
		        case ' ': 
		        case '\'': 
		        case '(':
		        case ')':
		        case '+':
		        case ',':
		        case '-':
		        case '.':
		        case '=':
		        case '?':
		        case '/':
		        case ':':
		        case '*':
		            return true;
		    }
		}
		
		return false;
    }
}
