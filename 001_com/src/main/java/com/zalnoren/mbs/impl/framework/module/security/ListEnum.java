/*
 * Adapts an Iterator to an Enumeration. When the last element is handed out, it decrements
 * ConditionalPermissionAdminImpl.cpiListShared once under MONITOR; the empty flag then keeps the
 * decrement from happening again.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import java.util.Enumeration;
import java.util.Iterator;

class ListEnum implements Enumeration {
  Iterator list;
  boolean empty = false;



  public ListEnum(Iterator iterator) {
    this.list = iterator;
  }

  public boolean hasMoreElements() {
    return !empty && list.hasNext();
  }

  public Object nextElement() {
    if (empty) {
      return null;
    }

    // Once the enumeration is empty, the early return means the iterator is never advanced past
    // its end.
    Object ne = list.next();

    if (!list.hasNext()) {
      synchronized (ConditionalPermissionAdminImpl.MONITOR) {
        //this may have already been done
        if (!empty) {
          empty = true;

          //release this enumerator's share of the CPI list
          ConditionalPermissionAdminImpl.cpiListShared--;
        }
      }
    }

    return ne;
  }


}
