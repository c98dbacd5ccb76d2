package com.zalnoren.mbs.impl.framework;

import java.util.Iterator;

/** 
 * Iterator over the bundle contexts of event entries.
 */
class BCIterator implements Iterator {
 
  /**
   * Yields EventEntry objects; next() casts each to that type.
   */
  final Iterator delegate;
  
  /**
   * When true, remove() throws instead of changing the underlying collection.
   */
  final boolean immutable;
  
  
  /** 
   * Constructs the iterator.
   * @param delegate the iterator over the event entries
   * @param immutable if true the returned iterator doesn't allow removing.
   */
  BCIterator(Iterator delegate, boolean immutable) {
    this.delegate = delegate;
    this.immutable = immutable;
  }
  
  public final boolean hasNext() {
    return delegate.hasNext();
  }
  
  
  /**
   * An entry without a bundle maps to the shared null context, so callers never receive null from
   * here.
   */
  public final Object next() {
    EventEntry e = (EventEntry) delegate.next();
    return e.bundle == null ? BundleContextImpl.nullCtx : e.bundle.bundleCtx;
  }

  /**
   * Removal goes through to the delegate, so it changes the collection of event entries.
   */
  public final void remove() {
    if (immutable) {
      throw new UnsupportedOperationException("Operation not supported!");
    }
    delegate.remove();
  }
}
