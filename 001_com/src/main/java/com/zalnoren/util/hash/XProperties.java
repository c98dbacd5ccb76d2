package com.zalnoren.util.hash;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A persistent table of {@link Key} to value, the format of the storage state files. Values may
 * be put as byte[], String or StringBuffer; they are kept as given (a byte[] or StringBuffer
 * changed later is saved with its current content) and stored as bytes.
 * <p>
 * File format (big-endian): int MAGIC, int entry count, then per entry int key length, key bytes,
 * int value length, value bytes; at the end a long CRC32 of everything before it. Strings are
 * stored as UTF-8.
 */
public class XProperties {

  private static final int MAGIC = 0x58505231; // "XPR1"

  private final Map<Key, Object> table = new HashMap<Key, Object>();

  public XProperties() {
  }

  /** Returns the value as a String, or null. */
  public synchronized Object get(Key key) {
    // A byte[] is decoded as UTF-8 on every call. String and StringBuffer values go through
    // toString.
    Object v = table.get(key);
    if (v instanceof byte[]) {
      return new String((byte[]) v, StandardCharsets.UTF_8);
    }
    return v != null ? v.toString() : null;
  }

  /**
   * Returns the value as byte[], or null. The array is the stored one, so changing its bytes
   * changes the value.
   */
  public synchronized Object get0(Key key) {
    Object v = table.get(key);
    if (v == null || v instanceof byte[]) {
      return v;
    }
    // The value is converted once and stored back as bytes, so later calls return the same array.
    // A StringBuffer put earlier no longer tracks its changes.
    byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
    table.put(key, b);
    return b;
  }

  /** Puts a byte[], String or StringBuffer value; returns the previous value or null. */
  public synchronized Object put(Key key, Object value) {
    if (!(value instanceof byte[] || value instanceof String || value instanceof StringBuffer)) {
      throw new IllegalArgumentException("Unsupported value: " + value);
    }
    return table.put(key, value);
  }

  public synchronized Object remove(Object key) {
    return table.remove(key);
  }

  public synchronized void clear() {
    table.clear();
  }

  /** Enumerates the keys of a snapshot, so the table may be changed while enumerating. */
  public synchronized Enumeration keys() {
    return Collections.enumeration(new ArrayList<Key>(table.keySet()));
  }

  public synchronized int size() {
    return table.size();
  }

  /**
   * Replaces the content with the entries read from in, and closes in. Returns false, leaving
   * the content unchanged, when the data is not a complete, intact table.
   */
  public boolean load(InputStream in) throws IOException {
    byte[] data;
    try {
      data = in.readAllBytes();
    } finally {
      in.close();
    }
    // 16 bytes is the minimum: the magic, the count and the CRC. An empty table's file is exactly
    // that size.
    if (data.length < 16 || readInt(data, 0) != MAGIC) {
      return false;
    }
    CRC32 crc = new CRC32();
    // The CRC covers everything but its own last 8 bytes and is checked before any entry is
    // parsed.
    crc.update(data, 0, data.length - 8);
    if (crc.getValue() != readLong(data, data.length - 8)) {
      return false;
    }
    int end = data.length - 8;
    // n comes from the file. A count that is too high makes readBytes return null, and one that is
    // too low leaves pos short of end.
    int n = readInt(data, 4);
    Map<Key, Object> read = new HashMap<Key, Object>();
    int pos = 8;
    for (int i = 0; i < n; i++) {
      byte[] k = readBytes(data, pos, end);
      if (k == null) {
        return false;
      }
      // The 4 is the length prefix.
      pos += 4 + k.length;
      byte[] v = readBytes(data, pos, end);
      if (v == null) {
        return false;
      }
      pos += 4 + v.length;
      // Keys read back carry a UTF-8 decoded string form. Values are kept as byte[].
      read.put(new Key(new String(k, StandardCharsets.UTF_8), k), v);
    }
    if (pos != end) {
      return false;
    }
    // Swaps the content in one step under the lock, so readers never see a partly loaded table.
    // Every earlier return leaves the content untouched.
    synchronized (this) {
      table.clear();
      table.putAll(read);
    }
    return true;
  }

  /** Writes all entries to out; out is flushed, not closed. */
  public synchronized void save(OutputStream out) throws IOException {
    // The whole file is built in memory first, so the CRC can be computed over it and out receives
    // it in one write.
    ByteArrayOutputStream buf = new ByteArrayOutputStream(64 + table.size() * 48);
    DataOutputStream dos = new DataOutputStream(buf);
    dos.writeInt(MAGIC);
    dos.writeInt(table.size());
    for (Map.Entry<Key, Object> e : table.entrySet()) {
      byte[] k = e.getKey().bytes;
      Object v = e.getValue();
      byte[] vb = v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
      dos.writeInt(k.length);
      dos.write(k);
      dos.writeInt(vb.length);
      dos.write(vb);
    }
    dos.flush();
    // The CRC covers the magic, the count and all entries written so far, then is appended after
    // them.
    CRC32 crc = new CRC32();
    crc.update(buf.toByteArray());
    dos.writeLong(crc.getValue());
    buf.writeTo(out);
    out.flush();
  }

  private static byte[] readBytes(byte[] data, int pos, int end) {
    // There must be room for the 4-byte length prefix before the CRC starts.
    if (pos + 4 > end) {
      return null;
    }
    int len = readInt(data, pos);
    // Writing the check as end - pos - 4 keeps a huge len from overflowing, which pos + 4 + len
    // could do.
    if (len < 0 || len > end - pos - 4) {
      return null;
    }
    byte[] b = new byte[len];
    System.arraycopy(data, pos + 4, b, 0, len);
    return b;
  }

  private static int readInt(byte[] b, int pos) {
    // Big-endian, matching DataOutputStream.writeInt in save.
    return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
  }

  private static long readLong(byte[] b, int pos) {
    // The low word is masked so its sign bit does not spread into the high 32 bits.
    return ((long) readInt(b, pos) << 32) | (readInt(b, pos + 4) & 0xffffffffL);
  }
}
