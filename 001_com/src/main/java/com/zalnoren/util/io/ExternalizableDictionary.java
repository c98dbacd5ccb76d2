package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable that writes itself to a stream and reads itself back. Keys and values may be
 * Strings or nested Dictionaries (read back as ExternalizableDictionary).
 * <p>
 * Format (big-endian): int entry count, then key and value of each entry, each one a tag byte
 * (0 String: int length and UTF-8 bytes follow; 1 Dictionary: written the same way, nested).
 */
public class ExternalizableDictionary extends Hashtable implements Externalizable {

  private static final int STRING = 0;
  private static final int DICTIONARY = 1;

  public ExternalizableDictionary() {
  }

  public ExternalizableDictionary(int capacity) {
    super(capacity);
  }

  public synchronized void writeObject(OutputStream out) throws Exception {
    DataOutputStream dos = new DataOutputStream(out);
    write(this, dos);
    // The flush reaches the underlying stream, which is left open.
    dos.flush();
  }

  /** Adds the entries read from in; the stream is not closed. */
  public synchronized void readObject(InputStream in) throws Exception {
    read(this, new DataInputStream(in));
  }

  private static void write(Dictionary d, DataOutputStream out) throws IOException {
    out.writeInt(d.size());
    // Entries follow the table's enumeration order, so two equal tables may be written in
    // different orders.
    for (Enumeration e = d.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      writeElement(key, out);
      writeElement(d.get(key), out);
    }
  }

  private static void writeElement(Object o, DataOutputStream out) throws IOException {
    if (o instanceof String) {
      byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
      out.write(STRING);
      out.writeInt(b.length);
      out.write(b);
    } else if (o instanceof Dictionary) {
      out.write(DICTIONARY);
      write((Dictionary) o, out);
    } else {
      // Only the two tagged types can be read back, so any other type fails the whole write,
      // possibly after part of it is already on the stream.
      throw new IOException("Cannot write " + (o == null ? null : o.getClass().getName()));
    }
  }

  private static void read(ExternalizableDictionary d, DataInputStream in) throws IOException {
    // A count of zero or less reads no entries.
    for (int n = in.readInt(); n-- > 0;) {
      Object key = readElement(in);
      Object value = readElement(in);
      // Hashtable.put, since subclasses may refuse put from outside
      d.putEntry(key, value);
    }
  }

  private static Object readElement(DataInputStream in) throws IOException {
    // The tag is unsigned, so a high byte is reported as a value from 128 to 255. At end of stream
    // this throws EOFException.
    int tag = in.readUnsignedByte();
    if (tag == STRING) {
      int len = in.readInt();
      // A negative length would make the array allocation throw; it is reported as an IOException
      // instead.
      if (len < 0) {
        throw new IOException("Bad length " + len);
      }
      byte[] b = new byte[len];
      in.readFully(b);
      return new String(b, StandardCharsets.UTF_8);
    } else if (tag == DICTIONARY) {
      ExternalizableDictionary d = new ExternalizableDictionary();
      read(d, in);
      return d;
    }
    throw new IOException("Bad element tag " + tag);
  }

  private void putEntry(Object key, Object value) {
    super.put(key, value);
  }
}
