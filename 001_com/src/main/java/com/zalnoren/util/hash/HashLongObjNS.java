package com.zalnoren.util.hash;

/**
 * A long to Object hash table with open addressing (linear probing), not synchronized. The
 * arrays are public so that callers may iterate them: a slot is empty when its value is null,
 * and count is the number of entries. A null value cannot be stored; putting null removes the
 * key.
 */
public class HashLongObjNS {

  public long[] keys;
  public Object[] values;
  public int count;

  /** count above which the table grows (3/4 of its length) */
  private int limit;

  public HashLongObjNS() {
    this(16);
  }

  public HashLongObjNS(int capacity) {
    int len = 4;
    while (len * 3 / 4 < capacity) {
      len <<= 1;
    }
    keys = new long[len];
    values = new Object[len];
    limit = len * 3 / 4;
  }

  /** Creates a table with the entries of copy. */
  public HashLongObjNS(HashLongObjNS copy) {
    // The arrays are cloned, so later puts and removes on either table do not affect the other.
    // The value objects themselves are shared.
    keys = copy.keys.clone();
    values = copy.values.clone();
    count = copy.count;
    limit = copy.limit;
  }

  private static int index(long key, int mask) {
    // The long is folded to 32 bits by xoring its halves before mixing, so keys that differ only
    // in the high word still spread.
    int h = (int) (key ^ (key >>> 32)) * 0x9E3779B9;
    return (h ^ (h >>> 16)) & mask;
  }

  public Object get(long key) {
    int mask = keys.length - 1;
    for (int i = index(key, mask); values[i] != null; i = (i + 1) & mask) {
      if (keys[i] == key) {
        return values[i];
      }
    }
    return null;
  }

  /** Returns the previous value of key, or null. */
  public Object put(long key, Object value) {
    if (value == null) {
      return remove(key);
    }
    int mask = keys.length - 1;
    int i = index(key, mask);
    for (; values[i] != null; i = (i + 1) & mask) {
      if (keys[i] == key) {
        Object old = values[i];
        values[i] = value;
        return old;
      }
    }
    // Growth happens only for a new key. The put is retried because slot i was found in the old
    // arrays.
    if (count >= limit) {
      rehash(keys.length << 1);
      return put(key, value);
    }
    keys[i] = key;
    values[i] = value;
    count++;
    return null;
  }

  /** Returns the removed value, or null if key was not present. */
  public Object remove(long key) {
    int mask = keys.length - 1;
    int i = index(key, mask);
    for (; values[i] != null; i = (i + 1) & mask) {
      if (keys[i] == key) {
        break;
      }
    }
    Object old = values[i];
    if (old == null) {
      return null;
    }
    // shift back the entries of the probe run that follows, so that no lookup stops at the hole
    for (int j = (i + 1) & mask; values[j] != null; j = (j + 1) & mask) {
      int k = index(keys[j], mask);
      // Example with length 8: after removing at i=2, an entry at j=4 whose home is 3 stays, since
      // 3 lies in (2,4]. An entry whose home is 1 moves back to slot 2.
      if (i <= j ? (i < k && k <= j) : (i < k || k <= j)) {
        continue;
      }
      keys[i] = keys[j];
      values[i] = values[j];
      i = j;
    }
    keys[i] = 0;
    values[i] = null;
    count--;
    return old;
  }

  public void removeAll() {
    // The array length is kept, so a table that grew stays that large.
    for (int i = values.length; i-- > 0;) {
      keys[i] = 0;
      values[i] = null;
    }
    count = 0;
  }

  public int size() {
    return count;
  }

  private void rehash(int len) {
    long[] oldKeys = keys;
    Object[] oldValues = values;
    keys = new long[len];
    values = new Object[len];
    limit = len * 3 / 4;
    int mask = len - 1;
    for (int t = oldValues.length; t-- > 0;) {
      if (oldValues[t] != null) {
        int i = index(oldKeys[t], mask);
        while (values[i] != null) {
          i = (i + 1) & mask;
        }
        keys[i] = oldKeys[t];
        values[i] = oldValues[t];
      }
    }
  }
}
