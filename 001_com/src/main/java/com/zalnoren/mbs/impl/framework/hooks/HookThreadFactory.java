/*
 * Creates hook threads inside privileged blocks: plain threads with a fixed name for the
 * thread-pool executor, and worker threads for the fork-join pool.
 */
package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.util.common.ThreadUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ThreadFactory;

class HookThreadFactory implements ThreadFactory,
	ForkJoinPool.ForkJoinWorkerThreadFactory {
	
	private static final String DEFAULT_THREAD_NAME = "Framework Core Hooks";
	private Object pool;
	
	void setPool(Object pool) {
		this.pool = pool;
	}
	
	public Thread newThread(final Runnable r) {
		return AccessController.doPrivileged(new PrivilegedAction<Thread>() {
			public Thread run() {
				return ThreadUtils.createThread(null, r, DEFAULT_THREAD_NAME);
			}
		});
	}
	
	/**
	 * The pool argument is ignored and the pool from setPool is used instead, so setPool must run
	 * before the pool creates its first worker.
	 */
	public ForkJoinWorkerThread newThread(ForkJoinPool pool) {	
		return AccessController.doPrivileged(new PrivilegedAction<ForkJoinWorkerThread>() {
			public ForkJoinWorkerThread run() {
				return new FJThread((ForkJoinPool) HookThreadFactory.this.pool);
			}
		});
	}
	
	/**
	 * The subclass exists because the ForkJoinWorkerThread constructor is protected.
	 */
	class FJThread extends ForkJoinWorkerThread {
		protected FJThread(ForkJoinPool pool) {
			super(pool);
		}
	}
}
