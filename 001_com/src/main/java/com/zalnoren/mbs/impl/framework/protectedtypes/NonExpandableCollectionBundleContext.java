package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.mbs.impl.framework.EventEntry;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Collection view of the <code>BundleContext</code> objects of a set of {@link EventEntry} objects.
 * Elements can be removed but not added through the <code>Collection</code> interface.
 *
 */
public class NonExpandableCollectionBundleContext implements Collection<BundleContext> {

	/**
	 * Insertion-ordered and free of duplicate entries; several entries can share one
	 * BundleContext, so the collection view can repeat a context.
	 */
	private Set<EventEntry> entries = new LinkedHashSet<EventEntry>();

	public void addEventEntry(EventEntry ee) {
		this.entries.add(ee);
	}

	/**
	 * Filters duplicated event entries
	 *
	 * @param ees the entries to add to this collection
	 */
	public void addEventEntries(List<EventEntry> ees) {
		for (EventEntry ee : ees) {
			if (!entries.contains(ee)) {
				entries.add(ee);
			}
		}
	}

	// Collection<BundleContext> methods
	/**
	 * Not supported operation.
	 */
	@Override
	public boolean add(BundleContext bc) {
		throw new UnsupportedOperationException("Operation not supported!");
	}

	/**
	 * See {@link #add}
	 */
	@Override
	public final boolean addAll(Collection<? extends BundleContext> bcs) {
		throw new UnsupportedOperationException("Operation not supported!");
	}

	@Override
	public int size() {
		return this.entries.size();
	}

	@Override
	public boolean isEmpty() {
		return this.size() == 0;
	}

	/**
	 * Compares with equals, but findEventEntries compares by identity.
	 */
	@Override
	public boolean contains(Object bc) {
		for (EventEntry ee : entries) {
			if (ee.getBundleContext().equals(bc)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Iterator<BundleContext> iterator() {
		return new BundleContextIterator(this.entries.iterator());
	}

	/**
	 * @return the underlying {@link EventEntry} iterator
	 */
	public Iterator<EventEntry> getEventEntryIterator() {
		return this.entries.iterator();
	}

	@Override
	public Object[] toArray() {
		return toArray0(null);
	}

	@Override
	public Object[] toArray(Object[] a) {
		return toArray0(a);
	}

	/**
	 * A passed array shorter than size() is replaced by a new one of the same component type;
	 * in a longer one the element following the last context is set to null.
	 */
	private Object[] toArray0(Object[] a) {
		int size = this.entries.size();
		if (a == null) {
			a = new Object[size];
		} else if (a.length < size) {
			a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
		}
		int i = 0;
		for (EventEntry ee : entries) {
			a[i++] = ee.getBundleContext();
		}
		if (a.length > size) {
			a[size] = null;
		}
		return a;
	}

	/**
	 * Deletes all occurrences of the <code>o</code> object
	 *
	 * @return <code>true</code> if such operation really happened
	 */
	@Override
	public boolean remove(Object o) {
		boolean result = false;
		Iterator<EventEntry> it = this.entries.iterator();
		while (it.hasNext()) {
			if (it.next().getBundleContext().equals(o)) {
				it.remove();
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for (Object o : c) {
			if (!this.contains(o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean result = false;
		for (Object o : c) {
			if (this.remove(o)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean result = false;
		Iterator<EventEntry> it = this.entries.iterator();
		while (it.hasNext()) {
			if (!c.contains(it.next().getBundleContext())) {
				result = true;
				it.remove();
			}
		}
		return result;
	}

	@Override
	public void clear() {
		this.entries.clear();
	}

	/**
	 *
	 * @param context the <code>BundleContext</code> to look for
	 *
	 * @return the <code>EventEntry</code> list for that <code>BundleContext</code>,
	 * or <code>null</code> if there is none
	 */
	public List<EventEntry> findEventEntries(BundleContext context) {
		// Returns null rather than an empty list when no entry matches.
		List<EventEntry> result = null;
		for (EventEntry ee : entries) {
			if (context == ee.getBundleContext()) {
				if (result == null) {
					result = new ArrayList<EventEntry>(4);
				}
				result.add(ee);
			}
		}
		return result;
	}

	public boolean containsEventEntry(EventEntry ee) {
		return this.entries.contains(ee);
	}


	/**
	 * @return the string form of the list of distinct bundle contexts
	 */
	@Override
	public String toString() {
		List<BundleContext> contexts = new ArrayList<BundleContext>(this.entries.size());
		for (EventEntry entry : this.entries) {
			BundleContext context = entry.getBundleContext();
			if (contexts.indexOf(context)  == - 1) {
				contexts.add(context);

			}
		}
		return contexts.toString();
	}
}
