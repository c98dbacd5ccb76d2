package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A collection whos main purpose is to provide
 * a quick way to check if an object is or isn't blacklisted.
 *
 */
public class BlacklistMap {

	/**
	 * Weak keys let blacklisted objects be garbage collected without being removed explicitly;
	 * containsKey still tests equals, not identity.
	 */
	private Map<Object, Boolean> blacklisted = new WeakHashMap<Object, Boolean>();

	/**
	 * Checks if the given object is blacklisted
	 * or not. Any mark that has been set on the
	 * current thread will be unset during the
	 * run of this method. If the mark has been
	 * unset it will be set again before leaving
	 * the method.
	 *
	 * @param o the object to be checked
	 * @return returns true if the given
	 * object is blacklisted, otherwise returns
	 * false.
	 */
	public synchronized boolean isBlacklisted(Object o) {
		// unmark reports whether a mark was set, so only a mark that existed is restored
		// afterwards; the finally block restores it even when the call throws.
		boolean b = PrivThManagerImpl.unmark();
		try {
			return blacklisted.containsKey(o);
		} finally {
			if (b) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Adds the given object to the blacklist.
	 * Any mark that has been set on the
	 * current thread will be unset during the
	 * run of this method. If the mark has been
	 * unset it will be set again before leaving
	 * the method.
	 *
	 * @param o the object to be added to the blacklist.
	 */
	public synchronized void blacklist(Object o) {
		boolean b = PrivThManagerImpl.unmark();
		try {
			blacklisted.put(o, Boolean.TRUE);
		} finally {
			if (b) {
				PrivThManagerImpl.mark();
			}
		}
	}

	@Override
	public String toString() {
		return this.blacklisted.toString();
	}
}
