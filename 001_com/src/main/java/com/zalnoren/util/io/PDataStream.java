/*
 * Static big-endian reads and writes of primitives on plain streams. readLong builds on readInt,
 * which builds on read, so a stream that ends mid-value throws EOFException. Writes emit the high
 * byte first.
 */
package com.zalnoren.util.io;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian primitive I/O on plain streams, in the format of java.io.DataInput/DataOutput.
 */
public final class PDataStream {

  private PDataStream() {
  }

  private static int read(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException();
    }
    return b;
  }

  public static int readInt(InputStream in) throws IOException {
    // Operands are evaluated left to right, so the first byte read lands highest: bytes 01 02 03
    // 04 give 0x01020304.
    return read(in) << 24 | read(in) << 16 | read(in) << 8 | read(in);
  }

  public static long readLong(InputStream in) throws IOException {
    // The mask keeps a low half like 0xFFFFFFFF from sign-extending to -1 and wiping the high
    // half.
    return ((long) readInt(in) << 32) | (readInt(in) & 0xffffffffL);
  }

  public static void writeShort(short v, OutputStream out) throws IOException {
    out.write(v >>> 8 & 0xff);
    out.write(v & 0xff);
  }

  public static void writeInt(int v, OutputStream out) throws IOException {
    // No mask is needed: OutputStream.write keeps only the low 8 bits.
    out.write(v >>> 24);
    out.write(v >>> 16 & 0xff);
    out.write(v >>> 8 & 0xff);
    out.write(v & 0xff);
  }

  public static void writeLong(long v, OutputStream out) throws IOException {
    writeInt((int) (v >>> 32), out);
    writeInt((int) v, out);
  }

  /** Writes s as DataOutputStream.writeUTF does: a 2-byte length, then modified UTF-8. */
  public static void writeUTF(String s, OutputStream out) throws IOException {
    new DataOutputStream(out).writeUTF(s);
  }
}
