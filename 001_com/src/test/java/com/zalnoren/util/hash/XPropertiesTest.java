/*
 * Tests saving and loading XProperties. Values of several types are saved, loaded into another
 * instance and read back. Damaged or foreign data must be refused and leave the table as it was.
 */
package com.zalnoren.util.hash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

public class XPropertiesTest {

  /**
   * The key carries the string and its bytes in the default charset.
   */
  private static Key key(String s) {
    return new Key(s, s.getBytes());
  }

  private static byte[] save(XProperties p) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.save(out);
    return out.toByteArray();
  }

  @Test
  public void stateFileRoundTripsKeysAndValues() throws Exception {
    XProperties p = new XProperties();
    p.put(key("nextBid"), "12");
    p.put(key("bid5"), "file:/b.jar1#0".getBytes());
    // The buffer is changed after put, and the load gives "a$b$", so save takes the buffer's
    // content at save time.
    StringBuffer garbage = new StringBuffer("a$");
    p.put(key("garbage"), garbage);
    garbage.append("b$");
    p.put(new Key(null, "PERMISSIONS$loc".getBytes()), "perm1$perm2");
    p.put(key("bid7"), new byte[] {'4', '2'});
    // levels are rewritten in place in the array get0 returns
    ((byte[]) p.get0(key("bid7")))[0] = '5';

    XProperties q = new XProperties();
    q.put(key("stale"), "x");
    // Loading replaces the whole content: the stale entry is gone and only the five saved entries
    // remain.
    assertTrue(q.load(new ByteArrayInputStream(save(p))));
    assertEquals(5, q.size());
    assertNull(q.get(key("stale")));
    assertEquals("12", q.get(key("nextBid")));
    assertArrayEquals("file:/b.jar1#0".getBytes(), (byte[]) q.get0(key("bid5")));
    assertEquals("a$b$", q.get(key("garbage")));
    assertEquals("perm1$perm2", q.get(new Key(null, "PERMISSIONS$loc".getBytes())));
    // The '5' written in place before saving survived the round trip.
    assertEquals("52", q.get(key("bid7")));
    int bids = 0;
    // The loop walks the keys through the enumeration and counts those whose string starts with
    // bid.
    for (Enumeration e = q.keys(); e.hasMoreElements();) {
      Key k = (Key) e.nextElement();
      if (k.s.startsWith("bid")) {
        bids++;
      }
    }
    assertEquals(2, bids);
    assertNotNull(q.remove(key("nextBid")));
    assertNull(q.get(key("nextBid")));
  }

  @Test
  public void damagedStateFileIsRefusedAndContentKept() throws Exception {
    XProperties p = new XProperties();
    p.put(key("nextBid"), "3");
    p.put(key("bid1"), "loc1#0".getBytes());
    byte[] data = save(p);

    XProperties q = new XProperties();
    q.put(key("kept"), "1");
    // Cutting the last 3 bytes makes the load return false.
    assertFalse(q.load(new ByteArrayInputStream(Arrays.copyOf(data, data.length - 3))));
    byte[] flipped = data.clone();
    // A single flipped bit at offset 12 is detected as well.
    flipped[12] ^= 1;
    assertFalse(q.load(new ByteArrayInputStream(flipped)));
    // Plain key=value text is not the saved format and is refused.
    assertFalse(q.load(new ByteArrayInputStream("nextBid=3\n".getBytes())));
    // After three refused loads the table still holds only its earlier entry.
    assertEquals(1, q.size());
    assertEquals("1", q.get(key("kept")));
  }
}
