package com.zalnoren.util.hash;

import java.util.NoSuchElementException;

/**
 * An Object to long hash table with open addressing (linear probing), not synchronized. Keys are
 * compared with equals(). The arrays are public so that callers may iterate them: a slot is
 * empty when its key is null. get() of an absent key throws NoSuchElementException.
 */
public class HashObjLongNS {

  public Object[] keys;
  public long[] values;
  private int count;

  /** count above which the table grows (3/4 of its length) */
  private int limit;

  public HashObjLongNS(int capacity) {
    int len = 4;
    while (len * 3 / 4 < capacity) {
      len <<= 1;
    }
    keys = new Object[len];
    values = new long[len];
    limit = len * 3 / 4;
  }

  private static int index(Object key, int mask) {
    // key must be non-null. Its hashCode is called, so a null key throws NullPointerException.
    int h = key.hashCode() * 0x9E3779B9;
    return (h ^ (h >>> 16)) & mask;
  }

  private int find(Object key) {
    int mask = keys.length - 1;
    for (int i = index(key, mask); keys[i] != null; i = (i + 1) & mask) {
      if (keys[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  public long get(Object key) {
    int i = find(key);
    if (i == -1) {
      // There is no non-strict mode here, so an absent key always throws.
      throw new NoSuchElementException(String.valueOf(key));
    }
    return values[i];
  }

  /** Returns the previous value of key as a Long, or null. */
  public Object put(Object key, long value) {
    int mask = keys.length - 1;
    int i = index(key, mask);
    for (; keys[i] != null; i = (i + 1) & mask) {
      if (keys[i].equals(key)) {
        long old = values[i];
        values[i] = value;
        return Long.valueOf(old);
      }
    }
    // Example: length 16 gives limit 12. The 13th distinct key first doubles the table to 32
    // (limit 24) and is then inserted.
    if (count >= limit) {
      rehash(keys.length << 1);
      return put(key, value);
    }
    keys[i] = key;
    values[i] = value;
    count++;
    return null;
  }

  /** Returns the removed value as a Long, or null if key was not present. */
  public Object remove(Object key) {
    int i = find(key);
    if (i == -1) {
      return null;
    }
    Object old = Long.valueOf(values[i]);
    int mask = keys.length - 1;
    // shift back the entries of the probe run that follows, so that no lookup stops at the hole
    for (int j = (i + 1) & mask; keys[j] != null; j = (j + 1) & mask) {
      int k = index(keys[j], mask);
      // Move the entry back only if its home slot k does not lie cyclically in (i, j]. Otherwise a
      // lookup from k would stop at the hole.
      if (i <= j ? (i < k && k <= j) : (i < k || k <= j)) {
        continue;
      }
      keys[i] = keys[j];
      values[i] = values[j];
      i = j;
    }
    keys[i] = null;
    values[i] = 0;
    count--;
    return old;
  }

  /**
   * Keys are already distinct, so each entry is placed at the first free slot from its home
   * without equals checks, and count is unchanged.
   */
  private void rehash(int len) {
    Object[] oldKeys = keys;
    long[] oldValues = values;
    keys = new Object[len];
    values = new long[len];
    limit = len * 3 / 4;
    int mask = len - 1;
    for (int t = oldKeys.length; t-- > 0;) {
      if (oldKeys[t] != null) {
        int i = index(oldKeys[t], mask);
        while (keys[i] != null) {
          i = (i + 1) & mask;
        }
        keys[i] = oldKeys[t];
        values[i] = oldValues[t];
      }
    }
  }
}
