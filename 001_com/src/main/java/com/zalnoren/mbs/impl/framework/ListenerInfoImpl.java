/*
 * Wraps an event entry as the listener info given to service listener hooks, copying the entry's
 * bundle context and filter string when it is built and recording whether the listener is being
 * removed. Equality and hashing go only through the wrapped entry, so two infos built from the
 * same entry are equal even if their removed flags differ.
 */
package com.zalnoren.mbs.impl.framework;

import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.service.ListenerHook;

public final class ListenerInfoImpl implements ListenerHook.ListenerInfo {

    private boolean isRemoved;
    private BundleContextImpl ctx;
    private String filter;

    EventEntry entry;


    ListenerInfoImpl(EventEntry entry, boolean isRemoved) {
        this.isRemoved = isRemoved;
        this.entry = entry;
        // A listener entry with no bundle gets the shared nullCtx instead of a bundle's context.
        ctx = entry.bundle == null
                ? BundleContextImpl.nullCtx
                : entry.bundle.bundleCtx;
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

    public final boolean equals(Object obj) {
        if (!(obj instanceof ListenerInfoImpl)) return false;
        return entry.equals(((ListenerInfoImpl)obj).entry);
    }

    public final int hashCode() {
        return entry.hashCode();
    }

    public final String toString() {
        return "ListenerInfo [this=" + super.toString()
                + ", listener=" + entry.listener + ']';
    }
}
