package com.zalnoren.mbs.impl.framework.module.boot;

import com.zalnoren.mbs.impl.framework.Framework;

import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * Utility class used for resolving and starting bundles level by level.
 */
class BootExecStart {
	private int maxLevel;
	BootExecStart next;
	private Vector toResolve;
	private Vector toStart;

	BootExecStart(int max) {
		this(null, null, max);
	}

	BootExecStart(Vector toResolve, Vector toStart, int max) {
		this.toResolve = toResolve;
		this.toStart = toStart;
		maxLevel = max;
	}

	/**
	 * Resolves the queued bundles first, then starts each queued group; either list may be null
	 * and is then skipped.
	 */
	private void execute() {
		if (toResolve != null) {
			Bundle[] toResolveArr = new Bundle[toResolve.size()];
			toResolve.copyInto(toResolveArr);
			Framework.packages.resolveBundles(toResolveArr);
		}

		if (toStart == null) {
			return;
		}

		// toStart holds triples: bundle ids, section, autostart flag
		int size = toStart.size();
		// Steps by 3 because each start request takes three consecutive slots, so the size must be
		// a multiple of 3 or the casts fail.
		for (int i = 0; i < size; i += 3) {
			long[] ids = (long[])toStart.elementAt(i);
			String section = (String)toStart.elementAt(i + 1);
			int autostart = ((Integer)toStart.elementAt(i + 2)).intValue();
			BootImpl.start(ids, section, autostart);
		}
	}

	/**
	 * Returns the maximum level for this and its successors
	 * @return the highest level in the chain
	 */
	int getMaxAll() {
		int max = maxLevel;
		if (next != null) {
			int tmp = next.getMaxAll();
			if (tmp > max) {
				max = tmp;
			}
		}
		return max;
	}

	/**
	 * Executes all next ones and this one
	 */
	void execAll() {
		// Recurses to the tail before running this entry, so the last entry in the chain executes
		// first.
		if (next != null) {
			next.execAll();
		}
		execute();
	}
}
