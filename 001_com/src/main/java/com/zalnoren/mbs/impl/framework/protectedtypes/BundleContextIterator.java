/*
 * Adapts an iterator of event entries into one of bundle contexts, passing each call straight to
 * the wrapped iterator.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.mbs.impl.framework.EventEntry;

import java.util.Iterator;

import org.osgi.framework.BundleContext;

/**
 * Iterates the bundle contexts of event entries; removal removes the entry.
 */
class BundleContextIterator implements Iterator<BundleContext> {

	private final Iterator<EventEntry> entries;

	BundleContextIterator(Iterator<EventEntry> entries) {
		this.entries = entries;
	}

	public boolean hasNext() {
		return entries.hasNext();
	}

	public BundleContext next() {
		// Each call advances the entry iterator and returns that entry's context.
		return entries.next().getBundleContext();
	}

	public void remove() {
		entries.remove();
	}
}
