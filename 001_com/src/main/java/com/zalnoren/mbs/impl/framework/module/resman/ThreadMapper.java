package com.zalnoren.mbs.impl.framework.module.resman;

import java.util.WeakHashMap;

/**
 * Static two-way lookup between Java threads and native thread ids.
 */
public class ThreadMapper {

	private ThreadMapper() {};

	private static final WeakHashMap threadToId = new WeakHashMap();

	private static final WeakHashMap idToThread = new WeakHashMap();

	/*
	 * Maps the thread to the given native thread id. A non-positive id
	 * removes the thread's mapping instead.
	 */
	static final void _map(Thread t, int threadId) {
		// Both maps are guarded by the threadToId lock, so readers never see one map updated
		// without the other.
		synchronized (threadToId) {
			Integer id = new Integer(threadId);
			Integer oldId = (Integer) threadToId.get(t);
			if (oldId != null && idToThread.get(oldId) == t) {
				idToThread.remove(oldId);
			}

			if (threadId > 0) {
				//map thread to id
				threadToId.put(t, id);
				//map id to thread
				idToThread.put(id, t);
			} else {
				threadToId.remove(t);
				idToThread.remove(id);
			}
		}
	}

	public static Thread getJavaThread(int threadId) {
		synchronized (threadToId) {
			return (Thread) idToThread.get(new Integer(threadId));
		}
	}

	public static int getNativeThread(Thread t) {
		Integer ret = null;
		synchronized (threadToId) {
			ret = (Integer) threadToId.get(t);
		}

		// Unmapped threads yield -1, which is never a stored id because only positive ids are
		// mapped.
		return (ret != null) ? ret.intValue() : -1;
	}
}
