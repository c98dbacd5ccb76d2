/*
 * Makes get, put and remove synchronized on this object, so those calls from different threads do
 * not interleave.
 */
package com.zalnoren.util.hash;

/**
 * The synchronized variant of {@link HashIntObjNS}.
 */
public class HashIntObjS extends HashIntObjNS {

  public HashIntObjS(int capacity) {
    super(capacity);
  }

  public synchronized Object get(int key) {
    return super.get(key);
  }

  public synchronized Object put(int key, Object value) {
    return super.put(key, value);
  }

  public synchronized Object remove(int key) {
    return super.remove(key);
  }
}
