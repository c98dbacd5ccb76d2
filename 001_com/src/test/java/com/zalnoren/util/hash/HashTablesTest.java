/*
 * Exercises the primitive-keyed and object-keyed hash tables. Tables start small so that many
 * growths happen while they are filled, then some entries are removed. The results are checked
 * against expected contents. Some tests also scan the raw key and value arrays, to check that
 * removed slots are left empty and every filled slot holds a matching pair. Missing keys are
 * checked too: the long-object table returns null, while the object-to-primitive tables throw
 * NoSuchElementException, or return -1 in the lenient form.
 */
package com.zalnoren.util.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;

public class HashTablesTest {

  @Test
  public void longObjGrowsRemovesAndKeepsNullSlotsEmpty() {
    // Capacity 2 forces repeated growth over the 600 inserts, and ref is a HashMap holding the
    // expected contents.
    HashLongObjNS t = new HashLongObjS(2);
    Map<Long, Object> ref = new HashMap<Long, Object>();
    for (long k = 0; k < 600; k++) {
      long key = k * 1024 + (k % 3) * 0x100000000L;
      assertNull(t.put(key, "v" + key));
      ref.put(key, "v" + key);
    }
    assertEquals("v3072", t.put(3072, "x"));
    ref.put(3072L, "x");
    HashLongObjNS snapshot = new HashLongObjNS(t);
    for (long k = 0; k < 600; k += 2) {
      long key = k * 1024 + (k % 3) * 0x100000000L;
      assertEquals(ref.remove(key), t.remove(key));
    }
    assertNull(t.remove(-5));
    // Putting null returns the old value and removes the key, so the size drops as it does for
    // ref.
    assertEquals("x", t.put(3072, null));
    ref.remove(3072L);
    assertEquals(ref.size(), t.size());
    int seen = 0;
    // Only slots with a non-null value count as occupied, and each must pair with its key as in
    // ref.
    for (int i = 0; i < t.keys.length; i++) {
      if (t.values[i] != null) {
        seen++;
        assertEquals(ref.get(t.keys[i]), t.values[i]);
      }
    }
    assertEquals(ref.size(), seen);
    for (Map.Entry<Long, Object> e : ref.entrySet()) {
      assertEquals(e.getValue(), t.get(e.getKey()));
    }
    assertEquals(600, snapshot.count);
    assertEquals("v0", snapshot.get(0));
    t.removeAll();
    assertEquals(0, t.size());
    assertNull(t.get(1));
  }

  @Test
  public void intObjGrowsAndRemoves() {
    // Capacity 3, with keys that are negative and positive multiples of 64.
    HashIntObjNS t = new HashIntObjS(3);
    for (int k = -300; k < 300; k++) {
      t.put(k * 64, Integer.valueOf(k));
    }
    for (int k = -300; k < 300; k += 3) {
      assertEquals(Integer.valueOf(k), t.remove(k * 64));
    }
    for (int k = -300; k < 300; k++) {
      assertEquals(k % 3 == 0 ? null : Integer.valueOf(k), t.get(k * 64));
    }
    int seen = 0;
    for (int i = 0; i < t.values.length; i++) {
      if (t.values[i] != null) {
        seen++;
        assertEquals(t.keys[i], ((Integer) t.values[i]).intValue() * 64);
      }
    }
    assertEquals(400, seen);
  }

  @Test
  public void objIntGrowsRemovesAndReportsMissingKeys() {
    HashObjIntNS t = new HashObjIntNS();
    for (int k = 0; k < 500; k++) {
      assertNull(t.put("k" + k, k));
    }
    assertEquals(Integer.valueOf(7), t.put("k7", 70));
    // Removing the even keys leaves 250, including k7 with its replaced value 70.
    for (int k = 0; k < 500; k += 2) {
      t.remove("k" + k);
    }
    assertEquals(250, t.size());
    assertEquals(70, t.get("k7"));
    // A separate String object is found, so lookups use equals rather than identity.
    assertTrue(t.containsKey(new String("k499")));
    assertFalse(t.containsKey("k498"));
    try {
      t.get("k498");
      fail("absent key");
    } catch (NoSuchElementException expected) {
    }
    int seen = 0;
    for (int i = 0; i < t.keys.length; i++) {
      if (t.keys[i] != null) {
        seen++;
      }
    }
    assertEquals(250, seen);
    t.removeAll();
    assertEquals(0, t.size());

    // Built with false, the table returns -1 for a missing key instead of throwing, and a stored 0
    // still reads back as 0.
    HashObjIntNS lenient = new HashObjIntNS(50, false);
    assertEquals(-1, lenient.get("a"));
    lenient.put("a", 0);
    assertEquals(0, lenient.get("a"));
  }

  @Test
  public void objLongGrowsAndRemoves() {
    // A capacity of 2 again forces growth. Every fifth key is removed, 60 in all, and remove
    // returns the old value boxed as a Long.
    HashObjLongNS t = new HashObjLongNS(2);
    for (long k = 0; k < 300; k++) {
      t.put("/root" + k + "/", 1000 + k);
    }
    for (long k = 0; k < 300; k += 5) {
      assertEquals(Long.valueOf(1000 + k), t.remove("/root" + k + "/"));
    }
    for (long k = 1; k < 300; k++) {
      if (k % 5 != 0) {
        assertEquals(1000 + k, t.get("/root" + k + "/"));
      }
    }
    try {
      t.get("/root5/");
      fail("removed key");
    } catch (NoSuchElementException expected) {
    }
  }
}
