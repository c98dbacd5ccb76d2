package com.zalnoren.util.hash;

/**
 * Key of an {@link XProperties} entry: its bytes (the stored form) and, when known, the same key
 * as a String. Keys are equal when their bytes are equal.
 */
public class Key {

  public final String s;
  public final byte[] bytes;

  public Key(String s, byte[] bytes) {
    this.s = s;
    this.bytes = bytes;
  }

  /** Returns true when a and b hold the same bytes (or are both null). */
  public static boolean compare(byte[] a, byte[] b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.length != b.length) {
      return false;
    }
    for (int i = a.length; i-- > 0;) {
      if (a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public boolean equals(Object o) {
    // Only the bytes decide equality. s is ignored, so keys with equal bytes but different or null
    // strings are equal.
    return o instanceof Key && compare(bytes, ((Key) o).bytes);
  }

  public int hashCode() {
    int h = 0;
    for (int i = 0; i < bytes.length; i++) {
      // Hashes the bytes only, consistent with equals.
      h = 31 * h + bytes[i];
    }
    return h;
  }
}
