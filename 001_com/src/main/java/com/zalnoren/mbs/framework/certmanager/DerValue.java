package com.zalnoren.mbs.framework.certmanager;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Holds one DER element as a tag byte, the content length and the content bytes; pos is only a
 * read cursor for the parsing constructor.
 */
class DerValue {

  public final static byte tag_PrintableString = 22;

  public final static byte tag_UTF8String = 0x0C;

  byte tag;

  byte[] data;

  int length;

  // The current index into the byte array
  int pos;

  // Indicate if the Strings used by curent implementation of X500Name
  // object supports ASCII and/or UTF-8 encodings.
  static boolean hasASCII = true;

  static boolean hasUTF = true;

  public DerValue(byte stringTag, String charSetName, String data,
      boolean checkCharSet) {
    pos = 0;
    tag = stringTag;
    try {
      // With checkCharSet false, charSetName is ignored and the platform default encoding is used.
      this.data = checkCharSet ? data.getBytes(charSetName) : data.getBytes();
    } catch (UnsupportedEncodingException ingored) {

      // An unsupported charset is logged and the default encoding is used instead, so the charset
      // name never makes construction fail.
      if(FWLog.LVL >= 1) {
		  FWLog.instance.error(0, NLS.fmt("{0} : Using the default encoding instead", ingored.toString()), ingored);
	  }
      if (charSetName == "ASCII") {
          hasASCII = false;
      } else {
          hasUTF = false;
      }
      this.data = data.getBytes();
    }
    // length in bytes of the encoded value
    this.length = this.data.length;
  }

  /**
   * Parses exactly one element from buf: a tag byte, the length, then the content, with no
   * trailing bytes. IOExceptions are logged and rethrown as IllegalArgumentException; getLength's
   * own IllegalArgumentException passes straight through.
   */
  DerValue(byte buf[]) throws IllegalArgumentException {
    try {
      pos = 0;

      // XXX Value must be "identifier octet":
      // - for tags < 31 only one octet, else
      // - tag must be { 01111111, 0xxxxxxx } + { 0xxxxxxx } ...
      // class of tag in 0xc0
      // constructed bit is 0x20
      tag = (byte) (buf[pos++] & 0xff);

      int length_tag = buf[pos++] & 0xff;
      length = getLength(length_tag, buf);
      if (length == -1) { // indefinite length encoding found
        if ((tag & 0xff) != tag) {
          // TODO It is possible to provide multibyte tag
          // implementation.
          throw new IOException("Indefinite length encoding" + " not supported");
        }
         length = getLength(length_tag, buf);
      } // ALWAYS a short format
      // For example, {0x05, 0x00} ends here with data left null, so getDataBytes returns null for
      // empty content.
      if (length == 0) {
        // an ASN.1 NULL value
        return;
      }
      // For example, {0x0C, 0x03, 'a', 'b', 'c'}: pos is 2 after the length, and 5 - 2 equals 3,
      // so all remaining bytes are content.
      if (buf.length - pos != length) {
        throw new IOException("Extra data given to DerValue constructor");
      }
      data = new byte[length];
      System.arraycopy(buf, pos, data, 0, length);
    } catch (IOException e) {
      if(FWLog.LVL >= 1) {
		  FWLog.instance.error(0, NLS.fmt("Not correct AVA value: {0}", new String(buf)), e);
	  }
      throw new IllegalArgumentException(NLS.fmt("Not correct AVA value: {0}", new String(buf)));
    }
  }

  /**
   * Long-form lengths read extra bytes from buff and move pos past them.
   */
  private int getLength(int lengthTag, byte buff[]) throws IllegalArgumentException {
    int n = lengthTag;
    // Short form: a length byte below 0x80 is the length itself, e.g. 0x05 gives 5.
    if ((n & 0x080) == 0x000) {
      return n; // Short form
    } else {
      // Long form: the low 7 bits give the number of length bytes that follow, e.g. 0x82 0x01 0x00
      // gives 0x0100 = 256. 0x80 alone means indefinite length and returns -1.
      n &= 0x07f;
      if (n == 0) {
        return -1;
      }
      if (n < 0 || n > 4) {
        // I assume 4 byte lenght tag is enough ...
        // longer means that indefinite length encoding is used
        // or incorrect DER encoding. ( length of data is
        // to long to treat in memory)
        throw new IllegalArgumentException(NLS.fmt(
            "DerValue.getLength(): lengthTag={0}, ", Integer.toString(n)) +
            (n < 0 ? "incorrect DER encoding." : "too big."));
      }

      // Bytes are taken most significant first, with each one shifting the earlier bytes left by 8
      // bits.
      int newn = 0;
      while (n > 0) {
        newn <<= 8;
        newn += 0xff & buff[pos++];  // bytes go in one by one
        n--;
      }
      return newn;
    }
  }

  public byte[] getDataBytes() {
    return data;
  }

  public byte[] toByteArray() {
    // Output is the tag, the length (one byte below 128, else long form), then the content; tag
    // 0x0C with 3 content bytes gives 5 bytes.
    int lenBytes = 0;
    if (length >= 0x80) {
      for (int l = length; l != 0; l >>>= 8) {
        lenBytes++;
      }
    }
    byte[] answer = new byte[length + 2 + lenBytes];

    answer[0] = tag;
    if (lenBytes == 0) {
      answer[1] = (byte) length;
    } else {
      answer[1] = (byte) (0x80 | lenBytes);
      for (int i = 0; i < lenBytes; i++) {
        answer[1 + lenBytes - i] = (byte) (length >>> (8 * i));
      }
    }
    if (length > 0) {
      System.arraycopy(data, 0, answer, 2 + lenBytes, length);
    }
    return answer;
  }

  /**
   * Only UTF8String (0x0C) and PrintableString (22) count as strings; any other tag returns false.
   */
  public boolean isDerString() {
    switch (tag) {
      case tag_UTF8String:
      case tag_PrintableString:
        return true;
      default:
        return false;
    }
  }

  // Return true if ch is in set A-Za-z0-9'()*+,-./:=? or space.
  public static boolean isPrintableStringChar(char ch) {
    if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
        (ch >= '0' && ch <= '9'))
      return true;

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
      default:
        return false;
    }
  }
}
