/*
 * Makes get, put, remove, removeAll and size synchronized on this object, so each of these calls
 * completes before another starts.
 */
package com.zalnoren.util.hash;

/**
 * The synchronized variant of {@link HashLongObjNS}.
 */
public class HashLongObjS extends HashLongObjNS {

  public HashLongObjS(int capacity) {
    super(capacity);
  }

  public synchronized Object get(long key) {
    return super.get(key);
  }

  public synchronized Object put(long key, Object value) {
    return super.put(key, value);
  }

  public synchronized Object remove(long key) {
    return super.remove(key);
  }

  /**
   * Clearing under the lock means no other of these calls sees a partly cleared table.
   */
  public synchronized void removeAll() {
    super.removeAll();
  }

  public synchronized int size() {
    return super.size();
  }
}
