/*
 * Checks that DigestedInputStream compares the digest of the data with the expected value once the
 * declared size has been read. The check must ignore bytes already in the digest. A mismatch must
 * fail the read that reaches the size, and every later read must fail too.
 */
package com.zalnoren.mbs.impl.framework.module.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.junit.Test;

public class DigestedInputStreamTest {

  /**
   * The declared size passed in is the data length, so the check fires on the read that delivers
   * the last byte.
   */
  private static InputStream stream(byte[] data, byte[] expected) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update((byte) 1); // left over from an earlier use: must not count
    return new DigestedInputStream(new ByteArrayInputStream(data), new MessageDigest[] {md}, new byte[][] {expected}, data.length);
  }

  @Test
  public void entryMustMatchItsDigestWhenItsSizeIsRead() throws Exception {
    byte[] data = "class bytes of a signed entry".getBytes("UTF-8");
    // The expected digest is computed over the data alone, without the extra byte that stream puts
    // into its digest.
    byte[] good = MessageDigest.getInstance("SHA-256").digest(data);

    InputStream in = stream(data, good);
    byte[] buf = new byte[data.length];
    // Array read, single-byte read, skip and a final array read each go through a different path,
    // and all of their bytes must be digested: 5 + 1 + 4 + (length - 10) covers the whole entry.
    assertEquals(5, in.read(buf, 0, 5));
    assertEquals(data[5], (byte) in.read());
    assertEquals(4, in.skip(4));
    assertEquals(data.length - 10, in.read(buf, 10, data.length - 10));
    assertEquals(-1, in.read());

    byte[] bad = good.clone();
    bad[0] ^= 1;
    in = stream(data, bad);
    // The first 10 bytes come back normally because the check runs only once the size is reached.
    assertEquals(10, in.read(buf, 0, 10));
    try {
      // the read that reaches the size checks, without waiting for the end of the stream
      in.read(buf, 10, data.length - 10);
      fail("wrong digest accepted");
    } catch (IOException expected) {
    }
    // After a failed check the stream keeps failing instead of returning -1 as if the entry had
    // ended cleanly.
    try {
      in.read();
      fail("read after a failed check");
    } catch (IOException expected) {
    }
  }
}
