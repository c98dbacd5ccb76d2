package com.zalnoren.util.hash;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache holding at most maxSize entries; when full, putting a new key drops the entry used
 * least recently.
 */
public class LRUCache<K, V> {

  private final LinkedHashMap<K, V> map;

  public LRUCache(final int maxSize) {
    // The true argument orders entries by access, so get also refreshes an entry and the eldest is
    // the least recently used.
    map = new LinkedHashMap<K, V>(16, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
      }
    };
  }

  public synchronized V get(Object key) {
    return map.get(key);
  }

  public synchronized V put(K key, V value) {
    return map.put(key, value);
  }
}
