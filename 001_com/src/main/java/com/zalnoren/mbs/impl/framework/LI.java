/*
 * Adapts an EventEntry to the ListenerHook.ListenerInfo view handed to service listener hooks,
 * taking the bundle context and filter from the entry when built.
 */
package com.zalnoren.mbs.impl.framework;

import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.service.ListenerHook;

final class LI implements ListenerHook.ListenerInfo {
  boolean isRemoved;
  EventEntry entry;
  BundleContextImpl ctx;
  String filter;

  LI(EventEntry entry, boolean isRemoved) {
    this.isRemoved = isRemoved;
    this.entry = entry;

    // An entry without a bundle gets BundleContextImpl.nullCtx.
    ctx = (entry.bundle == null)? BundleContextImpl.nullCtx : entry.bundle.bundleCtx;
    filter = entry.s_filter;
  }

  public final BundleContext getBundleContext() {
      return ctx;
  }

  public final String getFilter() {
      return filter;
  }

  public final boolean isRemoved() {
      return isRemoved;
  }

  /**
   * Equality and hash go by the wrapped entry alone, so infos built for the same entry with
   * different isRemoved flags are equal.
   */
  public final boolean equals(Object obj){
    return entry.equals(((LI)obj).entry);
  }

  public final int hashCode() {
    return entry.hashCode();
  }

  public final String toString() {
    return new StringBuffer()
                                    .append("ListenerInfo [this=")
                                    .append(super.toString())
                                    .append(", listener=")
                                    .append(entry.listener)
                                    .append(']')
                                    .toString();

  }

}
