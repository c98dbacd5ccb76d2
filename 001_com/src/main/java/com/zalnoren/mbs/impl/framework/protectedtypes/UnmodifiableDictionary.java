/*
 * A read-only Dictionary view that forwards every query to the wrapped dictionary and throws
 * UnsupportedOperationException from put and remove. The contents can still change through the
 * original reference, and those changes show through this view.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

import java.util.Dictionary;
import java.util.Enumeration;

public class UnmodifiableDictionary<K,V> extends Dictionary<K,V> {
    private Dictionary<K, V> dictionary;

    public UnmodifiableDictionary(Dictionary<K,V> dictionary) {
        this.dictionary = dictionary;
    }

    public Enumeration<V> elements() {
        return this.dictionary.elements();
    }

    public V get(Object key) {
        return this.dictionary.get(key);
    }

    public boolean isEmpty() {
        return this.dictionary.isEmpty();
    }

    public Enumeration<K> keys() {
        return this.dictionary.keys();
    }

    public V put(K key, V value) {
        throw new UnsupportedOperationException("Cannot remove a property from the manifest!");
    }

    public V remove(Object key) {
        throw new UnsupportedOperationException("Cannot remove a property from the manifest!");
    }

    public int size() {
        return this.dictionary.size();
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers compare by their inner dictionaries. Any other non-null object is compared
        // with the inner dictionary directly, and hashCode delegates the same way to stay
        // consistent with this.
        return obj instanceof UnmodifiableDictionary ?
                this.dictionary.equals(((UnmodifiableDictionary<?, ?>)obj).dictionary) : obj != null && this.dictionary.equals(obj);
    }

    @Override
    public int hashCode() {
        return this.dictionary.hashCode();
    }

    @Override
    public String toString() {
        return this.dictionary.toString();
    }
}
