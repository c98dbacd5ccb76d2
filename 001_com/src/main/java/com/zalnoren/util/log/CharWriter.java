package com.zalnoren.util.log;

import java.io.Writer;

/**
 * Collects written characters; flush() moves them to {@link #chars}, an array of exactly the
 * collected length, which the reader takes and clears.
 */
final class CharWriter extends Writer {

  public char[] chars;

  private char[] buf = new char[1024];
  private int count;

  public CharWriter() {
  }

  public void write(char[] cbuf, int off, int len) {
    if (count + len > buf.length) {
      // Growing to at least double the size keeps repeated small writes at amortized linear
      // copying cost.
      char[] tmp = new char[Math.max(count + len, buf.length * 2)];
      System.arraycopy(buf, 0, tmp, 0, count);
      buf = tmp;
    }
    System.arraycopy(cbuf, off, buf, count, len);
    count += len;
  }

  /** Appends the characters written since the last flush to chars. */
  public void flush() {
    // Unflushed characters are appended to any chars the reader has not taken yet.
    int old = chars == null ? 0 : chars.length;
    char[] res = new char[old + count];
    if (old > 0) {
      System.arraycopy(chars, 0, res, 0, old);
    }
    System.arraycopy(buf, 0, res, old, count);
    chars = res;
    count = 0;
  }

  public void close() {
    flush();
  }
}
