/*
 * Read-only ArrayList handed to hooks: the public add, addAll and set methods always throw, and
 * package code fills it through add0 or the constructors. In BundleContext mode the elements are
 * EventEntry objects while callers see bundle contexts: iteration goes through BCIterator, lookups
 * compare each entry's context, and toArray returns null. In the other mode elements are returned
 * as stored. The immutable flag blocks remove(Object) and is passed on to BCIterator.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Class which is used to return ListenerInfo[] or BundleContext[] by the
 * hooks polling methods.
 *
 */
public class NonExpandableCollection extends ArrayList {
  ///return BundleContext[] or ListenerInfo[]
  final boolean returnBC;

  final boolean immutable;


  /**
   *
   * @param returnBC true if BundleContexts must be returned, otherwise ListenerInfos
   * @param immutable non-modifiable list if true
   */
  NonExpandableCollection(boolean returnBC, boolean immutable) {
      this.returnBC = returnBC;
      this.immutable = immutable;
  }

  /**
   * @param all initial elements
   * @param returnBC true if BundleContexts must be returned, otherwise ListenerInfos
   * @param immutable non-modifiable list if true
   */
  NonExpandableCollection(Object[] all, boolean returnBC, boolean immutable) {
      super(all.length);
      // Goes through super.addAll, since this class's addAll throws.
      super.addAll(Arrays.asList(all));

      this.returnBC = returnBC;
      this.immutable = immutable;
  }

  /**
   * Builds one LI per EventEntry with the given removal flag, giving an immutable collection in
   * ListenerInfo mode; the array all is used only for its length.
   */
  NonExpandableCollection(List allListeners, boolean toRemove) {
      super(allListeners.size() + 1);
      EventEntry currEntry;
      LI[] all = new LI[allListeners.size()];

      for(int i = 0; i < all.length; i++){
          currEntry = (EventEntry)allListeners.get(i);
          super.add(new LI(currEntry, toRemove));
      }

      returnBC = false;
      immutable = true;
  }

  void add0(Object o){
      super.add(o);
  }

  public final void add(int index, Object element) {
      throw new UnsupportedOperationException("Operation not supported!");
  }

  public boolean add(Object element) {
      throw new UnsupportedOperationException("Operation not supported!");
  }

  public final boolean addAll(Collection c) {
      throw new UnsupportedOperationException("Operation not supported!");
  }

  public final boolean addAll(int index, Collection c) {
      throw new UnsupportedOperationException("Operation not supported!");
  }

  public final Object set(int index, Object element) {
      throw new UnsupportedOperationException("Operation not supported!");
  }

  public final Iterator iterator() {
      Iterator ret = super.iterator();
      if(returnBC)
          ret = new BCIterator(ret, immutable);

      return ret;
  }

  public final Object[] toArray() {
      // In BundleContext mode arrays are not supported and null is returned.
      return (returnBC? null : super.toArray());
  }

  public Object[] toArray(Object[] array) {
      return (returnBC? null : super.toArray(array));
  }

  public final int indexOf(Object elem) {
      if(!returnBC)
          return super.indexOf(elem);

      // null is matched against the stored elements directly; other values are compared by equals
      // with each entry's bundle context, using nullCtx for an entry without a bundle.
      if(elem == null)
          return super.indexOf(null);

      EventEntry entry = null;
      for(int i = 0, size = size(); i < size; i++){
          entry = (EventEntry)get(i);
          if(elem.equals((entry.bundle == null)? BundleContextImpl.nullCtx : entry.bundle.bundleCtx))
              return i;
      }

      return -1;
  }

  public final int lastIndexOf(Object elem) {
      if(!returnBC)
          return super.lastIndexOf(elem);

      if(elem == null)
          return super.lastIndexOf(null);

      for(int i = size() - 1; i >= 0; i--) {
          if(elem.equals(((EventEntry)get(i)).bundle.bundleCtx))
              return i;
      }

      return -1;
  }

  public final boolean contains(Object elem) {
      return (indexOf(elem) >= 0);
  }

  /* (non-Javadoc)
   * @see java.util.List#remove(java.lang.Object)
   */
  public boolean remove(Object o) {
      // In BundleContext mode every entry whose context is the same object as o is removed,
      // walking from the end so the indices still to visit stay valid; the result is true even if
      // nothing matched, and false only if something was thrown.
      if(immutable)
          throw new UnsupportedOperationException("Operation not supported!");

      if(!returnBC || o == null)
          return super.remove(o);

      EventEntry entry = null;
      try{
          for(int i = size() - 1; i >= 0; i--){
              entry = (EventEntry)get(i);
              if(entry.bundle.bundleCtx == o)
                  remove(i);
          }

          return true;
      }catch(Throwable t){}
      return false;
  }
}
