package com.zalnoren.util.protectedtypes;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Protected wrapper of java.util.Dictionary. This wrapper is read only but it
 * proxies all read operations to the underlying <code>Dictionary</code>
 * instance
 */
public class ReadOnlyDictionary<K, V> extends Dictionary<K, V> {

  /**
   * This holds a reference, not a copy, so changes made through the original dictionary show
   * through this wrapper.
   */
  private Dictionary<K, V> dictionary;

  /**
   * Constructs instance of <code>ReadOnlyDictionary</code> for a concrete
   * <code>Dictionary</code> instance. All methods which inforces update
   * operation to the <code>ReadOnlyDictionary</code> will throw
   * <code>UnsupportedOperationException</code>.
   * 
   * @param dictionary
   *          the <code>Dictionary</code> instance for which this object means
   */
  public ReadOnlyDictionary(Dictionary<K, V> dictionary) {
    this.dictionary = dictionary;
  }

  public Enumeration<V> elements() {
    return dictionary.elements();
  }

  public V get(Object key) {
    return dictionary.get(key);
  }

  public boolean isEmpty() {
    return dictionary.isEmpty();
  }

  public Enumeration<K> keys() {
    return dictionary.keys();
  }

  public V put(K key, V value) {
    throw new UnsupportedOperationException("Dictionary is read only");
  }

  public V remove(Object value) {
    throw new UnsupportedOperationException("Dictionary is read only");
  }

  public int size() {
    return dictionary.size();
  }

  public boolean equals(Object other) {
    // Two wrappers are compared by what they wrap, so wrappers over equal dictionaries are equal.
    if (other instanceof ReadOnlyDictionary){
      return this.dictionary.equals(((ReadOnlyDictionary)other).dictionary);
    }
    // A plain dictionary compares equal to a wrapper over it, but the reverse depends on that
    // dictionary's own equals, so the relation may not be symmetric.
    return other == null ? false : dictionary.equals(other);
  }

  /**
   * Using the wrapped dictionary's hash code keeps this consistent with equals.
   */
  public int hashCode() {
    return dictionary.hashCode();
  }
  
  public String toString() {
    return dictionary.toString();
  }
}
