/*
 * Pooled record of one listener registration: the bundle that added it, the listener, an optional
 * filter and links to neighbouring entries. Entries come from the shared pool, are filled by
 * newEventEntry and go back through free.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.EventListener;

import org.osgi.framework.BundleContext;

public final class EventEntry implements ObjectCreator { 
  public static ObjectPool pool = new ObjectPool(new EventEntry(), 20, 2, 0);
  
  protected EventEntry next;
  protected BundleImpl bundle;
  public Object listener;
  protected boolean bundleListener;
  protected boolean add;
  protected EventEntry last;
  
  public int aiteration = 0;
  protected int riteration = 0;
  protected int bCounter;
  
  public Object getInstance() {
    return new EventEntry();
  }  

  /**
   * @return the context of the bundle that added the listener (the system context for none)
   */
  public BundleContext getBundleContext() {
    return bundle == null ? BundleContextImpl.nullCtx : bundle.bundleCtx;
  }
  
  /**
   * Snapshots the bundle's count into bCounter and takes a new id from a static counter that only
   * increases.
   */
  protected void newEventEntry(BundleImpl b, EventListener l) {
    bundle = b;
    if(b != null) {
      bCounter = b.count;
    }
    listener = l;
    entryId = ++entryCounter;
  }

  public int type = 0;
  
  protected long entryId = 0;
  
  static long entryCounter = 0;

  /**
   * Returns the filter to the LDAPSearch pool and this entry to its own pool, so the caller must
   * not use the entry afterwards. entryId is not reset here.
   */
  public void free() {
    bundle = null;
    listener = null;
    if(filter != null) { 
      filter.clear();
       LDAPSearch.pool.releaseObject(filter);
    }
    
    filter = null;
    s_filter = null;
    last = null;
    next = null;
    type = 0;
    
    bCounter = 0;
    riteration = 0;
    aiteration = 0;
    
    pool.releaseObject(this);
  }
  
  /**
   * Equal when bundle and listener are the same objects; type, filter and ids are ignored.
   */
  public boolean equals(Object obj) {
    return obj == this ||
             (obj instanceof EventEntry &&
                ((EventEntry)obj).bundle == bundle &&
                  ((EventEntry)obj).listener == listener); 
  }
  
  public String toString() {
    return ":type " + type + " " + (listener == null ? "null" : (listener.toString() + " : " + bCounter)); 
  }
  
  /**
   * Filter for filtering service and module events
   */
  protected LDAPSearch filter;
  String s_filter;
}
