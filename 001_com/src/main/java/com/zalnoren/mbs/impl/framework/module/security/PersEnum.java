package com.zalnoren.mbs.impl.framework.module.security;

import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Enumerates the permissions of all permission collections of a {@link PPermissionCollection}.
 * The collections are taken when the enumeration is created.
 */
class PersEnum implements Enumeration {
  private final Object[] collections;
  private int index = 0;
  private Enumeration current = null;

  PersEnum(HashMap collections) {
    // The collections are copied now; collections added to the map later are not enumerated.
    this.collections = collections.values().toArray();
  }

  public boolean hasMoreElements() {
    // Moves past exhausted and empty collections until one has an element or none are left.
    while (current == null || !current.hasMoreElements()) {
      if (index == collections.length) {
        return false;
      }
      current = ((PermissionCollection) collections[index++]).elements();
    }
    return true;
  }

  public Object nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    return current.nextElement();
  }
}
