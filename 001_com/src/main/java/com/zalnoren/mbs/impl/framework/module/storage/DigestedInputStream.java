package com.zalnoren.mbs.impl.framework.module.storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checks a signed jar entry while it is read: every byte goes into the digests, and when size
 * bytes have been read (or the stream ends) each digest must equal its expected value. Otherwise
 * that read, and every later one, throws an IOException.
 */
public class DigestedInputStream extends FilterInputStream {

  private final MessageDigest[] digests;
  private final byte[][] expected;
  private final int size;
  private int count;
  private boolean checked;
  private IOException failure;

  /**
   * @param size the length of the entry, or -1 to check only at the end of the stream
   */
  public DigestedInputStream(InputStream in, MessageDigest[] digests, byte[][] expected, int size) {
    super(in);
    this.digests = digests;
    this.expected = expected;
    this.size = size;
    // Resets the digests so that state left from earlier use does not enter the check.
    for (int i = 0; i < digests.length; i++) {
      digests[i].reset();
    }
  }

  public int read() throws IOException {
    // A failure is sticky: every later read throws the same exception.
    if (failure != null) {
      throw failure;
    }
    int b = in.read();
    if (b == -1) {
      check();
    } else {
      for (int i = 0; i < digests.length; i++) {
        digests[i].update((byte) b);
      }
      counted(1);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (failure != null) {
      throw failure;
    }
    int n = in.read(b, off, len);
    if (n == -1) {
      check();
    } else if (n > 0) {
      for (int i = 0; i < digests.length; i++) {
        digests[i].update(b, off, n);
      }
      counted(n);
    }
    return n;
  }

  /** Skipped bytes are read, so that they are digested too. */
  public long skip(long n) throws IOException {
    // The buffer is at most 2048 bytes; for n <= 0 the loop does not run and 0 is returned.
    byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 2048)];
    long skipped = 0;
    while (skipped < n) {
      int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
      if (r == -1) {
        break;
      }
      skipped += r;
    }
    return skipped;
  }

  public boolean markSupported() {
    // Mark and reset would feed the same bytes into the digests twice.
    return false;
  }

  public void mark(int readlimit) {
  }

  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  private void counted(int n) throws IOException {
    count += n;
    // check has already passed, so these bytes lie beyond the signed size.
    if (checked) {
      // data after the verified length was not covered by the digest
      throw failure = new IOException("Entry is longer than its signed size " + size);
    }
    // With size -1 the check waits for the end of the stream.
    if (size >= 0 && count >= size) {
      check();
    }
  }

  private void check() throws IOException {
    if (checked) {
      return;
    }
    checked = true;
    for (int i = 0; i < digests.length; i++) {
      // expected[i] belongs to digests[i]; both arrays must be in the same order.
      if (!MessageDigest.isEqual(expected[i], digests[i].digest())) {
        throw failure = new IOException(digests[i].getAlgorithm() + " digest error: the entry does not match its signature");
      }
    }
  }
}
